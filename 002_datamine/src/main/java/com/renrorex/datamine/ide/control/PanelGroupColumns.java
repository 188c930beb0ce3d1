/*
 * Lets the user pick and order group columns with two lists: the candidate columns on the left and
 * the chosen group columns on the right. The only state is allColumns plus the ordered
 * groupColumns. Every change, whether from setGroupColumns or a button press through move, ends in
 * refreshLists, which rebuilds both list models from that state. getGroupColumns hands back a copy
 * of the chosen order.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.JListEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Chooses the columns that split big data into groups: the candidate columns on the left, the
 * group columns in their order on the right, moved with the arrow buttons.
 */
public class PanelGroupColumns extends JPanel {
	private static final long serialVersionUID = 1L;

	private RQLabel columnsLabel = new RQLabel(IdeMessage.get().getMessage("panelgroupcolumns.columns"));
	private RQLabel groupLabel = new RQLabel(IdeMessage.get().getMessage("panelgroupcolumns.groupcolumns"));
	private JListEx columnList = new JListEx();
	private JListEx groupList = new JListEx();
	private JScrollPane columnScroll = new JScrollPane(columnList);
	private JScrollPane groupScroll = new JScrollPane(groupList);
	private RQButton rightButton = ControlUtils.getCommonIconButton(ControlUtils.B_RIGHT);
	private RQButton allRightButton = ControlUtils.getCommonIconButton(ControlUtils.B_ALLRIGHT);
	private RQButton leftButton = ControlUtils.getCommonIconButton(ControlUtils.B_LEFT);
	private RQButton allLeftButton = ControlUtils.getCommonIconButton(ControlUtils.B_ALLLEFT);

	/** All candidate columns in their original order */
	private List<String> allColumns = new ArrayList<String>();
	/**
	 * Ordered by when each column was moved right. It only ever holds names that are in
	 * allColumns.
	 */
	private List<String> groupColumns = new ArrayList<String>();

	public PanelGroupColumns() {
		super(new GridBagLayout());
		initLayout();
	}

	/**
	 * Shows the candidate columns and the stored group columns. Returns false when a stored group
	 * column is not a candidate any more; it is then left out.
	 */
	public boolean setGroupColumns(List<String> allColumns, ArrayList<String> selected) {
		// The caller's list is copied, so later changes to it do not reach this panel. A null list
		// becomes an empty one.
		this.allColumns = allColumns == null ? new ArrayList<String>() : new ArrayList<String>(allColumns);
		groupColumns = new ArrayList<String>();
		boolean valid = true;
		if (selected != null) {
			for (String col : selected) {
				// Example: allColumns [a,b] and selected [b,b,c] give groupColumns [b] and return
				// false. The repeated b is dropped without changing the result; only the missing c
				// makes it false.
				if (this.allColumns.contains(col)) {
					if (!groupColumns.contains(col)) {
						groupColumns.add(col);
					}
				} else {
					valid = false;
				}
			}
		}
		refreshLists();
		return valid;
	}

	/**
	 * The group columns in the order they were chosen.
	 */
	public ArrayList<String> getGroupColumns() {
		// A copy, so callers cannot reorder or change the panel's own list.
		return new ArrayList<String>(groupColumns);
	}

	/**
	 * Only enables or disables the controls; the contents of the lists and the chosen columns stay
	 * as they are.
	 */
	public void setComponentEnabled(boolean enabled) {
		columnsLabel.setEnabled(enabled);
		groupLabel.setEnabled(enabled);
		columnList.setEnabled(enabled);
		groupList.setEnabled(enabled);
		rightButton.setEnabled(enabled);
		allRightButton.setEnabled(enabled);
		leftButton.setEnabled(enabled);
		allLeftButton.setEnabled(enabled);
	}

	/**
	 * The left list keeps the original column order; the right list keeps the order of choice.
	 */
	private void refreshLists() {
		// Example: allColumns [a,b,c] and groupColumns [c,a] give a left list of [b] and a right
		// list of [c,a].
		List<String> columns = new ArrayList<String>();
		for (String col : allColumns) {
			if (!groupColumns.contains(col)) {
				columns.add(col);
			}
		}
		columnList.setListData(new Vector<Object>(columns));
		groupList.setListData(new Vector<Object>(groupColumns));
	}

	/**
	 * from is the list the items leave, and toGroup says whether they are appended to groupColumns
	 * or removed from it. With all, every entry of from's model moves; otherwise only the selected
	 * ones, and an empty selection just refreshes the lists.
	 */
	private void move(JListEx from, boolean all, boolean toGroup) {
		List<Object> moved = new ArrayList<Object>();
		if (all) {
			for (int i = 0; i < from.getModel().getSize(); i++) {
				moved.add(from.getModel().getElementAt(i));
			}
		} else {
			moved.addAll(from.getSelectedValuesList());
		}
		for (Object col : moved) {
			if (toGroup) {
				// Appending keeps the order of choice. Moving all to the right appends the left
				// list's entries in their original column order.
				groupColumns.add((String) col);
			} else {
				// remove(Object) drops the first equal name. Removing names from the right list
				// puts them back in their original place on the left.
				groupColumns.remove(col);
			}
		}
		refreshLists();
	}

	private void initLayout() {
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(new JPanel(), IDEUtils.getGBC(0, 0, false, true));
		buttonPanel.add(rightButton, IDEUtils.getGBC(1, 0));
		buttonPanel.add(allRightButton, IDEUtils.getGBC(2, 0));
		buttonPanel.add(leftButton, IDEUtils.getGBC(3, 0));
		buttonPanel.add(allLeftButton, IDEUtils.getGBC(4, 0));
		buttonPanel.add(new JPanel(), IDEUtils.getGBC(5, 0, false, true));

		// The labels sit above the two scroll panes, and the button column sits between them.
		add(columnsLabel, IDEUtils.getGBC(0, 0, true));
		add(groupLabel, IDEUtils.getGBC(0, 2, true));
		add(columnScroll, IDEUtils.getGBC(1, 0, true, true));
		add(buttonPanel, IDEUtils.getGBC(1, 1, false, true));
		add(groupScroll, IDEUtils.getGBC(1, 2, true, true));

		// The right buttons take from the candidate list; the left buttons below take from the
		// group list.
		rightButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				move(columnList, false, true);
			}
		});
		allRightButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				move(columnList, true, true);
			}
		});
		leftButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				move(groupList, false, false);
			}
		});
		allLeftButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				move(groupList, true, false);
			}
		});
	}
}
