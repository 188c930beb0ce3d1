/*
 * Shows a numeric field's descriptive statistics split by the values of a target field, with a
 * chart below. The table has a label column, one column per group and a total column. refresh
 * stores the model, field and target, clears every value cell to "-", then fills the group columns
 * from the field's group statistics table and the total column from the field's overall
 * statistics. The right-click menu lets the user choose the target's column values and recompute
 * that table, either locally or on the server, before refreshing. The chart's own refresh goes
 * back through the same refresh path.
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQMenuItem;
import com.renrorex.datamine.ide.dialog.DialogSelectValues;
import com.renrorex.datamine.ide.graph.PanelVBox2;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.impl.FieldStatisticsImpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class PanelNumberCTGroupStatistics extends JPanel {
	private static final long serialVersionUID = 1L;
	private ModelConfig modelConfig;
	private DMField dmField;
	private DMField targetDmField;
	
	/**
	 * Prepended to every group column header; columnsChanged strips exactly this many characters
	 * back off, so headers must always be built with this prefix.
	 */
	private static final String targetPrefix = IdeMessage.get().getMessage("panelnumberctgroupstatistics.targetis");
	//第1列固定字段名称
	private final String blankColumn  = " ";
	//最后一列合计统计栏位名称
	private final String totalColumn = IdeMessage.get().getMessage("panelnumberctgroupstatistics.total");
	
	private JTableEx statTable;
	/**
	 * refreshGraph is overridden so that a refresh started by the chart also re-reads the
	 * statistics table through refreshView.
	 */
	private PanelVBox2 graphPanel = new PanelVBox2() {
		private static final long serialVersionUID = 1L;

		public void refreshGraph() {
			refreshView();	
		}		
	};
	
	/**
	 * 构造函数
	 */
	public PanelNumberCTGroupStatistics() {
		initComponents();
	}
	
	//初始化组件
	private void initComponents() {
		setLayout(new BorderLayout());

		// The table starts with only the label and total columns; refresh swaps in one column per
		// group once a group statistics table exists.
		statTable = new JTableEx(new String[] {blankColumn, totalColumn}) {
			private static final long serialVersionUID = 1L;

			public void rightClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
				// The menu is only offered when a model and target are set and the target's data
				// type code is 3; otherwise a right-click does nothing.
				if ( modelConfig != null &&
					 targetDmField != null && targetDmField.getDataType() == 3 ) {
					JPopupMenu pm = new JPopupMenu();
					//设置目标的数值型字段(用于计算分组统计) 
					RQMenuItem mItem = new RQMenuItem(IdeMessage.get().getMessage("panelnumberctgroupsttistics.settargetcolnames")); 
					mItem.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/m_target.gif")); 		
					mItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							DialogSelectValues dsv = new DialogSelectValues();
							dsv.setConfig(modelConfig, targetDmField);
							dsv.setVisible(true);
							// The chosen values are stored as the target's column names and the
							// group statistics are then recomputed, so the table's columns follow
							// the selection.
							String[] vals = dsv.getSelectedValues();
							targetDmField.setTableRTColNames(vals);
							try {
								// Model type 0 computes in process; any other type asks the server
								// and attaches the returned table to dmField, where refresh reads
								// it via getGroupDescStatisticsTable.
								if (modelConfig.getModelType() == 0) {
									FieldStatisticsImpl.calcGroupDescStatisticsTable(modelConfig, dmField, targetDmField,
											ConfigOptions.iMaxRowCount.intValue());
								} else {
									//远程: 发送服务端请求
									Table table = IDEClient.calcGroupDescStatisticsTable(modelConfig, dmField.getVarName(), targetDmField.getVarName(),
											ConfigOptions.iMaxRowCount);
									dmField.setGroupDescStatisticsTable(table);
								}
								// Failures from either path go to showException and skip this
								// refresh, so the table keeps its previous values.
								refreshView();
							} catch (Exception e1) {
								IDEUtils.showException(e1);
							}
						}
					});
					pm.add(mItem);
					pm.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		};
		
		JScrollPane jSPGroup = new JScrollPane(statTable);
		// The large width lets the layout stretch the table, and the height scales with the
		// display, e.g. a scale of 1.5 gives 435 pixels.
		Dimension d = new Dimension(9999, (int)(290*IDEUtils.getDispScale()));
		jSPGroup.setPreferredSize(d);
		add(jSPGroup, BorderLayout.NORTH);	
		
		add(this.graphPanel, BorderLayout.CENTER);   //图形显示面板
		
		initRows();
	}
		
	/**
	 * 刷新控件中的组件信息
	 */
	private void refreshView() {
		this.refresh(this.modelConfig, this.dmField, this.targetDmField);
		this.graphPanel.repaint();
	}
	
	/**
	 * 初始化统计表格的基本统计数据行,供refresh时的判断列数改变时重建表格时使用
	 */
	private void initRows() {
		// The row order is fixed: refresh writes the total column by row index 0 to 8 in exactly
		// this order, so reordering rows here misplaces those values.
		statTable.addRow(new Object[] { ControlConsts.LABEL_MISS, "-", "-", "-" }, false);
		statTable.addRow(new Object[] { ControlConsts.LABEL_AVG, "-", "-", "-" }, false);
		statTable.addRow(new Object[] { ControlConsts.LABEL_SD, "-", "-", "-" }, false);
		statTable.addRow(new Object[] { ControlConsts.LABEL_SK, "-", "-", "-" }, false);
		statTable.addRow(new Object[] { ControlConsts.LABEL_MIN, "-", "-", "-" }, false);
		statTable.addRow(new Object[] { ControlConsts.LABEL_LWQUAR, "-", "-", "-" }, false);
		statTable.addRow(new Object[] { ControlConsts.LABEL_MEDIAN, "-", "-", "-" }, false);
		statTable.addRow(new Object[] { ControlConsts.LABEL_UPQUAR, "-", "-", "-" }, false);
		statTable.addRow(new Object[] { ControlConsts.LABEL_MAX, "-", "-", "-" }, false);		
		statTable.addRow(new Object[] { ControlConsts.LABEL_ZSTAT, "-", "-", "-" }, false);

		// The loop covers the columns that exist at call time, so after resetColumns it re-applies
		// read-only state and the renderer to the new columns.
		int cc = statTable.getColumnCount();
		for(int i = 0; i < cc; i++) {
			statTable.setColumnEditable(i, false, (i == 0) ? -1 : 4);
			statTable.getColumn(i).setCellRenderer(new FieldNumberCellRenderer());
		}		
	}
	
	/**
	 * 关联数据模型及表字段
	 * @param mc ModelConfig
	 * @param field DMField表栏位
	 * @param targetField DMField目标分开统计的表栏位
	 */
	public void refresh(ModelConfig mc, DMField field, DMField targetField) {
		this.modelConfig = mc;		
		this.dmField = field;
		this.targetDmField = targetField;
		statTable.acceptText();
		//表的统计数据
		statTable.clearSelection();
		// Every value cell is reset to "-" so numbers from a previous field do not linger when the
		// new field has no group table or no statistics.
		for (int r = 0; r < statTable.getRowCount(); r++) {
			for (int c = 1; c < statTable.getColumnCount(); c++) {
				statTable.data.setValueAt("-", r, c);
			}
		}
		// A null field leaves only dashes and does not update the chart.
		if (field == null) {
			//无数据
			return;
		}
		graphPanel.setData(mc, field, targetField);
		Table gt = field.getGroupDescStatisticsTable();
		//按目标数值字段查看数据
		if (gt != null) {
			DataStruct ds = gt.dataStruct();
			// Columns are rebuilt only when the group fields differ from the current headers;
			// initRows then re-adds the statistic rows and renderers for the new column set.
			if (columnsChanged(gt)) {
				ArrayList<Object> newNames = new ArrayList<Object>();
				newNames.add(blankColumn);
				// For group fields A and B the headers become blank, prefix+A, prefix+B, total.
				for (int i = 0; i < ds.getFieldCount(); i++) {
					newNames.add(targetPrefix + ds.getFieldName(i));
				}
				newNames.add(totalColumn);
				statTable.resetColumns(newNames);
				//重新初始化基本统计数据行供下次填入
				initRows();
			}
			// Record i (1-based) fills table row i-1, and its field c goes to column c+1, past the
			// label column; one record is read per statistic row.
			int len = statTable.getRowCount();
			for (int i = 1; i <= len; i++) {
				BaseRecord r = gt.getRecord(i);
				for (int c = 0; c < r.getFieldCount(); c++) {
					statTable.data.setValueAt(r.getFieldValue(c), i - 1, c + 1);
				}
			}
		}

		//合计栏
		if (field.isStatistics()) {
			int colTotal = statTable.getColumnCount() - 1;
			statTable.data.setValueAt(field.getMiss(), 0, colTotal);
			statTable.data.setValueAt(field.getAvg(), 1, colTotal);
			statTable.data.setValueAt(field.getSd(), 2, colTotal);
			statTable.data.setValueAt(field.getSk(), 3, colTotal);
			statTable.data.setValueAt(field.getMin(), 4, colTotal);
			statTable.data.setValueAt(field.getLwquar(), 5, colTotal);
			statTable.data.setValueAt(field.getMedian(), 6, colTotal);
			statTable.data.setValueAt(field.getUpquar(), 7, colTotal);
			statTable.data.setValueAt(field.getMax(), 8, colTotal);
		}
	}
	
	/**
	 * 比较列名称是否发生变化,供refresh时的判断列数改变时重建表格时使用
	 */
	private boolean columnsChanged(Table t) {
		DataStruct ds = t.dataStruct();
		int count1 = ds.getFieldCount();
		// Subtract the label and total columns, e.g. 5 table columns means 3 group columns.
		int count2 = statTable.getColumnCount() - 2;
		//比较数量
		if (count1 != count2) {
			return true;
		}
		//比较名称
		for (int i = 0; i < count1; i++) {
			String labelName = statTable.getColumnName(i + 1);
			// Each header minus the prefix is compared with the group field at the same position;
			// any mismatch forces a rebuild.
			String fname = labelName.substring(targetPrefix.length());
			if (!fname.equals(ds.getFieldName(i))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 数值格式化
	 *
	 */
	class NumberCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		public NumberCellRenderer() {
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel) {
				((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);	
				if ( row > 0 ) {
				    ((JLabel) c).setText(ControlUtils.format(dmField, value));
				} else {
					((JLabel) c).setText(ControlUtils.formatPercent(value));
				}
			}
			return c;
		}
	}
	
	/**
	 * 数值格式化
	 *
	 */
	class FieldNumberCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		public FieldNumberCellRenderer() {
		}

		/**
		 * Row 0 holds the missing-value ratio and is shown as a percentage; the other rows are
		 * formatted against the current dmField when the cell is painted.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel) {
				((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);			
				if ( row > 0 ) { 
				    ((JLabel) c).setText(ControlUtils.format(dmField, value));
				} else {
					((JLabel) c).setText(ControlUtils.formatPercent(value));
				}				
			}
			return c;
		}
	}
}
