/*
 * Builds the time-series menu bar. Its File menu matches the predict bar's. Edit keeps row
 * editing, data exploration, reload and model options. Run has the time-series run and variable
 * statistics, and View has only data preview. The shared Tool, Window and Help menus are appended
 * last.
 */
package com.renrorex.datamine.ide.menu;

import com.renrorex.datamine.ide.control.base.RQMenu;

public class MenuTimeSeries extends MenuFactory {

	private static final long serialVersionUID = 1L;

	public MenuTimeSeries() {
		// 文件
		RQMenu menu = newMenu(GCMenu.iFILE, GCMenu.FILE, 'F', true);
		menu.add(newMenuItem(GCMenu.iNEW_MODEL, GCMenu.NEW_MODEL, 'M', Boolean.TRUE, true));
		menu.add(newMenuItem(GCMenu.iPREDICT, GCMenu.PREDICT, 'P', Boolean.TRUE, true));
		menu.add(newMenuItem(GCMenu.iTIME_SERIES, GCMenu.TIME_SERIES, 'R', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iCLOSE, GCMenu.CLOSE, 's', Boolean.TRUE, false));
		menu.add(newMenuItem(GCMenu.iCLOSE_ALL, GCMenu.CLOSE_ALL, 'C', Boolean.FALSE, false));
		menu.addSeparator();
		menu.add(newMenuItem(GCMenu.iSAVE, GCMenu.SAVE, 'S', Boolean.TRUE, true));
		menu.add(newMenuItem(GCMenu.iSAVEAS, GCMenu.SAVEAS, 'A', Boolean.FALSE, true));
		menu.addSeparator();

		menu.add(getRecentMainPaths());
		menu.add(getRecentFile());
		menu.add(getRecentConn());
		menu.addSeparator();
		menu.add(newMenuItem(GCMenu.iEXIT, GCMenu.EXIT, 'X', Boolean.FALSE, true));
		this.add(menu);

		// 编辑
		menu = newMenu(GCMenu.iEDIT, GCMenu.EDIT, 'E', true);
		// Compared with MenuModel, this Edit menu has no target-variable or filter item, and
		// exploration has a separator to itself.
		menu.add(newMenuItem(GCMenu.iADD_ROW, GCMenu.ADD_ROW, 'A', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iREMOVE_ROW, GCMenu.REMOVE_ROW, 'R', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iROW_UP, GCMenu.ROW_UP, 'U', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iROW_DOWN, GCMenu.ROW_DOWN, 'W', Boolean.FALSE, true));
		menu.addSeparator();
		menu.add(newMenuItem(GCMenu.iANALYZE_FIELD, GCMenu.ANALYZE_FIELD, 'V', Boolean.FALSE, false));
		menu.addSeparator();
		menu.add(newMenuItem(GCMenu.iRELOAD_DATA, GCMenu.RELOAD_DATA, 'D', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iMODEL_OPTION, GCMenu.MODEL_OPTION, 'O', Boolean.FALSE, true));
		this.add(menu);

		// 运行
		menu = newMenu(GCMenu.iRUN, GCMenu.RUN, 'R', true);
		// RUN_TIME_SERIES takes the place of MODELING and keeps the same 'x' mnemonic and
		// Boolean.TRUE argument.
		menu.add(newMenuItem(GCMenu.iRUN_TIME_SERIES, GCMenu.RUN_TIME_SERIES, 'x', Boolean.TRUE, true));
		menu.add(newMenuItem(GCMenu.iVAR_STATISTICS, GCMenu.VAR_STATISTICS, 'V', Boolean.FALSE, true));
		this.add(menu);

		// 视图
		menu = newMenu(GCMenu.iVIEW, GCMenu.VIEW, 'V', true);
		// The mnemonic here is 'P', whereas MenuModel gives the same item 'D'.
		menu.add(newMenuItem(GCMenu.iPREVIEW_DATA, GCMenu.PREVIEW_DATA, 'P', Boolean.FALSE, true));
		this.add(menu);

		// 工具
		this.add(getToolMenu());

		// 窗口
		this.add(getWindowMenu());

		// 帮助
		this.add(getHelpMenu());
	}
}
