/*
 * Passes each action event it receives straight to PanelSQLEditor.jButtonOR_actionPerformed on the
 * panel it holds.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSQLEditor_jButtonOR_actionAdapter implements ActionListener {
	PanelSQLEditor adaptee;

	DialogSQLEditor_jButtonOR_actionAdapter(
				PanelSQLEditor adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jButtonOR_actionPerformed(e);
	}
}
