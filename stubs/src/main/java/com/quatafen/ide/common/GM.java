// Stand-in for the engine's com.quatafen.ide.common.GM: only the members this project calls.
package com.quatafen.ide.common;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.Charset;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import com.quatafen.common.DBInfo;
import com.quatafen.common.RQException;

/** GUI and data source helpers. */
public class GM {
	private static final int GAP = 5;

	/** Constraints for the cell at (row, col) with default gaps and no fill. */
	public static GridBagConstraints getGBC(int row, int col) {
		return getGBC(row, col, false, false, GAP, GAP);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill) {
		return getGBC(row, col, hFill, false, GAP, GAP);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill, int hGap) {
		return getGBC(row, col, hFill, vFill, hGap, GAP);
	}

	/**
	 * Constraints for the cell at (row, col). A cell fills its column's width, so a text field is as
	 * wide as the widest cell below or above it; hFill and vFill give the spare space (weight 1) to the
	 * cell, vFill also fills its height. hGap is the gap left and right of the cell, vGap the gap above it.
	 */
	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill, int hGap, int vGap) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = row;
		gbc.gridx = col;
		gbc.weightx = hFill ? 1 : 0;
		gbc.weighty = vFill ? 1 : 0;
		gbc.fill = vFill ? GridBagConstraints.BOTH : GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(vGap, hGap, 0, hGap);
		return gbc;
	}

	public static boolean isChineseLanguage() {
		return "zh".equals(Locale.getDefault().getLanguage());
	}

	public static boolean isMacOS() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
	}

	/** Sets the dock icon through java.awt.Taskbar (Java 9+) or, on older runtimes, com.apple.eawt.Application. */
	public static void setMacOSDockIcon(Image image) {
		try {
			Class<?> c = Class.forName("java.awt.Taskbar");
			Object taskbar = c.getMethod("getTaskbar").invoke(null);
			c.getMethod("setIconImage", Image.class).invoke(taskbar, image);
		} catch (ClassNotFoundException e) {
			try {
				Class<?> c = Class.forName("com.apple.eawt.Application");
				Object app = c.getMethod("getApplication").invoke(null);
				c.getMethod("setDockIconImage", Image.class).invoke(app, image);
			} catch (Exception x) {
				throw new RQException(x.getMessage(), x);
			}
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/** Opens the address in the desktop browser, or with the system's open command where Desktop cannot browse. */
	public static void browse(String url) {
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return;
			}
			String os = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
			String[] cmd;
			if (os.startsWith("windows")) cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
			else if (os.startsWith("mac")) cmd = new String[] { "open", url };
			else cmd = new String[] { "xdg-open", url };
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			throw new RQException("Cannot open " + url + ": " + e.getMessage(), e);
		}
	}

	/** False when the file exists and is read-only, or the user declines to overwrite it. */
	public static boolean canSaveAsFile(String path) {
		File f = new File(path);
		if (!f.exists()) return true;
		if (!f.canWrite()) {
			JOptionPane.showMessageDialog(null, "The file " + path + " is read-only.", "", JOptionPane.WARNING_MESSAGE);
			return false;
		}
		return JOptionPane.showConfirmDialog(null, "The file " + path + " already exists. Overwrite it?", "",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

	/**
	 * Shows an error (error=true) or information dialog over the frame. ex is a Throwable, whose message
	 * is shown, or the message itself; a non-empty prefix goes on the line before it. icon is an Icon or
	 * an Image; anything else gives the standard icon.
	 */
	public static void showException(IAppFrame frame, Object ex, boolean error, Object icon, Object prefix) {
		String text;
		if (ex instanceof Throwable) {
			Throwable t = (Throwable) ex;
			text = t.getMessage() != null ? t.getMessage() : t.toString();
		} else {
			text = String.valueOf(ex);
		}
		if (prefix != null && prefix.toString().length() > 0) text = prefix + "\n" + text;
		Icon ic = null;
		if (icon instanceof Icon) ic = (Icon) icon;
		else if (icon instanceof Image) ic = new ImageIcon((Image) icon);
		Component parent = frame instanceof Component ? (Component) frame : null;
		JOptionPane.showMessageDialog(parent, text, "", error ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE, ic);
	}

	/** The failure to connect to ds, as an exception naming the data source. */
	public static RQException handleDSException(DataSource ds, Throwable t) {
		String msg = t.getMessage() != null ? t.getMessage() : t.toString();
		return new RQException("Data source " + ds.getName() + ": " + msg, t);
	}

	/**
	 * A string read from the database, re-decoded when the source's database charset differs from its
	 * client charset: the text's bytes in the client charset are read in the database charset.
	 */
	public static String convertDBString(DataSource ds, String s) {
		return recode(ds.getDBInfo(), s, false);
	}

	/**
	 * Names of the tables and views in the schema (plain names, or "schema.name" when qualified), in
	 * the metadata's order, converted as convertDBString does.
	 */
	public static Vector<String> listSchemaTables(DataSource ds, String schema, boolean qualified) {
		DBInfo info = ds.getDBInfo();
		Vector<String> v = new Vector<String>();
		try {
			DatabaseMetaData md = ds.getDBSession().getSession().getMetaData();
			String search = recode(info, schema, true);
			ResultSet rs = md.getTables(ds.getDBSession().getSession().getCatalog(), search, null,
					new String[] { "TABLE", "VIEW" });
			try {
				while (rs.next()) {
					String name = recode(info, rs.getString("TABLE_NAME"), false);
					String sch = recode(info, rs.getString("TABLE_SCHEM"), false);
					v.add(qualified && sch != null && sch.length() > 0 ? sch + "." + name : name);
				}
			} finally {
				rs.close();
			}
		} catch (SQLException e) {
			throw new RQException(e.getMessage(), e);
		}
		return v;
	}

	/** toDB=false: database text to client text; toDB=true: the reverse, for search strings. */
	private static String recode(DBInfo info, String s, boolean toDB) {
		String dbcs = info.getDBCharset();
		String ccs = info.getClientCharset();
		if (s == null || dbcs == null || dbcs.equals(ccs)) return s;
		if (ccs == null) ccs = Charset.defaultCharset().name();
		try {
			return toDB ? new String(s.getBytes(dbcs), ccs) : new String(s.getBytes(ccs), dbcs);
		} catch (UnsupportedEncodingException e) {
			throw new RQException(e.getMessage(), e);
		}
	}
}
