/*
 * Routes each action event to button6's handler on the SQL editor panel it was built with; sibling
 * adapters call other handlers.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelSQLEditorActionAdapter6 implements ActionListener
{
	  PanelSQLEditor panel;

	  PanelSQLEditorActionAdapter6(PanelSQLEditor adaptee)
	  {
	    panel = adaptee;
	  }

	public void actionPerformed(ActionEvent e)
	{
		panel.button6_actionPerformed(e);
	}
}
