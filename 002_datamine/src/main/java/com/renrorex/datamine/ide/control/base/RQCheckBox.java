/*
 * Extends JCheckBox so that both constructors set the IDE font from ConfigOptions.getFont(); the
 * no-argument form starts with empty text.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.config.ConfigOptions;

import javax.swing.JCheckBox;

/**
 * JCheckBox的封装
 *
 */
public class RQCheckBox extends JCheckBox {
    private static final long serialVersionUID = 1L;

    public RQCheckBox() {
        this("");
    }

    public RQCheckBox(String text) {
        super(text);
        setFont(ConfigOptions.getFont());
    }
}
