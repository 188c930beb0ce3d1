/*
 * Extends JTabbedPane so that both constructors set the IDE font from ConfigOptions.getFont(); the
 * no-argument form places the tabs at TOP.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.config.ConfigOptions;

import javax.swing.JTabbedPane;

/**
 * JTabbedPane的封装
 * 
 *
 */
public class RQTabbedPane extends JTabbedPane {
    private static final long serialVersionUID = 1L;

    public RQTabbedPane() {
        this(TOP);
    }

    public RQTabbedPane(int tabPlacement) {
        super(tabPlacement);
        setFont(ConfigOptions.getFont());
    }
}
