/*
 * Relays action events to PanelSQLEditorServer.groupR_actionPerformed on the panel given at
 * construction, so that panel does the work.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSQLEditorServer_groupR_actionAdapter implements ActionListener {
	PanelSQLEditorServer adaptee;

	DialogSQLEditorServer_groupR_actionAdapter(PanelSQLEditorServer adaptee) {
		this.adaptee = adaptee;
	}

	public void actionPerformed(ActionEvent e) {
		adaptee.groupR_actionPerformed(e);
	}
}
