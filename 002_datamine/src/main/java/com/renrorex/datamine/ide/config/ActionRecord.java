/*
 * Keeps a process-wide log of user actions in a static three-column Table and turns action codes
 * back into display text. Callers pass one of the int constants to action(), which builds a row
 * from the code, the current time and optional remarks and hands it to the table's newLast.
 * getActionInfo covers three kinds of code: menu command codes below 1000 become a common menu
 * prefix plus a "menu.<code>" message, page action codes get fixed page-prefixed strings, and any
 * other code is returned as its decimal digits. All state is static, so every caller writes to the
 * same log.
 */
package com.renrorex.datamine.ide.config;

import com.quatafen.dm.Table;
import com.renrorex.datamine.resources.IdeMessage;

public class ActionRecord {
	
	/**
	 * The column order here must match the three-element rows built in action(int, String): code,
	 * time, remarks.
	 */
	private static Table records = new Table(new String[]{"Action", "Time", "Remarks"});
	
	//Basic
	public static final int ACTION_BASE = 1000;
	
	//Model
	public static final int MODEL_OPEN_FILE = ACTION_BASE + 5;
	public static final int MODEL_SELECT_TARGET = ACTION_BASE + 10;
	public static final int MODEL_FIELD_FILTER = ACTION_BASE + 15;
	public static final int MODEL_FIELD_UP = ACTION_BASE + 20;
	public static final int MODEL_FIELD_DOWN = ACTION_BASE + 25;
	public static final int MODEL_FIELD_SEARCH = ACTION_BASE + 30;
	public static final int MODEL_FIELD_SORT_NAME = ACTION_BASE + 40;
	public static final int MODEL_FIELD_SORT_TYPE = ACTION_BASE + 45;
	public static final int MODEL_FIELD_SORT_IMP = ACTION_BASE + 50;
	public static final int MODEL_FIELD_TYPE_MODIFY = ACTION_BASE + 55;
	public static final int MODEL_GRAPH_CATALOG_MODIFY = ACTION_BASE + 70;
	
	//advise
	public static final int ADVISE_SUPPORT = ACTION_BASE + 205;
	public static final int ADVISE_LIFT = ADVISE_SUPPORT + 100;
	
	//Predict Batch
	public static final int PREDICT_BATCH_OPEN_FILE = ADVISE_LIFT + 100;
	public static final int PREDICT_BATCH_PREDICT = ADVISE_LIFT + 105;
	public static final int PREDICT_BATCH_EXPORT_TXT = ADVISE_LIFT + 110;
	public static final int PREDICT_BATCH_EXPORT_CSV = ADVISE_LIFT + 115;
	public static final int PREDICT_BATCH_EXPORT_EXCEL = ADVISE_LIFT + 120;
	public static final int PREDICT_BATCH_EXPORT_CLIPBOARD = ADVISE_LIFT + 125;
	public static final int PREDICT_BATCH_EXPORT_CLIPBOARD_SELECT = ADVISE_LIFT + 130;
	public static final int PREDICT_BATCH_PASTE = ADVISE_LIFT + 135;
	public static final int PREDICT_BATCH_ROW_DELETE = ADVISE_LIFT + 140;
	public static final int PREDICT_BATCH_SPLIT = ADVISE_LIFT + 145;
	public static final int PREDICT_BATCH_SEARCH_ROW = ADVISE_LIFT + 150;
	public static final int PREDICT_BATCH_FILTER = ADVISE_LIFT + 155;
		
	//Predict
	public static final int PREDICT_PREDICT = PREDICT_BATCH_FILTER + 41;
	public static final int PREDICT_SEARCH_FIELD = PREDICT_PREDICT + 4;
	public static final int PREDICT_SAVE_RECORD = PREDICT_SEARCH_FIELD + 5;
	public static final int PREDICT_EXPORT_TXT = PREDICT_SAVE_RECORD + 5;
	public static final int PREDICT_EXPORT_CSV = PREDICT_EXPORT_TXT + 5;
	public static final int PREDICT_EXPORT_EXCEL = PREDICT_EXPORT_CSV + 5;
	public static final int PREDICT_EXPORT_CLIPBOARD = PREDICT_EXPORT_EXCEL + 5;
	public static final int PREDICT_ROW_UP = PREDICT_EXPORT_CLIPBOARD + 5;
	public static final int PREDICT_ROW_DOWN = PREDICT_ROW_UP + 5;
	public static final int PREDICT_ROW_DELETE = PREDICT_ROW_DOWN + 5;

	public static void action(int action){
		// Logs the action with a null remarks cell.
		action(action, null);
	}
	
	public static void action(int action ,String remarks){
		// The code and the epoch milliseconds are boxed so that the row can be an Object array,
		// and remarks may be null.
		records.newLast(new Object[]{new Integer(action),new Long(System.currentTimeMillis()), remarks});
	}
	
	public static void save(){
		
	}
	
	public static Table load(){
		return null;
	}

	/**
	 * This prefix for every menu description is computed once, when the class is initialised, not
	 * on each lookup.
	 */
	private static final String menuTitle = IdeMessage.get().getMessage("actionrecord.menu");
	
	public static String getActionInfo(int action){
		// Case labels must be distinct compile-time constants, so a new action code equal to an
		// existing constant or menu code would stop this switch compiling.
		switch(action){
		// menu commands, described through the "menu.<id>" messages
		case 1:
		case 5:
		case 20:
		case 25:
		case 40:
		case 45:
		case 56:
		case 60:
		case 75:
		case 200:
		case 205:
		case 213:
		case 215:
		case 221:
		case 225:
		case 227:
		case 325:
		case 330:
		case 335:
		case 505:
			// For example, action 25 yields the menu prefix followed by the message for the key
			// "menu.25".
			return menuTitle + IdeMessage.get().getMessage("menu." + action);
		// Each page action maps to a fixed string made of the page name, a full-width colon and
		// the action name.
		case ActionRecord.MODEL_OPEN_FILE:
			return "模型页面：打开模型文件";
		case ActionRecord.MODEL_SELECT_TARGET:
			return "模型页面：选择目标变量";
		case ActionRecord.MODEL_FIELD_FILTER:
			return "模型页面：变量过滤";
		case ActionRecord.MODEL_FIELD_UP:
			return "模型页面：上移变量";
		case ActionRecord.MODEL_FIELD_DOWN:
			return "模型页面：下移变量";
		case ActionRecord.MODEL_FIELD_SEARCH:
			return "模型页面：查找变量";
		case ActionRecord.MODEL_FIELD_SORT_NAME:
			return "模型页面：按变量名排序";
		case ActionRecord.MODEL_FIELD_SORT_TYPE:
			return "模型页面：按变量类型排序";
		case ActionRecord.MODEL_FIELD_SORT_IMP:
			return "模型页面：按变量重要度排序";
		case ActionRecord.MODEL_FIELD_TYPE_MODIFY:
			return "模型页面：变量类型编辑";
		case ActionRecord.MODEL_GRAPH_CATALOG_MODIFY:
			return "模型页面：修改统计图分类数";
		case ActionRecord.ADVISE_SUPPORT:
			return "推荐页面：支持度推荐";
		case ActionRecord.ADVISE_LIFT:
			return "推荐页面：提升度推荐";
		case ActionRecord.PREDICT_BATCH_OPEN_FILE:
			return "批量预测页面：打开数据文件";
		case ActionRecord.PREDICT_BATCH_PREDICT:
			return "批量预测页面：批量预测";
		case ActionRecord.PREDICT_BATCH_EXPORT_TXT:
			return "批量预测页面：导出TXT";
		case ActionRecord.PREDICT_BATCH_EXPORT_CSV:
			return "批量预测页面：导出CSV";
		case ActionRecord.PREDICT_BATCH_EXPORT_EXCEL:
			return "批量预测页面：导出EXCEL";
		case ActionRecord.PREDICT_BATCH_EXPORT_CLIPBOARD:
			return "批量预测页面：复制到系统剪贴板";
		case ActionRecord.PREDICT_BATCH_EXPORT_CLIPBOARD_SELECT:
			return "批量预测页面：复制选中数据到系统剪贴板";
		case ActionRecord.PREDICT_BATCH_PASTE:
			return "批量预测页面：粘贴";
		case ActionRecord.PREDICT_BATCH_ROW_DELETE:
			return "批量预测页面：删除选中数据";
		case ActionRecord.PREDICT_BATCH_SPLIT:
			return "批量预测页面：逐批预测选项";
		case ActionRecord.PREDICT_BATCH_SEARCH_ROW:
			return "批量预测页面：跳转到行";
		case ActionRecord.PREDICT_PREDICT:
			return "预测页面：预测";
		case ActionRecord.PREDICT_SEARCH_FIELD:
			return "预测页面：查找变量";
		case ActionRecord.PREDICT_SAVE_RECORD:
			return "预测页面：保存预测结果";
		case ActionRecord.PREDICT_EXPORT_TXT:
			return "预测页面：导出到TXT";
		case ActionRecord.PREDICT_EXPORT_CSV:
			return "预测页面：导出到CSV";
		case ActionRecord.PREDICT_EXPORT_EXCEL:
			return "预测页面：导出到EXCEL";
		case ActionRecord.PREDICT_EXPORT_CLIPBOARD:
			return "预测页面：复制到系统剪贴板";
		case ActionRecord.PREDICT_ROW_UP:
			return "预测页面：上移记录";
		case ActionRecord.PREDICT_ROW_DOWN:
			return "预测页面：下移记录";
		case ActionRecord.PREDICT_ROW_DELETE:
			return "预测页面：删除选中记录";
		default:
			// Any code with no case, such as 999, comes back as its decimal text "999".
			return action + "";
		}

	}

}
