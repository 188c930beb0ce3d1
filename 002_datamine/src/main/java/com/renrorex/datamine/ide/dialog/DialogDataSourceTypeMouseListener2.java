/*
 * Forwards mouse presses, unchanged, to _$4 of the DialogDataSourceType given at construction;
 * other mouse events keep MouseAdapter's empty handlers.
 */
package com.renrorex.datamine.ide.dialog;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class DialogDataSourceTypeMouseListener2 extends MouseAdapter {
    DialogDataSourceType adaptee;

    DialogDataSourceTypeMouseListener2(DialogDataSourceType adaptee) {
        this.adaptee = adaptee;
    }

    public void mousePressed(MouseEvent e) {
        adaptee._$4(e);
    }
}
