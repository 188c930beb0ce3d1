package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.config.ConfigOptions;

import java.awt.Font;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A JComboBox whose shown items can stand for codes: x_setData pairs each display text with the
 * code of the same position, and x_getSelectedItem returns the code of the selection.
 * setListData fills plain items, which are their own codes.
 */
public class JComboBoxEx extends JComboBox<Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * Codes in the order of the shown items
	 */
	public Vector<Object> codeData = new Vector<Object>();

	public JComboBoxEx() {
		super();
		Font font = ConfigOptions.getFont();
		if (font != null) {
			setFont(font);
		}
	}

	/**
	 * Shows disps; codes holds the code of each display text at the same position. The first item
	 * is selected.
	 */
	public void x_setData(Vector<Object> codes, Vector<String> disps) {
		codeData = codes == null ? new Vector<Object>() : new Vector<Object>(codes);
		setModel(new DefaultComboBoxModel<Object>(disps == null ? new Vector<Object>() : new Vector<Object>(disps)));
	}

	public void setListData(List<?> items) {
		Vector<Object> v = items == null ? new Vector<Object>() : new Vector<Object>(items);
		codeData = new Vector<Object>(v);
		setModel(new DefaultComboBoxModel<Object>(v));
	}

	public void setListData(Object[] items) {
		setListData(items == null ? null : Arrays.asList(items));
	}

	/**
	 * Returns the code of the selected item; without a selected item, the typed text of an
	 * editable combo or null.
	 */
	public Object x_getSelectedItem() {
		int index = getSelectedIndex();
		if (index > -1 && index < codeData.size()) {
			return codeData.get(index);
		}
		return getSelectedItem();
	}

	/**
	 * Returns the display text of code, or code itself when it is not one of the codes.
	 */
	public Object x_getDispItem(Object code) {
		int index = codeData.indexOf(code);
		if (index > -1 && index < getItemCount()) {
			return getItemAt(index);
		}
		return code;
	}

	/**
	 * Selects the item whose code is code; an unknown code leaves the selection.
	 */
	public void x_setSelectedCodeItem(Object code) {
		int index = codeData.indexOf(code);
		if (index > -1 && index < getItemCount()) {
			setSelectedIndex(index);
		}
	}

	/**
	 * A code that is not a shown item selects the item of that code, so the cell editor of a
	 * code column opens on the cell's value.
	 */
	public void setSelectedItem(Object item) {
		if (item != null && codeData != null && indexOfItem(item) < 0) {
			int index = codeData.indexOf(item);
			if (index > -1 && index < getItemCount()) {
				item = getItemAt(index);
			}
		}
		super.setSelectedItem(item);
	}

	private int indexOfItem(Object item) {
		int count = getItemCount();
		for (int i = 0; i < count; i++) {
			if (item.equals(getItemAt(i))) {
				return i;
			}
		}
		return -1;
	}
}
