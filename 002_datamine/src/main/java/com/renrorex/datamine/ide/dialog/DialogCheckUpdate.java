package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Tells that a newer version can be downloaded. getOption() is 0 (JOptionPane.OK_OPTION) when the
 * user chose to download it. With forceUpdate the version in use may no longer run (the start
 * ends after this dialog), so the second button reads "exit" instead of "later".
 */
public class DialogCheckUpdate extends RQDialog {
	private static final long serialVersionUID = 1L;

	private static final int WIDTH = 450;
	private static final int HEIGHT = 160;

	public DialogCheckUpdate(boolean forceUpdate, String appTitle) {
		super(MINING.getInstance(), appTitle, WIDTH, HEIGHT);
		initLayout(forceUpdate, appTitle);
		resetScaledSize();
	}

	private void initLayout(boolean forceUpdate, String appTitle) {
		String message = IdeMessage.get().getMessage("dialogcheckupdate.newversion", appTitle);
		if (forceUpdate) {
			message += "<br>" + IdeMessage.get().getMessage("dialogcheckupdate.mustupdate");
		}
		JLabel labelMessage = new JLabel("<html>" + message + "</html>");
		labelMessage.setHorizontalAlignment(SwingConstants.CENTER);
		labelMessage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panelCenter.add(labelMessage, BorderLayout.CENTER);

		jBOK.setText(IdeMessage.get().getMessage("dialogcheckupdate.download"));
		jBOK.setMnemonic('D');
		if (forceUpdate) {
			jBCancel.setText(IdeMessage.get().getMessage("dialogcheckupdate.exit"));
			jBCancel.setMnemonic('X');
		} else {
			jBCancel.setText(IdeMessage.get().getMessage("dialogcheckupdate.later"));
			jBCancel.setMnemonic('L');
		}
	}
}
