package com.renrorex.datamine.ide.menu;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JToolBar;

/**
 * Base of the toolbars that MINING.switchMenu puts above the desktop. Each button carries its
 * command id in its name, as the menu items do, and runs it through MINING.executeCmd.
 */
public abstract class ToolbarFactory extends JToolBar implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * The buttons of this toolbar by command id.
	 */
	protected Map<Short, RQButton> buttons = new HashMap<Short, RQButton>();

	public ToolbarFactory() {
		setFloatable(false);
		setRollover(true);
	}

	/**
	 * A button for the command: the icon of the menu key and the text of "menu." + menuId, as the
	 * menu item of the same command shows them.
	 */
	protected RQButton getButton(short cmdId, String menuId) {
		String text = IdeMessage.get().getMessage("menu." + menuId);
		RQButton button = new RQButton(text, IDEUtils.getMenuImageIcon(menuId));
		button.setName(Short.toString(cmdId));
		button.setToolTipText(text);
		button.setFocusable(false);
		button.addActionListener(this);
		buttons.put(new Short(cmdId), button);
		return button;
	}

	/**
	 * Enables or disables the buttons of the commands; commands without a button here are skipped.
	 */
	public void setButtonsEnabled(short[] cmdIds, boolean enabled) {
		for (int i = 0; i < cmdIds.length; i++) {
			RQButton button = buttons.get(cmdIds[i]);
			if (button != null) {
				button.setEnabled(enabled);
			}
		}
	}

	/**
	 * Runs the command whose id is the name of the pressed button. Errors are shown, not thrown.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			RQButton button = (RQButton) e.getSource();
			short cmdId = Short.parseShort(button.getName());
			MINING.getInstance().executeCmd(cmdId);
		} catch (Exception x) {
			IDEUtils.showException(x);
		}
	}
}
