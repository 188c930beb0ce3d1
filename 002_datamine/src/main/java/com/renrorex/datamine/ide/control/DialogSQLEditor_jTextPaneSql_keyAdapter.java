/*
 * Forwards key-release events from the SQL text pane to jTextPaneSql_keyReleased on the given
 * PanelSQLEditor, ignoring other key events.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class DialogSQLEditor_jTextPaneSql_keyAdapter extends KeyAdapter {
    PanelSQLEditor adaptee;

    DialogSQLEditor_jTextPaneSql_keyAdapter(PanelSQLEditor adaptee) {
      this.adaptee = adaptee;
    }
    public void keyReleased(KeyEvent e) {
      adaptee.jTextPaneSql_keyReleased(e);
    }
}
