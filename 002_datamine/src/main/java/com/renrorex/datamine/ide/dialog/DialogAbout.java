/*
 * Builds the modal About dialog once, in the constructor, by filling a two-column GridBagLayout
 * panel row by row and then changing the OK/Cancel bar inherited from RQDialog. addRow puts each
 * label and value pair on one grid row and returns the next row number. getUpdateConfigFile is
 * shared by getLocalVersion and hasUpdateConfig. As a result, both the version row and the enabled
 * state of the update button depend on whether start.home/update/server.txt exists as a regular
 * file.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.update.UpdateManager;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Date;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Help > About: product, version, edition and licence dates, the Java runtime and the
 * installation directory; the update check when an update config is installed.
 */
public class DialogAbout extends RQDialog {
	private static final long serialVersionUID = 1L;

	private static final int WIDTH = 480;
	private static final int HEIGHT = 300;
	private static final int LOGO_SIZE = 48;

	/**
	 * Created with the field but only enabled in initLayout when the update config file exists.
	 */
	private RQButton jBUpdate = new RQButton(IdeMessage.get().getMessage("dialogabout.checkupdate"));

	public DialogAbout() {
		super(IdeMessage.get().getMessage("dialogabout.title"), WIDTH, HEIGHT);
		// A null logo leaves both the window icon and the title label without an image.
		Image logo = IDEUtils.getLogoImage();
		if (logo != null) {
			setIconImage(logo);
		}
		initLayout(logo);
		resetScaledSize();
	}

	private void initLayout(Image logo) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		RQLabel labelTitle = new RQLabel(IdeMessage.get().getMessage("mining.productname"));
		Font font = ConfigOptions.getFont();
		if (font != null) {
			// The title uses the configured font at one and a half times its size, so 12 pt
			// becomes 18 pt bold; with no configured font the label keeps its default.
			labelTitle.setFont(font.deriveFont(Font.BOLD, font.getSize2D() * 1.5f));
		}
		if (logo != null) {
			// The logo is scaled to a square of LOGO_SIZE (48) after IDEUtils.getScaledSize
			// adjusts it for the display.
			int size = IDEUtils.getScaledSize(LOGO_SIZE);
			labelTitle.setIcon(new ImageIcon(logo.getScaledInstance(size, size, Image.SCALE_SMOOTH)));
			labelTitle.setIconTextGap(10);
		}
		GridBagConstraints gbc = IDEUtils.getGBC(0, 0, true);
		// Spans both the title column and the value column.
		gbc.gridwidth = 2;
		panel.add(labelTitle, gbc);

		// Optional rows are only added when present, and each addRow returns the next free row, so
		// skipped rows leave no gap; without a version, the edition row lands on row 1.
		int row = 1;
		String version = getLocalVersion();
		if (StringUtils.isValidString(version)) {
			row = addRow(panel, row, "dialogabout.version", version);
		}
		String edition = IdeMessage.get().getMessage(
				DMUtils.isFree() ? "dialogabout.free" : "dialogabout.licensed");
		row = addRow(panel, row, "dialogabout.edition", edition);

		// The same dates as the serial number dialog shows: none for the free edition, the
		// service period for a sale or subscription licence.
		long expTime = DMUtils.getExpiration();
		// Only a positive expiration time is shown as a date; zero or less shows the "forever"
		// text.
		String expDate = expTime > 0 ? Variant.format(new Date(expTime), "yyyy-MM-dd")
				: IdeMessage.get().getMessage("dialogabout.expforever");
		if (!DMUtils.isFree()) {
			// A sale licence always shows the "forever" text here, whatever expTime is; other
			// non-free licences show expDate.
			row = addRow(panel, row, "dialogabout.expdate",
					DMUtils.isSale() ? IdeMessage.get().getMessage("dialogabout.expforever") : expDate);
		}
		if (DMUtils.isSale() || DMUtils.isSubs()) {
			row = addRow(panel, row, "dialogabout.servicedate", expDate);
		}

		row = addRow(panel, row, "dialogabout.java",
				System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
		row = addRow(panel, row, "dialogabout.home", IDEUtils.getStartHome());
		panel.add(new JPanel(), IDEUtils.getGBC(row, 0, false, true));
		panelCenter.add(panel, BorderLayout.CENTER);

		// Only OK closes this dialog; the update check goes to the left of it.
		panelSouth.remove(jBCancel);
		panelSouth.add(jBUpdate, 0);
		jBUpdate.setEnabled(hasUpdateConfig());
		jBUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// Exceptions are shown to the user here rather than escaping the button
					// listener.
					UpdateManager.checkUpdate(false);
				} catch (Exception x) {
					IDEUtils.showException(x);
				}
			}
		});
	}

	private int addRow(JPanel panel, int row, String titleKey, String value) {
		panel.add(new RQLabel(IdeMessage.get().getMessage(titleKey)), IDEUtils.getGBC(row, 0));
		// A null value is shown as an empty label.
		panel.add(new RQLabel(value == null ? "" : value), IDEUtils.getGBC(row, 1, true));
		return row + 1;
	}

	/**
	 * The version written in start.home/update/server.txt, the file the update check compares
	 * with the server; null without it.
	 */
	private static String getLocalVersion() {
		File f = getUpdateConfigFile();
		if (f == null) {
			return null;
		}
		try {
			// Any read or parse failure is logged and treated as no version. A file without a
			// "version" key also gives null, and in both cases the version row is left out.
			Map<String, String> map = UpdateManager.readProperties(new FileInputStream(f));
			return map.get("version");
		} catch (Exception e) {
			DMUtils.error(e);
			return null;
		}
	}

	private static boolean hasUpdateConfig() {
		return getUpdateConfigFile() != null;
	}

	private static File getUpdateConfigFile() {
		// Returns null when the start home is not a valid string or when server.txt is missing or
		// is not a regular file, for example a directory with that name.
		String home = IDEUtils.getStartHome();
		if (!StringUtils.isValidString(home)) {
			return null;
		}
		File f = new File(new File(home, "update"), "server.txt");
		return f.isFile() ? f : null;
	}
}
