/*
 * Relays each list selection change to the date-format list handler of the panel passed to its
 * constructor, which decides what it means.
 */
package com.renrorex.datamine.ide.control;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PanelDateFormatSelectionAdapter implements ListSelectionListener
{
	PanelDateFormat panel;

	PanelDateFormatSelectionAdapter(PanelDateFormat adaptee)
	{
		panel = adaptee;
	}

	public void valueChanged(ListSelectionEvent e)
	{
		panel.dateFormatList_valueChanged(e);
	}
}
