/*
 * Extends JMenu so that both constructors apply the IDE font from ConfigOptions.getFont(); the
 * no-argument form starts with empty text.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.config.ConfigOptions;

import javax.swing.JMenu;

/**
 * JMenu的封装
 *
 */
public class RQMenu extends JMenu {
    private static final long serialVersionUID = 1L;

    public RQMenu() {
        this("");
    }

    public RQMenu(String text) {
        super(text);
        setFont(ConfigOptions.getFont());
    }
}
