package com.renrorex.datamine.ide.control.base;

import com.quatafen.common.IntArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * A JTableEx whose rows are chosen in a check box column. A click on that column's header checks
 * every row, or unchecks all when all are checked.
 */
public class TableSelect extends JTableEx {
	private static final long serialVersionUID = 1L;

	/** Column with the names that getSelectedNames returns */
	private int nameCol;
	/** Check box column */
	private int checkCol;

	/**
	 * Column 0 is the index column, column 1 holds the names and the last column the check boxes.
	 */
	public TableSelect(String[] titles) {
		this(titles, 1, titles.length - 1, true);
	}

	/**
	 * @param indexCol
	 *            whether column 0 is the index column
	 */
	public TableSelect(String[] titles, int nameCol, int checkCol, boolean indexCol) {
		super(titles);
		this.nameCol = nameCol;
		this.checkCol = checkCol;
		if (indexCol) {
			setIndexCol(0);
		}
		setColumnCheckBox(checkCol, true);
	}

	public void tableHeaderClicked(int col) {
		if (col == checkCol) {
			selectAllRows(col);
		}
	}

	/**
	 * Returns the names of the checked rows, an empty array when none is checked.
	 * Rows without a name are left out.
	 */
	public String[] getSelectedNames() {
		acceptText();
		List<String> names = new ArrayList<String>();
		int count = getRowCount();
		for (int i = 0; i < count; i++) {
			Object name = data.getValueAt(i, nameCol);
			if (isChecked(i) && name != null) {
				names.add(name.toString());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Returns the checked rows, or null when none is checked.
	 */
	public int[] getSelectedIndexes() {
		acceptText();
		IntArrayList list = new IntArrayList();
		int count = getRowCount();
		for (int i = 0; i < count; i++) {
			if (isChecked(i)) {
				list.addInt(i);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		return list.toIntArray();
	}

	private boolean isChecked(int row) {
		return Boolean.TRUE.equals(data.getValueAt(row, checkCol));
	}
}
