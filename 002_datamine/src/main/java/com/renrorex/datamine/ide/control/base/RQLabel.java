/*
 * Extends JLabel with constructors that each chain to the three-argument form, which applies the
 * IDE font from ConfigOptions.getFont(). Text-only labels default to LEADING alignment, and
 * icon-only labels default to CENTER with null text. Callers such as JWindowList therefore get the
 * configured font without setting it themselves.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.config.ConfigOptions;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * JLabel的封装
 */
public class RQLabel extends JLabel {
    private static final long serialVersionUID = 1L;

    public RQLabel() {
        this("");
    }

    public RQLabel(String text) {
        this(text, null, LEADING);
    }

    public RQLabel(String text, int horizontalAlignment) {
        this(text, null, horizontalAlignment);
    }

    public RQLabel(Icon image) {
        this(image, CENTER);
    }

    public RQLabel(Icon image, int horizontalAlignment) {
        this(null, image, horizontalAlignment);
    }

    public RQLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
        setFont(ConfigOptions.getFont());
    }
}
