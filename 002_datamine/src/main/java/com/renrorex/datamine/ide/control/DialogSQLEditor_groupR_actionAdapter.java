/*
 * Relays action events to PanelSQLEditor.groupR_actionPerformed on the panel given at
 * construction.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSQLEditor_groupR_actionAdapter implements ActionListener {
	PanelSQLEditor adaptee;

	DialogSQLEditor_groupR_actionAdapter(PanelSQLEditor adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.groupR_actionPerformed(e);
	}
}
