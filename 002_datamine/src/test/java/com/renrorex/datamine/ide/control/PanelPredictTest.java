package com.renrorex.datamine.ide.control;

import static com.renrorex.datamine.ide.IdeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatafen.dm.Env;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.IdeTestSupport;
import com.renrorex.datamine.ide.SheetPredict;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ExportOpt;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.EngineMessage;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMService;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.server.impl.BuildModelImpl;
import com.renrorex.datamine.server.impl.FieldStatisticsImpl;
import com.renrorex.datamine.server.impl.ModelPerformanceImpl;
import com.renrorex.datamine.server.impl.PredictImpl;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The prediction sheet as File>Predict opens it: a .pcf built from a small table through the
 * modelling path, new rows loaded and predicted the way the load and predict dialogs' workers do.
 */
public class PanelPredictTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String pcfPath;

	private static final StringBuffer LOG = new StringBuffer();

	private static final MessageHandler MH = new MessageHandler() {
		public void output(String message) {
			LOG.append(message).append('\n');
		}
	};

	private SheetPredict sheet;

	private PredictConfig pc;

	@BeforeClass
	public static void buildModel() throws Exception {
		File home = home(tmp.getRoot(), "serverconfig.xml");
		Env.setTempPath(new File(home, "tmp").getAbsolutePath());
		IdeTestSupport.startPython(home);

		// The modelling sheet's data and variables, then DialogModeling's build and pcf.
		File csv = writeCsv("train.csv", 300, true, true, 1);
		DMCTable src = new DMCTable(IDEUtils.getDataFilePath("train.mtx"), csvConfig(csv).calcCursor());
		ModelConfig mc = new ModelConfig();
		ModelMetaData mmd = mc.getModelMetaData();
		ArrayList<DMField> fields = new ArrayList<DMField>();
		List<String> names = new ArrayList<String>();
		for (int i = 1; i <= src.getColumnCount(); i++) {
			DMCColumn col = src.getColumn(i);
			DMField f = new DMField();
			f.setVarName(col.getName());
			f.setDataType((byte) col.getType());
			fields.add(f);
			names.add(col.getName());
		}
		mmd.setFieldList(fields);
		mc.setSrcData(src);
		mc.setSrcFilePath("train.mtx");
		mc.setRowCount(src.length());
		mc.setColCount(src.getColumnCount());
		mc.setMessageHandler(MH);
		for (DMField f : fields) {
			f.setTarget("y".equals(f.getVarName()));
		}
		List<DMField> stats = FieldStatisticsImpl.fieldStatistics(mc, names, src.length(), MH, mmd.getDMField("y"));
		for (DMField s : stats) {
			DMField f = mmd.getDMField(s.getVarName());
			f.setDataType(s.getDataType());
			f.setListValues(s.getListValues());
			f.setFieldStatistics(s.getFieldStatistics());
		}
		mmd.setModelFile("train.pcf");
		mmd.setTempPath(IDEUtils.getTmpDir().getAbsolutePath());
		PredictConfig pc = BuildModelImpl.buildModel(mc, "buildmodel_ide", new LogInfo(), false);
		assertNotNull(LOG.toString(), pc);
		pc.getModelMetaData().resetMapValues();
		pcfPath = IDEUtils.getDataFilePath(mmd.getModelFile());
		BuildModelImpl.createPcfFile(pc, null, pcfPath, MH);
		src.close();
	}

	@AfterClass
	public static void stopPython() {
		IdeTestSupport.stopPython();
	}

	@After
	public void closeSheet() {
		if (sheet != null) {
			sheet.close();
		}
		IdeTestSupport.closeDialogs();
	}

	/**
	 * Rows of x1, x2, a class column c and (withTarget) the 0/1 target y that follows x1.
	 */
	private static File writeCsv(String name, int rows, boolean withTarget, boolean withX2, long seed) throws Exception {
		File f = new File(tmp.getRoot(), name);
		Random r = new Random(seed);
		PrintWriter w = new PrintWriter(f, "UTF-8");
		w.println("x1" + (withX2 ? ",x2" : "") + ",c" + (withTarget ? ",y" : ""));
		for (int i = 0; i < rows; i++) {
			double x1 = r.nextGaussian();
			double x2 = r.nextGaussian();
			String c = "abc".substring(i % 3, i % 3 + 1);
			int y = x1 + 0.3 * r.nextGaussian() > 0 ? 1 : 0;
			w.println(String.format("%.4f", x1) + (withX2 ? String.format(",%.4f", x2) : "") + "," + c
					+ (withTarget ? "," + y : ""));
		}
		w.close();
		return f;
	}

	/**
	 * File>Predict: the pcf read and checked as OpenPredictThread_2 does, into a SheetPredict.
	 */
	private PanelPredict openSheet() throws Exception {
		pc = DMUtils.readPredictConfig(pcfPath);
		assertTrue(IDEUtils.checkPredictConfig(pc));
		sheet = new SheetPredict(pcfPath, pc);
		return (PanelPredict) sheet.getContentPane().getComponent(0);
	}

	/**
	 * What DialogLoadData's worker does with a csv for a prediction, handed to the panel.
	 */
	private DMCTable loadCsv(PanelPredict panel, File csv) throws Exception {
		DMCTable data = new DMCTable(pc.createTempDataFile().getAbsolutePath(), csvConfig(csv).calcCursor());
		pc.setPredictData(data);
		DMService.prepareComputeCol(pc.getModelMetaData(), data, MH);
		panel.dataLoaded(data);
		return data;
	}

	/**
	 * What DialogPredict's worker does, then the panel's own end of the prediction.
	 */
	private boolean predict(PanelPredict panel, DMCTable data) throws Exception {
		panel.getTablePredict().resetPredictResult();
		PredictImpl.checkPredictData(pc, data, MH);
		boolean ok = PredictImpl.predict(pc, data, MH, new LogInfo(), IDEUtils.getTmpDir().getAbsolutePath());
		panel.predictDone();
		return ok;
	}

	/**
	 * File>Predict with a .pcf, a csv of new rows, Predict: one predicted probability a row,
	 * shown page by page.
	 */
	@Test
	public void predictsOneValuePerRow() throws Exception {
		PanelPredict panel = openSheet();
		DMCTable data = loadCsv(panel, writeCsv("new.csv", 45, false, true, 2));
		assertTrue(predict(panel, data));
		TablePredict table = panel.getTablePredict();
		assertEquals(45, table.getDataSize());
		Sequence p = DMUtils.getFixCol(table.getPredictData(), "P_y");
		for (int i = 1; i <= 45; i++) {
			double v = ((Number) p.get(i)).doubleValue();
			assertTrue(v >= 0 && v <= 1);
		}
		assertEquals(ConfigOptions.iRowsPerPage.intValue(), table.getRowCount());
		assertEquals(p.get(1), table.getRowDataArray(0)[0]);
	}

	/**
	 * View>Prediction performance on new rows that hold the target: the dialog's calculation on
	 * the panel's predicted and observed values gives an AUC.
	 */
	@Test
	public void performanceOnPredictedDataGivesAuc() throws Exception {
		PanelPredict panel = openSheet();
		DMCTable data = loadCsv(panel, writeCsv("newy.csv", 80, true, true, 3));
		assertTrue(predict(panel, data));
		assertTrue(pc.isCanCalcModel());
		DMField target = pc.getModelMetaData().getTargetFields().get(0);
		Table p = panel.getPredictPTable(0, (byte) 0);
		ModelPerformanceImpl.initPredictPTable(p, target, 0);
		ModelPerformance mp = ModelPerformanceImpl.calcModelPerformance(p, target,
				pc.getModelMetaData().getAccuracySetting());
		assertTrue("AUC " + mp.getAUC(), mp.getAUC().doubleValue() > 0.8);
	}

	/**
	 * Page 3 typed in the page field, then a click on the header of the predicted values: the
	 * sort shows the highest values on page 1, and the page field says so.
	 */
	@Test
	public void sortShowsFirstPage() throws Exception {
		final PanelPredict panel = openSheet();
		DMCTable data = loadCsv(panel, writeCsv("new3.csv", 75, false, true, 4));
		assertTrue(predict(panel, data));
		final TablePredict table = panel.getTablePredict();
		final JTextField pageField = findPageField(panel);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				pageField.setText("3");
				pageField.postActionEvent();
			}
		});
		assertEquals(3, table.getCurrentPage());
		assertEquals(15, table.getRowCount());
		double max = 0;
		Sequence p = DMUtils.getFixCol(data, "P_y");
		for (int i = 1; i <= p.length(); i++) {
			max = Math.max(max, ((Number) p.get(i)).doubleValue());
		}
		// The sort's progress dialog runs on the event thread and closes itself.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				table.tableHeaderClicked(0);
			}
		});
		final Object[] first = new Object[2];
		long end = System.currentTimeMillis() + 20000;
		do {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					first[0] = table.getRowCount() > 0 ? table.getRowDataArray(0)[0] : null;
					first[1] = pageField.getText();
				}
			});
		} while (!Double.valueOf(max).equals(first[0]) && System.currentTimeMillis() < end);
		assertEquals(Double.valueOf(max), first[0]);
		assertEquals("1", first[1]);
	}

	/**
	 * Export to CSV with labels: every row with its predicted value and the label that the
	 * threshold gives it.
	 */
	@Test
	public void exportWritesLabels() throws Exception {
		PanelPredict panel = openSheet();
		DMCTable data = loadCsv(panel, writeCsv("new4.csv", 45, false, true, 5));
		assertTrue(predict(panel, data));
		// OK in the batch options with labels on; the panel then shows the label column.
		pc.setThreshold(0.5);
		panel.getTablePredict().outputLabelChanged();
		File f = new File(tmp.getRoot(), "result.csv");
		ExportOpt opt = new ExportOpt();
		opt.setFieldNames(panel.getExportFieldNames());
		panel.writeText(f, "tcq", opt);
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals(46, lines.size());
		assertEquals("\"P_y\",\"P_y_LABEL\",\"x1\",\"x2\",\"c\"", lines.get(0));
		for (String line : lines.subList(1, lines.size())) {
			String[] v = line.split(",");
			assertEquals(line, Double.parseDouble(v[0]) >= 0.5 ? 1 : 0, Integer.parseInt(v[1]));
		}
	}

	/**
	 * Data without a field the model needs: the prediction says which column is missing and still
	 * predicts every row; data without any of its fields is not predicted.
	 */
	@Test
	public void dataMissingModelFields() throws Exception {
		PanelPredict panel = openSheet();
		DMCTable data = loadCsv(panel, writeCsv("nox2.csv", 20, false, false, 6));
		LOG.setLength(0);
		assertTrue(predict(panel, data));
		assertTrue(LOG.toString(), LOG.indexOf(EngineMessage.get().getMessage("prep.nonCol", "x2")) >= 0);
		Sequence p = DMUtils.getFixCol(data, "P_y");
		for (int i = 1; i <= 20; i++) {
			assertNotNull(p.get(i));
		}

		File other = new File(tmp.getRoot(), "other.csv");
		Files.write(other.toPath(), Arrays.asList("z", "1", "2", "3"));
		data = loadCsv(panel, other);
		LOG.setLength(0);
		assertFalse(predict(panel, data));
		assertTrue(LOG.toString(), LOG.indexOf(IdeMessage.get().getMessage("dialogpredict.preparepredictdataerror")) >= 0);
		assertFalse(panel.getTablePredict().isPredictSuccessLocal());
	}

	/**
	 * Closing the sheet deletes the loaded data and the model's directory.
	 */
	@Test
	public void closeRemovesTempFiles() throws Exception {
		PanelPredict panel = openSheet();
		DMCTable data = loadCsv(panel, writeCsv("new5.csv", 10, false, true, 7));
		assertTrue(predict(panel, data));
		File dataFile = pc.getTempDataFile();
		File modelDir = pc.getModelDir();
		assertTrue(dataFile.exists() && modelDir.exists());
		assertTrue(sheet.close());
		sheet = null;
		assertFalse(dataFile.exists());
		assertFalse(modelDir.exists());
	}

	private static JTextField findPageField(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField) {
				return (JTextField) child;
			}
			if (child instanceof JToolBar) {
				return findPageField((Container) child);
			}
		}
		return null;
	}
}
