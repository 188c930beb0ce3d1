/*
 * Forwards every action event from the component it is registered on to the given
 * PanelDataSource's _$4 method, passing it unchanged.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelDataSourceActionAdapter4 implements ActionListener {
    PanelDataSource adaptee;

    PanelDataSourceActionAdapter4(PanelDataSource adaptee) {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e) {
        adaptee._$4(e);
    }
}
