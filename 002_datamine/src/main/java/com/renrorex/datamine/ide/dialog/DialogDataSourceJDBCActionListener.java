/*
 * Acts as an action listener for DialogDataSourceJDBC by passing each ActionEvent unchanged to the
 * _$2 method of the adaptee given at construction.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogDataSourceJDBCActionListener implements ActionListener {
    DialogDataSourceJDBC adaptee;

    DialogDataSourceJDBCActionListener(DialogDataSourceJDBC adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee._$2(e);
    }
}
