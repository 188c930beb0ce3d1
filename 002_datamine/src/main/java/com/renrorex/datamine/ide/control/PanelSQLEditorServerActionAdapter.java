/*
 * Forwards each action event it receives to the button handler of the server SQL editor panel
 * given to its constructor.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelSQLEditorServerActionAdapter implements ActionListener
{
	PanelSQLEditorServer panel;

	PanelSQLEditorServerActionAdapter(PanelSQLEditorServer adaptee)
	{
		panel = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		panel.button_actionPerformed(e);
	}
}
