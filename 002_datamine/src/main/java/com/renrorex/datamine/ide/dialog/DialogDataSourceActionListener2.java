/*
 * Acts as an action listener for DialogDataSource by passing each ActionEvent unchanged to the _$8
 * method of the adaptee given at construction.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogDataSourceActionListener2 implements ActionListener {
    DialogDataSource adaptee;

    DialogDataSourceActionListener2(DialogDataSource adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee._$8(e);
    }
}
