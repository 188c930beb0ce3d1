package com.renrorex.datamine.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quatafen.common.Logger;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.MemoryCursor;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.function.ExPy;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.ServerConfig;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.server.DMService;
import com.renrorex.datamine.server.ServerVariables;
import com.renrorex.datamine.server.TestServerHome;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * The embedding API as a caller uses it: its settings prepared on a home of its own, the Python
 * stand-in started through APIConfig on a free port; the jobs locally, and a prediction on a
 * mining server started as ServerConsole -d on free loopback ports.
 */
public class APITest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	@ClassRule
	public static Timeout timeout = Timeout.seconds(300);

	private static APIConfig ac;
	private static File pcf;
	private static String oldHome, oldPython, oldPyFiles, oldMain, oldTemp;
	private static String[] oldFormats;
	private static Integer oldPort;

	private List<ServerConfig> oldServers = ConfigOptions.recentServers;
	private File serverHome;
	private Process server;

	@BeforeClass
	public static void prepare() throws Exception {
		oldHome = IDEUtils.getStartHome();
		oldPort = ConfigOptions.iPythonServerPort;
		oldPython = ExPy.getPythonPath();
		oldPyFiles = ExPy.getFilePath();
		oldMain = Env.getMainPath();
		oldTemp = Env.getTempPath();
		oldFormats = new String[] { Env.getDefaultCharsetName(), Env.getDateFormat(), Env.getTimeFormat(), Env.getDateTimeFormat() };
		File home = tmp.newFolder("home");
		Files.createSymbolicLink(new File(home, "python").toPath(), new File("home/python").getCanonicalFile().toPath());
		APIConfig.setStartHome(home.getAbsolutePath());
		ConfigOptions.iPythonServerPort = TestServerHome.freePort();
		ac = new APIConfig();
		APIConfig.setDefAPIConfig(ac);
		ac.startPythonServer();
	}

	@AfterClass
	public static void restore() {
		if (ac != null) {
			ac.stopPythonServer();
		}
		IDEUtils.setStartHome(oldHome);
		ConfigOptions.iPythonServerPort = oldPort;
		ExPy.setPythonPath(oldPython);
		ExPy.setFilePath(oldPyFiles);
		Env.setMainPath(oldMain);
		Env.setTempPath(oldTemp);
		Env.setDefaultChartsetName(oldFormats[0]);
		Env.setDateFormat(oldFormats[1]);
		Env.setTimeFormat(oldFormats[2]);
		Env.setDateTimeFormat(oldFormats[3]);
		Properties console = new Properties();
		console.put("Logger", "LOG2");
		console.put("LOG2", "Console");
		Logger.setPropertyConfig(console);
		Logger.setLevel(Logger.INFO);
	}

	@After
	public void stopServer() throws Exception {
		ConfigOptions.recentServers = oldServers;
		TestServerHome.stop(serverHome, server);
	}

	/**
	 * dir/name.csv: id,x1,x2,x3,y with y = 1 when x1+x2 > 0 (x3 is noise).
	 */
	private static File csv(File dir, String name, int rows, long seed) throws Exception {
		File csv = new File(dir, name + ".csv");
		Random r = new Random(seed);
		try (PrintWriter w = new PrintWriter(csv, "UTF-8")) {
			w.println("id,x1,x2,x3,y");
			for (int i = 1; i <= rows; i++) {
				double x1 = r.nextGaussian(), x2 = r.nextGaussian();
				w.println(i + "," + x1 + "," + x2 + "," + r.nextGaussian() + "," + (x1 + x2 > 0 ? 1 : 0));
			}
		}
		return csv;
	}

	/**
	 * The model of an .mtx made from 200 rows, built once for the tests that need it.
	 */
	private static synchronized File pcf() throws Exception {
		if (pcf == null) {
			String mtx = new File(tmp.getRoot(), "train.mtx").getAbsolutePath();
			DmxFileUtils.createMtxFromTxt(mtx, csv(tmp.getRoot(), "train", 200, 1).getAbsolutePath(), ac);
			BuildModelInfo bmi = new BuildModelInfo(mtx, ac);
			bmi.setTarget("y");
			File f = new File(tmp.getRoot(), "train.pcf");
			bmi.buildModel().saveToPcf(f.getAbsolutePath());
			pcf = f;
		}
		return pcf;
	}

	/**
	 * A csv becomes an .mtx with its columns, numbers and rows; the API's missing texts ("N/A")
	 * read as missing. Exported again as csv it gives the same rows.
	 */
	@Test
	public void csvBecomesAnMtx() throws Exception {
		File csv = tmp.newFile("small.csv");
		Files.write(csv.toPath(), "id,x,name\n1,2.5,a\n2,N/A,b\n3,-1,c\n".getBytes("UTF-8"));
		File mtx = new File(tmp.getRoot(), "small.mtx");
		DmxFileUtils.createMtxFromTxt(mtx.getAbsolutePath(), csv.getAbsolutePath(), ac);

		DMCTable dmct = new DMCTable();
		dmct.load(mtx.getAbsolutePath());
		assertArrayEquals(new String[] { "id", "x", "name" }, dmct.getColNames());
		Table t = dmct.fetch(1, dmct.length());
		dmct.close();
		assertEquals(3, t.length());
		assertEquals(2.5, ((Number) t.getRecord(1).getFieldValue(1)).doubleValue(), 0);
		assertNull(t.getRecord(2).getFieldValue(1));
		assertEquals("c", t.getRecord(3).getFieldValue(2));

		File out = new File(tmp.getRoot(), "small-out.csv");
		DmxFileUtils.exportCsv(out.getAbsolutePath(), mtx.getAbsolutePath());
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals("id,x,name", lines.get(0));
		assertEquals(4, lines.size());
	}

	/**
	 * A query's rows become an .mtx, and the connection the API opened for it is closed again.
	 */
	@Test
	public void queryBecomesAnMtxAndItsConnectionCloses() throws Throwable {
		String url = "jdbc:h2:mem:apidb;DB_CLOSE_DELAY=-1";
		try (Connection db = DriverManager.getConnection(url, "sa", "")) {
			db.createStatement().execute("create table t(id int, x double)");
			db.createStatement().execute("insert into t values (1, 2.5), (2, -1)");
			File mtx = new File(tmp.getRoot(), "query.mtx");
			DmxFileUtils.createMtxFromDB(mtx.getAbsolutePath(), "select id, x from t", 0, "org.h2.Driver", url, "sa", "", ac);

			DMCTable dmct = new DMCTable();
			dmct.load(mtx.getAbsolutePath());
			assertEquals(2, dmct.length());
			dmct.close();
			ResultSet rs = db.createStatement().executeQuery("select count(*) from information_schema.sessions");
			rs.next();
			assertEquals(1, rs.getInt(1));
		}
	}

	/**
	 * A model built from the .mtx with the chosen target, saved as .pcf: read back, it knows the
	 * source columns and scores its training rows well.
	 */
	@Test
	public void buildsAModelFromTheMtx() throws Exception {
		PredictInfo pi = new PredictInfo(pcf().getAbsolutePath(), ac);
		assertTrue(pi.getTableColNames().containsAll(Arrays.asList("x1", "x2", "x3")));
		ModelPerformanceInfo mp = pi.getModelPerformanceInfo()[0];
		assertTrue("AUC " + mp.getAUC(), mp.getAUC() > 0.9);
		assertTrue(pi.getPerformanceJson().contains("Model-Performance"));
	}

	/**
	 * A model of a numerical target tells its regression performance in JSON, the MAPE under its
	 * own name.
	 */
	@Test
	public void regressionPerformanceJsonNamesItsMape() throws Exception {
		pcf();
		BuildModelInfo bmi = new BuildModelInfo(new File(tmp.getRoot(), "train.mtx").getAbsolutePath(), ac);
		bmi.setTarget("x1");
		File f = new File(tmp.getRoot(), "x1.pcf");
		bmi.buildModel().saveToPcf(f.getAbsolutePath());
		String json = new PredictInfo(f.getAbsolutePath(), ac).getPerformanceJson();
		assertTrue(json.contains("MAPE") && !json.contains("AUC"));
	}

	/**
	 * New rows with their target predicted with the saved model: the probability column is
	 * added and the performance of the prediction is computed, also as JSON. The same rows in
	 * memory come back with the prediction first.
	 */
	@Test
	public void predictsNewRowsWithPerformance() throws Exception {
		File rows = csv(tmp.getRoot(), "new", 40, 2);
		PredictInfo pi = new PredictInfo(pcf().getAbsolutePath(), ac);
		PredictResult pr = pi.predictBig(rows.getAbsolutePath());
		Table t = pr.getResultTable();
		assertEquals(40, t.length());
		String[] names = t.dataStruct().getFieldNames();
		assertEquals("P_y", names[names.length - 1]);
		ModelPerformanceInfo mp = pr.getModelPerformanceInfo()[0];
		assertTrue("AUC " + mp.getAUC(), mp.getAUC() > 0.9);
		assertTrue(pr.getPerformanceJson().contains("AUC"));
		pr.clear();

		Table predicted = pi.predictSimple(rows.getAbsolutePath());
		assertEquals(40, predicted.length());
		assertEquals("y_ratio", predicted.dataStruct().getFieldNames()[0]);
	}

	/**
	 * A model whose added variable reads the whole column through one of the project's script
	 * functions, added as Edit>Add variable adds it to a local sheet, predicts new rows as a table
	 * and as a file.
	 */
	@Test
	public void predictsAModelWhoseAddedVariableUsesSkew() throws Exception {
		pcf();
		BuildModelInfo bmi = new BuildModelInfo(new File(tmp.getRoot(), "train.mtx").getAbsolutePath(), ac);
		bmi.setTarget("y");
		Field config = BuildModelInfo.class.getDeclaredField("modelConfig");
		config.setAccessible(true);
		ModelConfig mc = (ModelConfig) config.get(bmi);
		ServerVariables.tempPath = ac.getTempPath();
		mc.getModelMetaData().getFieldList().add(DMService.getComputeCol(mc, "x1c", "{v=ym_t_ym.skew(x1)}x1-v", null, null, null));
		DMService.prepareComputeCol(mc.getModelMetaData(), mc.getSrcData(), Collections.singletonList("x1c"), null);
		File f = new File(tmp.getRoot(), "x1c.pcf");
		bmi.buildModel().saveToPcf(f.getAbsolutePath());

		File rows = csv(tmp.getRoot(), "skew", 40, 6);
		PredictInfo pi = new PredictInfo(f.getAbsolutePath(), ac);
		assertTrue(pi.getTableColNames().contains("x1c"));
		Table t = pi.predict((Table) new FileObject(rows.getAbsolutePath()).importSeries("ct"));
		assertEquals(40, t.length());
		assertNotNull(t.getRecord(40).getFieldValue(0));
		PredictResult pr = pi.predictBig(rows.getAbsolutePath());
		String[] names = pr.getResultTable().dataStruct().getFieldNames();
		assertEquals("P_y", names[names.length - 1]);
		pr.clear();
	}

	/**
	 * A model registered as a default under a name predicts rows by that name, the prediction
	 * first and the rows after it.
	 */
	@Test
	public void predictsWithARegisteredDefaultModel() throws Exception {
		Table rows = (Table) new FileObject(csv(tmp.getRoot(), "default", 20, 5).getAbsolutePath()).importSeries("ct");
		PredictInfo.addDefaultPcf(pcf().getAbsolutePath(), "m");
		try {
			Table t = PredictInfo.predictDefault("m", rows);
			assertEquals(20, t.length());
			assertEquals("y_ratio", t.dataStruct().getFieldNames()[0]);
			assertEquals(rows.getRecord(20).getFieldValue("x1"), t.getRecord(20).getFieldValue("x1"));
		} finally {
			PredictInfo.clearDefaultPcf();
		}
	}

	/**
	 * A harmless mistake: a .pcf that does not exist predicts nothing and has no performance.
	 */
	@Test
	public void aPcfThatDoesNotExistPredictsNothing() throws Exception {
		PredictInfo pi = new PredictInfo(new File(tmp.getRoot(), "nosuch.pcf").getAbsolutePath(), ac);
		DMCTable dmct = new DMCTable(new File(tmp.getRoot(), "rows.mtx").getAbsolutePath(),
				new MemoryCursor(new Table(new String[] { "x1" })));
		assertNull(pi.predict(dmct));
		assertEquals("", pi.getPerformanceJson());
		dmct.close();
	}

	/**
	 * On a mining server, with no default servers set: a data file of its csv, a model built
	 * there, the .pcf registered and new rows predicted with it; once removed, the model's name
	 * is refused.
	 */
	@Test
	public void predictsOnAServer() throws Exception {
		int port = TestServerHome.freePort(), pythonPort = TestServerHome.freePort();
		serverHome = TestServerHome.create(tmp.getRoot(), "server", port, pythonPort);
		// the server keeps columns that predict the target well
		File config = new File(serverHome, "config/serverconfig.xml");
		String xml = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		Files.write(config.toPath(), xml.replace("<IgnoreStrongAssociation>true<", "<IgnoreStrongAssociation>false<").getBytes("UTF-8"));
		csv(new File(serverHome, "data"), "train", 200, 3);
		server = TestServerHome.start(serverHome, port, pythonPort);
		String url = "http://127.0.0.1:" + port + "/";
		ConfigOptions.recentServers = new ArrayList<ServerConfig>();

		DmxFileUtils.createMtxFromTxtOnServer(url, "train.mtx", "train.csv");
		assertTrue(DmxFileUtils.listFilesOnServer(url).getMtxFiles().contains("train.mtx"));
		File remotePcf = new File(tmp.getRoot(), "remote.pcf");
		BuildModelInfo.buildModelFromServerMtx(url, "train.mtx", remotePcf.getAbsolutePath(), "y");
		PredictInfo.uploadPcfOnServer(url, remotePcf.getAbsolutePath(), "m", false);

		Table rows = (Table) new FileObject(csv(tmp.getRoot(), "remote-new", 30, 4).getAbsolutePath()).importSeries("ct");
		Table t = PredictInfo.predictOnServer(url, "m", rows);
		assertEquals(30, t.length());
		// the predicted probability of each row, in the order of the rows
		int hits = 0;
		for (int i = 1; i <= 30; i++) {
			double p = ((Number) t.getRecord(i).getFieldValue(0)).doubleValue();
			hits += (p > 0.5) == (((Number) rows.getRecord(i).getFieldValue("y")).intValue() == 1) ? 1 : 0;
		}
		assertTrue(hits + " of 30", hits >= 27);
		PredictInfo.removePcfOnServer(url, "m");
		try {
			PredictInfo.predictOnServer(url, "m", rows);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("m is not found"));
		}
	}
}
