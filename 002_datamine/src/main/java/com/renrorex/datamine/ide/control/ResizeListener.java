/*
 * Refreshes the toolbar window of the given main window whenever the observed component is resized
 * or moved; show and hide events are ignored.
 */
package com.renrorex.datamine.ide.control;

import com.renrorex.datamine.ide.MINING;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

public class ResizeListener implements ComponentListener {
    MINING ide;

    public ResizeListener(MINING parent) {
        ide = parent;
    }

    public void componentResized(ComponentEvent e) {
        ide.getToolbarWindow().refresh();
    }

    public void componentMoved(ComponentEvent e) {
        ide.getToolbarWindow().refresh();
    }

    public void componentShown(ComponentEvent e) {        
    }

    public void componentHidden(ComponentEvent e) {
    }
}
