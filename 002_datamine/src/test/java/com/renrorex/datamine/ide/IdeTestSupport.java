package com.renrorex.datamine.ide;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatafen.dm.Env;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.function.ExPy;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMService;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.PythonServerManager;
import com.renrorex.datamine.server.ServerVariables;
import com.renrorex.datamine.server.TestServerHome;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * What the IDE tests share: a start.home of their own whose Python stand-in listens on a free
 * port, the statics it changes put back afterwards, and the windows and modal dialogs answered
 * from the test thread the way a user answers them.
 */
public class IdeTestSupport {
	public static final long WAIT = 60000;

	private static String oldHome, oldMainPath, oldLastDir, oldTempPath, oldPython, oldPyFiles, oldServerTemp;
	private static Integer oldPort;

	/**
	 * dir/home with copies of the named files of home/config and python linked to home/python,
	 * made start.home with its data directory and the Python stand-in on a free port; restore()
	 * puts back the statics this and the test change.
	 */
	public static File home(File dir, String... configFiles) throws Exception {
		oldHome = IDEUtils.getStartHome();
		oldMainPath = ConfigOptions.sMainPath;
		oldLastDir = ConfigOptions.sLastDirectory;
		oldPort = ConfigOptions.iPythonServerPort;
		oldTempPath = Env.getTempPath();
		oldPython = ExPy.getPythonPath();
		oldPyFiles = ExPy.getFilePath();
		oldServerTemp = ServerVariables.tempPath;
		File home = new File(dir, "home");
		new File(home, "config").mkdirs();
		for (String name : configFiles) {
			Files.copy(new File("home/config", name).toPath(), new File(home, "config/" + name).toPath());
		}
		Files.createSymbolicLink(new File(home, "python").toPath(), new File("home/python").getCanonicalFile().toPath());
		IDEUtils.setStartHome(home.getAbsolutePath());
		ConfigOptions.sMainPath = new File(home, "data").getAbsolutePath();
		ConfigOptions.iPythonServerPort = Integer.valueOf(TestServerHome.freePort());
		ExPy.setPythonPath(System.getProperty("python.home", "/usr/bin/python3"));
		ExPy.setFilePath(IDEUtils.getAbsolutePath("python"));
		return home;
	}

	public static void restore() {
		IDEUtils.setStartHome(oldHome);
		ConfigOptions.sMainPath = oldMainPath;
		ConfigOptions.sLastDirectory = oldLastDir;
		ConfigOptions.iPythonServerPort = oldPort;
		Env.setTempPath(oldTempPath);
		ExPy.setPythonPath(oldPython);
		ExPy.setFilePath(oldPyFiles);
		ServerVariables.tempPath = oldServerTemp;
	}

	/**
	 * The main window built off the event thread as MiningStarter does; it starts the Python
	 * stand-in.
	 */
	public static MINING startIde() throws Exception {
		final MINING[] frame = new MINING[1];
		Thread t = new Thread(() -> frame[0] = new MINING());
		t.start();
		t.join(2 * WAIT);
		assertNotNull(frame[0]);
		return frame[0];
	}

	public static void stopIde(MINING frame) throws Exception {
		PythonServerManager.stopPythonServer();
		if (frame != null) {
			onEdt(() -> frame.dispose());
		}
		restore();
	}

	/**
	 * Disposes the dialogs still showing and closes the sheets of frame unsaved.
	 */
	public static void closeSheets(MINING frame) throws Exception {
		closeDialogs();
		final ISheet[][] sheets = new ISheet[1][];
		onEdt(() -> sheets[0] = frame.getAllSheets());
		for (int i = 0; sheets[0] != null && i < sheets[0].length; i++) {
			// One at a time: closing a sheet activates the next one later on the event thread.
			final ISheet sheet = sheets[0][i];
			onEdt(() -> {
				sheet.setDataChanged(false);
				frame.closeSheet(sheet);
			});
			onEdt(() -> {
			});
		}
	}

	/**
	 * Starts the Python stand-in as the IDE does, its log in home/log, and waits until it answers.
	 */
	public static void startPython(File home) throws Exception {
		File log = new File(home, "log");
		log.mkdirs();
		PythonServerManager.startPythonServer(log.getAbsolutePath());
		awaitPython();
	}

	public static void awaitPython() throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (!PythonServerManager.isPythonServerStarted()) {
			assertTrue("the Python stand-in did not start", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	public static void stopPython() {
		PythonServerManager.stopPythonServer(false);
		restore();
	}

	/////////////////////////////// data ///////////////////////////////

	public static DSConfigTxt csvConfig(File csv) {
		DSConfigTxt dsc = new DSConfigTxt();
		dsc.setSep(",");
		dsc.setSrcFilePath(csv.getAbsolutePath());
		return dsc;
	}

	/**
	 * The model config of src as the modelling sheet makes it: a variable of each column of the
	 * type detected, the target and ID proposed.
	 */
	public static ModelConfig modelConfig(DMCTable src, DSConfigTxt dsc, String srcFile, MessageHandler mh) throws Exception {
		DMService.detectDataType(src, dsc);
		ModelConfig mc = new ModelConfig();
		ArrayList<DMField> fields = new ArrayList<DMField>();
		for (int i = 1; i <= src.getColumnCount(); i++) {
			DMCColumn col = src.getColumn(i);
			DMField f = new DMField();
			f.setVarName(col.getName());
			f.setDataType(col.getType());
			fields.add(f);
		}
		DMUtils.initTargetAndIDField(fields, src);
		mc.getModelMetaData().setFieldList(fields);
		mc.setSrcData(src);
		mc.setSrcFilePath(srcFile);
		mc.setRowCount(src.length());
		mc.setColCount(src.getColumnCount());
		mc.setMessageHandler(mh);
		return mc;
	}

	/////////////////////////////// driving windows ///////////////////////////////

	public static String msg(String key, Object... args) {
		return IdeMessage.get().getMessage(key, args);
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	public static void waitFor(BooleanSupplier cond) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out; open: " + closeDialogs());
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Disposes the dialogs still showing and names them.
	 */
	public static String closeDialogs() {
		StringBuilder names = new StringBuilder();
		for (final Window w : Window.getWindows()) {
			if (w instanceof JDialog && w.isShowing()) {
				JOptionPane pane = find(w, JOptionPane.class, p -> true);
				names.append(w.getClass().getSimpleName()).append(' ').append(((JDialog) w).getTitle())
						.append(pane != null ? ": " + pane.getMessage() : "").append("; ");
				SwingUtilities.invokeLater(() -> w.dispose());
			}
		}
		return names.toString();
	}

	public static <T extends Window> T awaitWindow(Class<T> type, Predicate<T> test) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing() && test.test(type.cast(w))) {
					return type.cast(w);
				}
			}
			Thread.sleep(50);
		}
		fail("no " + type.getSimpleName() + " appeared; open: " + closeDialogs());
		return null;
	}

	public static <T> T find(Container c, Class<T> type, Predicate<T> test) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Answers the next message box with OK and returns its text.
	 */
	public static String answerMessage() throws Exception {
		return answerMessage(JOptionPane.OK_OPTION);
	}

	public static String answerMessage(int value) throws Exception {
		JDialog d = awaitWindow(JDialog.class, w -> find(w, JOptionPane.class, p -> true) != null);
		final JOptionPane pane = find(d, JOptionPane.class, p -> true);
		String text = String.valueOf(pane.getMessage());
		onEdt(() -> pane.setValue(Integer.valueOf(value)));
		return text;
	}

	/**
	 * Chooses f (the proposed file when null) in the next file dialog and returns the dialog.
	 */
	public static JDialog chooseFile(final File f) throws Exception {
		JDialog d = awaitWindow(JDialog.class, w -> find(w, JFileChooser.class, c -> true) != null);
		final JFileChooser fc = find(d, JFileChooser.class, c -> true);
		onEdt(() -> {
			if (f != null) {
				fc.setSelectedFile(f);
			}
			fc.approveSelection();
		});
		return d;
	}
}
