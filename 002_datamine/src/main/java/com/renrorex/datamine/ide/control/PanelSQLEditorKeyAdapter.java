/*
 * Forwards only key-release events to PanelSQLEditor's _$1; presses and typed keys fall to
 * KeyAdapter's empty methods.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class PanelSQLEditorKeyAdapter extends KeyAdapter {
    PanelSQLEditor adaptee;

    PanelSQLEditorKeyAdapter(PanelSQLEditor adaptee) {
        this.adaptee = adaptee;
    }

    public void keyReleased(KeyEvent e) {
        adaptee._$1(e);
    }
}
