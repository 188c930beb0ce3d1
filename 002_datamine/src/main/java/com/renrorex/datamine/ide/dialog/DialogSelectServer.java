/*
 * Shows a table of servers with a selection column. The caller fills it with setServers and, after
 * OK, reads the chosen names as one comma-separated string from getSelectedServers. setServers
 * preselects each row whose title or URL appears in a comma-separated earlier selection. okAction
 * shows a message and refuses to accept when the table reports no selected indexes.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.StringUtils;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.TableSelect;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;

public class DialogSelectServer extends RQDialog {
	private static final long serialVersionUID = 1L;
	private static final String INDEX_TITLE = IdeMessage.get().getMessage("public.index");
	private static final String SERVER_TITLE = IdeMessage.get().getMessage("panelclusterserver.server");
	private static final String SELECT_TITLE = IdeMessage.get().getMessage("public.select");

	/**
	 * Column 0 holds the row index. Columns 1 and 2 hold the server title and the selected flag.
	 */
	private static final int COL_SERVER = 1;
	private static final int COL_SELECTED = 2;

	public DialogSelectServer() {
		// The title passed here is replaced at once by the localized one.
		super("选择服务器");
		setTitle(IdeMessage.get().getMessage("dialogselectserver.title"));
		try {
			layoutComponents();
			resetScaledSize();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	@Override
	protected boolean okAction(ActionEvent e) {
		int[] ids = tableServers.getSelectedIndexes();
		if (ids == null) {
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("dialogselectserver.noselect"));
			return false;
		}
		return true;
	}

	public String getSelectedServers() {
		String[] selectedServers = tableServers.getSelectedNames();
		StringBuffer buf = new StringBuffer();
		// Joins the names with commas and no spaces. For example, "A" and "B" become "A,B", and no
		// names gives "".
		for (String server : selectedServers) {
			if (buf.length() > 0) {
				buf.append(",");
			}
			buf.append(server);
		}
		return buf.toString();
	}

	/**
	 * serverURLs must hold at least as many entries as serverTitles, or get(i) throws. Rows are
	 * appended to any already in the table.
	 */
	public void setServers(List<String> serverTitles, ArrayList<String> serverURLs, String selectedServers) {
		if (serverTitles == null || serverTitles.isEmpty()) {
			return;
		}
		String[] ss;
		if (StringUtils.isValidString(selectedServers)) {
			// Parts are not trimmed, so "A, B" yields " B", which does not match "B".
			ss = selectedServers.split(",");
		} else {
			ss = null;
		}

		for (int i = 0; i < serverTitles.size(); i++) {
			String server = serverTitles.get(i);
			String url = serverURLs.get(i);
			int row = tableServers.addRow();
			tableServers.data.setValueAt(server, row, COL_SERVER);
			boolean isSelected = false;
			if (ss != null) {
				for (String s : ss) {
					if (s != null && (s.equals(server) || s.equals(url))) {
						isSelected = true;
						break;
					}
				}
			}
			tableServers.data.setValueAt(isSelected, row, COL_SELECTED);
		}
	}

	private void layoutComponents() {
		panelCenter.add(new JScrollPane(tableServers));
	}

	/**
	 * Field initializers run before the constructor body, so the table already exists when
	 * layoutComponents adds it.
	 */
	private TableSelect tableServers = new TableSelect(new String[] {
			INDEX_TITLE, SERVER_TITLE, SELECT_TITLE });
}
