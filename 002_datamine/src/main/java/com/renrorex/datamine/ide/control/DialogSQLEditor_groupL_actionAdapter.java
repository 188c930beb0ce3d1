/*
 * Relays action events to PanelSQLEditor.groupL_actionPerformed on the panel given at
 * construction.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSQLEditor_groupL_actionAdapter implements ActionListener {
	PanelSQLEditor adaptee;

	DialogSQLEditor_groupL_actionAdapter(PanelSQLEditor adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.groupL_actionPerformed(e);
	}
}
