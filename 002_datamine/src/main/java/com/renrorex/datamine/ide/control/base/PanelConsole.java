/*
 * Places a caller-supplied text area inside a scroll pane that fills the centre of a BorderLayout
 * panel, so long output scrolls instead of growing the panel.
 */
package com.renrorex.datamine.ide.control.base;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * For console.
 */
public class PanelConsole extends JPanel {
    private static final long	serialVersionUID	= 1L;

    public PanelConsole(JTextArea textArea) {
        super(new BorderLayout());
        add(new JScrollPane(textArea), BorderLayout.CENTER);
    }
}
