/*
 * Acts as an action listener for DialogMessage by passing each ActionEvent unchanged to the _$3
 * method of the adaptee given at construction.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogMessageActionListener implements ActionListener {
    DialogMessage adaptee;

    DialogMessageActionListener(DialogMessage adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee._$3(e);
    }
}
