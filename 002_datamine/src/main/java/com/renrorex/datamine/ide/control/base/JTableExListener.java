/*
 * A callback contract for table mouse clicks, each reporting column, row, x, y and the raw event,
 * plus a notice giving the old and new row indexes when row focus changes.
 */
package com.renrorex.datamine.ide.control.base;

import java.awt.event.MouseEvent;

public abstract interface JTableExListener
{
	public abstract void rightClicked(int column,
			int row,
			int x,
			int y,
			MouseEvent e);

	public abstract void doubleClicked(int column,
			int row,
			int x,
			int y,
			MouseEvent e);

	public abstract void clicked(int column,
			int row,
			int x,
			int y,
			MouseEvent e);
	public abstract void rowfocusChanged(int oldRowIdx,int newRowIdx);
}
