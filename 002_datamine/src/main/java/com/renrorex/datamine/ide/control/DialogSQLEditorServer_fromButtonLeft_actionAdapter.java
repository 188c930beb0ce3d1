/*
 * Forwards action events from the control it is added to on to
 * PanelSQLEditorServer.jButtonFL_actionPerformed, so the panel handles them itself.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSQLEditorServer_fromButtonLeft_actionAdapter
		implements ActionListener {
	PanelSQLEditorServer adaptee;

	DialogSQLEditorServer_fromButtonLeft_actionAdapter(
				PanelSQLEditorServer adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButtonFL_actionPerformed(e);
	}
}
