/*
 * Slider that maps each position 0..n-1 to one element of a field's value sequence, with a
 * thinned-out set of labels formatted by ControlUtils and cut to a fixed pixel width. Every
 * setData overload ends in the four-argument version, which rebuilds the label map, range and tick
 * spacing. A null or empty sequence disables the slider and shows a single placeholder label.
 * Labels collect in a private table and appear only once setLabelTable() hands that table to
 * JSlider.
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.dm.Sequence;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;

import java.awt.FontMetrics;
import java.util.Hashtable;

import javax.swing.JSlider;

/**
 * 扩展JSlider
 * 
 */
public class JSliderEx extends JSlider {
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Position-to-label map passed to JSlider; the four-argument setData and clearLabel empty it.
	 */
	private Hashtable<Integer, Object> labels = new Hashtable<Integer, Object>();
	/**
	 * Field that addLabel uses to format values; the four-argument setData sets it before any
	 * label is built.
	 */
	private DMField dataField;

	/**
	 * Maximum label width in pixels, applied by fitText.
	 */
	private static final int LABEL_WIDTH = 120;

	/**
	 * 构造
	 */
	public JSliderEx() {
		this(JSlider.HORIZONTAL);
	}

	/**
	 * 构造
	 * 
	 * @param layout
	 *            排列
	 */
	public JSliderEx(int layout) {
		super(layout);
		setMinimum(0);
		setMaximum(1);
		setPaintLabels(true);
		setPaintTicks(true);
	}

	/**
	 * Leaves the range at 0..1 with the knob at 0 and one null-placeholder label, then disables
	 * the slider.
	 */
	private void setNoData() {
		setMaximum(1);
		setValue(0);
		labels.put(new Integer(0), new RQLabel(ControlConsts.DISP_NULL));
		setEnabled(false);
		setLabelTable();
	}

	/**
	 * 设置序列，取字段的默认index
	 * 
	 * @param field
	 *            字段
	 */
	public void setData(DMField field) {
		setData(field, DMUtils.getDMFieldDefaultIndex(field));
	}

	/**
	 * 设置序列，取字段的默认index
	 * 
	 * @param field
	 *            字段
	 * @param isEnum
	 *            标记
	 */
	public void setData(DMField field, boolean isEnum) {
		setData(field, //
				field == null ? null : field.getListValues(), //
				DMUtils.getDMFieldDefaultIndex(field), //
				isEnum);
	}

	/**
	 * 设置序列
	 * 
	 * @param field
	 *            字段
	 * @param value
	 *            初始值
	 */
	public void setData(DMField field, int value) {
		// field must be non-null here, because getListValues is called on it directly.
		setData(field, //
				field.getListValues(), //
				value, //
				isEnumField(field));
	}

	/**
	 * A null field counts as not enumerated; otherwise only data types 3, 1 and 2 return true.
	 */
	private boolean isEnumField(DMField field) {
		if (field == null) {
			return false;
		}
		return (field.getDataType() == 3 //
		|| field.getDataType() == 1 //
		|| field.getDataType() == 2 //
		);
	}

	/**
	 * 设置序列
	 * 
	 * @param field
	 *            字段
	 * @param seq
	 *            数据
	 * @param value
	 *            初始值
	 * @param isEnum
	 *            标记
	 */
	public void setData(DMField field, Sequence seq, int value, boolean isEnum) {
		dataField = field;
		labels.clear();
		if (seq == null || seq.length() == 0) {
			setNoData();
			return;
		} else {
			setEnabled(true);
		}
		// Resets the range first, so a single-value sequence keeps the maximum at 0 and the slider
		// has one position.
		setMaximum(0);
		int len = seq.length();
		int qua; // 几个间隔显示一个
		if (len == 1) {
			// 只有1个值，显示这个值
			qua = 1;
			addLabel(seq, 0);
		} else {
			setMaximum(len - 1);
			// 多于一个值
			if (len > 1) {
				addLabel(seq, len - 1);
			}
			// 给足够的标签，但不能超过总数据量或显示太多
			qua = Math.max(1, len / 4);
			for (int i = 0; i < len - qua / 2; i += qua) {
				addLabel(seq, i);
			}
		}
		// 给合适的分割份数
		if (len <= 20) {
			setMajorTickSpacing(1);
		} else {
			setMajorTickSpacing(qua);
		}
		setLabelTable();
		// An out-of-range initial value is ignored, so the slider keeps the value JSlider held
		// after the range change.
		if (value >= getMinimum() && value <= getMaximum()) {
			setValue(value);
		}
	}

	/**
	 * 设置标签
	 */
	public void setLabelTable() {
		setLabelTable(labels);
	}

	/**
	 * 清除标签
	 */
	public void clearLabel() {
		labels.clear();
	}

	/**
	 * 加标签
	 * 
	 * @param seq
	 *            序列
	 * @param index
	 *            序
	 */
	public void addLabel(Sequence seq, int index) {
		// Sequence elements are 1-based, so slider position index reads element index + 1.
		String text = ControlUtils.format(dataField, seq.get(index + 1));
		text = fitText(text, LABEL_WIDTH);
		labels.put(new Integer(index), new RQLabel(text));
	}

	/**
	 * 加标签
	 * 
	 * @param index
	 *            序
	 * @param labelText
	 *            标签文字
	 */
	public void addLabel(int index, Object labelText) {
		String text = ControlUtils.format(dataField, labelText);
		text = fitText(text, LABEL_WIDTH);
		labels.put(new Integer(index), new RQLabel(text));
	}

	private String fitText(String text, int fixWidth) {
		if (text == null)
			return null;
		try {
			FontMetrics fm = getFontMetrics(getFont());
			int dispWidth = fm.stringWidth(text);
			if (dispWidth <= fixWidth)
				return text;
			// Grows the prefix one character at a time and returns the longest one that fits; if
			// font metrics fail, the text comes back unchanged.
			for (int i = 0; i < text.length(); i++) {
				if (fm.stringWidth(text.substring(0, i + 1)) > fixWidth) {
					return text.substring(0, i);
				}
			}
		} catch (Exception ex) {
		}
		return text;
	}

}
