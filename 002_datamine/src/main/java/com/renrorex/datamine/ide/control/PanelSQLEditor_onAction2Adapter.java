/*
 * Forwards each action event it receives to onAction2 on the given PanelSQLEditor, doing nothing
 * else.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelSQLEditor_onAction2Adapter implements ActionListener {
    PanelSQLEditor adaptee;

    PanelSQLEditor_onAction2Adapter(PanelSQLEditor adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.onAction2(e);
    }
}
