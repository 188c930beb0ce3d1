/*
 * Forwards action events from its control to PanelSQLEditor.jButtonSL_actionPerformed on the panel
 * given at construction.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSQLEditor_jButtonSL_actionAdapter implements ActionListener {
	PanelSQLEditor adaptee;

	DialogSQLEditor_jButtonSL_actionAdapter(
				PanelSQLEditor adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButtonSL_actionPerformed(e);
	}
}
