/*
 * Forwards each action event it receives to onAction9 on the given PanelSQLEditorServer, doing
 * nothing else.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PanelSQLEditorServer_onAction9Adapter implements ActionListener{
    PanelSQLEditorServer adaptee;

    PanelSQLEditorServer_onAction9Adapter(PanelSQLEditorServer adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.onAction9(e);
    }
}
