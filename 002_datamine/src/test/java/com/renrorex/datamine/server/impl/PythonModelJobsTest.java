/*
 * Tests the mining server's model jobs directly through BuildModelImpl, PredictImpl, VarSelectImpl
 * and TimeSeriesImpl, against one Python modelling server started for the class. startPython
 * builds a temporary home whose settings use a free port and loads those settings into
 * ServerVariables.config. It then starts the Python server and waits until it answers; stopPython
 * stops it and restores the static options. Each test writes a seeded CSV into the data directory
 * and turns it into an .mtx, and each closes the source data it loads. The numeric model is built
 * once, and its .pcf is shared by the two tests that use it.
 */
package com.renrorex.datamine.server.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.FileCursor;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.IdeTestSupport;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.metadata.TimeSeriesConfig;
import com.renrorex.datamine.metadata.TimeSeriesMetaData;
import com.renrorex.datamine.metadata.param.VarSelectParam;
import com.renrorex.datamine.server.DMService;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.PythonServerManager;
import com.renrorex.datamine.server.ServerVariables;
import com.renrorex.datamine.server.config.ConfigUtil;
import com.renrorex.datamine.server.config.LogInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The modelling jobs of the mining server on its Python modelling server (the stand-in), started
 * by PythonServerManager on a free port from a copy of the server settings: build (binary and
 * numeric target), predict with the .pcf, variable selection and time series.
 */
public class PythonModelJobsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Job messages are dropped; the tests judge only returned values and written files.
	 */
	private static final MessageHandler MH = new MessageHandler() {
		public void output(String message) {
		}
	};

	private static String oldHome;
	private static Integer oldPort;
	private static Boolean oldIgnore;
	/**
	 * The numeric model's .pcf, built on first use by numericPcf and kept for the rest of the
	 * class.
	 */
	private static File numericPcf;

	@BeforeClass
	public static void startPython() throws Exception {
		oldHome = IDEUtils.getStartHome();
		oldPort = ConfigOptions.iPythonServerPort;
		oldIgnore = ConfigOptions.bIgnoreStrongAssociation;
		File home = tmp.newFolder("home");
		// The directories the jobs write into exist before the settings are loaded.
		for (String dir : new String[] { "config", "data", "tmp", "log" }) {
			new File(home, dir).mkdirs();
		}
		// the project's home (the working directory is the project's), whatever start.home now is
		File srcHome = new File("home");
		// The link target is resolved to an absolute canonical path, so the link still works from
		// inside the temporary folder.
		Files.createSymbolicLink(Paths.get(home.getPath(), "python"), new File(srcHome, "python").getCanonicalFile().toPath());
		int port;
		// The system reports this port free, and the probe socket is released at once so the
		// Python server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// the server's settings with the free port; predictive fields kept (the last test turns that on)
		String xml = new String(Files.readAllBytes(new File(srcHome, "config/serverconfig.xml").toPath()), "UTF-8");
		xml = xml.replaceAll("<PythonModelPort>\\d+</PythonModelPort>", "<PythonModelPort>" + port + "</PythonModelPort>")
				.replace("<IgnoreStrongAssociation>true<", "<IgnoreStrongAssociation>false<");
		Files.write(new File(home, "config/serverconfig.xml").toPath(), xml.getBytes("UTF-8"));
		// The start home changes before ConfigUtil.load, so the settings loaded are the copy just
		// written.
		IDEUtils.setStartHome(home.getAbsolutePath());
		// as ServerConsole.startHttpServer does, then waits until the stand-in answers
		ServerVariables.config = ConfigUtil.load();
		PythonServerManager.startPythonServer(ServerVariables.logPath);
		IdeTestSupport.awaitPython();
	}

	@AfterClass
	public static void stopPython() {
		PythonServerManager.stopPythonServer();
		IDEUtils.setStartHome(oldHome);
		ConfigOptions.iPythonServerPort = oldPort;
		ConfigOptions.bIgnoreStrongAssociation = oldIgnore;
	}

	/**
	 * A data file id,x1,x2,x3,y in the data directory: y follows x1 and x2 (x3 is noise), as 1/0
	 * (x1+x2 > 0) when binary, else as 3*x1-2*x2+10.
	 */
	private static File mtx(String name, int rows, long seed, boolean binary) throws Exception {
		File csv = new File(ServerVariables.dataPath, name + ".csv");
		Random r = new Random(seed);
		try (Writer w = new FileWriter(csv)) {
			w.write("id,x1,x2,x3,y\n");
			for (int i = 1; i <= rows; i++) {
				double x1 = r.nextGaussian();
				double x2 = r.nextGaussian();
				double x3 = r.nextGaussian();
				// Four draws per row in a fixed order, so one seed always gives the same rows.
				double e = r.nextGaussian();
				// The noise e keeps the classes from splitting exactly on x1 + x2, and keeps the
				// numeric y from being exact. For example, x1 = 1 and x2 = 0.5 give y of about 3 -
				// 1 + 10 = 12; as x1 and x2 average 0, y averages about 10.
				String y = binary ? (x1 + x2 + 0.3 * e > 0 ? "1" : "0") : String.valueOf(3 * x1 - 2 * x2 + 10 + 0.1 * e);
				w.write(i + "," + x1 + "," + x2 + "," + x3 + "," + y + "\n");
			}
		}
		File mtx = new File(ServerVariables.dataPath, name + ".mtx");
		DMService.createMtx(mtx.getAbsolutePath(), new FileCursor(new FileObject(csv.getAbsolutePath()), 0, -1, null, "tcq", null), null);
		return mtx;
	}

	/**
	 * The model config of the data file as the server makes it (action 2), the last column the
	 * target, ready for a job on the server's temp path.
	 */
	private static ModelConfig config(File mtx) throws Exception {
		DMCTable dmct = new DMCTable();
		dmct.load(mtx.getAbsolutePath());
		// The source path becomes the bare file name and the open table stays attached, so every
		// caller must close mc.getSrcData() when done.
		ModelConfig mc = DMService.newModelConfig(mtx, dmct);
		mc.setSrcFilePath(mtx.getName());
		mc.setSrcData(dmct);
		mc.setMessageHandler(MH);
		mc.getModelMetaData().setTempPath(ServerVariables.tempPath);
		return mc;
	}

	private static LogInfo logInfo() {
		LogInfo li = new LogInfo();
		// A fresh log file on each call, so no two jobs write the same log.
		li.setLogFile(IDEUtils.createTempFile(new File(ServerVariables.tempPath), "log_", "log"));
		return li;
	}

	/**
	 * Builds the model of the data file as action 5 does and writes its .pcf.
	 */
	private static File build(File mtx) throws Exception {
		ModelConfig mc = config(mtx);
		try {
			PredictConfig pc = BuildModelImpl.buildModel(mc, "t_" + mtx.getName(), logInfo());
			assertNotNull(pc);
			File pcf = BuildModelImpl.createPcfFile(pc, ServerVariables.tempPath, MH);
			assertNotNull(pcf);
			return pcf;
		} finally {
			// Closes the loaded data even when the build or the .pcf write fails.
			mc.getSrcData().close();
		}
	}

	private static PredictConfig read(File pcf) throws Exception {
		// Each read unpacks into a new temporary folder.
		return DMUtils.readPredictConfig(pcf.getAbsolutePath(), tmp.newFolder());
	}

	/**
	 * Synchronized and cached, so the 300-row numeric model (seed 2) is built only once, however
	 * many tests ask for it and in whatever order they run.
	 */
	private static synchronized File numericPcf() throws Exception {
		if (numericPcf == null) {
			numericPcf = build(mtx("num", 300, 2, false));
		}
		return numericPcf;
	}

	@Test
	public void binaryTargetModelSeparatesTheClasses() throws Exception {
		// 400 binary rows from seed 1; only the first target's performance is checked.
		ModelPerformance mp = read(build(mtx("bin", 400, 1, true))).getModelMetaData().getModelPerformance()[0];
		assertTrue("AUC " + mp.getAUC(), mp.getAUC() > 0.9);
	}

	@Test
	public void numericTargetPerformanceIsOnTheSourceScale() throws Exception {
		PredictConfig pc = read(numericPcf());
		ModelPerformance mp = pc.getModelMetaData().getModelPerformance()[0];
		assertTrue("R2 " + mp.getSquareR(), mp.getSquareR() > 0.9);
		// predicted and observed values restored as the performance graphs show them: around 10
		Table p = pc.getPTable(0, 1, (byte) 0);
		assertEquals(300, p.length());
		double sum = 0;
		for (int i = 1; i <= p.length(); i++) {
			Object[] vals = p.getRecord(i).getFieldValues();
			double observed = ((Number) vals[2]).doubleValue();
			assertEquals("row " + i, observed, ((Number) vals[1]).doubleValue(), 1.5);
			sum += observed;
		}
		assertEquals(10, sum / p.length(), 0.5);
	}

	@Test
	public void predictAddsAPredictionOfEachRow() throws Exception {
		PredictConfig pc = read(numericPcf());
		DMCTable data = new DMCTable();
		// The 40 new rows (seed 3) still carry y, so the prediction can be scored against it
		// below.
		data.load(mtx("new", 40, 3, false).getAbsolutePath());
		try {
			PredictImpl.checkPredictData(pc, data, MH);
			assertTrue(PredictImpl.predict(pc, data, MH, logInfo(), tmp.newFolder().getAbsolutePath()));
			// Predict appends P_y after the columns already there and leaves them in place.
			assertArrayEquals(new String[] { "id", "x1", "x2", "x3", "y", "P_y" }, data.getColNames());
			Table t = data.fetch(1, 40);
			for (int i = 1; i <= 40; i++) {
				assertNotNull("row " + i, t.getRecord(i).getFieldValue("P_y"));
			}
			// the quality of the prediction, as the predict dialog computes it
			ModelPerformance mp = PredictImpl.calcModelPerformances(data, pc, pc.getModelMetaData().getTargetFields().get(0), MH)[0];
			assertTrue("R2 " + mp.getSquareR(), mp.getSquareR() > 0.9);
		} finally {
			data.close();
		}
	}

	@Test
	public void varSelectKeepsTheFieldsTheTargetFollows() throws Exception {
		ModelConfig mc = config(mtx("sel", 300, 4, false));
		VarSelectParam param = new VarSelectParam();
		// The expected list is exactly x1 then x2, the fields y is made from, with the noise field
		// x3 left out.
		param.setMethod("best_subset");
		param.setFeaturesNumber(0);
		param.setLossRate(0.02);
		try {
			assertEquals(Arrays.asList("x1", "x2"), VarSelectImpl.varSelect("t_sel", mc, param, logInfo(), true));
		} finally {
			mc.getSrcData().close();
		}
	}

	@Test
	public void timeSeriesForecastsTheNextSteps() throws Exception {
		File csv = new File(ServerVariables.dataPath, "ts.csv");
		try (Writer w = new FileWriter(csv)) {
			w.write("y\n");
			// y = 10 + 3t for t = 1 to 24 ends at 82, so step 1 (t = 25) must give 85 and step 3
			// (t = 27) must give 91.
			for (int t = 1; t <= 24; t++) {
				w.write((10 + 3 * t) + "\n");
			}
		}
		File mtx = new File(ServerVariables.dataPath, "ts.mtx");
		DMService.createMtx(mtx.getAbsolutePath(), new FileCursor(new FileObject(csv.getAbsolutePath()), 0, -1, null, "tcq", null), null);
		// as the time-series sheet sets up a series without a timeline
		TimeSeriesConfig tsc = new TimeSeriesConfig();
		tsc.setSrcFilePath(mtx.getName());
		DMCTable dmct = new DMCTable();
		dmct.load(mtx.getAbsolutePath());
		tsc.setSrcData(dmct);
		tsc.setMessageHandler(MH);
		TimeSeriesMetaData tsmd = tsc.getTimeSeriesMetaData();
		ArrayList<DMField> fields = new ArrayList<DMField>();
		// The single field takes its name and type from column 1 of the loaded file, whose only
		// column is y.
		DMCColumn col = tsc.getSrcData().getColumn(1);
		DMField y = new DMField();
		y.setVarName(col.getName());
		y.setDataType((byte) col.getType());
		y.setSource(true);
		y.setTarget(true);
		fields.add(y);
		tsmd.setFieldList(fields);
		DMUtils.fillTimeline(tsc, -1);
		// The two steps asked for here are read back below from fields 2 and 3 of the result row,
		// in this order.
		tsmd.setPredictSteps(new int[] { 1, 3 });
		tsmd.setTempPath(ServerVariables.tempPath);
		File result = new File(ServerVariables.dataPath, "ts.tsm");
		try {
			TimeSeriesImpl.buildModel(tsc, result.getAbsolutePath(), "t_ts", logInfo());
		} finally {
			// The source table is closed before the result file is read, even when the build
			// fails.
			tsc.getSrcData().close();
		}
		// the first row holds each step's result, as the sheet reads it
		FileCursor cursor = new FileCursor(new FileObject(result.getAbsolutePath(), "UTF-8", null, null), 1, 1, null, "tcq", null);
		Table t = (Table) cursor.fetch(1);
		cursor.close();
		BaseRecord r = t.getRecord(1);
		JSONObject step1 = JSON.parseObject(r.getFieldValue(2).toString());
		JSONObject step3 = JSON.parseObject(r.getFieldValue(3).toString());
		assertEquals(85, step1.getDoubleValue("predict_value"), 0.01);
		assertEquals(91, step3.getDoubleValue("predict_value"), 0.01);
	}

	@Test
	public void strongAssociationOnLeavesOutTheFieldsThatGiveTheTargetAway() throws Exception {
		// 300 binary rows from seed 5, where y is decided by x1 and x2.
		File mtx = mtx("leak", 300, 5, true);
		ModelConfig mc = config(mtx);
		// the server's default setting; x1 and x2 tell the target (p far below the level / 100)
		ConfigOptions.bIgnoreStrongAssociation = Boolean.TRUE;
		PredictConfig pc;
		try {
			pc = BuildModelImpl.buildModel(mc, "t_leak", logInfo());
		} finally {
			// Set back to FALSE in the finally, the value the other builds of this class rely on,
			// so a failing build cannot leave the check on.
			ConfigOptions.bIgnoreStrongAssociation = Boolean.FALSE;
			mc.getSrcData().close();
		}
		// With the check on, the first transform table lists x1 and x2 as ignored, x1 then gets
		// zero importance, and the noise field x3 keeps some.
		assertEquals(Arrays.asList("x1", "x2"), pc.getTransTables().get(0).getIgnStrAssCns());
		assertEquals(0, pc.getModelMetaData().getDMField("x1").getImp(), 0);
		assertTrue(pc.getModelMetaData().getDMField("x3").getImp() > 0);
	}
}
