/*
 * Forwards every action event from the component it is registered on to the given
 * PanelSQLEditorServer's _$3 method, passing it unchanged.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelSQLEditorServerActionAdapter3 implements ActionListener {
    PanelSQLEditorServer adaptee;

    PanelSQLEditorServerActionAdapter3(PanelSQLEditorServer adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee._$3(e);
    }
}
