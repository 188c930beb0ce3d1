/*
 * Forwards window-closing events to _$1 of the DialogDataSource given at construction; other
 * window events keep WindowAdapter's empty handlers.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DialogDataSourceWindowListener extends WindowAdapter {
    DialogDataSource adaptee;

    DialogDataSourceWindowListener(DialogDataSource adaptee) {
        this.adaptee = adaptee;
    }

    public void windowClosing(WindowEvent e) {
        adaptee._$1(e);
    }
}
