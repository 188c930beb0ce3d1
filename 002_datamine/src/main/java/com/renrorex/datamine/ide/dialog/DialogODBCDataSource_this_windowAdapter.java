/*
 * Forwards window-closing events to DialogDataSourceODBC.this_windowClosing. All other window
 * events keep WindowAdapter's empty handlers.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogODBCDataSource_this_windowAdapter extends WindowAdapter {
	DialogDataSourceODBC adaptee;

	DialogODBCDataSource_this_windowAdapter(DialogDataSourceODBC adaptee) {
		this.adaptee = adaptee;
	}

	public void windowClosing(WindowEvent e) {
		adaptee.this_windowClosing(e);
	}
}
