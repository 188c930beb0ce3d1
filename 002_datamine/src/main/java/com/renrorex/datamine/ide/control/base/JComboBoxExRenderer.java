/*
 * Renders a table cell as a centered label showing the text that the combo's x_getDispItem gives
 * for the stored value.
 */
package com.renrorex.datamine.ide.control.base;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class JComboBoxExRenderer extends JPanel implements TableCellRenderer
{
	private static final long	serialVersionUID	= 1L;
	JComboBoxEx combo;
	RQLabel label;

	public JComboBoxExRenderer(JComboBoxEx combo)
	{
		setLayout(new FlowLayout(FlowLayout.CENTER));
		label = new RQLabel();
		this.add(label);
		this.combo = combo;
	}

	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column)
	{
		// Panel and label both take the table's selection or normal colours, so the cell matches
		// its row.
		if (isSelected)
		{
			this.setForeground(table.getSelectionForeground());
			this.setBackground(table.getSelectionBackground());
			label.setForeground(table.getSelectionForeground());
			label.setBackground(table.getSelectionBackground());
		}
		else
		{
			this.setForeground(table.getForeground());
			this.setBackground(table.getBackground());
			label.setForeground(table.getForeground());
			label.setBackground(table.getBackground());
		}
		String text = "";
		// Null shows as empty text. Any other value goes through x_getDispItem, whose result must
		// be non-null or toString throws.
		if (value == null)
			text = "";
		else
			text = (combo.x_getDispItem(value)).toString();
		label.setText(text);
		return this;
	}

}
