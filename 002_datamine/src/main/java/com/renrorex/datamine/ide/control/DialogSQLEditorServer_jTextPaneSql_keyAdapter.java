/*
 * Sends key-release events to PanelSQLEditorServer.jTextPaneSql_keyReleased; the other key
 * callbacks keep KeyAdapter's empty defaults.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DialogSQLEditorServer_jTextPaneSql_keyAdapter extends KeyAdapter {
	PanelSQLEditorServer adaptee;

	DialogSQLEditorServer_jTextPaneSql_keyAdapter(
				PanelSQLEditorServer adaptee) {
		this.adaptee = adaptee;
	}

	public void keyReleased(KeyEvent e) {
		adaptee.jTextPaneSql_keyReleased(e);
	}
}
