/*
 * Passes each action event it receives straight to PanelSQLEditor.jButtonFR_actionPerformed on the
 * panel it holds.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSQLEditor_fromButtonRight_actionAdapter
		implements ActionListener {
	PanelSQLEditor adaptee;

	DialogSQLEditor_fromButtonRight_actionAdapter(PanelSQLEditor adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButtonFR_actionPerformed(e);
	}
}
