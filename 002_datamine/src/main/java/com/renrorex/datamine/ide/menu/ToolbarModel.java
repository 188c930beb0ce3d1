/*
 * Builds the model toolbar: the three create buttons and Save, a separator, then the training and
 * variable selection buttons. Each button reuses the GCMenu pair of its menu item.
 */
package com.renrorex.datamine.ide.menu;

import com.renrorex.datamine.ide.control.base.RQButton;

public class ToolbarModel extends ToolbarFactory {

	private static final long serialVersionUID = 1L;

	public ToolbarModel()
	{
		// 主工具で共用しているお気に入り
		this.add(getButton(GCMenu.iNEW_MODEL,GCMenu.NEW_MODEL));
		this.add(getButton(GCMenu.iPREDICT,GCMenu.PREDICT));
		RQButton button = getButton(GCMenu.iTIME_SERIES,GCMenu.TIME_SERIES);
		this.add(button);
		this.add(getButton(GCMenu.iSAVE,GCMenu.SAVE));
		// セパレータ
		this.addSeparator();
		// モデル用のお気に入り
		this.add(getButton(GCMenu.iMODELING,GCMenu.MODELING));
		button = getButton(GCMenu.iVAR_SELECT,GCMenu.VAR_SELECT);
		this.add(button);
	}
}
