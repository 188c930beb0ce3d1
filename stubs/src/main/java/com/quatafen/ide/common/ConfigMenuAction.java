// Stand-in for the engine's com.quatafen.ide.common.ConfigMenuAction: only the members this project calls.
package com.quatafen.ide.common;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Menu action configured by class name, with an argument string from the menu configuration; subclasses act on it. */
public class ConfigMenuAction implements ActionListener {
	private String configArgument;

	public String getConfigArgument() {
		return configArgument;
	}

	public void setConfigArgument(String arg) {
		configArgument = arg;
	}

	/** Does nothing here; subclasses implement the action. */
	public void actionPerformed(ActionEvent e) {
	}
}
