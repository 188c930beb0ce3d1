/*
 * A table cell editor built on a JComboBoxEx that reports x_getSelectedItem as the edited value in
 * place of the default selected item.
 */
package com.renrorex.datamine.ide.control.base;

import javax.swing.DefaultCellEditor;

public class JComboBoxExEditor extends DefaultCellEditor
{

	private static final long	serialVersionUID	= 1L;
	private JComboBoxEx comboBox;

	public JComboBoxExEditor(JComboBoxEx cbe)
	{
		super(cbe);
		comboBox = cbe;
	}

	public Object getCellEditorValue()
	{
		return comboBox.x_getSelectedItem();
	}

	public JComboBoxEx getJComboBoxEx()
	{
		return comboBox;
	}
}
