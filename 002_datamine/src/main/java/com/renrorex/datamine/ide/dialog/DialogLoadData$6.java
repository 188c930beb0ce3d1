/*
 * Relays each action to DialogLoadData.okActionPerformed for the held dialog; the event itself is
 * not passed on.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogLoadData$6 implements ActionListener
{
    final DialogLoadData dialog;
    
    DialogLoadData$6(final DialogLoadData dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void actionPerformed(final ActionEvent e) {
        DialogLoadData.okActionPerformed(dialog);
    }
}
