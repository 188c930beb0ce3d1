/*
 * Extends JToggleButton so that each constructor, whether it takes text or an icon, applies the
 * IDE font from ConfigOptions.getFont(). The no-argument form starts with empty text.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.config.ConfigOptions;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * JToggleButton的封装
 * 
 *
 */
public class RQToggleButton extends JToggleButton {
    private static final long serialVersionUID = 1L;

    public RQToggleButton() {
        this("");
    }

    public RQToggleButton(String text) {
        super(text);
        setFont(ConfigOptions.getFont());
    }

    public RQToggleButton(Icon icon) {
        super(icon);
        setFont(ConfigOptions.getFont());
    }
}
