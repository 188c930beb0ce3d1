/*
 * Two horizontal sliders that each map a position from 1 to 100 onto an element of a Sequence,
 * letting the user pick two values. setConfig must run before getValue1 or getValue2, because
 * those read the sequence it stores. It also labels the second slider at five evenly spaced ticks
 * with values drawn from the sequence.
 */
package com.renrorex.datamine.ide.control.base;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMField;

import java.awt.GridBagLayout;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.JSlider;

public class DoubleSlider extends JPanel
{
	private static final long	serialVersionUID	= 1L;
	private Sequence seq;
	private final int maxValue = 100;

	public DoubleSlider()
	{
		super(new GridBagLayout());
		try
		{
			initLayout();
		}
		catch (Exception e)
		{
			IDEUtils.showException(e);
		}
	}

	public void setConfig(Sequence seq, DMField idField)
	{
		this.seq = seq;
		slider1.setMinimum(1);
		slider1.setMaximum(maxValue);
		slider1.setMajorTickSpacing(maxValue / 5);
		slider1.setPaintLabels(false);
		slider1.setPaintTicks(false);

		slider2.setMinimum(1);
		slider2.setMaximum(maxValue);
		slider2.setMajorTickSpacing(maxValue / 5);
		Hashtable<Integer, Object> ht = new Hashtable<Integer, Object>();
		for (int i = 1; i <= 5; i++)
		{
			// Label i (1 to 5) reads the element at i*length/5, clamped to at least 1. For
			// example, length 12 gives indexes 2, 4, 7, 9 and 12.
			int index = Math.max(1, i * seq.length() / 5);
			Object val = seq.get(index);
			String disp = "";
			if (val instanceof java.util.Date)
			{
				// Dates use the field's own format and fall back to the configured date, time or
				// timestamp format by SQL type. Values of other types get an empty label.
				String format = idField.getDataFormat();
				if (!StringUtils.isValidString(format))
				{
					if (val instanceof java.sql.Date)
						format = ConfigOptions.sDateFormat;
					else if (val instanceof java.sql.Time)
						format = ConfigOptions.sTimeFormat;
					else if (val instanceof java.sql.Timestamp)
						format = ConfigOptions.sDateTimeFormat;
				}
				disp = Variant.format(val, format);
			}
			else if (val instanceof Integer || val instanceof Long)
				disp = ((Number) val).intValue() + "";
			// Labels sit at slider positions 20, 40, 60, 80 and 100, matching the fractions used
			// for the indexes above.
			ht.put(new Integer(i
					* (maxValue / 5)), new RQLabel(disp));
		}
		slider2.setLabelTable(ht);
		slider2.setPaintLabels(true);
		slider2.setPaintTicks(true);
	}

	private Object getSeqValue(int index)
	{
		// This uses the same proportional mapping as the labels. Position 50 on a 12-element
		// sequence gives index 6, and position 1 gives 0, which is clamped to 1.
		int i = Math.max(1, index * seq.length() / maxValue);
		return seq.get(i);
	}

	public Object getValue1()
	{
		return getSeqValue(slider1.getValue());
	}

	public Object getValue2()
	{
		return getSeqValue(slider2.getValue());
	}

	private void initLayout()
	{
		this.add(slider1, IDEUtils.getGBC(0, 0, true));
		this.add(slider2, IDEUtils.getGBC(1, 0, true));
		this.add(new JPanel(), IDEUtils.getGBC(2, 0, false, true));
	}

	/**
	 * Field initializers run before the constructor body, so both sliders exist when initLayout
	 * adds them, even though they are declared last.
	 */
	private JSlider slider1 = new JSlider(JSlider.HORIZONTAL);
	private JSlider slider2 = new JSlider(JSlider.HORIZONTAL);
}
