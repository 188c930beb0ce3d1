/*
 * Forwards each action event it receives to onAction6 on the given PanelSQLEditorServer, doing
 * nothing else.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelSQLEditorServer_onAction6Adapter implements ActionListener {
    PanelSQLEditorServer adaptee;

    PanelSQLEditorServer_onAction6Adapter(PanelSQLEditorServer adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.onAction6(e);
    }
}
