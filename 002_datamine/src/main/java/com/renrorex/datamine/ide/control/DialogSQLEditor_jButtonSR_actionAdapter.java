/*
 * Passes each action event it receives straight to PanelSQLEditor.jButtonSR_actionPerformed on the
 * panel it holds.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSQLEditor_jButtonSR_actionAdapter implements ActionListener {
	PanelSQLEditor adaptee;

	DialogSQLEditor_jButtonSR_actionAdapter(
				PanelSQLEditor adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButtonSR_actionPerformed(e);
	}
}
