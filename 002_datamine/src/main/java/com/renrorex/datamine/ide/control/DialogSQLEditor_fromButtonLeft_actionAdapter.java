/*
 * Forwards action events from its control to PanelSQLEditor.jButtonFL_actionPerformed on the panel
 * given at construction.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSQLEditor_fromButtonLeft_actionAdapter implements ActionListener {
	PanelSQLEditor adaptee;

	DialogSQLEditor_fromButtonLeft_actionAdapter(PanelSQLEditor adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButtonFL_actionPerformed(e);
	}
}
