/*
 * Builds the predict toolbar from the three create buttons plus Save, reusing their GCMenu pairs.
 * It adds no separator and no model-specific buttons.
 */
package com.renrorex.datamine.ide.menu;

import com.renrorex.datamine.ide.control.base.RQButton;

public class ToolbarPredict extends ToolbarFactory {

	private static final long serialVersionUID = 1L;

	public ToolbarPredict()
	{
		// 主工具で共用しているお気に入り
		this.add(getButton(GCMenu.iNEW_MODEL,GCMenu.NEW_MODEL));
		this.add(getButton(GCMenu.iPREDICT,GCMenu.PREDICT));
		RQButton button = getButton(GCMenu.iTIME_SERIES,GCMenu.TIME_SERIES);
		this.add(button);
		this.add(getButton(GCMenu.iSAVE,GCMenu.SAVE));

		
	}
}
