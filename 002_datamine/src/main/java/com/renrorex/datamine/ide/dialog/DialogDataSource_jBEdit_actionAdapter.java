/*
 * Relays every ActionEvent this listener receives to the held DialogDataSource's
 * jBEdit_actionPerformed, so the handling logic stays inside the dialog.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogDataSource_jBEdit_actionAdapter implements ActionListener {
	DialogDataSource adaptee;

	DialogDataSource_jBEdit_actionAdapter(DialogDataSource adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBEdit_actionPerformed(e);
	}
}
