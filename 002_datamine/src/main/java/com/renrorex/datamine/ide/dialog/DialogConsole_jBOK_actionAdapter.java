/*
 * Forwards each action event to the given DialogConsole's OK handler, which sets option 0 and
 * disposes the dialog.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogConsole_jBOK_actionAdapter implements ActionListener {
	DialogConsole adaptee;

	DialogConsole_jBOK_actionAdapter(DialogConsole adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
