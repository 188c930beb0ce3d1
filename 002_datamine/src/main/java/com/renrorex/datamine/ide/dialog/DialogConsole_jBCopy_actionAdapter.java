/*
 * Forwards each action event to the given DialogConsole's copy handler, which copies the selected
 * console text to the clipboard.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogConsole_jBCopy_actionAdapter implements ActionListener {
	DialogConsole adaptee;

	DialogConsole_jBCopy_actionAdapter(DialogConsole adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCopy_actionPerformed(e);
	}
}
