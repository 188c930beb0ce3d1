/*
 * Extends JRadioButton so that both constructors apply the IDE font from ConfigOptions.getFont();
 * the no-argument form starts with empty text.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.config.ConfigOptions;

import javax.swing.JRadioButton;

/**
 * JRadioButton的封装
 * 
 *
 */
public class RQRadioButton extends JRadioButton {
    private static final long serialVersionUID = 1L;

    public RQRadioButton() {
        this("");
    }

    public RQRadioButton(String text) {
        super(text);
        setFont(ConfigOptions.getFont());
    }
}
