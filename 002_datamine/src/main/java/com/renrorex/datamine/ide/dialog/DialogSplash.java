package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The window shown while the IDE starts: logo, product name and a line telling what is being done
 * (checking the licence, starting the Python service ...).
 */
public class DialogSplash extends JWindow {
	private static final long serialVersionUID = 1L;

	private static final int WIDTH = 460;
	private static final int HEIGHT = 200;
	private static final int LOGO_SIZE = 64;

	private JLabel labelMessage = new JLabel(" ");

	public DialogSplash() {
		super();
		Image logo = IDEUtils.getLogoImage();
		if (logo != null) {
			setIconImage(logo);
		}
		initLayout(logo);
		setSize(IDEUtils.getScaledSize(WIDTH), IDEUtils.getScaledSize(HEIGHT));
		IDEUtils.centerWindow(this);
	}

	private void initLayout(Image logo) {
		Font font = ConfigOptions.getFont();
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.GRAY),
				BorderFactory.createEmptyBorder(15, 20, 10, 20)));

		JLabel labelTitle = new JLabel(IdeMessage.get().getMessage("mining.productname"));
		labelTitle.setHorizontalAlignment(SwingConstants.CENTER);
		if (font != null) {
			labelTitle.setFont(font.deriveFont(Font.BOLD, font.getSize2D() * 1.6f));
		}
		if (logo != null) {
			int size = IDEUtils.getScaledSize(LOGO_SIZE);
			labelTitle.setIcon(new ImageIcon(logo.getScaledInstance(size, size, Image.SCALE_SMOOTH)));
			labelTitle.setIconTextGap(15);
		}
		panel.add(labelTitle, BorderLayout.CENTER);

		if (font != null) {
			labelMessage.setFont(font);
		}
		labelMessage.setForeground(Color.DARK_GRAY);
		panel.add(labelMessage, BorderLayout.SOUTH);
		getContentPane().add(panel);
	}

	/**
	 * Shows the text as the current step. May be called from any thread; the label is changed on
	 * the event thread.
	 */
	public void setMessage(final String message) {
		final String text = (message == null || message.length() == 0) ? " " : message;
		if (SwingUtilities.isEventDispatchThread()) {
			labelMessage.setText(text);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					labelMessage.setText(text);
				}
			});
		}
	}

	/**
	 * Tells the vendor's service that the product started. Runs in the background so that the start
	 * does not wait for the network; when the service cannot be reached nothing happens.
	 */
	/**
	 * The vendor's website is not reachable from here, so nothing is sent to it.
	 */
	public void connectWebsite() {
	}
}
