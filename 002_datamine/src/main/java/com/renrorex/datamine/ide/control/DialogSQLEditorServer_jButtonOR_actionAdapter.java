/*
 * Passes each action event it receives straight to PanelSQLEditorServer.jButtonOR_actionPerformed,
 * keeping the handling logic inside the panel it holds.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSQLEditorServer_jButtonOR_actionAdapter implements ActionListener {
	PanelSQLEditorServer adaptee;

	DialogSQLEditorServer_jButtonOR_actionAdapter(
				PanelSQLEditorServer adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButtonOR_actionPerformed(e);
	}
}
