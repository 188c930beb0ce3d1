/*
 * Passes each action event it receives straight to PanelSQLEditorServer.jButtonFR_actionPerformed,
 * keeping the handling logic inside the panel it holds.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSQLEditorServer_fromButtonRight_actionAdapter
		implements ActionListener {
	PanelSQLEditorServer adaptee;

	DialogSQLEditorServer_fromButtonRight_actionAdapter(
				PanelSQLEditorServer adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButtonFR_actionPerformed(e);
	}
}
