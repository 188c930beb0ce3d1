/*
 * Relays every ActionEvent this listener receives to the held DialogDataSource's
 * jBDisconnect_actionPerformed, so the handling logic stays inside the dialog itself.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogDataSource_jBDisconnect_actionAdapter implements ActionListener {
	DialogDataSource adaptee;

	DialogDataSource_jBDisconnect_actionAdapter(DialogDataSource adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBDisconnect_actionPerformed(e);
	}
}
