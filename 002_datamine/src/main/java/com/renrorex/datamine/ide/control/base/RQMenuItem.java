/*
 * Extends JMenuItem so that every constructor applies the IDE font from ConfigOptions.getFont(),
 * including the one that takes a mnemonic key code. The no-argument form starts with empty text.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.config.ConfigOptions;

import javax.swing.JMenuItem;

/**
 * JMenuItem的封装
 * 
 *
 */
public class RQMenuItem extends JMenuItem {
    private static final long serialVersionUID = 1L;

    public RQMenuItem() {
        this("");
    }

    public RQMenuItem(String text) {
        super(text);
        setFont(ConfigOptions.getFont());
    }

    public RQMenuItem(String text, int mnemonic) {
        super(text, mnemonic);
        setFont(ConfigOptions.getFont());
    }
}
