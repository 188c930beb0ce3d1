/*
 * Builds the predict menu bar. It has a File menu like the model bar's but without the Export
 * submenu, no Edit or Run menu, and a View menu of performance, predicted performance, model
 * variables and a report submenu. The shared Tool, Window and Help menus come last.
 */
package com.renrorex.datamine.ide.menu;

import com.renrorex.datamine.ide.control.base.RQMenu;

import javax.swing.JMenuItem;

public class MenuPredict extends MenuFactory {

	private static final long serialVersionUID = 1L;

	public MenuPredict() {
		// 文件
		RQMenu menu = newMenu(GCMenu.iFILE, GCMenu.FILE, 'F', true);
		menu.add(newMenuItem(GCMenu.iNEW_MODEL, GCMenu.NEW_MODEL, 'M', Boolean.TRUE, true));
		menu.add(newMenuItem(GCMenu.iPREDICT, GCMenu.PREDICT, 'P', Boolean.TRUE, true));
		JMenuItem mi = newMenuItem(GCMenu.iTIME_SERIES, GCMenu.TIME_SERIES, 'R', Boolean.FALSE, true);
		menu.add(mi);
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

		// 编辑 滞空

		// 运行 滞空

		// 视图
		menu = newMenu(GCMenu.iVIEW, GCMenu.VIEW, 'V', true);

		// The report submenu below is not checked against DMUtils.isModelReportEnabled as it is in
		// MenuModel, so this code leaves it visible and enabled.
		menu.add(newMenuItem(GCMenu.iMODEL_PERFORMANCE, GCMenu.MODEL_PERFORMANCE, 'P', Boolean.FALSE, true));
		// Predicted model performance appears in this bar's View menu and in no other menu bar
		// here.
		menu.add(newMenuItem(GCMenu.iMODEL_PERFORMANCE_PREDICT, GCMenu.MODEL_PERFORMANCE_PREDICT, 'C', Boolean.FALSE, false));
		menu.add(newMenuItem(GCMenu.iMODEL_PRESENT, GCMenu.MODEL_PRESENT, 'S', Boolean.FALSE, true));
		RQMenu menuReport = newMenu(GCMenu.iMODEL_REPORT, GCMenu.MODEL_REPORT, 'T', false);
		menuReport.add(newMenuItem(GCMenu.iMODEL_REPORT_PDF, GCMenu.MODEL_REPORT_PDF, 'P', Boolean.FALSE, true));
		menuReport.add(newMenuItem(GCMenu.iMODEL_REPORT_HTML, GCMenu.MODEL_REPORT_HTML, 'H', Boolean.FALSE, true));
		menu.add(menuReport);

		this.add(menu);

		// 工具
		this.add(getToolMenu());

		// 窗口
		this.add(getWindowMenu());

		// 帮助
		this.add(getHelpMenu());

	}
}
