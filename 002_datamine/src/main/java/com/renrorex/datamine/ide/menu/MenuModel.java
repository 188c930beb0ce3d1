/*
 * Builds the model menu bar from GCMenu key and ID pairs in this order: File, Edit, Run and View,
 * then the shared Tool, Window and Help menus. File extends the create commands with close, save
 * and an Export submenu. Edit gathers variable editing, filtering, data exploration, data reload
 * and model options. Run covers training, variable selection and statistics, and View covers
 * preview, performance, model variables and a report submenu. Two DMUtils flags are read once
 * while the constructor runs and decide whether the advise items and the report submenu are shown
 * and usable, so a later change to either flag only appears in a newly built bar.
 */
package com.renrorex.datamine.ide.menu;

import com.renrorex.datamine.ide.control.base.RQMenu;
import com.renrorex.datamine.ide.control.base.RQMenuItem;
import com.renrorex.datamine.metadata.DMUtils;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class MenuModel extends MenuFactory {

	private static final long serialVersionUID = 1L;

	public MenuModel() {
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
		
		// Export is a nested menu built by newMenu, and it holds dictionary import alongside the
		// three export commands.
		JMenu menuExport = newMenu(GCMenu.iFILE_EXPORT, GCMenu.FILE_EXPORT, 'E', true);
		menuExport.add(newMenuItem(GCMenu.iIMPORT_DICT, GCMenu.IMPORT_DICT, 'I', Boolean.FALSE, true));
		// This item uses the four-argument newMenuItem overload, unlike its neighbours.
		menuExport.add(newMenuItem(GCMenu.iEXPORT_DICT, GCMenu.EXPORT_DICT, 'D', Boolean.FALSE));
		menuExport.add(newMenuItem(GCMenu.iEXPORT_DATA_QUALITY, GCMenu.EXPORT_DATA_QUALITY, 'Q', Boolean.FALSE, true));
		mi = newMenuItem(GCMenu.iEXPORT_DATA_EXPLORATION, GCMenu.EXPORT_DATA_EXPLORATION, 'E', Boolean.FALSE, true);
		menuExport.add(mi);
		menu.add(menuExport);
		menu.addSeparator();
		menu.add(getRecentMainPaths());
		menu.add(getRecentFile());
		menu.add(getRecentConn());
		menu.addSeparator();
		menu.add(newMenuItem(GCMenu.iEXIT, GCMenu.EXIT, 'X', Boolean.FALSE, true));
		this.add(menu);

		// 编辑
		menu = newMenu(GCMenu.iEDIT, GCMenu.EDIT, 'E', true);
		menu.add(newMenuItem(GCMenu.iTARGET_ROW, GCMenu.TARGET_ROW, 'T', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iADD_ROW, GCMenu.ADD_ROW, 'A', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iREMOVE_ROW, GCMenu.REMOVE_ROW, 'R', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iROW_UP, GCMenu.ROW_UP, 'U', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iROW_DOWN, GCMenu.ROW_DOWN, 'W', Boolean.FALSE, true));
		
		menu.addSeparator();
		menu.add(newMenuItem(GCMenu.iFILTER, GCMenu.FILTER, 'F', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iANALYZE_FIELD, GCMenu.ANALYZE_FIELD, 'V', Boolean.FALSE, false));
		menu.addSeparator();
		// The reload item has a "run." key but sits in this Edit menu, next to the model options.
		menu.add(newMenuItem(GCMenu.iRELOAD_DATA, GCMenu.RELOAD_DATA, 'D', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iMODEL_OPTION, GCMenu.MODEL_OPTION, 'O', Boolean.FALSE, true));
		
		this.add(menu);

		// 运行
		menu = newMenu(GCMenu.iRUN, GCMenu.RUN, 'R', true);
		menu.add(newMenuItem(GCMenu.iMODELING, GCMenu.MODELING, 'x', Boolean.TRUE, true));
		JMenuItem miVS = newMenuItem(GCMenu.iVAR_SELECT, GCMenu.VAR_SELECT, 'S', Boolean.FALSE, true);
		menu.add(miVS);
		
		menu.add(newMenuItem(GCMenu.iVAR_STATISTICS, GCMenu.VAR_STATISTICS, 'V', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iFULL_STATISTICS, GCMenu.FULL_STATISTICS, 'N', Boolean.FALSE, false));
		
		// Read once here; the same value drives the separator and both advise items below.
		boolean isAdviseEnabled = DMUtils.isAdviseEnabled();
		// Adding the separator only when enabled keeps a disabled menu from ending in a bare
		// separator after the full statistics item.
		if (isAdviseEnabled)
		{
			menu.addSeparator();		
		}
		// Both advise items are always added; only their visibility and enabled state follow the
		// flag, so they stay in the menu when hidden.
		RQMenuItem tmp = newMenuItem(GCMenu.iADVISE_SUPPORT, GCMenu.ADVISE_SUPPORT, 'P', Boolean.FALSE, true);
		tmp.setVisible(isAdviseEnabled);
		tmp.setEnabled(isAdviseEnabled);
		menu.add(tmp);
		tmp = newMenuItem(GCMenu.iADVISE_LIFT, GCMenu.ADVISE_LIFT, 'L', Boolean.FALSE, false);
		tmp.setVisible(isAdviseEnabled);
		tmp.setEnabled(isAdviseEnabled);
		menu.add(tmp);
		this.add(menu);

		// 视图
		menu = newMenu(GCMenu.iVIEW, GCMenu.VIEW, 'V', true);
		menu.add(newMenuItem(GCMenu.iPREVIEW_DATA, GCMenu.PREVIEW_DATA, 'D', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iMODEL_PERFORMANCE, GCMenu.MODEL_PERFORMANCE, 'P', Boolean.FALSE, true));
		menu.add(newMenuItem(GCMenu.iMODEL_PRESENT, GCMenu.MODEL_PRESENT, 'S', Boolean.FALSE, true));
		
		// The report submenu follows the same pattern as the advise items: always added, then
		// hidden and disabled when the flag is false.
		boolean isModelReportEnabled = DMUtils.isModelReportEnabled();
		RQMenu menuReport = newMenu(GCMenu.iMODEL_REPORT, GCMenu.MODEL_REPORT, 'T', false);
		menuReport.setVisible(isModelReportEnabled);
		menuReport.setEnabled(isModelReportEnabled);
		menuReport.add(newMenuItem(GCMenu.iMODEL_REPORT_PDF, GCMenu.MODEL_REPORT_PDF, 'P', Boolean.FALSE, true));
		menuReport.add(newMenuItem(GCMenu.iMODEL_REPORT_HTML, GCMenu.MODEL_REPORT_HTML, 'H', Boolean.FALSE, true));
		menu.add(menuReport);
		
		this.add(menu);

		// Tool, Window and Help are appended after View, so View appears before Tool on screen.
		this.add(getToolMenu());
		this.add(getWindowMenu());
		this.add(getHelpMenu());

	}
}
