package com.renrorex.datamine.ide;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.Sequence;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.DataSourceListModel;
import com.quatafen.ide.common.GM;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.EmbeddedFileChooser;
import com.renrorex.datamine.ide.update.UpdateManager;
import com.renrorex.datamine.metadata.DMConsts;
import com.renrorex.datamine.metadata.DSConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.filechooser.FileFilter;

/**
 * Static helpers of the IDE: paths under start.home, Swing dialogs and layout, icons, file
 * choosers and the data type lists.
 */
public final class IDEUtils {
	/**
	 * The locale of the IDE. Code that switches the default locale for a while (parsing dates of
	 * a data file) sets it back to this one.
	 */
	public static Locale defaultLocale = Locale.getDefault();

	/**
	 * Extension of the last data file opened, without the dot.
	 */
	public static String lastExt = null;

	private static final String START_HOME = "start.home";
	private static final String IMG_PATH = "/com/renrorex/datamine/ide/img/";
	private static final String LOGO_FILE = "logo.png";
	private static final String TMP_DIR = "tmp";
	private static final int DEFAULT_GAP = 5;
	// Font size the widget sizes of the IDE were laid out for
	private static final float BASE_FONT_SIZE = 12f;
	// Data type codes of a field, in the order of the type drop-down
	private static final byte[] TYPE_CODES = new byte[] { 1, 2, 3, 11, 12, 13, 20, 21 };

	private static float dispScale = 1f;

	private IDEUtils() {
	}

	/////////////////////////////// paths ///////////////////////////////

	public static String getStartHome() {
		return System.getProperty(START_HOME);
	}

	/**
	 * A null or empty path clears the start.home property.
	 */
	public static void setStartHome(String startHome) {
		if (StringUtils.isValidString(startHome)) {
			System.setProperty(START_HOME, startHome);
		} else {
			System.clearProperty(START_HOME);
		}
	}

	/**
	 * The path resolved against start.home. An absolute path is kept; a null or blank one is
	 * returned as given.
	 */
	public static String getAbsolutePath(String path) {
		return getAbsolutePath(getStartHome(), path);
	}

	/**
	 * The path resolved against home, or against the working directory when home is not set. An
	 * absolute path is kept; a null or blank one is returned as given.
	 */
	public static String getAbsolutePath(String home, String path) {
		if (!StringUtils.isValidString(path)) {
			return path;
		}
		File f = new File(path);
		if (f.isAbsolute()) {
			return f.getAbsolutePath();
		}
		if (StringUtils.isValidString(home)) {
			f = new File(home, path);
		}
		return f.getAbsolutePath();
	}

	/**
	 * The main directory, where the IDE keeps its data files. It is created when missing.
	 */
	public static String getDataDir() {
		File dir = new File(getAbsolutePath(ConfigOptions.sMainPath));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * The path of a data file: a relative name lies in the data directory.
	 */
	public static String getDataFilePath(String fileName) {
		File f = new File(fileName);
		if (f.isAbsolute()) {
			return f.getAbsolutePath();
		}
		return new File(getDataDir(), fileName).getAbsolutePath();
	}

	/**
	 * A data file path in the data directory that no file has yet: data1.mtx, data2.mtx...
	 */
	public static String newDataPath() {
		String dir = getDataDir();
		for (int i = 1;; i++) {
			File f = new File(dir, "data" + i + ".mtx");
			if (!f.exists()) {
				return f.getAbsolutePath();
			}
		}
	}

	/**
	 * The temporary directory: the engine's temp path when one is set, otherwise tmp under
	 * start.home. It is created when missing.
	 */
	public static File getTmpDir() {
		String path = Env.getTempPath();
		if (!StringUtils.isValidString(path)) {
			path = getAbsolutePath(TMP_DIR);
		}
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * A new empty directory in the temporary directory.
	 */
	public static File createTempDir(String prefix) {
		return createTempDir(getTmpDir(), prefix);
	}

	/**
	 * A new empty directory in dir, named prefix plus a unique number.
	 */
	public static File createTempDir(File dir, String prefix) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			File f = File.createTempFile(tempPrefix(prefix), "", dir);
			if (f.delete() && f.mkdir()) {
				return f;
			}
			throw new IOException(f.getAbsolutePath());
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	/**
	 * A new empty file in the temporary directory.
	 */
	public static File createTempFile(String prefix, String suffix) {
		return createTempFile(getTmpDir(), prefix, suffix);
	}

	/**
	 * A new empty file in dir, named prefix plus a unique number plus the extension; the
	 * extension may be given with or without its dot ("mtx" or ".mtx"), or empty.
	 */
	public static File createTempFile(File dir, String prefix, String suffix) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		if (suffix == null) {
			suffix = "";
		} else if (suffix.length() > 0 && !suffix.startsWith(".")) {
			suffix = "." + suffix;
		}
		try {
			return File.createTempFile(tempPrefix(prefix), suffix, dir);
		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	// File.createTempFile wants at least three characters
	private static String tempPrefix(String prefix) {
		if (prefix == null) {
			prefix = "";
		}
		while (prefix.length() < 3) {
			prefix += "_";
		}
		return prefix;
	}

	public static boolean isWindowsOS() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("windows");
	}

	public static String getLineSeparator() {
		return System.getProperty("line.separator", "\n");
	}

	public static byte[] inputStream2Bytes(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[Env.FILE_BUFSIZE];
		int n;
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}

	/////////////////////////////// layout and dialogs ///////////////////////////////

	public static GridBagConstraints getGBC(int row, int col) {
		return GM.getGBC(row, col);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill) {
		return GM.getGBC(row, col, hFill);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill) {
		return GM.getGBC(row, col, hFill, vFill, DEFAULT_GAP);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill, int hGap) {
		return GM.getGBC(row, col, hFill, vFill, hGap);
	}

	public static GridBagConstraints getGBC(int row, int col, boolean hFill, boolean vFill, int hGap, int vGap) {
		return GM.getGBC(row, col, hFill, vFill, hGap, vGap);
	}

	/**
	 * Centres the window over its owner, or on the screen when it has none.
	 */
	public static void centerWindow(Window w) {
		w.setLocationRelativeTo(w.getOwner());
	}

	/**
	 * Binds Enter and Escape to the two buttons and centres the window.
	 */
	public static void initDialog(Window w, AbstractButton okButton, AbstractButton cancelButton) {
		setDialogDefaultButton(w, okButton, cancelButton);
		centerWindow(w);
	}

	/**
	 * Enter clicks the default button and Escape the cancel button, wherever the focus is in the
	 * window. A button that is disabled is not clicked.
	 */
	public static void setDialogDefaultButton(Window w, AbstractButton defaultButton,
			AbstractButton cancelButton) {
		if (!(w instanceof RootPaneContainer)) {
			return;
		}
		JRootPane root = ((RootPaneContainer) w).getRootPane();
		bindKey(root, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ideDefaultButton", defaultButton);
		bindKey(root, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ideCancelButton", cancelButton);
	}

	private static void bindKey(JRootPane root, KeyStroke key, String name, final AbstractButton button) {
		if (button == null) {
			return;
		}
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, name);
		root.getActionMap().put(name, new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				if (button.isEnabled()) {
					button.doClick();
				}
			}
		});
	}

	public static void showMessageDialog(Component parent, Object message) {
		if (GraphicsEnvironment.isHeadless()) {
			Logger.info(message);
			return;
		}
		JOptionPane.showMessageDialog(parent, message, getTitle(), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * OK and Cancel; returns the JOptionPane option chosen.
	 */
	public static int showConfirmDialog(Component parent, Object message) {
		return showConfirmDialog(parent, message, IdeMessage.get().getMessage("public.prompt"),
				JOptionPane.OK_CANCEL_OPTION);
	}

	public static int showConfirmDialog(Component parent, Object message, String title, int optionType) {
		if (GraphicsEnvironment.isHeadless()) {
			return JOptionPane.CLOSED_OPTION;
		}
		return JOptionPane.showConfirmDialog(parent, message, title, optionType,
				JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * A Yes/No question; returns the JOptionPane option chosen.
	 */
	public static int showOptionDialog(Component parent, Object message, String title) {
		return showOptionDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
	}

	public static int showOptionDialog(Component parent, Object message, String title, int optionType,
			int messageType, Icon icon, Object[] options, Object initialValue) {
		if (GraphicsEnvironment.isHeadless()) {
			return JOptionPane.CLOSED_OPTION;
		}
		return JOptionPane.showOptionDialog(parent, message, title, optionType, messageType, icon,
				options, initialValue);
	}

	/**
	 * Logs the error and shows its message over the main window.
	 */
	public static void showException(Throwable t) {
		showException(MINING.getInstance(), t);
	}

	public static void showException(Frame parent, Throwable t) {
		Logger.error(t);
		if (t == null || GraphicsEnvironment.isHeadless()) {
			return;
		}
		String msg = t.getMessage();
		if (!StringUtils.isValidString(msg)) {
			msg = t.toString();
		}
		JOptionPane.showMessageDialog(parent, msg, getTitle(), JOptionPane.ERROR_MESSAGE);
	}

	private static String getTitle() {
		return IdeMessage.get().getMessage("mining.productname");
	}

	/**
	 * Sets the font on the component and everything inside it. A null font does nothing.
	 */
	public static void recSetFont(Component c, Font font) {
		if (c == null || font == null) {
			return;
		}
		c.setFont(font);
		if (c instanceof Container) {
			Component[] cs = ((Container) c).getComponents();
			for (int i = 0; i < cs.length; i++) {
				recSetFont(cs[i], font);
			}
		}
	}

	/**
	 * The screen x (isX) or y of the component, for placing a window next to it.
	 */
	public static int getAbsolutePos(Component c, boolean isX) {
		Point p;
		if (c.isShowing()) {
			p = c.getLocationOnScreen();
		} else {
			p = new Point(0, 0);
			for (Component x = c; x != null; x = x.getParent()) {
				p.translate(x.getX(), x.getY());
			}
		}
		return isX ? p.x : p.y;
	}

	public static void clipBoard(String text) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
	}

	/////////////////////////////// display scale and locale ///////////////////////////////

	/**
	 * Widget sizes follow the configured font size; the IDE was laid out for size 12.
	 */
	public static void calcDispScale() {
		float scale = 1f;
		Short fontSize = ConfigOptions.iFontSize;
		if (fontSize != null && fontSize.shortValue() > 0) {
			scale = fontSize.shortValue() / BASE_FONT_SIZE;
		}
		dispScale = scale;
	}

	public static float getDispScale() {
		return dispScale;
	}

	public static int getScaledSize(int size) {
		return (int) (size * dispScale);
	}

	public static double getScaledSize(double size) {
		return size * dispScale;
	}

	/**
	 * Sets the default locale from the option iLocale (0 Chinese, 1 English); without the option
	 * the locale of the system stays.
	 */
	public static void setOptionLocale() {
		Locale locale = defaultLocale;
		Byte code = ConfigOptions.iLocale;
		if (code != null) {
			if (code.byteValue() == 0) {
				locale = Locale.SIMPLIFIED_CHINESE;
			} else if (code.byteValue() == 1) {
				locale = Locale.ENGLISH;
			}
		}
		defaultLocale = locale;
		Locale.setDefault(locale);
		JComponent.setDefaultLocale(locale);
	}

	/**
	 * Suffix of localized settings files: none for English, the texts' own language, otherwise
	 * "_" and the language code ("_zh").
	 */
	public static String getLanguageSuffix() {
		String lang = defaultLocale.getLanguage();
		if (lang.length() == 0 || Locale.ENGLISH.getLanguage().equals(lang)) {
			return "";
		}
		return "_" + lang;
	}

	/////////////////////////////// images ///////////////////////////////

	/**
	 * The icon at the class path location, scaled to the display scale; null when there is none.
	 */
	public static ImageIcon getImageIcon(String path) {
		return getImageIcon(path, true);
	}

	public static ImageIcon getImageIcon(String path, boolean scaled) {
		URL url = IDEUtils.class.getResource(path);
		if (url == null) {
			Logger.debug("Image not found: " + path);
			return null;
		}
		ImageIcon ii = new ImageIcon(url);
		if (scaled && dispScale != 1f && ii.getIconWidth() > 0) {
			int w = Math.max(1, getScaledSize(ii.getIconWidth()));
			int h = Math.max(1, getScaledSize(ii.getIconHeight()));
			ii = new ImageIcon(ii.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH));
		}
		return ii;
	}

	/**
	 * The icon of a menu key: the part after the last dot names the file m_<part>.gif, so
	 * "run.graph" gives m_graph.gif and "blank" m_blank.gif.
	 */
	public static ImageIcon getMenuImageIcon(String menuKey) {
		String name = menuKey.substring(menuKey.lastIndexOf('.') + 1);
		return getImageIcon(IMG_PATH + "m_" + name + ".gif");
	}

	public static ImageIcon getLogoIcon() {
		return getImageIcon(IMG_PATH + LOGO_FILE, false);
	}

	public static Image getLogoImage() {
		ImageIcon ii = getLogoIcon();
		return ii == null ? null : ii.getImage();
	}

	/////////////////////////////// files ///////////////////////////////

	/**
	 * Chooses a file to open with the extensions ("csv,txt"), starting in the last directory.
	 * Null when cancelled.
	 */
	public static File dialogSelectFile(String exts) {
		JFileChooser fc = newFileChooser(ConfigOptions.sLastDirectory, getFileTypes(exts));
		if (fc.showOpenDialog(MINING.getInstance()) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return selected(fc);
	}

	/**
	 * Chooses a file to save with the extensions, starting in dir with fileName (relative to dir
	 * or absolute) proposed. Null when cancelled.
	 */
	public static File dialogSelectFile(String exts, String dir, String title, String fileName) {
		JFileChooser fc = newFileChooser(dir, getFileTypes(exts));
		if (title != null) {
			fc.setDialogTitle(title);
		}
		if (StringUtils.isValidString(fileName)) {
			File f = new File(fileName);
			if (!f.isAbsolute() && StringUtils.isValidString(dir)) {
				f = new File(dir, fileName);
			}
			fc.setSelectedFile(f);
		}
		if (fc.showSaveDialog(MINING.getInstance()) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		return selected(fc);
	}

	/**
	 * Chooses a directory, starting in dir. Null when cancelled.
	 */
	public static String dialogSelectDirectory(String dir) {
		JFileChooser fc = newFileChooser(dir, null);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (StringUtils.isValidString(dir)) {
			fc.setSelectedFile(new File(dir));
		}
		if (fc.showOpenDialog(MINING.getInstance()) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		File f = fc.getSelectedFile();
		return f == null ? null : f.getAbsolutePath();
	}

	private static JFileChooser newFileChooser(String dir, String[] types) {
		if (!StringUtils.isValidString(dir) || !new File(dir).isDirectory()) {
			dir = getStartHome();
		}
		return new EmbeddedFileChooser(dir, types, true);
	}

	// The chosen file; its folder becomes the last directory
	private static File selected(JFileChooser fc) {
		File f = fc.getSelectedFile();
		if (f != null && f.getParentFile() != null) {
			ConfigOptions.sLastDirectory = f.getParentFile().getAbsolutePath();
		}
		return f;
	}

	/**
	 * The filter lists of a file chooser for "mcf,txt,csv": all the extensions first, then each
	 * one on its own.
	 */
	public static String[] getFileTypes(String exts) {
		String[] parts = exts.split(",");
		if (parts.length < 2) {
			return new String[] { exts };
		}
		String[] types = new String[parts.length + 1];
		types[0] = exts;
		System.arraycopy(parts, 0, types, 1, parts.length);
		return types;
	}

	/**
	 * Accepts directories and the files whose names end with one of exts (".csv"), ignoring case.
	 */
	public static FileFilter getFileFilter(final String[] exts, final String desc) {
		return new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory()) {
					return true;
				}
				String name = f.getName().toLowerCase(Locale.ENGLISH);
				for (int i = 0; i < exts.length; i++) {
					if (name.endsWith(exts[i].toLowerCase(Locale.ENGLISH))) {
						return true;
					}
				}
				return false;
			}

			public String getDescription() {
				return desc;
			}
		};
	}

	/**
	 * DSConfig.TYPE_TXT for txt and csv files, TYPE_EXCEL for xls and xlsx, -1 for any other.
	 */
	public static byte getDataFileType(File f) {
		if (f == null) {
			return -1;
		}
		String name = f.getName().toLowerCase(Locale.ENGLISH);
		if (name.endsWith(".txt") || name.endsWith(".csv")) {
			return DSConfig.TYPE_TXT;
		}
		if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
			return DSConfig.TYPE_EXCEL;
		}
		return -1;
	}

	public static boolean canSaveAsFile(String path) {
		return GM.canSaveAsFile(path);
	}

	/**
	 * Opens the file or directory with the program the system has for it.
	 */
	public static void cmdOpen(File f) throws Exception {
		if (!f.exists()) {
			throw new RQException(IdeMessage.get().getMessage("file.notexist", f.getAbsolutePath()));
		}
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
			Desktop.getDesktop().open(f);
			return;
		}
		String[] cmd;
		if (isWindowsOS()) {
			cmd = new String[] { "cmd", "/c", "start", "\"\"", f.getAbsolutePath() };
		} else if (GM.isMacOS()) {
			cmd = new String[] { "open", f.getAbsolutePath() };
		} else {
			cmd = new String[] { "xdg-open", f.getAbsolutePath() };
		}
		Runtime.getRuntime().exec(cmd);
	}

	public static void browse(String url) {
		GM.browse(url);
	}

	/**
	 * The download address from start.home/update/server.txt; null when there is none.
	 */
	public static String getDownloadUrl() throws Exception {
		return UpdateManager.getDownloadUrl();
	}

	/**
	 * No tutorial ships with the IDE, so this says so.
	 */
	public static void openCourse() {
		showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("ideutils.nocourse"));
	}

	/**
	 * No API documentation ships with the IDE, so this says so.
	 */
	public static void openAPIDoc() {
		showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("ideutils.noapidoc"));
	}

	/////////////////////////////// data ///////////////////////////////

	/**
	 * A context holding the sessions of the data sources that are connected.
	 */
	public static Context prepareContext(DataSourceListModel dsModel) {
		Context ctx = new Context();
		if (dsModel == null) {
			return ctx;
		}
		for (int i = 0; i < dsModel.size(); i++) {
			DataSource ds = dsModel.getDataSource(i);
			if (ds != null && !ds.isClosed()) {
				ctx.setDBSession(ds.getName(), ds.getDBSession());
			}
		}
		return ctx;
	}

	public static String convertDBString(DataSource ds, String s) {
		return GM.convertDBString(ds, s);
	}

	/**
	 * A predict config needs its model metadata with at least one target; otherwise the problem
	 * is shown and false returned.
	 */
	public static boolean checkPredictConfig(PredictConfig pc) {
		ModelMetaData mmd = pc == null ? null : pc.getModelMetaData();
		List<?> targets = mmd == null ? null : mmd.getTargetFields();
		if (targets == null || targets.isEmpty()) {
			showMessageDialog(MINING.getInstance(),
					IdeMessage.get().getMessage("panelpredict.predictconfigerror"));
			return false;
		}
		return true;
	}

	/**
	 * The 1-based position of the list value nearest to the number (dates count as their
	 * milliseconds); 0 when no value is comparable.
	 */
	public static int getNumberIndex(Sequence values, Number n) {
		if (values == null || n == null) {
			return 0;
		}
		double d = n.doubleValue();
		int index = 0;
		double min = Double.MAX_VALUE;
		for (int i = 1, len = values.length(); i <= len; i++) {
			Object o = values.get(i);
			double v;
			if (o instanceof Number) {
				v = ((Number) o).doubleValue();
			} else if (o instanceof Date) {
				v = ((Date) o).getTime();
			} else {
				continue;
			}
			double diff = Math.abs(v - d);
			if (diff < min) {
				min = diff;
				index = i;
			}
		}
		return index;
	}

	/**
	 * Codes of the data types a field can be given: binary, unary, categorical, numerical,
	 * count, datetime, identity and text. A new list each call.
	 */
	public static Vector<Object> getTypeCodes() {
		Vector<Object> v = new Vector<Object>();
		for (int i = 0; i < TYPE_CODES.length; i++) {
			v.add(new Byte(TYPE_CODES[i]));
		}
		return v;
	}

	/**
	 * Display texts of getTypeCodes, in the same order. A new list each call.
	 */
	public static Vector<String> getTypeDisps() {
		Vector<String> v = new Vector<String>();
		for (int i = 0; i < TYPE_CODES.length; i++) {
			v.add(getDispType(TYPE_CODES[i]));
		}
		return v;
	}

	/**
	 * Display text of a data type code; 0 is the default type. An unknown code gives the code.
	 */
	public static String getDispType(byte type) {
		switch (type) {
		case 0:
			return IDEConsts.F_DISP_DEFAULT;
		case 1:
			return DMConsts.VAR_BINARY;
		case 2:
			return DMConsts.VAR_SINGLE;
		case 3:
			return DMConsts.VAR_CLASS;
		case 11:
			return DMConsts.VAR_NUMBER;
		case 12:
			return DMConsts.VAR_COUNT;
		case 13:
			return DMConsts.VAR_DATE;
		case 20:
			return DMConsts.VAR_ID;
		case 21:
			return DMConsts.VAR_LONG_TEXT;
		default:
			return String.valueOf(type);
		}
	}

	/////////////////////////////// licence ///////////////////////////////

	/**
	 * No serial number format is known, so every number is refused and the free edition stays.
	 */
	public static void updateSerialNo(String serialNo) throws Exception {
		throw new Exception(IdeMessage.get().getMessage("ideutils.invalidserialno"));
	}
}
