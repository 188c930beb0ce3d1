/*
 * Extends JButton so that every constructor sets the IDE font from ConfigOptions.getFont(). The
 * no-argument and text-only forms pass a null icon, and the icon-only form passes empty text.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.config.ConfigOptions;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * JButton的封装
 * 
 *
 */
public class RQButton extends JButton {
	private static final long	serialVersionUID	= 1L;

	public RQButton() {
		this(null, null);
	}

	public RQButton(String text) {
		this(text, null);
	}

	public RQButton(Icon icon) {
		this("", icon);
	}

	public RQButton(String text, Icon icon) {
		super(text, icon);
		setFont(ConfigOptions.getFont());
	}

	public RQButton(Action a) {
		super(a);
		setFont(ConfigOptions.getFont());
	}
}
