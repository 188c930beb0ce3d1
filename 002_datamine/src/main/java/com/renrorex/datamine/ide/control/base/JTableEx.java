package com.renrorex.datamine.ide.control.base;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlConsts;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A JTable over the DefaultTableModel data, with row helpers, per-column settings (editable, check
 * box, drop-down, format, fixed width, hidden) and an optional index column holding 1, 2, 3...
 * Columns cannot be dragged to a new place, and a hidden column stays in the column model with
 * zero width, so the column indexes of all methods are model and view indexes at once.
 * The mouse callbacks of JTableExListener are called as (x, y, row, column, event), the order that
 * every overriding class uses; tableHeaderClicked gets the index of the clicked header.
 */
public class JTableEx extends JTable implements JTableExListener {
	private static final long serialVersionUID = 1L;

	/**
	 * The table data. Writes through it skip the table's setValueAt and so its hooks.
	 */
	public DefaultTableModel data;

	/** Index column, -1 for none */
	private int indexCol = -1;
	private HashSet<Integer> readOnlyCols = new HashSet<Integer>();
	private HashSet<Integer> checkBoxCols = new HashSet<Integer>();
	/** Hidden columns with their saved min, max and preferred widths and resizable flag */
	private HashMap<Integer, int[]> hiddenCols = new HashMap<Integer, int[]>();
	private DefaultCellEditor textEditor;
	/** Row last passed to rowfocusChanged as the new row */
	private int focusedRow = -1;

	public JTableEx() {
		this(new String[0]);
	}

	public JTableEx(String title) {
		this(new String[] { title });
	}

	public JTableEx(String[] titles) {
		super(new DefaultTableModel(titles, 0));
		data = (DefaultTableModel) getModel();
		init();
	}

	private void init() {
		getTableHeader().setReorderingAllowed(false);
		Font font = ConfigOptions.getFont();
		if (font != null) {
			setFont(font);
			getTableHeader().setFont(font);
		}
		// Rows as high as the other widgets, so check boxes and drop-downs fit in a cell.
		setRowHeight(ControlConsts.getScaledHeight());
		setDefaultRenderer(Object.class, new FormatCellRenderer(null, JLabel.LEFT));

		JTextField textField = new JTextField();
		textField.setBackground(ControlConsts.TABLE_EDITOR_BG);
		textField.setForeground(ControlConsts.TABLE_EDITOR_FG);
		textField.setBorder(new LineBorder(Color.BLACK));
		textField.setFont(getFont());
		textEditor = new DefaultCellEditor(textField);
		setDefaultEditor(Object.class, textEditor);
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (e.getValueIsAdjusting()) {
					return;
				}
				int row = getSelectedRow();
				if (row == focusedRow) {
					return;
				}
				int oldRow = focusedRow;
				focusedRow = row;
				rowfocusChanged(oldRow, row);
			}
		});

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (!SwingUtilities.isLeftMouseButton(e)) {
					return;
				}
				Point p = e.getPoint();
				int row = rowAtPoint(p);
				int col = columnAtPoint(p);
				if (e.getClickCount() == 2) {
					doubleClicked(e.getX(), e.getY(), row, col, e);
				} else if (e.getClickCount() == 1) {
					clicked(e.getX(), e.getY(), row, col, e);
				}
			}

			public void mouseReleased(MouseEvent e) {
				if (!SwingUtilities.isRightMouseButton(e)) {
					return;
				}
				Point p = e.getPoint();
				rightClicked(e.getX(), e.getY(), rowAtPoint(p), columnAtPoint(p), e);
			}
		});

		getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				JTableHeader header = getTableHeader();
				// A click on a column border is the end of a resize, not a header click.
				if (!SwingUtilities.isLeftMouseButton(e)
						|| header.getCursor().getType() == Cursor.E_RESIZE_CURSOR) {
					return;
				}
				int col = header.columnAtPoint(e.getPoint());
				if (col > -1) {
					tableHeaderClicked(convertColumnIndexToModel(col));
				}
			}
		});

		// The check box headers show whether every row is checked.
		data.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				if (!checkBoxCols.isEmpty()) {
					getTableHeader().repaint();
				}
			}
		});
	}

	/**
	 * Called with the model index of a clicked column header.
	 */
	public void tableHeaderClicked(int col) {
	}

	public void rightClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
	}

	public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
	}

	public void clicked(int xpos, int ypos, int row, int col, MouseEvent e) {
	}

	/**
	 * Called when the selected row changes, with -1 for no row.
	 */
	public void rowfocusChanged(int oldRow, int newRow) {
	}

	/**
	 * The index column, read-only and hidden columns are never editable.
	 */
	public boolean isCellEditable(int row, int column) {
		int col = convertColumnIndexToModel(column);
		if (col == indexCol || readOnlyCols.contains(col) || hiddenCols.containsKey(col)) {
			return false;
		}
		return super.isCellEditable(row, column);
	}

	/**
	 * Returns the column of the model index col.
	 */
	public TableColumn getColumn(int col) {
		return getColumnModel().getColumn(convertColumnIndexToView(col));
	}

	/**
	 * Ends the current cell edit and keeps the typed value. A value the editor refuses is
	 * dropped.
	 */
	public void acceptText() {
		if (isEditing()) {
			TableCellEditor editor = getCellEditor();
			if (!editor.stopCellEditing()) {
				editor.cancelCellEditing();
			}
		}
	}

	private void cancelEditing() {
		if (isEditing()) {
			getCellEditor().cancelCellEditing();
		}
	}

	/**
	 * Appends an empty row, selects it and returns its index.
	 */
	public int addRow() {
		return addRow(true);
	}

	/**
	 * Appends an empty row and returns its index. With select the row is selected and scrolled
	 * into view.
	 */
	public int addRow(boolean select) {
		return addRow(new Object[getColumnCount()], select);
	}

	public int addRow(Object[] values) {
		return addRow(values, true);
	}

	/**
	 * Appends values as a row; missing values are null and values beyond the last column are
	 * dropped.
	 */
	public int addRow(Object[] values, boolean select) {
		int row = data.getRowCount();
		data.addRow(values == null ? new Object[getColumnCount()] : values);
		if (indexCol > -1 && indexCol < getColumnCount()) {
			data.setValueAt(new Integer(row + 1), row, indexCol);
		}
		if (select) {
			selectRow(row);
		}
		return row;
	}

	/**
	 * Removes every row; an open cell edit is dropped.
	 */
	public void removeAllRows() {
		cancelEditing();
		data.setRowCount(0);
	}

	/**
	 * Removes the selected rows and selects the row that took the place of the first one.
	 */
	public void deleteSelectedRows() {
		acceptText();
		int[] rows = getSelectedRows();
		if (rows.length == 0) {
			return;
		}
		for (int i = rows.length - 1; i >= 0; i--) {
			data.removeRow(rows[i]);
		}
		resetIndex();
		int count = getRowCount();
		if (count > 0) {
			selectRow(Math.min(rows[0], count - 1));
		}
	}

	/**
	 * Moves each selected row one place up; a row at the top, and selected rows right below it,
	 * stay.
	 */
	public void shiftUp() {
		acceptText();
		int[] rows = getSelectedRows();
		if (rows.length == 0) {
			return;
		}
		int[] newRows = new int[rows.length];
		int limit = 0;
		for (int i = 0; i < rows.length; i++) {
			int r = rows[i];
			if (r > limit) {
				data.moveRow(r, r, r - 1);
				newRows[i] = r - 1;
				limit = r;
			} else {
				newRows[i] = r;
				limit = r + 1;
			}
		}
		resetIndex();
		selectRows(newRows);
	}

	/**
	 * Moves each selected row one place down; a row at the bottom, and selected rows right above
	 * it, stay.
	 */
	public void shiftDown() {
		acceptText();
		int[] rows = getSelectedRows();
		if (rows.length == 0) {
			return;
		}
		int[] newRows = new int[rows.length];
		int limit = getRowCount() - 1;
		for (int i = rows.length - 1; i >= 0; i--) {
			int r = rows[i];
			if (r < limit) {
				data.moveRow(r, r, r + 1);
				newRows[i] = r + 1;
				limit = r;
			} else {
				newRows[i] = r;
				limit = r - 1;
			}
		}
		resetIndex();
		selectRows(newRows);
	}

	private void selectRows(int[] rows) {
		clearSelection();
		for (int r : rows) {
			addRowSelectionInterval(r, r);
		}
		scrollRowToVisible(rows[0]);
	}

	/**
	 * Selects only row and scrolls it into view; a row out of range is ignored.
	 */
	public void selectRow(int row) {
		if (row < 0 || row >= getRowCount()) {
			return;
		}
		setRowSelectionInterval(row, row);
		scrollRowToVisible(row);
	}

	/**
	 * Scrolls vertically so that row is shown.
	 */
	public void scrollRowToVisible(int row) {
		if (row < 0 || row >= getRowCount()) {
			return;
		}
		Rectangle rect = getCellRect(row, 0, true);
		Rectangle visible = getVisibleRect();
		rect.x = visible.x;
		rect.width = visible.width;
		scrollRectToVisible(rect);
	}

	/**
	 * Checks every row of the check box column col, or unchecks all when all are checked.
	 */
	public void selectAllRows(int col) {
		acceptText();
		int count = getRowCount();
		if (count == 0) {
			return;
		}
		Boolean value = Boolean.valueOf(!isAllChecked(col));
		for (int i = 0; i < count; i++) {
			data.setValueAt(value, i, col);
		}
		getTableHeader().repaint();
		repaint();
	}

	private boolean isAllChecked(int col) {
		int count = getRowCount();
		if (count == 0 || col < 0 || col >= getColumnCount()) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			if (!Boolean.TRUE.equals(data.getValueAt(i, col))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes col the index column: not editable, holding the row numbers from 1.
	 */
	public void setIndexCol(int col) {
		indexCol = col;
		if (col < 0 || col >= getColumnCount()) {
			return;
		}
		getColumn(col).setCellRenderer(new IndexRenderer());
		resetIndex();
	}

	/**
	 * Rewrites the row numbers of the index column.
	 */
	public void resetIndex() {
		if (indexCol < 0 || indexCol >= getColumnCount()) {
			return;
		}
		int count = getRowCount();
		for (int i = 0; i < count; i++) {
			data.setValueAt(new Integer(i + 1), i, indexCol);
		}
	}

	public void setColumnEditable(int col, boolean editable) {
		if (editable) {
			readOnlyCols.remove(col);
		} else {
			readOnlyCols.add(col);
		}
	}

	public void setColumnEditable(String name, boolean editable) {
		int col = data.findColumn(name);
		if (col > -1) {
			setColumnEditable(col, editable);
		}
	}

	/**
	 * halign is a SwingConstants alignment, -1 for the default one.
	 */
	public void setColumnEditable(int col, boolean editable, int halign) {
		setColumnEditable(col, editable, halign, null);
	}

	/**
	 * Also shows the column's values with format and the alignment halign (-1 for the default
	 * alignment). Without either the renderer is left as it is.
	 */
	public void setColumnEditable(int col, boolean editable, int halign, String format) {
		setColumnEditable(col, editable);
		if (halign < 0 && !StringUtils.isValidString(format)) {
			return;
		}
		getColumn(col).setCellRenderer(new FormatCellRenderer(format, halign < 0 ? JLabel.LEFT : halign));
	}

	/**
	 * Shows the column as check boxes holding Boolean values; its header shows whether every row
	 * is checked.
	 */
	public void setColumnCheckBox(int col, boolean editable) {
		checkBoxCols.add(col);
		setColumnEditable(col, editable);
		TableColumn tc = getColumn(col);
		tc.setCellRenderer(new CheckBoxRenderer());
		RQCheckBox checkBox = new RQCheckBox();
		checkBox.setHorizontalAlignment(SwingConstants.CENTER);
		tc.setCellEditor(new DefaultCellEditor(checkBox));
		tc.setHeaderRenderer(new CheckBoxHeaderRenderer());
	}

	/**
	 * The column holds codes and shows, and offers in a drop-down, the display texts of the same
	 * position.
	 */
	public void setColumnDropDown(int col, Vector<Object> codes, Vector<String> disps) {
		JComboBoxEx combo = new JComboBoxEx();
		combo.x_setData(codes, disps);
		TableColumn tc = getColumn(col);
		tc.setCellEditor(new JComboBoxExEditor(combo));
		tc.setCellRenderer(new JComboBoxExRenderer(combo));
	}

	/**
	 * Shows the column named name with format; a null format restores the default display.
	 */
	public void setColumnFormat(String name, String format) {
		int col = data.findColumn(name);
		if (col < 0) {
			return;
		}
		getColumn(col).setCellRenderer(
				StringUtils.isValidString(format) ? new FormatCellRenderer(format, JLabel.LEFT) : null);
	}

	public void setColumnFixedWidth(int col, int width) {
		int[] saved = hiddenCols.get(col);
		if (saved != null) { // takes effect when the column is shown again
			hiddenCols.put(col, new int[] { width, width, width, 0 });
			return;
		}
		TableColumn tc = getColumn(col);
		tc.setMinWidth(0);
		tc.setMaxWidth(width);
		tc.setMinWidth(width);
		tc.setPreferredWidth(width);
		tc.setWidth(width);
	}

	/**
	 * Hides or shows the column named name. A hidden column keeps its place and data.
	 */
	public void setColumnVisible(String name, boolean visible) {
		int col = data.findColumn(name);
		if (col < 0) {
			return;
		}
		TableColumn tc = getColumn(col);
		if (!visible) {
			if (hiddenCols.containsKey(col)) {
				return;
			}
			acceptText();
			hiddenCols.put(col, new int[] { tc.getMinWidth(), tc.getMaxWidth(), tc.getPreferredWidth(),
					tc.getResizable() ? 1 : 0 });
			tc.setMinWidth(0);
			tc.setMaxWidth(0);
			tc.setPreferredWidth(0);
			tc.setWidth(0);
			tc.setResizable(false);
		} else {
			int[] saved = hiddenCols.remove(col);
			if (saved == null) {
				return;
			}
			tc.setMaxWidth(saved[1]);
			tc.setMinWidth(saved[0]);
			tc.setPreferredWidth(saved[2]);
			tc.setWidth(saved[2]);
			tc.setResizable(saved[3] == 1);
		}
		getTableHeader().resizeAndRepaint();
		resizeAndRepaint();
	}

	public boolean isColumnVisible(String name) {
		int col = data.findColumn(name);
		return col > -1 && !hiddenCols.containsKey(col);
	}

	/**
	 * Sets how many clicks start editing a text cell.
	 */
	public void setClickCountToStart(int count) {
		textEditor.setClickCountToStart(count);
	}

	/**
	 * Whether value differs from the cell; null and an empty string count as the same.
	 */
	public boolean isItemDataChanged(int row, int col, Object value) {
		Object old = data.getValueAt(row, col);
		boolean oldEmpty = old == null || "".equals(old);
		boolean newEmpty = value == null || "".equals(value);
		if (oldEmpty || newEmpty) {
			return oldEmpty != newEmpty;
		}
		return !Variant.isEquals(old, value);
	}

	/**
	 * Checks that every cell of col is filled, and tells which row is not.
	 */
	public boolean verifyColumnData(int col, String title) {
		return verifyColumnData(col, title, false);
	}

	/**
	 * Checks that every cell of col is filled and, with checkRepeat, that no text is in two rows.
	 * The first row at fault is selected and named in a message.
	 */
	public boolean verifyColumnData(int col, String title, boolean checkRepeat) {
		acceptText();
		HashSet<String> values = new HashSet<String>();
		int count = getRowCount();
		for (int i = 0; i < count; i++) {
			Object val = data.getValueAt(i, col);
			String text = val == null ? "" : val.toString().trim();
			String message = null;
			if (text.length() == 0) {
				message = IdeMessage.get().getMessage("jtableex.emptyvalue", i + 1, title);
			} else if (checkRepeat && !values.add(text)) {
				message = IdeMessage.get().getMessage("jtableex.repeatvalue", i + 1, title, text);
			}
			if (message != null) {
				selectRow(i);
				IDEUtils.showMessageDialog(this, message);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the values of row in column order.
	 */
	public Object[] getRowDataArray(int row) {
		int count = getColumnCount();
		Object[] values = new Object[count];
		for (int c = 0; c < count; c++) {
			values[c] = data.getValueAt(row, c);
		}
		return values;
	}

	public String[] getColumnNames() {
		int count = getColumnCount();
		String[] names = new String[count];
		for (int c = 0; c < count; c++) {
			names[c] = data.getColumnName(c);
		}
		return names;
	}

	/**
	 * Replaces the columns by names and removes every row. Column settings other than the index
	 * column are dropped.
	 */
	public void resetColumns(List<?> names) {
		cancelEditing();
		data.setDataVector(new Vector<Vector<Object>>(), new Vector<Object>(names));
		columnsRebuilt();
	}

	/**
	 * Shows all records of t, or clears the table for null.
	 */
	public void setData(Table t) {
		setData(t, -1);
	}

	/**
	 * Shows the fields of t as columns and its records up to endRow (counted from 1; negative for
	 * all) as rows, or clears the table for null. Column settings other than the index column are
	 * dropped.
	 */
	public void setData(Table t, int endRow) {
		cancelEditing();
		Vector<Object> names = new Vector<Object>();
		Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
		if (t != null) {
			names.addAll(Arrays.asList(t.dataStruct().getFieldNames()));
			int len = t.length();
			if (endRow > -1 && endRow < len) {
				len = endRow;
			}
			for (int i = 1; i <= len; i++) {
				BaseRecord r = t.getRecord(i);
				rows.add(new Vector<Object>(Arrays.asList(r.getFieldValues())));
			}
		}
		data.setDataVector(rows, names);
		columnsRebuilt();
	}

	private void columnsRebuilt() {
		readOnlyCols.clear();
		checkBoxCols.clear();
		hiddenCols.clear();
		if (indexCol > -1 && indexCol < getColumnCount()) {
			setIndexCol(indexCol);
		}
	}

	/**
	 * Sets each column to the width of its header and shown cells, within
	 * ControlConsts.MAX_TABLE_COL_WIDTH. Hidden and fixed-width columns keep their width.
	 */
	public void fitTableColumns() {
		int cc = getColumnCount();
		int rc = getRowCount();
		for (int c = 0; c < cc; c++) {
			TableColumn tc = getColumnModel().getColumn(c);
			if (!isFittable(c, tc)) {
				continue;
			}
			int width = getHeaderWidth(tc, c);
			for (int r = 0; r < rc; r++) {
				Component comp = prepareRenderer(getCellRenderer(r, c), r, c);
				width = Math.max(width, comp.getPreferredSize().width);
			}
			setFitWidth(tc, width);
		}
	}

	/**
	 * As fitTableColumns(), measuring the values of t (field i in column i, record i in row i - 1)
	 * instead of the shown cells. A null t fits to the shown cells.
	 */
	public void fitTableColumns(Table t) {
		if (t == null) {
			fitTableColumns();
			return;
		}
		int cc = getColumnCount();
		int fc = t.dataStruct().getFieldCount();
		int len = t.length();
		for (int c = 0; c < cc; c++) {
			TableColumn tc = getColumnModel().getColumn(c);
			if (!isFittable(c, tc)) {
				continue;
			}
			int width = getHeaderWidth(tc, c);
			if (c < fc) {
				TableCellRenderer renderer = tc.getCellRenderer();
				if (renderer == null) {
					renderer = getDefaultRenderer(Object.class);
				}
				for (int i = 1; i <= len; i++) {
					Object val = t.getRecord(i).getFieldValue(c);
					Component comp = renderer.getTableCellRendererComponent(this, val, false, false, i - 1, c);
					width = Math.max(width, comp.getPreferredSize().width);
				}
			}
			setFitWidth(tc, width);
		}
	}

	private boolean isFittable(int col, TableColumn tc) {
		int model = convertColumnIndexToModel(col);
		return !hiddenCols.containsKey(model) && tc.getMinWidth() != tc.getMaxWidth();
	}

	private int getHeaderWidth(TableColumn tc, int col) {
		TableCellRenderer renderer = tc.getHeaderRenderer();
		if (renderer == null) {
			renderer = getTableHeader().getDefaultRenderer();
		}
		Component comp = renderer.getTableCellRendererComponent(this, tc.getHeaderValue(), false, false, -1, col);
		return comp.getPreferredSize().width;
	}

	private void setFitWidth(TableColumn tc, int width) {
		width = Math.min(width + ControlConsts.TABLE_COL_GAP, ControlConsts.MAX_TABLE_COL_WIDTH);
		width = Math.max(width, tc.getMinWidth());
		tc.setPreferredWidth(width);
		tc.setWidth(width);
	}

	/**
	 * Row numbers, centred on the title colour.
	 */
	private static class IndexRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		IndexRenderer() {
			setHorizontalAlignment(SwingConstants.CENTER);
			setBackground(ControlConsts.TABLE_EDITOR_BG_TITLE);
		}
	}

	/**
	 * Header of a check box column: its title beside a check box that is checked when every row
	 * is.
	 */
	private class CheckBoxHeaderRenderer implements TableCellRenderer {
		private RQCheckBox checkBox = new RQCheckBox();

		CheckBoxHeaderRenderer() {
			checkBox.setHorizontalAlignment(SwingConstants.CENTER);
			checkBox.setBorderPainted(true);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component c = getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
			checkBox.setText(value == null ? "" : value.toString());
			checkBox.setSelected(isAllChecked(convertColumnIndexToModel(column)));
			checkBox.setFont(c.getFont());
			checkBox.setForeground(c.getForeground());
			checkBox.setBackground(c.getBackground());
			if (c instanceof JComponent) {
				checkBox.setBorder(((JComponent) c).getBorder());
			}
			return checkBox;
		}
	}
}
