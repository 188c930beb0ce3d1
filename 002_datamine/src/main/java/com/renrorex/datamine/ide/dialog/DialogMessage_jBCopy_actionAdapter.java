/*
 * Forwards the Copy button's action event to DialogMessage.jBCopy_actionPerformed, which is
 * package-private.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogMessage_jBCopy_actionAdapter implements ActionListener {
	DialogMessage adaptee;

	DialogMessage_jBCopy_actionAdapter(DialogMessage adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCopy_actionPerformed(e);
	}
}
