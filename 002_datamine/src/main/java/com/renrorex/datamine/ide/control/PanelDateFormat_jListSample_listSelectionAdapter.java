/*
 * Forwards selection changes in the sample list to the date-format panel's
 * jListSample_valueChanged, which copies the chosen sample into the format field.
 */
package com.renrorex.datamine.ide.control;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PanelDateFormat_jListSample_listSelectionAdapter implements ListSelectionListener {
    PanelDateFormat adaptee;

    PanelDateFormat_jListSample_listSelectionAdapter(PanelDateFormat adaptee) {
        this.adaptee = adaptee;
    }

    public void valueChanged(ListSelectionEvent e) {
        adaptee.jListSample_valueChanged(e);
    }
}
