/*
 * Server panel for the load dialog: opening a file through it disposes the dialog when
 * isCloseOnOpen is true, and the file name itself is not used here.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.control.PanelServer;

class DialogLoadData$9 extends PanelServer
{
    private static final long serialVersionUID = 1L;
    final DialogLoadData dialog;
    
    DialogLoadData$9(final DialogLoadData dialog, final boolean flag) {
        super(flag);
        this.dialog = dialog;
    }
    
    @Override
    public void openFile(final String fileName) {
        if (DialogLoadData.isCloseOnOpen(dialog)) {
            dialog.dispose();
        }
    }
}
