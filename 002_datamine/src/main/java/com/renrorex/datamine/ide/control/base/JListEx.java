package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.config.ConfigOptions;

import java.awt.Font;
import java.util.Vector;

import javax.swing.JList;

/**
 * A JList whose shown items can stand for codes, as in JComboBoxEx: x_setData pairs each display
 * text with the code of the same position.
 */
public class JListEx extends JList<Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * Codes in the order of the shown items
	 */
	public Vector<Object> codeData = new Vector<Object>();

	public JListEx() {
		super();
		initFont();
	}

	/**
	 * Items are their own codes.
	 */
	public JListEx(String[] items) {
		super((Object[]) items);
		for (String item : items) {
			codeData.add(item);
		}
		initFont();
	}

	private void initFont() {
		Font font = ConfigOptions.getFont();
		if (font != null) {
			setFont(font);
		}
	}

	/**
	 * Shows disps; codes holds the code of each display text at the same position.
	 */
	public void x_setData(Vector<Object> codes, Vector<String> disps) {
		codeData = codes == null ? new Vector<Object>() : new Vector<Object>(codes);
		setListData(disps == null ? new Vector<Object>() : new Vector<Object>(disps));
	}
}
