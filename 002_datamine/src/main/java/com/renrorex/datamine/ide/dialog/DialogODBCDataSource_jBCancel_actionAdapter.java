/*
 * Forwards the Cancel button's action event to DialogDataSourceODBC.jBCancel_actionPerformed on
 * the dialog held as adaptee.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogODBCDataSource_jBCancel_actionAdapter implements ActionListener {
	DialogDataSourceODBC adaptee;

	DialogODBCDataSource_jBCancel_actionAdapter(DialogDataSourceODBC adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.jBCancel_actionPerformed(e);
	}
}
