/*
 * Shows the variables of a data set as an editable Swing table whose rows are backed by DMField
 * objects, and lets the user check source variables, change types and date formats, and sort.
 * Every row keeps its DMField in the hidden COL_DMFIELD cell, and getDMField copies the visible
 * cells back into that object on each read. Edits go through the overridden setValueAt, which
 * keeps target rows checked and passes changes to the abstract callbacks that subclasses
 * implement. The rebuilding flag quiets change and focus notifications while setFieldList or
 * sortByColumn reload rows. In time-series mode the selection, impact and actionable columns are
 * hidden and canModeling skips its checks.
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.common.IntArrayList;
import com.quatafen.common.StringUtils;
import com.quatafen.util.Variant;
import com.renrorex.datamine.dictionary.Dict;
import com.renrorex.datamine.dictionary.DictField;
import com.renrorex.datamine.dictionary.DictUtil;
import com.renrorex.datamine.ide.IDEConsts;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ActionRecord;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.dialog.DialogMessage;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * 域表
 */
public abstract class TableDMField extends JTableEx {

	private static final long serialVersionUID = 1L;

	/**
	 * Header texts are looked up once, when the class loads, so changing the message language
	 * later does not rename these columns.
	 */
	private static final String LABEL_INDEX = IdeMessage.get().getMessage(
			"public.index");
	private static final String LABEL_VAR_NAME = IdeMessage.get().getMessage(
			"panelimporttxt.varname");
	private static final String LABEL_TYPE = IdeMessage.get().getMessage(
			"public.type");
	public static final String LABEL_IMP = IdeMessage.get().getMessage(
			"tabledmfield.imp");
	private static final String LABEL_FORMAT = IdeMessage.get().getMessage(
			"tabledmfield.dateformat");
	private static final String LABEL_ACTIONABLE = IdeMessage.get().getMessage(
			"tabledmfield.actionable");
	private static final String LABEL_SELECT = IdeMessage.get().getMessage(
			"public.select");
	/**
	 * A fixed literal rather than a message key; setColumnVisible finds columns by header label,
	 * and this one names the hidden column that holds each row's DMField.
	 */
	private static final String LABEL_DMFIELD = "LABEL_DMFIELD";

	/**
	 * 行号
	 */
	public static final int COL_INDEX = 0;
	/**
	 * 变量名
	 */
	public static final int COL_NAME = 1;
	/**
	 * 变量类型
	 */
	public static final int COL_TYPE = 2;
	/**
	 * 日期格式
	 */
	public static final int COL_FORMAT = 3;
	/**
	 * 选择
	 */
	public static final int COL_SELECT = 4;
	/**
	 * impact
	 */
	public static final int COL_IMP = 5;
	/**
	 * actionable
	 */
	public static final int COL_ACTIONABLE = 6;
	/**
	 * 域数据
	 */
	public static final int COL_DMFIELD = 7;

	/**
	 * 正在重建表
	 */
	private boolean rebuilding = true;

	/**
	 * 列序号与是否升序的映射
	 */
	private HashMap<Integer, Boolean> sortOrders = new HashMap<Integer, Boolean>();

	/**
	 * 是否是时序使用
	 */
	private boolean timeSeries = false;

	/**
	 * 数据维的域表
	 */
	public TableDMField() {
		this(false);
	}

	/**
	 * 数据维的域表
	 * 
	 * @param isTimeSeries
	 *            是否是时序使用
	 */
	public TableDMField(boolean isTimeSeries) {
		// The header array's order defines the column indexes, so it must stay in step with the
		// COL_* constants.
		super(new String[] { LABEL_INDEX, LABEL_VAR_NAME, LABEL_TYPE,
				LABEL_FORMAT, LABEL_SELECT, LABEL_IMP, LABEL_ACTIONABLE,
				LABEL_DMFIELD }); // 与COL_*常量一一对应
		this.timeSeries = isTimeSeries;
		// initColumns runs before the time-series branch; it already hides the actionable and
		// DMField columns, and the branch below also hides the selection and impact columns.
		initColumns();

		if (timeSeries) { // 时序模型没有分析设置列
			setColumnVisible(LABEL_SELECT, false);
			setColumnVisible(LABEL_IMP, false);
			setColumnVisible(LABEL_ACTIONABLE, false);
		}
	}

	/**
	 * 返回所有变量名
	 * 
	 * @return
	 */
	public List<String> getFieldNames() {
		List<String> fieldNames = new ArrayList<String>();
		int count = getRowCount();
		for (int i = 0; i < count; i++) {
			// Reads the model directly, so edits still open in a cell editor are not included; no
			// acceptText is called first.
			fieldNames.add((String) data.getValueAt(i, COL_NAME));
		}
		return fieldNames;
	}

	/**
	 * 返回所有的可以选择为目标的变量名（时序下按时序支持的目标类型判断）
	 * 
	 * @return
	 */
	public List<String> getSupportTargetNames() {
		List<String> fieldNames = new ArrayList<String>();
		int count = getRowCount();
		for (int i = 0; i < count; i++) {
			// The type cell must hold a Byte here, as addFieldRow, setDictionary and
			// updateFieldType write it.
			byte dataType = ((Byte) data.getValueAt(i, COL_TYPE)).byteValue();
			if (timeSeries) {
				if (DMUtils.isSupporttedTimeSeriesTargetType(dataType)) {
					fieldNames.add((String) data.getValueAt(i, COL_NAME));
				}
			} else {
				if (DMUtils.isSupporttedTargetType(dataType)) {
					fieldNames.add((String) data.getValueAt(i, COL_NAME));
				}
			}
		}
		return fieldNames;
	}

	/**
	 * 设置域列表的impact
	 */
	public void setImp(HashMap<String, Double> impMap) {
		// Commits any open cell edit first so the loop below does not overwrite a value the user
		// is still typing.
		acceptText();
		// A null or empty map resets the impact of every row to zero instead of leaving the old
		// values.
		if (impMap == null || impMap.isEmpty()) {
			int count = getRowCount();
			for (int i = 0; i < count; i++) {
				data.setValueAt(new Integer(0), i, COL_IMP);
			}
			acceptText();
			return;
		}

		int count = getRowCount();
		for (int i = 0; i < count; i++) {
			String name = (String) data.getValueAt(i, COL_NAME);
			// Names missing from the map get zero; for example, with {"age"=0.7}, the row "age"
			// shows 0.7 and every other row shows 0.
			Double imp = (Double) impMap.get(name);
			if (imp == null) {
				data.setValueAt(new Double(0), i, COL_IMP);
			} else {
				data.setValueAt(imp, i, COL_IMP);
			}
		}
		acceptText();
	}

	/**
	 * 设置数据字典，将表中的信息更新成字典中的信息
	 * 
	 * @param dict
	 */
	public void setDictionary(Dict dict) {
		if (dict == null) {
			return;
		}

		List<DictField> fieldList = dict.getFieldList();
		if (fieldList == null) {
			return;
		}

		StringBuffer buf = new StringBuffer();
		int count = 0;
		String LINE_SEP = IDEUtils.getLineSeparator();
		String BLANK = "    ";
		// Only rows whose names appear in the dictionary are touched; each match is counted in
		// count, whether or not anything about it changed.
		for (int i = 0; i < getRowCount(); i++) {
			String name = (String) data.getValueAt(i, COL_NAME);
			DictField field = dict.getField(name);
			if (field != null) {
				DMField dmfield = getDMField(i);

				boolean typeChanged = dmfield.getDataType() != field.getType();
				String oldFormat = dmfield.getDataFormat();
				String newFormat = field.getDateFormat();
				boolean formatChanged = false;
				// Two null formats count as unchanged; null against a format string, in either
				// order, counts as changed.
				if (oldFormat == null) {
					if (newFormat != null) {
						formatChanged = true;
					}
				} else if (!oldFormat.equals(newFormat))
					formatChanged = true;
				// "Used" in the dictionary is compared with the row being either a source or a
				// target, so a target field whose dictionary entry is unused is reported as
				// changed.
				boolean usedChanged = (dmfield.isSource() || dmfield.isTarget()) != field
						.isUsed();
				// Importance is compared as formatted text, so values that differ only beyond what
				// formatImp shows are not reported as changed.
				String imp1 = ControlUtils.formatImp(dmfield.getImp());
				String imp2 = ControlUtils.formatImp(field.getImportance());
				boolean impChanged = (imp1 == null && imp2 != null)
						|| (imp1 != null && !imp1.equals(imp2));
				if (typeChanged || formatChanged || usedChanged || impChanged) {
					buf.append(LINE_SEP
							+ IdeMessage.get().getMessage(
									"tabledmfield.varchanged", name));
					if (typeChanged) {
						buf.append(LINE_SEP
								+ BLANK
								+ IdeMessage.get().getMessage(
										"tabledmfield.typechanged")
								+ DictUtil.getTypeString(dmfield.getDataType())
								+ " => "
								+ DictUtil.getTypeString(field.getType()));
					}
					if (formatChanged) {
						buf.append(LINE_SEP
								+ BLANK
								+ IdeMessage.get().getMessage(
										"tabledmfield.dateformatchanged")
								+ dmfield.getDataFormat() + " => "
								+ field.getDateFormat());
					}
					if (usedChanged) {
						buf.append(LINE_SEP
								+ BLANK
								+ IdeMessage.get().getMessage(
										"tabledmfield.usedchanged")
								+ String.valueOf(dmfield.isSource()
										|| dmfield.isTarget()) + " => "
								+ String.valueOf(field.isUsed()));
					}
					if (impChanged) {
						buf.append(LINE_SEP
								+ BLANK
								+ IdeMessage.get().getMessage(
										"tabledmfield.impchanged") + imp1
								+ " => " + imp2);
					}
				}

				// The dictionary values are written for every matched row, even when nothing was
				// reported; writing through data does not go through this class's setValueAt
				// override.
				data.setValueAt(new Byte(field.getType()), i, COL_TYPE);
				data.setValueAt(field.getDateFormat(), i, COL_FORMAT);
				data.setValueAt(new Boolean(field.isUsed()), i, COL_SELECT);
				data.setValueAt(field.getImportance(), i, COL_IMP);
				count++;
			}
		}

		// The impact column is shown after an import even if the user had hidden it, except in
		// time-series mode, where it stays hidden.
		if (!timeSeries) { // 时序没有impact
			if (!isColumnVisible(LABEL_IMP)) {
				setColumnVisible(LABEL_IMP, true);
			}
		}

		// An empty report shows only the "nothing changed" message, even when count is above zero,
		// because rows that matched without changes add no text.
		if (buf.length() == 0) {
			IDEUtils.showMessageDialog(MINING.getInstance(),
					IdeMessage.get().getMessage("dialogdsopt.importcount0"));
			return;
		}

		// The count line goes in front of the per-variable details so it heads the dialog.
		buf.insert(0, IdeMessage.get().getMessage("dialogdsopt.importcount",
				count));
		DialogMessage dit = new DialogMessage(MINING.getInstance());
		dit.setTitle(IdeMessage.get().getMessage("tabledmfield.importinfo"));
		dit.setText(buf.toString());
		dit.setSize(400, 400);
		IDEUtils.centerWindow(dit);
		dit.setVisible(true);
	}

	/**
	 * 设置域列表
	 * 
	 * @param fieldList
	 */
	public void setFieldList(List<DMField> fieldList) {
		try {
			// Set before rows are removed so that focus changes caused by the removal and
			// re-adding do not reach showField.
			rebuilding = true;
			acceptText();

			removeAllRows();
			clearSelection();
			if (fieldList == null || fieldList.isEmpty()) {
				// Returns with the table emptied; the finally block still clears rebuilding.
				return;
			}
			for (DMField field : fieldList) {
				addFieldRow(field);
			}
			resetIndex();
			if (getRowCount() > 0) {
				// rowfocusChanged is muted while rebuilding, so the first field is shown
				// explicitly here.
				selectRow(0);
				showField((DMField) data.getValueAt(0, COL_DMFIELD));
			}
		} finally {
			rebuilding = false;
		}
	}

	/**
	 * 新增一个域
	 * 
	 * @param field
	 */
	public void addDMField(DMField field) {
		int row = addFieldRow(field);
		// Row numbers in the index column are recomputed after every insert.
		resetIndex();
		selectRow(row);
		super.scrollRowToVisible(row);
		showField(field);
	}

	/**
	 * 将一个字段对象加入到表中
	 * 
	 * @param field
	 */
	private int addFieldRow(DMField field) {
		// The new row is filled cell by cell through data; COL_SELECT starts from the field's
		// source flag, not its target flag.
		int row = addRow(false);
		data.setValueAt(field.getVarName(), row, COL_NAME);
		data.setValueAt(new Byte(field.getDataType()), row, COL_TYPE);
		Object imp = field.getImp();
		data.setValueAt(imp, row, COL_IMP);
		data.setValueAt(field.getDataFormat(), row, COL_FORMAT);
		data.setValueAt(new Boolean(field.isActionable()), row, COL_ACTIONABLE);
		data.setValueAt(new Boolean(field.isSource()), row, COL_SELECT);
		data.setValueAt(field, row, COL_DMFIELD);
		return row;
	}

	/**
	 * 返回当前数据字典对象
	 * 
	 * @return 没有时返回null
	 */
	public ArrayList<DMField> getFieldList() {
		// Commits open edits so the returned fields reflect what is on screen.
		acceptText();
		int count = getRowCount();
		if (count == 0) {
			// Returns null, not an empty list, when the table has no rows.
			return null;
		}
		ArrayList<DMField> fieldList = new ArrayList<DMField>();
		for (int i = 0; i < count; i++) {
			fieldList.add(getDMField(i));
		}
		return fieldList;
	}

	/**
	 * 根据选中行号，构造域对象
	 * 
	 * @param row
	 * @return
	 */
	public DMField getDMField(int row) {
		// Returns the same DMField object stored in the row, after overwriting its name, type,
		// impact, date format, actionable and source values from the cells; callers and
		// isTargetRow therefore also push pending cell values into the object.
		DMField field = (DMField) data.getValueAt(row, COL_DMFIELD);
		Object tmp;
		tmp = data.getValueAt(row, COL_NAME);
		// A blank name cell keeps the object's old name instead of clearing it.
		if (StringUtils.isValidString(tmp))
			field.setVarName((String) tmp);
		tmp = data.getValueAt(row, COL_TYPE);
		if (tmp != null && tmp instanceof Byte)
			field.setDataType(((Byte) tmp).byteValue());
		tmp = data.getValueAt(row, COL_IMP);
		// The impact is always replaced, with whatever DMUtils.getImp makes of the cell value.
		field.setImp(new Double(DMUtils.getImp(tmp)));
		tmp = data.getValueAt(row, COL_FORMAT);
		// A blank format cell sets the format to null, so an empty string is never stored.
		field.setDataFormat(StringUtils.isValidString(tmp) ? tmp.toString()
				: null);
		tmp = data.getValueAt(row, COL_ACTIONABLE);
		if (tmp != null && tmp instanceof Boolean)
			field.setActionable(((Boolean) tmp).booleanValue());
		tmp = data.getValueAt(row, COL_SELECT);
		if (tmp != null && tmp instanceof Boolean)
			field.setSource(((Boolean) tmp).booleanValue());
		return field;
	}

	/**
	 * 根据指定的变量名查找行号
	 * 
	 * @param varName
	 * @return
	 */
	public int getRowByName(String varName) {
		// varName must not be null; returns the first match or -1.
		for (int i = 0; i < getRowCount(); i++) {
			Object name = data.getValueAt(i, COL_NAME);
			if (varName.equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 返回指定行的数据类型
	 * 
	 * @param row
	 * @return
	 */
	public byte getDataType(int row) {
		// Assumes the type cell holds a Byte; other contents throw.
		return ((Byte) data.getValueAt(row, COL_TYPE)).byteValue();
	}

	/**
	 * 设置指定行的数据类型
	 * 
	 * @param row
	 * @param dataType
	 */
	public void setDataType(int row, byte dataType) {
		// The byte is autoboxed to Byte, which getDataType and setValueAt's type branch rely on.
		data.setValueAt(dataType, row, COL_TYPE);
	}

	/**
	 * 设置指定变量的选择状态
	 * 
	 * @param isSelected
	 */
	public void setFieldSelected(String varName, boolean isSelected,
			boolean accept) {
		// Only the first row with the given name is updated; the name must not be null.
		for (int i = 0; i < getRowCount(); i++) {
			Object name = data.getValueAt(i, COL_NAME);
			if (!varName.equals(name)) {
				continue;
			}
			data.setValueAt(new Boolean(isSelected), i, COL_SELECT);
			if (accept) {
				acceptText();
			}
			break;
		}
	}

	/**
	 * 设置选择状态，并将值发送到后台
	 * 
	 * @param row
	 * @param isSelected
	 */
	public void setFieldSelected(int row, boolean isSelected) {
		// Always commits afterwards, unlike the name-based overload where acceptText is optional.
		data.setValueAt(new Boolean(isSelected), row, COL_SELECT);
		acceptText();
	}

	/**
	 * 返回当前选中行的数据域对象
	 * 
	 * @return 没有时返回null
	 */
	public DMField getSelectedField() {
		// getSelectedRow is the highlighted table row, not the checked rows that
		// getSelectedIndexes returns.
		int row = getSelectedRow();
		if (row < 0)
			return null;

		return getDMField(row);
	}

	/**
	 * 更新指定域的类型
	 * 
	 * @param field
	 */
	public void updateFieldType(DMField field) {
		if (field == null)
			return;

		// Every row with a matching name is updated, not only the first.
		for (int i = 0; i < getRowCount(); i++)
			if (field.getVarName().equals(data.getValueAt(i, COL_NAME))) {
				data.setValueAt(new Byte(field.getDataType()), i, COL_TYPE);
			}
	}

	/**
	 * 当前指定行是否是目标变量（此时不能取消选择）
	 * 
	 * @param row
	 * @return
	 */
	private boolean isTargetRow(int row) {
		// Calls getDMField, so each check also writes the row's cell values into its DMField; the
		// impact renderer and setValueAt rely on this as well.
		DMField field = getDMField(row);
		return field.isTarget();
	}

	/**
	 * 设置目标变量
	 * 
	 * @param targetNames
	 *            目标变量名数组
	 */
	public void setTarget(List<String> targetNames) {
		int count = getRowCount();
		for (int i = 0; i < count; i++) { // 不需要acceptText，不会修改表中的值
			String name = (String) data.getValueAt(i, COL_NAME);
			// The target flag lives only in the DMField, not in a cell, which is why the table
			// values stay unchanged here.
			DMField field = getDMField(i);
			field.setTarget(targetNames != null && targetNames.contains(name));
		}
	}

	/**
	 * 按变量类型选择
	 * 
	 * @param filterTypes
	 *            需要过滤掉的数据类型
	 * @param filterInSelected
	 *            是否在已选中的变量中进行筛选
	 */
	public void selectFieldByType(List<Byte> filterTypes,
			boolean filterInSelected) {
		int count = getRowCount();
		if (count == 0)
			return;

		acceptText();
		for (int i = 0; i < count; i++) {
			Object tmp = data.getValueAt(i, COL_NAME);
			// Target rows are always checked again, whatever their type.
			if (isTargetRow(i)) {
				data.setValueAt(Boolean.TRUE, i, COL_SELECT);
			} else {
				if (filterInSelected) {
					// With filterInSelected, unchecked rows are skipped and stay unchecked; only
					// checked rows can be dropped.
					tmp = data.getValueAt(i, COL_SELECT);
					if (!(tmp != null && ((Boolean) tmp).booleanValue()))
						continue;
				}

				tmp = data.getValueAt(i, COL_TYPE);
				// filterTypes lists types to exclude; for example, with filterTypes=[t], a row of
				// type t is unchecked and its DMField stops being a source, while other rows are
				// checked.
				boolean isSource = !filterTypes.contains(tmp);
				data.setValueAt(new Boolean(isSource), i, COL_SELECT);
				DMField field = (DMField) data.getValueAt(i, COL_DMFIELD);
				// The source flag is also set on the DMField directly, since writing through data
				// does not run setValueAt's handling.
				field.setSource(isSource);
			}
		}
		acceptText();
		repaint();
		getTableHeader().repaint();
	}

	/**
	 * 按影响力进行筛选
	 * 
	 * @param impVal
	 *            按影响力筛选的阈值
	 * @param filterInSelected
	 *            是否在已选中的变量中进行筛选
	 */
	public void selectFieldByImp(double impVal, boolean filterInSelected) {
		int count = getRowCount();
		if (count == 0)
			return;

		acceptText();
		for (int i = 0; i < count; i++) {
			Object tmp = data.getValueAt(i, COL_NAME);
			if (isTargetRow(i)) {
				data.setValueAt(Boolean.TRUE, i, COL_SELECT);
			} else {
				if (filterInSelected) {
					tmp = data.getValueAt(i, COL_SELECT);
					if (!(tmp != null && ((Boolean) tmp).booleanValue()))
						continue;
				}

				tmp = data.getValueAt(i, COL_IMP);

				DMField field = (DMField) data.getValueAt(i, COL_DMFIELD);
				// The threshold is inclusive: with impVal 0.5, a row with impact 0.5 stays checked
				// and one with 0.49 is unchecked; a non-numeric or empty impact counts as below
				// it.
				if (tmp != null && tmp instanceof Number
						&& Variant.compare(tmp, new Double(impVal), false) >= 0) {
					field.setSource(true);
					data.setValueAt(Boolean.TRUE, i, COL_SELECT);
				} else {
					field.setSource(false);
					data.setValueAt(Boolean.FALSE, i, COL_SELECT);
				}
			}
		}
		acceptText();
		repaint();
		getTableHeader().repaint();
	}

	/**
	 * 判断是否选中了所有变量
	 * 
	 * @return true-所有均已选中；false-有未选中的变量
	 */
	public boolean isSelectedAll() {
		acceptText();
		int count = getRowCount();
		// An empty table is reported as not all selected.
		if (count == 0) { // 没有数据
			return false;
		}

		for (int i = 0; i < count; i++) {
			Object tmp = data.getValueAt(i, COL_SELECT);
			// A null or non-Boolean cell counts as unchecked.
			if (tmp == null || !(tmp instanceof Boolean)
					|| !((Boolean) tmp).booleanValue()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 判断是否可以建模（在选中表的正确行时）
	 * 
	 * @return
	 */
	public boolean canModeling() {
		if (timeSeries) {// 时序不进行判断，因为没有选择功能
			return true;
		}

		if (getRowCount() == 0) { // 当前没有数据
			IDEUtils.showMessageDialog(MINING.getInstance(),
					IdeMessage.get().getMessage("tabledmfield.dimvar"));
			return false;
		}
		// getSelectedIndexes returns checked rows, not highlighted ones, and gives null when none
		// are checked.
		int[] indexes = getSelectedIndexes();
		if (indexes == null) { // 没有选中行
			IDEUtils.showMessageDialog(MINING.getInstance(),
					IdeMessage.get().getMessage("tabledmfield.selectvar"));
			return false;
		}
		// 判断是否存在source
		int rowCount = getRowCount();
		boolean selectedSource = false;
		for (int i = 0; i < rowCount; i++) {
			Object tmp = data.getValueAt(i, COL_SELECT);
			// Only checked rows that are not targets can satisfy this; a target row alone never
			// allows modeling.
			if (tmp != null && ((Boolean) tmp).booleanValue() && !isTargetRow(i)) {
				byte dataType = ((Byte) data.getValueAt(i, COL_TYPE))
						.byteValue();
				// 类型20、21不算作源变量
				if (dataType != 20 && dataType != 21) {
					selectedSource = true;
					break;
				}
			}
		}
		if (!selectedSource) {
			IDEUtils.showMessageDialog(MINING.getInstance(),
					IdeMessage.get().getMessage("tabledmfield.selectsrcvar"));
			return false;
		}
		return true;
	}

	/**
	 * 判断是否可以变量选择（在选中表的正确行时）
	 * 
	 * @return
	 */
	public boolean canVarSelect() {
		// Same checks as canModeling, but it applies in time-series mode too and uses its own
		// messages.
		if (getRowCount() == 0) { // 当前没有数据
			IDEUtils.showMessageDialog(MINING.getInstance(),
					IdeMessage.get().getMessage("tabledmfield.dimvar"));
			return false;
		}
		int[] indexes = getSelectedIndexes();
		if (indexes == null) { // 没有选中行
			IDEUtils.showMessageDialog(MINING.getInstance(),
					IdeMessage.get().getMessage("tabledmfield.selectvar1"));
			return false;
		}
		// 判断是否存在source
		int rowCount = getRowCount();
		boolean selectedSource = false;
		for (int i = 0; i < rowCount; i++) {
			Object tmp = data.getValueAt(i, COL_SELECT);
			if (tmp != null && ((Boolean) tmp).booleanValue() && !isTargetRow(i)) {
				byte dataType = ((Byte) data.getValueAt(i, COL_TYPE))
						.byteValue();
				// 类型20、21不算作源变量
				if (dataType != 20 && dataType != 21) {
					selectedSource = true;
					break;
				}
			}
		}
		if (!selectedSource) {
			IDEUtils.showMessageDialog(MINING.getInstance(),
					IdeMessage.get().getMessage("tabledmfield.selectsrcvar1"));
			return false;
		}
		return true;
	}

	/**
	 * 处理行被选择状态改变的事件
	 * 
	 * @param field
	 */
	public abstract void rowSelectedChanged(DMField field);

	/**
	 * 处理“变量类型”列的值改变的事件
	 * 
	 * @param rowIndex
	 * @param oldType
	 * @param newType
	 */
	public abstract void rowTypeChanged(int rowIndex, byte oldType, byte newType);

	/**
	 * 处理“日期格式”列的值改变的事件
	 * 
	 * @param rowIndex
	 * @param newFormat
	 */
	public abstract void rowFormatChanged(int rowIndex, String newFormat);

	/**
	 * 处理选中行改变的事件
	 * 
	 * @param field
	 */
	public abstract void showField(DMField field);

	/**
	 * 处理列排序改变的事件
	 */
	public abstract void fieldOrderChanged();

	/**
	 * 通知代码更改数据集的脏标志
	 */
	public abstract void setDataChanged();

	/**
	 * 处理选中行改变的事件
	 * 
	 * @param oldRow
	 * @param newRow
	 */
	@Override
	public void rowfocusChanged(int oldRow, int newRow) {
		// Skips notifications while setFieldList or sortByColumn rebuild rows, since those methods
		// pick and show a row themselves.
		if (rebuilding) // 正在重建表，此时不能通知行改变
			return;
		if (newRow < 0) {
			// A negative row means nothing is highlighted, and subclasses receive null.
			showField(null);
		} else {
			showField((DMField) data.getValueAt(newRow, COL_DMFIELD));
		}
	}

	/**
	 * 返回变量的序号
	 * 
	 * @param name
	 *            变量名
	 * @return -1，没有找到
	 */
	private int findRowIndex(String name) {
		// Blank or null names return -1 instead of being searched.
		if (!StringUtils.isValidString(name)) {
			return -1;
		}
		int count = getRowCount();
		for (int i = 0; i < count; i++) {
			if (name.equals(data.getValueAt(i, COL_NAME))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 通过变量名选中指定行
	 * 
	 * @param name
	 */
	public void selectTarget(String name) {
		int row = findRowIndex(name);
		if (row != -1) {
			// Writes through data, so the override's target and notification handling does not run
			// here.
			data.setValueAt(Boolean.TRUE, row, COL_SELECT);
			repaint();
		}
	}

	/**
	 * 设置表数据时的处理，目的是引发其他操作，如信息的初始化、信息更新通知。
	 * 
	 * @param aValue
	 * @param row
	 * @param column
	 */
	@Override
	public void setValueAt(Object aValue, int row, int column) {

		// Unchanged values return early, so no callbacks fire when a cell is set to what it
		// already holds.
		if (!isItemDataChanged(row, column, aValue))
			return;

		// The old value must be read before the write so rowTypeChanged can report both types.
		Object oldVal = data.getValueAt(row, column);
		super.setValueAt(aValue, row, column);
		if (!rebuilding) {
			dataChanged();
		}

		if (column == COL_SELECT) { // 选择列
			// Unchecking a target row is undone right away through super, and rowSelectedChanged
			// is not called for it.
			if (isTargetRow(row)) { // 目标变量则始终选中
				super.setValueAt(Boolean.TRUE, row, COL_SELECT);
				return;
			}

			rowSelectedChanged(getDMField(row));
			getTableHeader().repaint();
			repaint();
		} else if (column == COL_ACTIONABLE) { // 是否计算actionable列
			getTableHeader().repaint();
			repaint();
		} else if (column == COL_TYPE) {
			// Both values are unboxed as Byte; the type drop-down set in initColumns supplies the
			// new value.
			rowTypeChanged(row, ((Byte) oldVal).byteValue(),
					((Byte) data.getValueAt(row, column)).byteValue());
		} else if (column == COL_FORMAT) {
			rowFormatChanged(row, aValue == null ? null : (String) aValue);
		}
	}

	/**
	 * 返回所有选中的变量名
	 * 
	 * @return
	 */
	public String[] getSelectedNames() {
		acceptText();
		int count = getRowCount();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			Object tmp = data.getValueAt(i, COL_SELECT);
			if (tmp != null && ((Boolean) tmp).booleanValue()) {
				tmp = data.getValueAt(i, COL_NAME);
				if (StringUtils.isValidString(tmp)) {
					names.add((String) tmp);
				}
			}
		}
		// Returns null instead of an empty array when nothing is checked.
		if (names.isEmpty()) {
			return null;
		}
		String[] sNames = new String[names.size()];
		for (int i = 0; i < sNames.length; i++) {
			sNames[i] = (String) names.get(i);
		}
		return sNames;
	}

	/**
	 * 返回选中行所对应的位置，若当前没有数据或者没选中数据，则返回null
	 * 
	 * @return
	 */
	public int[] getSelectedIndexes() {
		acceptText();

		int count = getRowCount();
		if (count == 0) {
			return null;
		}

		IntArrayList list = new IntArrayList();

		for (int i = 0; i < count; i++) {
			if (isRowChecked(i)) {
				list.addInt(i);
			}
		}
		if (list.isEmpty()) {
			return null;
		}
		return list.toIntArray();
	}

	/**
	 * 判断指定行是否被选择
	 * 
	 * @param row
	 * @return
	 */
	private boolean isRowChecked(int row) {
		// A missing value counts as unchecked; a non-Boolean value would fail the cast.
		Object s = data.getValueAt(row, COL_SELECT);
		return s != null && (Boolean) s;
	}

	/**
	 * 单击列首
	 */
	@Override
	public void tableHeaderClicked(int col) {
		// Clicking the checkbox column headers calls selectAllRows, then target rows are rechecked
		// so a toggle cannot uncheck them.
		if (col == COL_SELECT || col == COL_ACTIONABLE) {
			selectAllRows(col); // 全选列
			int count = getRowCount();
			for (int i = 0; i < count; i++) {
				if (isTargetRow(i)) { // 目标变量始终保持选中
					data.setValueAt(Boolean.TRUE, i, COL_SELECT);
				}
			}
			dataChanged();
		} else if (col == COL_NAME || col == COL_IMP) {
			// Only the name, importance and type columns sort; clicks on other headers do nothing.
			sortByColumn(col);
			if (col == COL_NAME) { // 按变量名排序
				ActionRecord.action(1040);
			} else if (col == COL_IMP) { // 按变量重要性排序
				ActionRecord.action(1050);
			}
		} else if (col == COL_TYPE) { // 按变量类型排序
			sortByColumn(col);
			ActionRecord.action(1045);
		}
	}

	/**
	 * 按某列排序
	 * 
	 * @param col
	 */
	private void sortByColumn(int col) {
		acceptText();

		int rowCount = getRowCount();
		if (rowCount == 0)
			return;

		// 生成要排序的数据列表
		List<Object[]> data = new ArrayList<Object[]>();
		for (int i = 0; i < rowCount; i++) {
			// Each row is copied whole, hidden DMField included, so rows keep their objects after
			// the reload; this local list hides the data field.
			data.add(getRowDataArray(i));
		}

		// 按指定列进行排序
		final boolean isAsc = ((Boolean) sortOrders.get(new Integer(col)))
				.booleanValue();
		Collections.sort(data, new Comparator<Object[]>() {
			public int compare(Object[] o1, Object[] o2) {
				Object v1 = o1[col];
				Object v2 = o2[col];
				int comp = Variant.compare(v1, v2);
				return isAsc ? -comp : comp;
			}
		});
		// The flag is flipped for each column separately, so every header alternates direction on
		// its own.
		sortOrders.put(new Integer(col), new Boolean(!isAsc));

		// 重新加载表
		try {
			rebuilding = true;

			// 先清环境
			removeAllRows();
			clearSelection();

			// 重新创建并添加项
			for (Object[] rowData : data) {
				addRow(rowData, false);
			}
			resetIndex();
		} finally {
			rebuilding = false;
		}

		// 改变排序后，选中第一项
		selectRow(0);
		fieldOrderChanged();
		dataChanged();
	}

	/**
	 * 是否显示可用作动作的列
	 */
	public void showActionableColumn() {
		if (!isColumnVisible(LABEL_ACTIONABLE)) {
			setColumnVisible(LABEL_ACTIONABLE, true);
		}
	}

	/**
	 * 初始化表的列信息。注意：如果更改了数据表的列顺序，一定要同步修改COL_***变量的值
	 */
	private void initColumns() {
		// These three entries are the initial directions for the sortable columns; sortByColumn
		// needs each one present.
		sortOrders.put(new Integer(COL_NAME), Boolean.FALSE);
		sortOrders.put(new Integer(COL_IMP), Boolean.TRUE);
		sortOrders.put(new Integer(COL_TYPE), Boolean.FALSE);

		// Column reordering is turned off because the COL_* indexes are fixed to the header order.
		getTableHeader().setReorderingAllowed(false); // 不允许改变列顺序
		setIndexCol(COL_INDEX);

		// 对应对象列
		setColumnCheckBox(COL_ACTIONABLE, true);
		setColumnCheckBox(COL_SELECT, true);
		setColumnEditable(COL_NAME, false); // 变量名不可编辑
		setColumnEditable(COL_IMP, false); // impact不可编辑

		int colTypeWidth = 90;
		int colFormatWidth = 80;
		int colSelectWidth = 70;
		int colActionableWidth = 80;
		int colImpWidth = 80;
		// All five fixed widths grow together for that language; each is then scaled by
		// IDEUtils.getScaledSize.
		if (IDEConsts.LANGUAGE == 1) { // 该语言下使用更宽的列
			colTypeWidth = 130;
			colFormatWidth = 120;
			colSelectWidth = 90;
			colActionableWidth = 100;
			colImpWidth = 100;
		}

		setColumnFixedWidth(COL_TYPE, IDEUtils.getScaledSize(colTypeWidth));
		setColumnFixedWidth(COL_IMP, IDEUtils.getScaledSize(colImpWidth));
		setColumnFixedWidth(COL_FORMAT, IDEUtils.getScaledSize(colFormatWidth));
		setColumnFixedWidth(COL_ACTIONABLE,
				IDEUtils.getScaledSize(colActionableWidth));
		setColumnFixedWidth(COL_SELECT, IDEUtils.getScaledSize(colSelectWidth));
		// Type cells are edited through a drop-down of codes and display texts, which keeps the
		// Byte values that setValueAt's type branch unboxes.
		setColumnDropDown(COL_TYPE, IDEUtils.getTypeCodes(),
				IDEUtils.getTypeDisps());

		// 影响力列的显示方式
		getColumn(COL_IMP).setCellRenderer(new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value,
						isSelected, hasFocus, row, column);
				if (c instanceof JLabel) {
					// Calls isTargetRow on each paint, which also refreshes the row's DMField from
					// its cells.
					if (isTargetRow(row)) { // 如果是目标变量，居中显示"-"
						((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);
						((JLabel) c).setText("-");
					} else {
						((JLabel) c).setHorizontalAlignment(SwingConstants.RIGHT);
						((JLabel) c).setText(ControlUtils.formatImp(value));
					}
				}
				return c;
			}
		});
		// The actionable column starts hidden; showActionableColumn reveals it.
		setColumnVisible(LABEL_ACTIONABLE, false);
		// 隐藏域列
		setColumnVisible(LABEL_DMFIELD, false);

		// Only one row can be highlighted at a time, so getSelectedRow gives the single row that
		// showField receives.
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}

	/**
	 * All change notices in this class pass through here to the abstract setDataChanged, giving
	 * subclasses one hook for the dirty flag.
	 */
	protected void dataChanged() {
		setDataChanged();
	}
}
