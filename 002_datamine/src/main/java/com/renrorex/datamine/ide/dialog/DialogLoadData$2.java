/*
 * On Enter, this key listener moves focus to the dialog's OK button and straight back to the
 * component that fired the event; any exception raised along the way is ignored.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

class DialogLoadData$2 extends KeyAdapter
{
    final DialogLoadData dialog;
    
    DialogLoadData$2(final DialogLoadData dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void keyPressed(final KeyEvent e) {
        // Enter: move focus away and back so the edited value is committed
        if (e.getKeyCode() == 10) {
            try {
                // Consuming the event stops later key handling from also acting on this Enter
                // press.
                e.consume();
                dialog.jBOK.requestFocusInWindow();
                ((JComponent)e.getSource()).requestFocusInWindow();
            }
            catch (Exception ex) {}
        }
    }
}
