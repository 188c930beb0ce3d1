/*
 * Routes each action event to button9's handler on the SQL editor panel it was built with; sibling
 * adapters call other handlers.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelSQLEditorActionAdapter9 implements ActionListener
{
	PanelSQLEditor panel;

	PanelSQLEditorActionAdapter9(PanelSQLEditor adaptee)
	{
		panel = adaptee;
	}

	public void actionPerformed(ActionEvent e)
	{
		panel.button9_actionPerformed(e);
	}
}
