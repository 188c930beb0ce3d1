/*
 * Forwards every list selection change, including intermediate adjusting events, to the given
 * PanelDateFormat's _$1 method, passing the event unchanged.
 */
package com.renrorex.datamine.ide.control;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PanelDateFormatListSelectionAdapter1 implements ListSelectionListener {

    PanelDateFormat adaptee;

    PanelDateFormatListSelectionAdapter1(PanelDateFormat adaptee) {
        this.adaptee = adaptee;
    }

    public void valueChanged(ListSelectionEvent e) {
        adaptee._$1(e);
    }
}
