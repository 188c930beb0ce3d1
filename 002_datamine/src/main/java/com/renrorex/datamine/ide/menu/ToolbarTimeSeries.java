/*
 * Builds the time-series toolbar: the three create buttons and Save, a separator, then one button
 * for RUN_TIME_SERIES in place of the model toolbar's training and selection buttons.
 */
package com.renrorex.datamine.ide.menu;

public class ToolbarTimeSeries extends ToolbarFactory {


	private static final long serialVersionUID = 1L;

	public ToolbarTimeSeries() {
		// 主工具で共用しているお気に入り
		this.add(getButton(GCMenu.iNEW_MODEL, GCMenu.NEW_MODEL));
		this.add(getButton(GCMenu.iPREDICT, GCMenu.PREDICT));
		this.add(getButton(GCMenu.iTIME_SERIES, GCMenu.TIME_SERIES));
		this.add(getButton(GCMenu.iSAVE, GCMenu.SAVE));
		// セパレータ
		this.addSeparator();
		// モデル用のお気に入り
		this.add(getButton(GCMenu.iRUN_TIME_SERIES, GCMenu.RUN_TIME_SERIES));
	}
}
