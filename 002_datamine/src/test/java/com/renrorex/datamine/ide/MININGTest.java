/*
 * Starts one main window for the whole class in a temporary home and checks three things: the
 * menus and toolbar it shows with no sheet open, the Options dialog's save, apply and reload of
 * the main path and server list, and stopping the Python server. All tests share the frame and the
 * Env statics. startIde records Env's main path and formats before home() and the IDE start change
 * them. stopIde writes them back and empties the recent servers, so later classes see the old
 * values.
 */
package com.renrorex.datamine.ide;

import static com.renrorex.datamine.ide.IdeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatafen.dm.Env;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.ServerConfig;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.dialog.DialogOptions;
import com.renrorex.datamine.ide.menu.MenuBase;
import com.renrorex.datamine.ide.menu.ToolbarBase;
import com.renrorex.datamine.server.PythonServerManager;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window as MiningStarter builds it, in a copy of home whose Python stand-in listens on a
 * free port.
 */
public class MININGTest {
	/**
	 * As a class rule the folder exists before startIde runs and is deleted only after stopIde, so
	 * the home copy outlives every test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static MINING frame;
	/**
	 * Index order matters: main path, date, time and date-time format, read back by index in
	 * stopIde.
	 */
	private static String[] oldEnv;

	@BeforeClass
	public static void startIde() throws Exception {
		// Must run before home() and IdeTestSupport.startIde, which can change these Env statics.
		oldEnv = new String[] { Env.getMainPath(), Env.getDateFormat(), Env.getTimeFormat(), Env.getDateTimeFormat() };
		home(tmp.getRoot());
		frame = IdeTestSupport.startIde();
	}

	@AfterClass
	public static void stopIde() throws Exception {
		IdeTestSupport.stopIde(frame);
		// Options applied by the test went into these statics.
		Env.setMainPath(oldEnv[0]);
		Env.setDateFormat(oldEnv[1]);
		Env.setTimeFormat(oldEnv[2]);
		Env.setDateTimeFormat(oldEnv[3]);
		// optionsAreSavedAppliedAndLoadedBack leaves its loaded servers in this static.
		ConfigOptions.recentServers = new ArrayList<ServerConfig>();
	}

	@Test
	public void noSheetShowsTheBaseMenusAndToolbar() {
		JMenuBar bar = frame.getJMenuBar();
		assertTrue(bar instanceof MenuBase);
		Set<String> ids = new TreeSet<String>();
		// Top-level menus only; addCommandIds recurses into their submenus.
		for (int i = 0; i < bar.getMenuCount(); i++) {
			addCommandIds(bar.getMenu(i), ids);
		}
		// Console is there because bHoldConsole is on; the server tools stay hidden (no licence).
		assertEquals(new TreeSet<String>(Arrays.asList("1", "5", "11", "75", "325", "330", "335", "505", "507")), ids);
		assertTrue(frame.getActiveToolbar() instanceof ToolbarBase);
		ids.clear();
		for (Component c : frame.getActiveToolbar().getComponents()) {
			ids.add(c.getName());
		}
		// Toolbar buttons carry their command id as the component name, the same ids as the first
		// three menu items.
		assertEquals(new TreeSet<String>(Arrays.asList("1", "5", "11")), ids);
	}

	/**
	 * Collects names of visible items at any depth; hidden items and unnamed items are skipped, so
	 * the set holds only commands a user can see.
	 */
	private static void addCommandIds(JMenu menu, Set<String> ids) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu) {
				addCommandIds((JMenu) c, ids);
			} else if (c instanceof JMenuItem && c.isVisible() && c.getName() != null) {
				ids.add(c.getName());
			}
		}
	}

	@Test
	public void optionsAreSavedAppliedAndLoadedBack() throws Exception {
		final File work = tmp.newFolder("work");
		new File(work, "a.csv").createNewFile();
		// One server before the dialog; the row added below makes two, and load must give them
		// back in this order.
		ConfigOptions.recentServers = new ArrayList<ServerConfig>(Arrays.asList(new ServerConfig("http://127.0.0.1:7/dm")));
		// Tool>Options as the menu runs it: the modal dialog, then refreshOptions.
		Thread t = new Thread(() -> frame.executeCmd((short) 325));
		// The command blocks while its modal dialog is open, so it runs on its own thread while
		// the dialog is filled through the event queue.
		t.start();
		final DialogOptions dialog = awaitWindow(DialogOptions.class, d -> true);
		SwingUtilities.invokeLater(() -> {
			((JTextField) field(dialog, "mainPathField")).setText(work.getAbsolutePath());
			JTableEx servers = (JTableEx) field(dialog, "serverTable");
			// addRow(false) returns the new row's index; the URL goes in column 1.
			servers.data.setValueAt("http://127.0.0.1:8/dm", servers.addRow(false), 1);
			// Enter presses OK.
			dialog.getRootPane().getActionMap().get("ideDefaultButton").actionPerformed(null);
		});
		// Waits at most 20 s; a dialog still open leaves the thread alive and fails the next
		// assertion.
		t.join(20000);
		assertFalse("Options did not close", t.isAlive());

		// Applied: the tree lists the new main directory, the engine works in it.
		DefaultMutableTreeNode top = (DefaultMutableTreeNode) ((DefaultMutableTreeNode) frame.getDMTree().getModel()
				.getRoot()).getChildAt(0);
		// The root's first child is the main directory node; its one child is a.csv, the only file
		// in work.
		assertEquals(work.getAbsolutePath(), top.getUserObject());
		assertEquals(1, top.getChildCount());
		assertEquals(work.getAbsolutePath(), Env.getMainPath());

		// Overwrites the in-memory values so the assertions below can only pass if load reads them
		// from the saved settings.
		ConfigOptions.sMainPath = "elsewhere";
		ConfigOptions.recentServers = new ArrayList<ServerConfig>();
		ConfigOptions.recentMainPaths.clear();
		ConfigOptions.load(false);
		assertEquals(work.getAbsolutePath(), ConfigOptions.sMainPath);
		assertEquals(work.getAbsolutePath(), ConfigOptions.recentMainPaths.get(0));
		assertEquals(2, ConfigOptions.recentServers.size());
		assertEquals("http://127.0.0.1:7/dm", ConfigOptions.recentServers.get(0).getUrl());
		assertEquals("http://127.0.0.1:8/dm", ConfigOptions.recentServers.get(1).getUrl());
	}

	/**
	 * Looks only at fields declared on the object's own runtime class, not its superclasses; any
	 * reflection failure is rethrown unchecked.
	 */
	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void exitStopsThePythonStandIn() throws Exception {
		assertTrue(PythonServerManager.isPythonServerStarted());
		// As MINING.exit stops it.
		PythonServerManager.stopPythonServer(false);
		// Polls every 100 ms and fails once 10 s have passed with the server still running.
		long end = System.currentTimeMillis() + 10000;
		while (PythonServerManager.isPythonServerStarted()) {
			assertTrue("the Python stand-in still listens", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
