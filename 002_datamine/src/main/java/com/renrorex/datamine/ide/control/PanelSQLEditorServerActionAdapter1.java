/*
 * Forwards every action event from the component it is registered on to the given
 * PanelSQLEditorServer's _$1 method, passing it unchanged.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelSQLEditorServerActionAdapter1 implements ActionListener {
    PanelSQLEditorServer adaptee;

    PanelSQLEditorServerActionAdapter1(PanelSQLEditorServer adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee._$1(e);
    }
}
