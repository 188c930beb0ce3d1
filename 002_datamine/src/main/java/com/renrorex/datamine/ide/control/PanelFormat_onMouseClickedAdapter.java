/*
 * Forwards mouse clicks from the component it listens on to onMouseClicked on the given
 * PanelFormat.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PanelFormat_onMouseClickedAdapter extends MouseAdapter {
    PanelFormat adaptee;

    PanelFormat_onMouseClickedAdapter(PanelFormat adaptee) {
      this.adaptee = adaptee;
    }
    public void mouseClicked(MouseEvent e) {
      adaptee.onMouseClicked(e);
    }
}
