/*
 * Renders a boolean table cell as a check box centered in a panel, reusing one check box for every
 * cell it paints. Each call recolours the panel and the box from the table's selection or normal
 * colours, then sets the tick from the value. The box is enabled only when the table reports the
 * cell editable.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.IDEUtils;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class CheckBoxRenderer extends JPanel implements TableCellRenderer
{
	private static final long	serialVersionUID	= 1L;
	private RQCheckBox checkBox;

	/**
	 * The no-argument form supplies a fresh check box.
	 */
	public CheckBoxRenderer()
	{
		this(new RQCheckBox());
	}

	public CheckBoxRenderer(RQCheckBox checkBox)
	{
		super();
		this.checkBox = checkBox;
		this.setLayout(new FlowLayout(FlowLayout.CENTER));
		this.add(checkBox);
	}

	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column)
	{

		if (isSelected)
		{
			this.setForeground(table.getSelectionForeground());
			this.setBackground(table.getSelectionBackground());
			checkBox.setForeground(table.getSelectionForeground());
			checkBox.setBackground(table.getSelectionBackground());
		}
		else
		{
			this.setForeground(table.getForeground());
			this.setBackground(table.getBackground());
			checkBox.setForeground(table.getForeground());
			checkBox.setBackground(table.getBackground());
		}
		// Null or non-Boolean values show as unticked, so the cast below cannot fail on them.
		if (value == null || !(value instanceof Boolean))
			value = new Boolean(false);

		try
		{
			checkBox.setSelected(((Boolean) value).booleanValue());
		}
		catch (Exception ex)
		{
			IDEUtils.showException(ex);
		}
		// A disabled box marks cells the table will not let the user edit.
		checkBox.setEnabled(((JTable) table).isCellEditable(row, column));
		// Both must be opaque, or the background colours set above would not be painted.
		this.setOpaque(true);
		checkBox.setOpaque(true);
		return this;
	}

}
