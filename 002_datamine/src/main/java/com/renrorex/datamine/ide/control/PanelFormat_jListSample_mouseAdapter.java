/*
 * Forwards every mouse click to jListSample_mouseClicked on the PanelFormat it was built with,
 * leaving click counting to that method.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PanelFormat_jListSample_mouseAdapter extends MouseAdapter {
    PanelFormat adaptee;

    PanelFormat_jListSample_mouseAdapter(PanelFormat adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jListSample_mouseClicked(e);
    }
}
