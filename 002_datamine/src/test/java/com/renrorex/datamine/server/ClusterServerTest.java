package com.renrorex.datamine.server;

import static com.renrorex.datamine.ide.IdeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.FileCursor;
import com.renrorex.datamine.function.ClusterFileInfo;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.ServerConfig;
import com.renrorex.datamine.ide.control.PanelClusterServer;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.dialog.DialogClusterServer;
import com.renrorex.datamine.metadata.ClusterFileConfig;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.PredictConfig;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Two mining servers, each run as ServerConsole -d in a process of its own on free loopback ports:
 * server a holds sales.mtx and has itself and b as units. The cluster editor splits the file by
 * year on a, the parts go to the units and a model is built on the cluster file.
 */
public class ClusterServerTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final int ROWS_2020 = 120, ROWS_2021 = 180;
	private static File homeA, homeB;
	private static Process a, b;
	private static String urlA, urlB, oldHome;
	private static List<ServerConfig> oldServers;
	private static final List<Double> X1 = new ArrayList<Double>();

	@BeforeClass
	public static void startServers() throws Exception {
		oldServers = ConfigOptions.recentServers;
		oldHome = IDEUtils.getStartHome();
		// the IDE's own home, where the returned model is unpacked
		IDEUtils.setStartHome(tmp.newFolder("ide").getAbsolutePath());
		int portA = TestServerHome.freePort(), pythonA = TestServerHome.freePort();
		int portB = TestServerHome.freePort(), pythonB = TestServerHome.freePort();
		urlA = "http://127.0.0.1:" + portA + "/";
		urlB = "http://127.0.0.1:" + portB + "/";
		homeA = TestServerHome.create(tmp.getRoot(), "a", portA, pythonA, urlA, urlB);
		homeB = TestServerHome.create(tmp.getRoot(), "b", portB, pythonB);
		writeSales(new File(homeA, "data"));
		a = TestServerHome.start(homeA, portA, pythonA);
		b = TestServerHome.start(homeB, portB, pythonB);
	}

	@AfterClass
	public static void stopServers() throws Exception {
		try {
			TestServerHome.stop(homeA, a);
		} finally {
			TestServerHome.stop(homeB, b);
			ConfigOptions.recentServers = oldServers;
			IDEUtils.setStartHome(oldHome);
		}
	}

	/**
	 * sales.mtx: id, d (a date in 2020 or 2021, the years mixed), x1, x2 and y = 1 when x1+x2 > 0.
	 */
	private static void writeSales(File dir) throws Exception {
		File csv = new File(tmp.getRoot(), "sales.csv");
		Random r = new Random(3);
		try (PrintWriter w = new PrintWriter(csv, "UTF-8")) {
			w.println("id,d,x1,x2,y");
			for (int i = 0; i < ROWS_2020 + ROWS_2021; i++) {
				int year = i % 5 < 2 ? 2020 : 2021;
				double x1 = r.nextGaussian(), x2 = r.nextGaussian();
				X1.add(x1);
				w.println((i + 1) + "," + year + "-" + (1 + r.nextInt(12)) + "-" + (1 + r.nextInt(28)) + "," + x1 + ","
						+ x2 + "," + (x1 + x2 > 0 ? 1 : 0));
			}
		}
		DMService.createMtx(new File(dir, "sales.mtx").getAbsolutePath(),
				new FileCursor(new FileObject(csv.getAbsolutePath()), 0, -1, null, "tcq", null), null);
	}

	/**
	 * Tool > Cluster editor as the server edition shows it (the flag stays off): the data file of
	 * a split by year, the parts sent to the least busy units and the .mtc written; each server then
	 * holds the rows of its year; the .mtc's statistics and rows span both parts, and a model builds
	 * on it over both servers and scores rows.
	 */
	@Test(timeout = 240000)
	public void splitsOverTwoServersAndBuildsAModel() throws Exception {
		assertFalse(DMUtils.isServer());
		IDEClient.setServers(Collections.singletonList(urlA));
		final DialogClusterServer[] dialog = new DialogClusterServer[1];
		SwingUtilities.invokeAndWait(() -> dialog[0] = new DialogClusterServer());
		SwingUtilities.invokeLater(() -> dialog[0].setVisible(true));
		try {
			final PanelClusterServer panel = find(dialog[0], PanelClusterServer.class, p -> true);
			@SuppressWarnings("unchecked")
			final JList<String> files = find(panel, JList.class, l -> true);
			waitFor(() -> files.getModel().getSize() > 0);
			onEdt(() -> files.setSelectedValue("sales.mtx", false));
			waitFor(() -> find(panel, JComboBoxEx.class, c -> c.getItemCount() == 1 && "d".equals(c.getItemAt(0))) != null);
			onEdt(() -> panel.jBNext.doClick());
			final JTableEx groups = find(panel, JTableEx.class, t -> true);
			waitFor(() -> groups.getRowCount() == 2);
			assertEquals(ROWS_2020, ((Number) groups.data.getValueAt(0, 2)).intValue());
			assertEquals(ROWS_2021, ((Number) groups.data.getValueAt(1, 2)).intValue());
			onEdt(() -> panel.jBNext.doClick());
			assertEquals(msg("panelclusterserver.finished", "sales.mtc", urlA), answerMessage());
			waitFor(() -> !dialog[0].isShowing());
		} finally {
			SwingUtilities.invokeAndWait(() -> dialog[0].dispose());
		}

		ClusterFileConfig cfc = (ClusterFileConfig) DMUtils.readObject(new File(homeA, "data/sales.mtc").getAbsolutePath());
		List<ClusterFileInfo> parts = cfc.getClusterFile().getCFs();
		assertEquals(2, parts.size());
		HashSet<String> used = new HashSet<String>();
		int[] rows = { ROWS_2020, ROWS_2021 };
		for (int i = 0; i < 2; i++) {
			ClusterFileInfo part = parts.get(i);
			assertEquals(1, part.getServers().size());
			String server = part.getServers().get(0);
			used.add(server);
			File other = new File(server.equals(urlA) ? homeB : homeA, "data/" + part.getFileName());
			assertFalse(other.exists());
			// asked of that server itself: the IDE would send a request to its least busy server
			assertEquals(rows[i], ask(server, 18, part.getFileName()).getAttr("37"));
			Object[] minMax = (Object[]) ask(server, 28, part.getFileName()).getAttr("58");
			assertEquals(2020 + i, year(minMax[0]));
			assertEquals(2020 + i, year(minMax[1]));
		}
		assertEquals(new HashSet<String>(Arrays.asList(urlA, urlB)), used);

		ModelConfig mc = IDEClient.newModelConfig(urlA, "sales.mtc");
		assertEquals(ROWS_2020 + ROWS_2021, mc.getRowCount());
		assertEquals("y", mc.getModelMetaData().getTargetFields().get(0).getVarName());
		List<DMField> fields = IDEClient.fieldStatistics(mc, Arrays.asList("y", "x1", "x2"), "y", null);
		assertEquals(3, fields.size());
		// the parts' statistics merged are those of all rows
		double sum = 0, ss = 0;
		for (double x : X1) {
			sum += x;
		}
		double avg = sum / X1.size();
		for (double x : X1) {
			ss += (x - avg) * (x - avg);
		}
		for (DMField f : fields) {
			if (f.getVarName().equals("x1")) {
				assertEquals(avg, ((Number) f.getFieldStatistics().getAvg()).doubleValue(), 1e-9);
				assertEquals(Math.sqrt(ss / (X1.size() - 1)), f.getFieldStatistics().getSd(), 1e-9);
			}
		}
		// rows 100 to 149 of the .mtc: 20 of the first part and 30 of the second
		assertEquals(50, IDEClient.fetchData(urlA, mc.getModelMetaData(), "sales.mtc", 100, 50, null, null, null).length());
		mc.getModelMetaData().setModelFile(new File(tmp.getRoot(), "sales.pcf").getAbsolutePath());
		PredictConfig pc = IDEClient.buildModel(mc, null);
		assertNotNull(pc);
		assertEquals(2, pc.getClusterInfo().getDVs().size());
		assertEquals(2, pc.getClusterTransTables().size());

		// the model registered on a and rows scored with it: the probabilities of the parts' models
		// merged
		File pcf = new File(tmp.getRoot(), "sales.pcf");
		DMUtils.writePredictConfig(pcf.getAbsolutePath(), pc);
		IDEClient.uploadPcf(urlA, "sales", pcf.getAbsolutePath(), true);
		Table sales = (Table) new FileObject(new File(tmp.getRoot(), "sales.csv").getAbsolutePath()).importSeries("ct");
		Table t = IDEClient.predict(urlA, "sales", sales).getTable();
		assertEquals(sales.length(), t.length());
		assertEquals("P_y", t.dataStruct().getFieldNames()[0]);
		for (int i = 1; i <= t.length(); i++) {
			double p = ((Number) t.getRecord(i).getFieldValue(0)).doubleValue();
			assertTrue(i + ": " + p, p >= 0 && p <= 1);
		}
	}

	private static DMResponse ask(String server, int action, String file) throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("1", file);
		params.put("5", "d");
		return IDEClient.getResponse(server, action, params, false);
	}

	private static int year(Object date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime((Date) date);
		return cal.get(Calendar.YEAR);
	}
}
