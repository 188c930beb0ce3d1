/*
 * Relays window-closing events to the held DialogDataSource's this_windowClosing; the other window
 * events keep WindowAdapter's empty handling.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogDataSource_this_windowAdapter extends WindowAdapter {
	DialogDataSource adaptee;

	DialogDataSource_this_windowAdapter(DialogDataSource adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
