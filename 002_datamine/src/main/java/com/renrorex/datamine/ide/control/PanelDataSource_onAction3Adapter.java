/*
 * Forwards each action event from its listener registration to onAction3 on the given
 * PanelDataSource.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelDataSource_onAction3Adapter implements ActionListener{
    PanelDataSource adaptee;

    PanelDataSource_onAction3Adapter(PanelDataSource adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.onAction3(e);
    }
}
