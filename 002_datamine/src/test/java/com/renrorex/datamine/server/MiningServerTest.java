/*
 * Runs the mining server in this JVM from a temporary home and asks it over HTTP through IDEClient
 * and the IDE's own panel, table and dialog. startServer saves the static options it changes and
 * writes a training file (300 rows with target y) and a new-data file (45 rows without y). It then
 * starts the HTTP server and waits until its Python modelling server answers. stopServer stops
 * both servers and puts the saved options back. Both tests share the one server, its URL and its
 * data directory.
 */
package com.renrorex.datamine.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.FileCursor;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.IdeTestSupport;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DataInfo;
import com.renrorex.datamine.ide.config.PredictResult;
import com.renrorex.datamine.ide.config.ServerConfig;
import com.renrorex.datamine.ide.control.PanelServer;
import com.renrorex.datamine.ide.control.TablePredict;
import com.renrorex.datamine.ide.dialog.DialogPredictRemote;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The mining server started as ServerConsole -d starts it, from a copy of the settings with free
 * loopback ports for it and its Python stand-in, and asked through IDEClient as the IDE asks it.
 */
public class MiningServerTest {
	/**
	 * Holds the server home and the generated CSV files for the whole class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String url, oldHome;
	/**
	 * Static options the server or these tests change; each is saved before the tests and written
	 * back afterwards, so later test classes see their old values.
	 */
	private static Integer oldPythonPort;
	private static Boolean oldIgnore;
	private static List<ServerConfig> oldServers;

	@BeforeClass
	public static void startServer() throws Exception {
		oldHome = IDEUtils.getStartHome();
		oldPythonPort = ConfigOptions.iPythonServerPort;
		oldIgnore = ConfigOptions.bIgnoreStrongAssociation;
		oldServers = ConfigOptions.recentServers;
		// Each probe socket is closed before the servers bind, and two calls give one port for
		// HTTP and one for Python.
		int port = TestServerHome.freePort(), pythonPort = TestServerHome.freePort();
		File home = TestServerHome.create(tmp.getRoot(), "home", port, pythonPort);
		File config = new File(home, "config/serverconfig.xml");
		String xml = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		// The copied settings turn the strong-association check off, so builds keep x1 and x2, the
		// two fields that alone decide y.
		Files.write(config.toPath(), xml.replace("<IgnoreStrongAssociation>true<", "<IgnoreStrongAssociation>false<").getBytes("UTF-8"));
		IDEUtils.setStartHome(home.getAbsolutePath());
		// Different seeds keep the new rows from repeating the training rows; only the training
		// file carries y.
		writeMtx(new File(home, "data"), "train", 300, 1, true);
		writeMtx(new File(home, "data"), "new", 45, 2, false);
		assertTrue(ServerConsole.startHttpServer());
		// A true return from startHttpServer is not enough, since the tests also need the Python
		// side answering before any of them runs.
		IdeTestSupport.awaitPython();
		url = "http://127.0.0.1:" + port + "/";
	}

	@AfterClass
	public static void stopServer() {
		ServerConsole.stopHttpServer(false, false);
		PythonServerManager.stopPythonServer();
		IDEUtils.setStartHome(oldHome);
		ConfigOptions.iPythonServerPort = oldPythonPort;
		ConfigOptions.bIgnoreStrongAssociation = oldIgnore;
		ConfigOptions.recentServers = oldServers;
	}

	/**
	 * name.mtx in dir: id,x1,x2,x3 and, with the target, y = 1 when x1+x2 > 0 (x3 is noise).
	 */
	private static void writeMtx(File dir, String name, int rows, long seed, boolean target) throws Exception {
		// The CSV goes to the temporary root, not the data directory, so only the .mtx files land
		// where the server lists files.
		File csv = new File(tmp.getRoot(), name + ".csv");
		Random r = new Random(seed);
		try (PrintWriter w = new PrintWriter(csv, "UTF-8")) {
			w.println(target ? "id,x1,x2,x3,y" : "id,x1,x2,x3");
			for (int i = 1; i <= rows; i++) {
				double x1 = r.nextGaussian(), x2 = r.nextGaussian();
				// x3 is drawn after x1 and x2 and plays no part in y; for example, x1 = 0.4 and x2
				// = -0.1 sum to 0.3, above 0, so y = 1.
				w.println(i + "," + x1 + "," + x2 + "," + r.nextGaussian() + (target ? "," + (x1 + x2 > 0 ? 1 : 0) : ""));
			}
		}
		DMService.createMtx(new File(dir, name + ".mtx").getAbsolutePath(),
				new FileCursor(new FileObject(csv.getAbsolutePath()), 0, -1, null, "tcq", null), null);
	}

	/**
	 * The remote jobs as the IDE reaches them when the server edition shows its menus (the flag
	 * stays off): servers set in Options, the server card's files, the remote model sheet's
	 * config, statistics and build, then the prediction sheet's remote prediction of new rows with
	 * the returned .pcf, paged, sorted and closed.
	 */
	@Test(timeout = 120000)
	public void ideModelsAndPredictsOnTheServer() throws Exception {
		assertFalse(DMUtils.isServer());
		IDEClient.setServers(Collections.singletonList(url));
		// With only this URL set and nothing running yet, the one server listed reports zero
		// tasks.
		DMServer[] servers = DMServer.getAvailableDMServerOfTask();
		assertEquals(url, servers[0].getUrl());
		assertEquals(0, servers[0].getTaskNumber());
		PanelServer card = new PanelServer(false);
		card.showListFiles();
		JList<?> list = IdeTestSupport.find(card, JList.class, l -> true);
		// The file list fills in while this thread runs, so the loop polls until both .mtx files
		// appear, bounded only by the test timeout.
		while (list.getModel().getSize() < 2) {
			Thread.sleep(50);
		}
		// Index 0 is new.mtx, so index 1, selected next, is train.mtx, the file the model is built
		// from.
		assertEquals("new.mtx", list.getModel().getElementAt(0));
		list.setSelectedIndex(1);
		ModelConfig mc = card.newModelConfig();
		assertTrue(mc.isRemote());
		assertEquals(300, mc.getRowCount());
		assertEquals("y", mc.getModelMetaData().getTargetFields().get(0).getVarName());

		List<DMField> stats = IDEClient.fieldStatistics(mc, Arrays.asList("y", "x1", "x2", "x3"), "y", null);
		assertEquals(4, stats.size());
		for (DMField f : stats) {
			assertNotNull(f.getVarName(), f.getFieldStatistics());
		}
		File pcf = new File(tmp.getRoot(), "train.pcf");
		mc.getModelMetaData().setModelFile(pcf.getAbsolutePath());
		// the model parameters' "no fixed seed"
		mc.getModelMetaData().setRandomState(null);
		final PredictConfig pc = IDEClient.buildModel(mc, null);
		assertNotNull(pc);
		// The built config must keep the random state null, so no seed is fixed on the way through
		// the server.
		assertNull(pc.getModelMetaData().getRandomState());

		list.setSelectedIndex(0);
		DataInfo data = card.getDataInfo();
		assertEquals(45, data.getDataSize());
		// The empty overrides of predictRecord and resetPage leave the checked rows to come
		// through setRemoteDataInfo, showPage and the server's prediction URL and ID.
		final TablePredict table = new TablePredict(pc, DMUtils.getTargetNames(pc)) {
			public void predictRecord(Table t) {
			}

			public void resetPage(int page) {
			}
		};
		table.setRowNumberPerPage(20);
		table.setRemoteDataInfo(data);
		assertEquals(20, table.getRowCount());
		// the prediction sheet's remote prediction, as PanelPredict.predictRemote opens it
		final CountDownLatch done = new CountDownLatch(1);
		final DialogPredictRemote[] dialog = new DialogPredictRemote[1];
		// The dialog is built on the event thread but only shown with invokeLater, so this thread
		// can wait on the latch; predictRemoteFinished passes the prediction URL and ID to the
		// table and releases it.
		SwingUtilities.invokeAndWait(() -> dialog[0] = new DialogPredictRemote(pc, pcf.getAbsolutePath(), "new.mtx") {
			public void predictRemoteFinished(PredictResult pr) {
				table.setPredictURL(pr.getPredictURL());
				table.setPredictID(pr.getPredictID());
				done.countDown();
			}

			public Table getRTable(int targetIndex, String fieldName, byte restoreType) {
				return null;
			}

			public void pcChanged() {
			}
		});
		SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
		boolean finished = done.await(60, TimeUnit.SECONDS);
		// Disposed before the assert, so a timed-out wait does not leave the dialog open.
		SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
		assertTrue(finished);
		assertNotNull(table.getPredictID());

		// the last page: the server's predicted probabilities follow x1 + x2 > 0
		table.showPage(3);
		// 45 rows at 20 per page split into 20, 20 and 5, so page 3 holds rows 41 to 45.
		assertEquals(5, table.getRowCount());
		int p = column(table, "P_y"), x1 = column(table, "x1"), x2 = column(table, "x2");
		for (int r = 0; r < 5; r++) {
			double sum = ((Number) table.getValueAt(r, x1)).doubleValue() + ((Number) table.getValueAt(r, x2)).doubleValue();
			assertEquals(sum > 0, ((Number) table.getValueAt(r, p)).doubleValue() > 0.5);
		}
		// After sorting on the server by x1, page 1 is read again and all 20 rows must be
		// non-decreasing in x1.
		IDEClient.sortPredictData(table.getPredictURL(), table.getPredictID(), new String[] { "'x1'" }, "o", null);
		table.showPage(1);
		for (int r = 1; r < 20; r++) {
			assertTrue(((Number) table.getValueAt(r - 1, x1)).doubleValue() <= ((Number) table.getValueAt(r, x1)).doubleValue());
		}
		table.close();
		// the closed prediction holds no data any more
		Table closed = IDEClient.getPredictData(table.getPredictURL(), table.getPredictID(), 1, 5, null, null);
		assertEquals(0, closed.dataStruct().getFieldNames().length);
	}

	/**
	 * A harmless mistake: a name that is not a file of the data directory (none there, or one
	 * outside it) is refused with the server's message, not opened.
	 */
	@Test(timeout = 60000)
	public void aFileNotInTheDataDirectoryIsRefused() throws Exception {
		// outside.mtx is a real .mtx beside the data directory, so the second name is refused for
		// lying outside it, while the first names no file at all.
		Files.copy(new File(ServerVariables.dataPath, "new.mtx").toPath(), new File(ServerVariables.dataPath, "../outside.mtx").toPath());
		for (String name : new String[] { "nosuch.mtx", "../outside.mtx" }) {
			try {
				IDEClient.newModelConfig(url, name);
				fail(name);
			} catch (Exception e) {
				assertTrue(e.getMessage(), e.getMessage().contains(IdeMessage.get().getMessage("processthread.filenotfound", name)));
			}
		}
	}

	private static int column(TablePredict table, String name) {
		// A name that no column has makes the Swing column model throw IllegalArgumentException.
		return table.getColumnModel().getColumnIndex(name);
	}
}
