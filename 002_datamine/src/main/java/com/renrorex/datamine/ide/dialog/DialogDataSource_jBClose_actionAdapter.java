/*
 * Relays every ActionEvent this listener receives to the held DialogDataSource's
 * jBClose_actionPerformed, so the handling logic stays inside the dialog.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogDataSource_jBClose_actionAdapter implements ActionListener {
	DialogDataSource adaptee;

	DialogDataSource_jBClose_actionAdapter(DialogDataSource adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBClose_actionPerformed(e);
	}
}
