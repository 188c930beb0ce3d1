/*
 * Forwards the Swing internal-frame events of one sheet window. Opening notifies the sheet,
 * closing asks the MINING instance to close the sheet, and activation refreshes the sheet, the
 * live menus and the toolbar.
 */
package com.renrorex.datamine.ide;

import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

class SheetAdapter extends InternalFrameAdapter {
    private ISheet sheet;

    public SheetAdapter(ISheet sheet) {
        this.sheet = sheet;
    }

    public void internalFrameOpened(InternalFrameEvent e) {
        sheet.sheetOpened();
    }

    public void internalFrameClosing(InternalFrameEvent e) {
        MINING.getInstance().closeSheet(sheet);
    }

    public void internalFrameActivated(InternalFrameEvent e) {
        // invokeLater runs these refreshes after the current activation event has been handled,
        // not in the middle of it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                sheet.sheetActivated();
                MINING.getInstance().getActiveMenu().refreshLiveMenus();
                MINING.getInstance().getToolbarWindow().refreshSheet(sheet);
            }
        });
    }
}
