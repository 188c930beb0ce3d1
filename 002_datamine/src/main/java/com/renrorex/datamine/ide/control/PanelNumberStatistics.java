/*
 * Shows nine summary statistics of one numeric field in a single read-only table row. refresh
 * stores the field and either writes its statistics or resets every cell to "-". The renderers
 * read the stored field when painting, so formatting follows the field last passed to refresh. The
 * missing-value column uses a percent format instead.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.FormatCellRenderer;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.metadata.DMField;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class PanelNumberStatistics extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * These column indexes must match the header order passed to statTable; changing one without
	 * the other puts values under the wrong heading.
	 */
	private final int missCol = 0;
	private final int minCol = 1;
	private final int maxCol = 2;
	private final int avgCol = 3;
	private final int upquarCol = 4;
	private final int medianCol = 5;
	private final int lwquarCol = 6;
	private final int sdCol = 7;
	private final int skCol = 8;

	private JTableEx statTable = new JTableEx(
			new String[] { 
					ControlConsts.LABEL_MISS, 
					ControlConsts.LABEL_MIN, 
					ControlConsts.LABEL_MAX,
					ControlConsts.LABEL_AVG, 
					ControlConsts.LABEL_UPQUAR,
					ControlConsts.LABEL_MEDIAN,
					ControlConsts.LABEL_LWQUAR, 
					ControlConsts.LABEL_SD,
					ControlConsts.LABEL_SK });

	private JScrollPane scrollPane = new JScrollPane(statTable);

	/**
	 * This is read by the renderers at paint time rather than when a value is written.
	 */
	private DMField field;

	/**
	 * 构造函数
	 */
	public PanelNumberStatistics() {
		initComponents();
	}

	/**
	 * 刷新控件中的组件信息
	 */
	public void refresh(DMField field) {
		// Row 0 is the only row, the one created by addRow in initComponents.
		final int DEF_ROW = 0;
		this.field = field;

		// A null field and a field whose statistics are not yet computed both fall through to the
		// dash row.
		if (field != null && field.isStatistics()) {
			statTable.data.setValueAt(new Double(field.getMiss()), DEF_ROW, missCol);
			statTable.data.setValueAt(field.getMin(), DEF_ROW, minCol);
			statTable.data.setValueAt(field.getMax(), DEF_ROW, maxCol);
			statTable.data.setValueAt(field.getAvg(), DEF_ROW, avgCol);
			statTable.data.setValueAt(field.getUpquar(), DEF_ROW, upquarCol);
			statTable.data.setValueAt(field.getMedian(), DEF_ROW, medianCol);
			statTable.data.setValueAt(field.getLwquar(), DEF_ROW, lwquarCol);
			statTable.data.setValueAt(new Double(field.getSd()), DEF_ROW, sdCol);
			statTable.data.setValueAt(new Double(field.getSk()), DEF_ROW, skCol);
		} else {
			// 默认
			statTable.data.setValueAt("-", DEF_ROW, missCol);
			statTable.data.setValueAt("-", DEF_ROW, minCol);
			statTable.data.setValueAt("-", DEF_ROW, maxCol);
			statTable.data.setValueAt("-", DEF_ROW, avgCol);
			statTable.data.setValueAt("-", DEF_ROW, upquarCol);
			statTable.data.setValueAt("-", DEF_ROW, medianCol);
			statTable.data.setValueAt("-", DEF_ROW, lwquarCol);
			statTable.data.setValueAt("-", DEF_ROW, sdCol);
			statTable.data.setValueAt("-", DEF_ROW, skCol);
		}
	}

	private void initComponents() { 
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
		// This row must exist before refresh writes to DEF_ROW.
		statTable.addRow();
		statTable.setColumnEditable(missCol, false);
		statTable.setColumnEditable(minCol, false);
		statTable.setColumnEditable(maxCol, false);
		statTable.setColumnEditable(avgCol, false);
		statTable.setColumnEditable(medianCol, false);
		statTable.setColumnEditable(upquarCol, false);
		statTable.setColumnEditable(lwquarCol, false);
		statTable.setColumnEditable(sdCol, false);
		statTable.setColumnEditable(skCol, false);
		// The missing-value column is formatted as a percentage; every other column goes through
		// the field-aware renderer.
		statTable.getColumn(missCol).setCellRenderer(new FormatCellRenderer(ConfigOptions.sPercentFormat));
		statTable.getColumn(minCol).setCellRenderer(new FieldNumberCellRenderer());
		statTable.getColumn(maxCol).setCellRenderer(new FieldNumberCellRenderer());
		statTable.getColumn(avgCol).setCellRenderer(new FieldNumberCellRenderer());
		statTable.getColumn(medianCol).setCellRenderer(new FieldNumberCellRenderer());
		statTable.getColumn(upquarCol).setCellRenderer(new FieldNumberCellRenderer());
		statTable.getColumn(lwquarCol).setCellRenderer(new FieldNumberCellRenderer());
		statTable.getColumn(sdCol).setCellRenderer(new FieldNumberCellRenderer());
		statTable.getColumn(skCol).setCellRenderer(new FieldNumberCellRenderer());
		// With selection cleared and disabled, the row works only as a display.
		statTable.clearSelection();
		statTable.setCellSelectionEnabled(false);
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
			    ((JLabel) c).setText(ControlUtils.format(field, value));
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
		 * ControlUtils.format gets the field stored by the last refresh, so changing the field
		 * changes how existing values are shown.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel) {
				((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);
			    ((JLabel) c).setText(ControlUtils.format(field, value));
			}
			return c;
		}
	}
}
