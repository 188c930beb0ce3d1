/*
 * A table cell renderer that aligns text horizontally, centered by default. It shows the value
 * through Variant.format when the format string is valid, otherwise through Variant.toString.
 */
package com.renrorex.datamine.ide.control.base;

import com.quatafen.common.StringUtils;
import com.quatafen.util.Variant;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class FormatCellRenderer extends DefaultTableCellRenderer
{
	private static final long	serialVersionUID	= 1L;
	private String format;
	private int halign = JLabel.CENTER;

	public FormatCellRenderer(String format)
	{
		this(format,JLabel.CENTER);
	}

	public FormatCellRenderer(String format, int halign)
	{
		this.format = format;
		this.halign = halign;
	}

	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The superclass call first sets the selection colours and focus border; only the
		// alignment and text are overridden afterwards.
		Component c = super.getTableCellRendererComponent(table, value,
				isSelected, hasFocus, row, column);
		if (c instanceof JLabel)
		{
			((JLabel) c).setHorizontalAlignment(halign);
			if (StringUtils.isValidString(format))
			{
				((JLabel) c).setText(Variant.format(value, format));
			}
			else
				((JLabel) c).setText(Variant.toString(value));
		}
		return c;
	}
}
