/*
 * File chooser for the load dialog that ignores approval while the dialog's OK button is disabled.
 * Otherwise it approves as normal and then runs the dialog's okAction with a null event.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.control.base.EmbeddedFileChooser;

class DialogLoadData$3 extends EmbeddedFileChooser
{
    private static final long serialVersionUID = 1L;
    final DialogLoadData dialog;
    
    DialogLoadData$3(final DialogLoadData dialog, final String path, final String[] extensions) {
        super(path, extensions);
        this.dialog = dialog;
    }
    
    @Override
    public void approveSelection() {
        if (!DialogLoadData.getOkButton(dialog).isEnabled()) {
            return;
        }
        super.approveSelection();
        dialog.okAction(null);
    }
}
