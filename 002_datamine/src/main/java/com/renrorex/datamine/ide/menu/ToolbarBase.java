/*
 * Builds the base toolbar from three buttons, new model, predict and time series, each using the
 * same ID and key pair as its File menu item.
 */
package com.renrorex.datamine.ide.menu;

import com.renrorex.datamine.ide.control.base.RQButton;

public class ToolbarBase extends ToolbarFactory {
	
	private static final long serialVersionUID = 1L;

	public ToolbarBase() {
		this.add(getButton(GCMenu.iNEW_MODEL, GCMenu.NEW_MODEL));
		this.add(getButton(GCMenu.iPREDICT, GCMenu.PREDICT));
		RQButton button = getButton(GCMenu.iTIME_SERIES, GCMenu.TIME_SERIES);
		this.add(button);
	}
}
