/*
 * Abstract panel that lists a classification target field's group frequency rows in a five-column
 * table and leaves chart drawing to redraw() in subclasses. refresh() stores the field, clears the
 * table and calls fillTable, which sorts the field's frequency table by the remembered column and
 * then copies each record in as a row. Clicking a header stores a new sort column and direction in
 * static ConfigOptions fields, so every panel shares them, then refills the table and calls
 * redraw().
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.common.Escape;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.graph.GraphUtil;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * 面板-分类目标频率
 * 
 */
public abstract class PanelClassCTFrequency extends JPanel {
	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** 当前分类目标字段 */
	DMField currentField;

	private static final int FIRST_INDEX = 0;

	private static final String CLASSIFY_TITLE = IdeMessage.get().getMessage(
			"panelclassctfrequency.classific");
	private static final String COUNT_TITLE = IdeMessage.get().getMessage(
			"panelclassctfrequency.count");
	private static final String COUNT1_TITLE = IdeMessage.get().getMessage(
			"panelclassctfrequency.count1");
	private static final String PERCENT1_TITLE = IdeMessage.get().getMessage(
			"panelclassctfrequency.percent1");
	private static final String ODDS_TITLE = IdeMessage.get().getMessage(
			"panelclassctfrequency.odds");

	/**
	 * Indexes of the last two columns, which get their own display formats in initTable.
	 */
	private static final int PERCENT_COL = 3;
	private static final int NUMBER_COL = 4;

	/**
	 * The header-click override in this table keeps the table's rows and the global sort settings
	 * in step with the current field.
	 */
	JTableEx table = new JTableEx(new String[] { CLASSIFY_TITLE, COUNT_TITLE,
			COUNT1_TITLE, PERCENT1_TITLE, ODDS_TITLE }) {
		/** serialVersionUID */
		private static final long serialVersionUID = 1L;

		/**
		 * 表头点击事件
		 * 
		 * @param col
		 *            列
		 */
		public void tableHeaderClicked(int col) {
			if (currentField == null) {
				return;
			}
			Table groupTargetFrequencyTable = currentField
					.getGroupTargetFrequencyTable();
			if (groupTargetFrequencyTable == null) {
				return;
			}
			boolean asc = true; // 排序方向，默认是升序
			// Clicking the same column again reverses the order, and a new column starts
			// ascending.
			if (ConfigOptions.iGTFTCol != null) {
				if (col == ConfigOptions.iGTFTCol.intValue()) {
					asc = !ConfigOptions.bGTFTAsc; // 取反
				}
			}
			ConfigOptions.iGTFTCol = col;
			ConfigOptions.bGTFTAsc = asc;
			table.acceptText();
			table.removeAllRows();
			table.clearSelection();
			fillTable(groupTargetFrequencyTable,
					currentField.getGroupTargetFrequencyAllRecord());
			redraw();
		}
	};

	/**
	 * 构造
	 */
	public PanelClassCTFrequency() {
		super(new BorderLayout());
		initTable();
	}

	/**
	 * 重绘图形
	 */
	public abstract void redraw();

	private void initTable() {
		this.add(new JScrollPane(table));
		int cc = table.getColumnCount();
		// Column 0 gets -1 as its numeric setting and the other leading columns get 4, none with a
		// format pattern.
		for (int i = 0; i < cc - 2; i++) { // 最后两列单独设置格式
			table.setColumnEditable(i, false, i == 0 ? -1 : 4, null);
		}
		table.setColumnEditable(PERCENT_COL, false, 4,
				ConfigOptions.sPercentFormat);
		table.setColumnEditable(NUMBER_COL, false, 4,
				ConfigOptions.sNumberFormat);
	}

	/**
	 * 刷新面板
	 * 
	 * @param mc
	 *            模型配置
	 * @param field
	 *            分类目标字段
	 */
	public void refresh(ModelConfig mc, DMField field) {
		// The field is stored before the null check, so a null field also disables later header
		// clicks.
		this.currentField = field;
		table.acceptText();
		table.removeAllRows();
		table.clearSelection();
		if (field == null) {
			return;
		}
		Table groupTargetFrequencyTable = field.getGroupTargetFrequencyTable();
		if (groupTargetFrequencyTable != null) {
			fillTable(groupTargetFrequencyTable,
					field.getGroupTargetFrequencyAllRecord());
		}
	}

	void fillTable(Table groupTargetFrequencyTable,
			BaseRecord groupTargetFrequencyAllRecord) {
		// Without a remembered column the table keeps its stored order. The option string is "o",
		// with 'z' added when descending, and the column name is escaped and quoted to form the
		// sort expression.
		if (ConfigOptions.iGTFTCol != null) {
			int col = ConfigOptions.iGTFTCol.intValue();
			boolean asc = ConfigOptions.bGTFTAsc;
			String colName = groupTargetFrequencyTable.dataStruct()
					.getFieldName(col);
			String opt = "o";
			if (!asc) {
				opt += 'z';
			}
			groupTargetFrequencyTable.sort(//
					new Expression(Escape.addEscAndQuote(colName, false)),
					null, opt, new Context());
		}
		int len = groupTargetFrequencyTable.length();
		// Records are 1-based. Each is copied so the category in column 0 can be swapped for its
		// display form, with a null display value becoming the null placeholder.
		for (int i = 1; i <= len; i++) {
			Object[] vals = groupTargetFrequencyTable.getRecord(i)
					.getFieldValues();
			Object[] rowData = new Object[vals.length];
			System.arraycopy(vals, 0, rowData, FIRST_INDEX, vals.length);
			rowData[0] = GraphUtil.getDispCat(rowData[0], currentField);
			if (rowData[0] == null) {
				rowData[0] = ControlConsts.DISP_NULL;
			}
			table.addRow(rowData);
		}
		// The overall record goes last, outside the sort and without category conversion.
		if (groupTargetFrequencyAllRecord != null) {
			table.addRow(groupTargetFrequencyAllRecord.getFieldValues());
		}
	}
}
