/*
 * Forwards every list selection change, including intermediate adjusting events, to the given
 * PanelFormat's _$2 method, passing the event unchanged.
 */
package com.renrorex.datamine.ide.control;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PanelFormatListSelectionAdapter2 implements ListSelectionListener {
    PanelFormat adaptee;

    PanelFormatListSelectionAdapter2(PanelFormat adaptee) {
        this.adaptee = adaptee;
    }

    public void valueChanged(ListSelectionEvent e) {
        adaptee._$2(e);
    }
}
