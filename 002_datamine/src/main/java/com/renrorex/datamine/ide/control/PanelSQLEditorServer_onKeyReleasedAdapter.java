/*
 * Forwards key-release events to onKeyReleased on the given PanelSQLEditorServer, ignoring key
 * presses and typed keys.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PanelSQLEditorServer_onKeyReleasedAdapter extends KeyAdapter {
    PanelSQLEditorServer adaptee;

    PanelSQLEditorServer_onKeyReleasedAdapter(PanelSQLEditorServer adaptee) {
      this.adaptee = adaptee;
    }
    public void keyReleased(KeyEvent e) {
      adaptee.onKeyReleased(e);
    }
}
