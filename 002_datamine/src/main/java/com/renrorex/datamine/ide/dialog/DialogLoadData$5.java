/*
 * On a window close request, this listener saves the dialog's changes through saveChanges, but
 * only when isModified reports that there are any.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogLoadData$5 extends WindowAdapter
{
    final DialogLoadData dialog;
    
    DialogLoadData$5(final DialogLoadData dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void windowClosing(final WindowEvent e) {
        if (DialogLoadData.isModified(dialog)) {
            DialogLoadData.saveChanges(dialog);
        }
    }
}
