/*
 * Forwards each action event it receives to the button handler of the data source panel given to
 * its constructor.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelDataSourceActionAdapter implements ActionListener
{
	PanelDataSource panel;

	PanelDataSourceActionAdapter(PanelDataSource adaptee)
	{
		panel = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		panel.button_actionPerformed(e);
	}
}
