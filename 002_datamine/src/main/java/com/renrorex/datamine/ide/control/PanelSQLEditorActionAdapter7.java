/*
 * Forwards every action event from the component it is registered on to the given PanelSQLEditor's
 * _$7 method, passing it unchanged.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelSQLEditorActionAdapter7 implements ActionListener {
    PanelSQLEditor adaptee;

    PanelSQLEditorActionAdapter7(PanelSQLEditor adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee._$7(e);
    }
}
