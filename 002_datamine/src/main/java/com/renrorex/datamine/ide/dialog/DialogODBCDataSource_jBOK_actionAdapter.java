/*
 * Forwards the OK button's action event to DialogDataSourceODBC.jBOK_actionPerformed on the dialog
 * held as adaptee.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogODBCDataSource_jBOK_actionAdapter implements ActionListener {
	DialogDataSourceODBC adaptee;

	DialogODBCDataSource_jBOK_actionAdapter(DialogDataSourceODBC adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBOK_actionPerformed(e);
	}
}
