/*
 * Adapts action events for DialogConsole by passing each ActionEvent unchanged to the _$4 method
 * of the adaptee given at construction.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogConsoleActionListener implements ActionListener {
    DialogConsole adaptee;

    DialogConsoleActionListener(DialogConsole adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee._$4(e);
    }
}
