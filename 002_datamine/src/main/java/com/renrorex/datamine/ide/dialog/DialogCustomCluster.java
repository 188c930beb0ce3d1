/*
 * Edits a list of dates for a custom grouping, plus a left-closed flag. Callers fill it through
 * setCustom, and the user then adds, deletes and moves rows in a two-column table. okAction turns
 * each date cell into a Date with the configured format and checks that the list rises strictly.
 * After a successful okAction, getDates holds the parsed list and isLeftClose the checkbox state,
 * while getDateStrings reads the raw cell text at any time.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.resources.MessageManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.swing.JScrollPane;

/**
 * 编辑自定义分组的对话框，可以添加删除明细行的信息，调整明细行的顺序。
 */
public class DialogCustomCluster extends RQDialog {
	private static final long serialVersionUID = 1L;
	private static final MessageManager messageManager = IdeMessage.get();

	// 自定义分组的时间串
	private ArrayList<Date> dates;

	// 格式化器
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			ConfigOptions.sDateFormat);

	// 按钮
	private RQButton addButton = ControlUtils.getCommonIconButton((byte) 1);
	private RQButton deleteButton = ControlUtils.getCommonIconButton((byte) 2);
	private RQButton upButton = ControlUtils.getCommonIconButton((byte) 3);
	private RQButton downButton = ControlUtils.getCommonIconButton((byte) 4);

	// 表格。序号列和日期列，每行一个日期。
	private static final int INDEX_COLUMN = 0;
	private static final int DATE_COLUMN = 1;
	private static final String indexTitle = messageManager
			.getMessage("public.index");
	private static final String dateTitle = messageManager
			.getMessage("public.date");
	private JTableEx table = new JTableEx(new String[] { indexTitle,
			dateTitle });

	// 左闭区间标志
	private RQCheckBox closeCheckBox = new RQCheckBox(messageManager.getMessage("dialogcustomcluster.closelabel1"));

	public DialogCustomCluster() {
		// The fixed title is replaced right away by the localized one from the message bundle.
		super("自定义分组");
		try {
			initComponents();
			setTitle(messageManager.getMessage("dialogcustomcluster.title"));
			resetScaledSize();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * 设置自定义部分值
	 * 
	 * @param dates
	 *            自定义部分的日期
	 * @param isLeftClose
	 *            是否为左闭区间
	 */
	public void setCustom(ArrayList<Date> dates, boolean isLeftClose) {
		// Rows are appended after any existing ones rather than replacing them; a null list leaves
		// the table as it is but still sets the checkbox.
		if (dates != null) {
			for (Date d : dates) {
				int row = table.addRow();
				table.data.setValueAt(dateFormat.format(d), row, DATE_COLUMN);
			}
		}
		closeCheckBox.setSelected(isLeftClose);
	}

	/**
	 * 取自定义日期
	 * 
	 * @return 自定义日期
	 */
	public ArrayList<Date> getDates() {
		// Null until okAction first runs; after a failed okAction it can hold only the rows parsed
		// so far, or an unsorted list when the user declines sorting.
		return dates;
	}

	/**
	 * 取自定义字符串
	 * 
	 * @return 自定义字符串
	 */
	public ArrayList<String> getDateStrings() {
		ArrayList<String> dateStrings = new ArrayList<String>();
		// Returns the cell text unchecked, so it may include strings okAction would reject; the
		// cast assumes each date cell holds a String.
		for (int i = 0; i < table.getRowCount(); i++) {
			Object tmp = table.data.getValueAt(i, DATE_COLUMN);
			dateStrings.add((String) tmp);
		}
		return dateStrings;
	}

	/**
	 * 是否为左闭区间
	 * 
	 * @return
	 */
	public boolean isLeftClose() {
		return closeCheckBox.isSelected();
	}

	@Override
	protected boolean okAction(ActionEvent e) {
		// 检查每行是否为合法的日期，并将该日期加入到dates中。
		// 首先判断dates是否按照有序，若无序，则询问是否需要排序。
		int rowCount = table.getRowCount();
		if (!table.verifyColumnData(DATE_COLUMN, dateTitle)) {
			return false;
		}
		// A new list is built on each call, so results from an earlier call are dropped.
		dates = new ArrayList<Date>();
		for (int i = 0; i < rowCount; i++) {
			Object tmp = table.data.getValueAt(i, DATE_COLUMN);
			try {
				// DateFormat.parse(String) may stop before the end of the text, so trailing
				// characters after a valid date do not cause rejection.
				Date date = dateFormat.parse((String) tmp);
				dates.add(date);
			} catch (Exception e1) {
				// On the first bad cell the row is scrolled into view, a message names the value,
				// and okAction returns false without checking later rows.
				table.scrollRowToVisible(i);
				IDEUtils.showMessageDialog(MINING.getInstance(), messageManager
						.getMessage("dialogcustomcluster.errordate", tmp));
				return false;
			}
		}

		// 如果有序，确认dates集合有序。如果无序，给出是否排序对话框。

		Date last = null;
		for (Date d : dates) {
			if (last == null) {
				// 第一个日期
				last = d;
			} else {
				// Equal dates also count as out of order: for cells parsed as A, B, B, the third
				// compares as 0 against the second and triggers the question.
				if (Variant.compare(d, last) <= 0) {
					// 当前日期小于前一个日期,无序。给出询问对话框。
					int option = IDEUtils.showOptionDialog(MINING.getInstance(),  
							messageManager
									.getMessage("dialogcustomcluster.sortmessage"), messageManager
									.getMessage("dialogcustomcluster.sorttitle"));
	
					// Option 0 means the user agreed to sort; any other answer returns false and
					// leaves dates unsorted.
					if (option != 0) {
						// 不再排序，直接返回。
						return false;
					} else {
						// 排序
						Collections.sort(dates);
						// The sort uses Date's natural ascending order, and the scan stops here
						// without rechecking the sorted list.
						break;
					}
				}
				last = d;
			}
		}

		// With no rows, if verifyColumnData accepts that, both loops do nothing and dates ends up
		// as an empty list.
		return true;
	}

	private void initComponents() {
		// panelCenter布局为GridBagLayout
		// 第0行为示例标签和四个按钮：加入、删除、上移和下移
		// 第1行为表格，占5列
		// 第2行为左闭区间复选框，占5列
		GridBagConstraints gbc;
		panelCenter.setLayout(new GridBagLayout());

		panelCenter.add(
				new RQLabel(messageManager.getMessage(
						"dialogcustomcluster.example",
						ConfigOptions.sDateFormat)), IDEUtils.getGBC(0, 0, true));
		panelCenter
				.add(addButton, IDEUtils.getGBC(0, 1, false, false,
						3));
		panelCenter.add(deleteButton, IDEUtils.getGBC(0, 2, false, false,
				3));
		panelCenter
				.add(upButton,
						IDEUtils.getGBC(0, 3, false, false, 3));
		panelCenter.add(downButton, IDEUtils.getGBC(0, 4, false, false,
				3));

		gbc = IDEUtils.getGBC(1, 0, true, true);
		gbc.gridwidth = 5;
		panelCenter.add(new JScrollPane(table), gbc);

		gbc = IDEUtils.getGBC(2, 0, true);
		gbc.gridwidth = 5;
		panelCenter.add(closeCheckBox, gbc);
		// Left-closed is the default until setCustom sets the flag.
		closeCheckBox.setSelected(true);
		closeCheckBox
				.setToolTipText(messageManager
						.getMessage("dialogcustomcluster.closelabel"));

		table.setIndexCol(INDEX_COLUMN);
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.addRow();
			}
		});
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.deleteSelectedRows();
			}
		});
		upButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.shiftUp();
			}
		});
		downButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				table.shiftDown();
			}
		});
	}

}
