/*
 * Forwards selection changes in the type list to the date-format panel, which refills the sample
 * list with that type's formats.
 */
package com.renrorex.datamine.ide.control;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class PanelDateFormat_jListType_listSelectionAdapter implements ListSelectionListener {
    PanelDateFormat adaptee;

    PanelDateFormat_jListType_listSelectionAdapter(PanelDateFormat adaptee) {
        this.adaptee = adaptee;
    }

    public void valueChanged(ListSelectionEvent e) {
        adaptee.jListType_valueChanged(e);
    }
}
