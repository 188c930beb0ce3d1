/*
 * Forwards mouse clicks on the sample list to the date-format panel, which calls formatSelected
 * only on a double-click.
 */
package com.renrorex.datamine.ide.control;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PanelDateFormat_jListSample_mouseAdapter extends MouseAdapter {
    PanelDateFormat adaptee;

    PanelDateFormat_jListSample_mouseAdapter(PanelDateFormat adaptee) {
        this.adaptee = adaptee;
    }

    public void mouseClicked(MouseEvent e) {
        adaptee.jListSample_mouseClicked(e);
    }
}
