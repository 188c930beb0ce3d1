/*
 * Builds the smallest of the four menu bars. Its File menu offers only the three create commands,
 * the recent work paths, recent files and recent connections entries, and Exit, followed by the
 * shared Tool and Help menus.
 */
package com.renrorex.datamine.ide.menu;

import com.renrorex.datamine.ide.control.base.RQMenu;

import javax.swing.JMenuItem;

public class MenuBase extends MenuFactory {

	private static final long serialVersionUID = 1L;

	public MenuBase() {
		// 文件
		RQMenu menu = newMenu(GCMenu.iFILE, GCMenu.FILE, 'F', true);
		menu.add(newMenuItem(GCMenu.iNEW_MODEL, GCMenu.NEW_MODEL, 'M', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iPREDICT, GCMenu.PREDICT, 'P', Boolean.FALSE, true));
		JMenuItem mi = newMenuItem(GCMenu.iTIME_SERIES, GCMenu.TIME_SERIES, 'R', Boolean.FALSE, true);
		menu.add(mi);
		menu.addSeparator();
		menu.add(getRecentMainPaths());
		menu.add(getRecentFile());
		menu.add(getRecentConn());
		menu.addSeparator();
		menu.add(newMenuItem(GCMenu.iEXIT, GCMenu.EXIT, 'X', Boolean.FALSE, true));
		this.add(menu);

		// 编辑 滞空

		// 运行 滞空

		// 工具

		// 视图 滞空

		// 帮助

		this.add(getToolMenu());
		// Unlike the other three menu bars, this one adds no Window menu between Tool and Help.
		this.add(getHelpMenu());

	}
}
