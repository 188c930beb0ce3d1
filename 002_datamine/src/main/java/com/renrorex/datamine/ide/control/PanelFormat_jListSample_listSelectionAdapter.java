/*
 * Forwards list selection events to jListSample_valueChanged on the PanelFormat it was built with,
 * passing the event unchanged.
 */
package com.renrorex.datamine.ide.control;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PanelFormat_jListSample_listSelectionAdapter implements ListSelectionListener {
    PanelFormat adaptee;

    PanelFormat_jListSample_listSelectionAdapter(PanelFormat adaptee) {
        this.adaptee = adaptee;
    }

    public void valueChanged(ListSelectionEvent e) {
        adaptee.jListSample_valueChanged(e);
    }
}
