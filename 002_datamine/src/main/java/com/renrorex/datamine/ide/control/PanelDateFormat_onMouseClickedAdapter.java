/*
 * Forwards mouse clicks from the component it is added to to onMouseClicked on the given
 * PanelDateFormat.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PanelDateFormat_onMouseClickedAdapter extends MouseAdapter {
    PanelDateFormat adaptee;

    PanelDateFormat_onMouseClickedAdapter(PanelDateFormat adaptee) {
      this.adaptee = adaptee;
    }
    public void mouseClicked(MouseEvent e) {
      adaptee.onMouseClicked(e);
    }
}
