/*
 * Relays action events to PanelSQLEditorServer.groupL_actionPerformed on the panel given at
 * construction, so that panel does the work.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSQLEditorServer_groupL_actionAdapter implements ActionListener {
	PanelSQLEditorServer adaptee;

	DialogSQLEditorServer_groupL_actionAdapter(PanelSQLEditorServer adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.groupL_actionPerformed(e);
	}
}
