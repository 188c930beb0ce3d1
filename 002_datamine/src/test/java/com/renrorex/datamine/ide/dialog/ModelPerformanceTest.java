/*
 * Starts the Python process once for the whole class, since building a model needs it, and stops
 * it after the last test. One test writes a seeded csv, builds a model from it through
 * BuildModelImpl and writes a pcf. It then reads that pcf back, computes AUC and GINI from its
 * prediction table and paints the ROC panel into an offscreen image. The other test needs no
 * server: it checks AUC, KS, lift and recall against figures worked out by hand for a fixed 40-row
 * ranking.
 */
package com.renrorex.datamine.ide.dialog;

import static com.renrorex.datamine.ide.IdeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.IdeTestSupport;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.ide.graph.PanelGraphROC;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.predict.modelevaluation.ModelEvaluation;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.server.impl.BuildModelImpl;
import com.renrorex.datamine.server.impl.ModelPerformanceImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * View>Model performance of a model built on the Python stand-in, and the evaluation measures
 * behind its charts.
 */
public class ModelPerformanceTest {
	/**
	 * Tolerance for every comparison of computed doubles in this class.
	 */
	private static final double EPS = 1e-9;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Swallows every progress message, so model building and pcf writing print nothing.
	 */
	private static final MessageHandler MH = new MessageHandler() {
		public void output(String message) {
		}
	};

	@BeforeClass
	public static void startPython() throws Exception {
		IdeTestSupport.startPython(home(tmp.getRoot(), "serverconfig.xml"));
	}

	@AfterClass
	public static void stopPython() {
		IdeTestSupport.stopPython();
	}

	/**
	 * A model of the 0/1 target y, which follows x1, built as DialogModeling builds it; the path of
	 * its pcf.
	 */
	private static String buildModel() throws Exception {
		// TemporaryFolder.newFile and newFolder throw if the name already exists, so buildModel
		// can run only once per class run.
		File csv = tmp.newFile("train.csv");
		// The fixed seed makes the data, and so the model and its AUC, the same on every run.
		Random r = new Random(7);
		PrintWriter w = new PrintWriter(csv, "UTF-8");
		w.println("x1,x2,c,y");
		for (int i = 0; i < 300; i++) {
			double x1 = r.nextGaussian();
			// y follows x1 plus noise, so the AUC lands between 0.5 and 1; x2 and c are unrelated
			// to y.
			int y = x1 + 0.5 * r.nextGaussian() > 0 ? 1 : 0;
			// c cycles through a, b, c with i % 3, giving the model a categorical column.
			w.println(String.format("%.4f,%.4f,%s,%d", x1, r.nextGaussian(), "abc".substring(i % 3, i % 3 + 1), y));
		}
		// The writer must be closed before the csv is read, or buffered rows are missing.
		w.close();
		DSConfigTxt dsc = csvConfig(csv);
		DMCTable src = new DMCTable(IDEUtils.getDataFilePath("train.mtx"), dsc.calcCursor());
		try {
			ModelConfig mc = modelConfig(src, dsc, "train.mtx", MH);
			ModelMetaData mmd = mc.getModelMetaData();
			mmd.setModelFile("train.pcf");
			mmd.setTempPath(tmp.newFolder("work").getAbsolutePath());
			// Builds the model directly, bypassing any dialog, and fails the test if no
			// PredictConfig comes back.
			PredictConfig pc = BuildModelImpl.buildModel(mc, "buildmodel_ide", new LogInfo(), false);
			assertNotNull(pc);
			pc.getModelMetaData().resetMapValues();
			String pcf = IDEUtils.getDataFilePath(mmd.getModelFile());
			BuildModelImpl.createPcfFile(pc, null, pcf, MH);
			return pcf;
		} finally {
			// The source table is closed even when building fails.
			src.close();
		}
	}

	@Test
	public void performanceOfABuiltModelGivesItsAUCAndDrawsItsROC() throws Exception {
		String pcf = buildModel();
		// PanelModel.dialogModelPerformance and the dialog's calcPerformance
		PredictConfig pc = DMUtils.readPredictConfig(pcf);
		try {
			ModelMetaData mmd = pc.getModelMetaData();
			Table p = pc.getPTable(0, (byte) 0);
			ModelPerformance mp = ModelPerformanceImpl.calcModelPerformance(p, mmd.getTargetFields().get(0),
					mmd.getAccuracySetting());
			double auc = mp.getAUC().doubleValue();
			assertTrue("AUC " + auc, auc > 0.5 && auc < 1);
			// GINI must equal 2·AUC − 1; for example, an AUC of 0.8 gives 0.6.
			assertEquals(2 * auc - 1, mp.getGINI().doubleValue(), EPS);

			PanelGraphROC roc = new PanelGraphROC();
			roc.setData(mp.getRocTable());
			// The panel is never laid out in a window, so its size is set by hand to match the
			// image.
			roc.setSize(400, 300);
			BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setBackground(Color.WHITE);
			roc.paint(g);
			g.dispose();
			// the curve is drawn in colour, the frame and the labels in grey
			int coloured = 0;
			for (int x = 0; x < img.getWidth(); x++) {
				for (int y = 0; y < img.getHeight(); y++) {
					Color c = new Color(img.getRGB(x, y));
					// A grey pixel has nearly equal channels. (200,60,60) differs by 140 and
					// counts as coloured; (128,128,128) differs by 0 and does not.
					if (Math.max(Math.abs(c.getRed() - c.getGreen()), Math.abs(c.getGreen() - c.getBlue())) > 40) {
						coloured++;
					}
				}
			}
			assertTrue("coloured pixels " + coloured, coloured > 300);
		} finally {
			pc.deleteModelDir();
		}
	}

	/**
	 * 40 scores 1..40 whose events are 40, 39, 38 and 20: the rank sums give the AUC, 10 groups
	 * of 4 the KS and 20 groups of 2 the lift and recall.
	 */
	@Test
	public void measuresOfAKnownRanking() {
		// The score column P_1 is i/40, so id 40 ranks highest and id 1 lowest.
		Table t = new Table(new String[] { "id", "P_1", "y" });
		for (int i = 1; i <= 40; i++) {
			t.newLast(new Object[] { i, i / 40.0, i >= 38 || i == 20 ? 1 : 0 });
		}
		// The event ids 38, 39 and 40 hold ranks 38–40, and id 20 holds rank 20.
		ModelEvaluation eval = new ModelEvaluation(t, (byte) 1);
		// (40+39+38+20 - 4*5/2) / (4*36)
		assertEquals(127.0 / 144, DMUtils.calcAUC(eval), EPS);
		// the top group holds 3 of the 4 events and 1 of the 36 others
		assertEquals(0.75 - 1.0 / 36, DMUtils.calcKS(eval), EPS);
		// 40 rows in groups of 2 give 20 groups, numbered from 1 as records.
		Table lr = DMUtils.calcLiftAndRecall(eval);
		assertEquals(20, lr.length());
		// group 2 (scores 37, 38): one event of two against 4 of 40; 3 events in the first 4 rows
		BaseRecord g2 = lr.getRecord(2);
		// Group lift is (1/2) / (4/40) = 0.5 / 0.1 = 5.
		assertEquals(5.0, ((Number) g2.getFieldValue(1)).doubleValue(), EPS);
		// One of the 4 events is found in this group, 1/4 = 0.25.
		assertEquals(0.25, ((Number) g2.getFieldValue(2)).doubleValue(), EPS);
		// Cumulative lift is (3/4) / 0.1 = 7.5.
		assertEquals(7.5, ((Number) g2.getFieldValue(3)).doubleValue(), EPS);
		// Cumulative recall is 3 of 4 events = 0.75.
		assertEquals(0.75, ((Number) g2.getFieldValue(4)).doubleValue(), EPS);
		// group 11 (scores 19, 20) brings the last event: 4 in the first 22 rows
		assertEquals((4.0 / 22) / 0.1, ((Number) lr.getRecord(11).getFieldValue(3)).doubleValue(), EPS);
		// All 4 events are found by group 11, so cumulative recall reaches 1.
		assertEquals(1.0, ((Number) lr.getRecord(11).getFieldValue(4)).doubleValue(), EPS);
		// The last group covers all 40 rows, so its cumulative rate equals the base rate and the
		// lift is 1.
		assertEquals(1.0, ((Number) lr.getRecord(20).getFieldValue(3)).doubleValue(), EPS);
	}
}
