/*
 * Forwards each action event to the given DialogConsole's clear handler, which empties its console
 * text.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogConsole_jBClean_actionAdapter implements ActionListener {
	DialogConsole adaptee;

	DialogConsole_jBClean_actionAdapter(DialogConsole adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBClean_actionPerformed(e);
	}
}
