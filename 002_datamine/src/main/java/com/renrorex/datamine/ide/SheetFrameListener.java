/*
 * Relays one sheet's internal-frame events: opening calls its open hook, closing asks MINING to
 * close it, and activation refreshes the sheet, the menus and the toolbar.
 */
package com.renrorex.datamine.ide;

import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class SheetFrameListener extends InternalFrameAdapter {
	private ISheet sheet;

	public SheetFrameListener(ISheet sheet) {
		this.sheet = sheet;
	}

	public void internalFrameOpened(InternalFrameEvent e) {
		sheet.sheetOpened();
	}

	public void internalFrameClosing(InternalFrameEvent e) {
		MINING.getInstance().closeSheet(sheet);
	}

	public void internalFrameActivated(InternalFrameEvent e) {
		// Queued on the event thread so that the refreshes run after this activation event has
		// been handled.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				sheet.sheetActivated();
				MINING.getInstance().getActiveMenu().refreshLiveMenus();
				MINING.getInstance().getToolbarWindow().refreshSheet(sheet);
			}
		});
	}
}
