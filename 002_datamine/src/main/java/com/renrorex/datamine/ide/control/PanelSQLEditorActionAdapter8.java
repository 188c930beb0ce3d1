/*
 * Forwards every action event from the component it is registered on to the given PanelSQLEditor's
 * _$8 method, passing it unchanged.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelSQLEditorActionAdapter8 implements ActionListener {
    PanelSQLEditor adaptee;

    PanelSQLEditorActionAdapter8(PanelSQLEditor adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee._$8(e);
    }
}
