/*
 * Shows a modal dialog telling the user the licence has expired, with a Download button and an OK
 * button, and records which one ended it. The constructor builds the layout, sets the texts,
 * scales the size from 450 by 130, sets the default button and centres the window. Download, OK
 * and the title-bar close all go through closeDialog, which stores the option before disposing, so
 * getOption gives the result once the dialog is gone.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

/**
 * Tells that the licence has expired. getOption() is OPTION_DOWNLOAD (99) when the user chose to
 * download the current version, OPTION_CLOSE otherwise; the caller ends the program either way.
 */
public class DialogCheckExpiration extends JDialog {
	private static final long serialVersionUID = 1L;

	private static final int OPTION_CLOSE = 0;
	private static final int OPTION_DOWNLOAD = 99;

	private JButton btnDownload = new JButton();
	private JButton btnOK = new JButton();
	/**
	 * Starts as OPTION_CLOSE, so only the Download button changes the result.
	 */
	private int option = OPTION_CLOSE;

	public DialogCheckExpiration(Frame parent, String message, Image iconImg) {
		super(parent, "", true);
		if (iconImg != null) this.setIconImage(iconImg);
		// A null message is shown as an empty label.
		initLayout(message == null ? "" : message);
		initTexts();
		this.setSize(IDEUtils.getScaledSize(450), IDEUtils.getScaledSize(130));
		IDEUtils.setDialogDefaultButton(this, btnOK, btnOK);
		IDEUtils.centerWindow(this);
	}

	private void initTexts() {
		MessageManager mm = IdeCommonMessage.get();
		this.setTitle(mm.getMessage("dialognoticeexpiration.title"));
		btnOK.setText(mm.getMessage("button.ok"));
		btnDownload.setText(IdeMessage.get().getMessage("dialogcheckexpiration.download"));
	}

	private void initLayout(String message) {
		// JLabel only wraps lines inside HTML, so line breaks become <br>. "\r\n" is replaced
		// first so that "a\r\nb" becomes "a<br>b" and not "a\r<br>b".
		message = message.replaceAll("\r\n", "<br>");
		message = message.replaceAll("\n", "<br>");
		message = "<html>" + message + "</html>";
		this.getContentPane().setLayout(new BorderLayout());
		JPanel panelCenter = new JPanel(new BorderLayout());
		JLabel jLMessage = new JLabel(message);
		jLMessage.setHorizontalAlignment(SwingConstants.CENTER);
		panelCenter.add(jLMessage, BorderLayout.CENTER);
		JPanel panelSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		panelSouth.add(btnDownload);
		panelSouth.add(btnOK);
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelSouth, BorderLayout.SOUTH);

		// Without a download address there is nothing to open.
		btnDownload.setEnabled(hasDownloadUrl());
		btnDownload.setMnemonic('D');
		btnDownload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog(OPTION_DOWNLOAD);
			}
		});
		btnOK.setMnemonic('O');
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog(OPTION_CLOSE);
			}
		});
		// The window is not closed automatically; the close button goes through closeDialog so
		// option is set to OPTION_CLOSE in the same way as OK.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeDialog(OPTION_CLOSE);
			}
		});
	}

	private static boolean hasDownloadUrl() {
		try {
			return StringUtils.isValidString(IDEUtils.getDownloadUrl());
		} catch (Exception e) {
			DMUtils.error(e);
			return false;
		}
	}

	/**
	 * OPTION_DOWNLOAD (99) or OPTION_CLOSE.
	 */
	public int getOption() {
		return option;
	}

	private void closeDialog(int option) {
		// The option is set before dispose so that it is already in place when the dialog closes.
		this.option = option;
		this.dispose();
	}
}
