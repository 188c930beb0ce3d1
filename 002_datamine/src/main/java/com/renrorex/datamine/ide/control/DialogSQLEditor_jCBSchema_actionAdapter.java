/*
 * Forwards each action event from the schema combo box to jCBSchema_actionPerformed on the given
 * PanelSQLEditor.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogSQLEditor_jCBSchema_actionAdapter implements ActionListener{
    PanelSQLEditor adaptee;

    DialogSQLEditor_jCBSchema_actionAdapter(PanelSQLEditor adaptee) {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e) {
      adaptee.jCBSchema_actionPerformed(e);
    }
}
