/*
 * Relays each list selection change to the format list handler of the panel passed to its
 * constructor.
 */
package com.renrorex.datamine.ide.control;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PanelFormatSelectionAdapter implements ListSelectionListener
{
	PanelFormat panel;

	PanelFormatSelectionAdapter(PanelFormat adaptee)
	{
		panel = adaptee;
	}

	public void valueChanged(ListSelectionEvent e)
	{
		panel.formatList_valueChanged(e);
	}
}
