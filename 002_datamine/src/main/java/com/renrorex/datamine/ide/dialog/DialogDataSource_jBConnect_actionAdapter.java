/*
 * Relays every ActionEvent this listener receives to the held DialogDataSource's
 * jBConnect_actionPerformed, so the handling logic stays inside the dialog itself.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogDataSource_jBConnect_actionAdapter implements ActionListener {
	DialogDataSource adaptee;

	DialogDataSource_jBConnect_actionAdapter(DialogDataSource adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBConnect_actionPerformed(e);
	}
}
