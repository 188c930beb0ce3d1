/*
 * Drives the time-series sheet inside one IDE frame that is started once for the class. Each test
 * writes a csv into the class's temporary folder and loads it into a TimeSeriesConfig with its
 * timeline filled. It then opens a SheetTimeSeries for that config on the event thread and reads
 * either the config or the sheet's panel. Forecasts are built by calling the model build directly
 * on the test thread. The panel is then told the build has finished, and the event queue is
 * flushed before the result table is read.
 */
package com.renrorex.datamine.ide;

import static com.renrorex.datamine.ide.IdeTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.util.Variant;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.ide.control.PanelTimeSeries;
import com.renrorex.datamine.ide.control.TableDMField;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.TimeSeriesConfig;
import com.renrorex.datamine.metadata.TimeSeriesMetaData;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.server.impl.TimeSeriesImpl;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The time-series sheet in an IDE whose Python stand-in listens on a free port.
 */
public class SheetTimeSeriesTest {
	/**
	 * One folder serves the whole class, because the IDE home and every csv written by load stay
	 * in it until the class ends.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by all tests; each test's sheet is opened into it.
	 */
	private static MINING frame;

	@BeforeClass
	public static void startIde() throws Exception {
		// Set up before startIde, so the IDE starts against the temporary home and its
		// serverconfig.xml.
		home(tmp.getRoot(), "serverconfig.xml");
		frame = IdeTestSupport.startIde();
	}

	@AfterClass
	public static void stopIde() throws Exception {
		IdeTestSupport.stopIde(frame);
	}

	/**
	 * Rows i of month,sales,cost: the month i from 2020-01 and two series of whole numbers.
	 */
	private static String monthly(int... rows) {
		// Row index i gives the year 2020 + i / 12, the month i % 12 + 1, sales 100 + 5i + 7(i %
		// 3) and cost 40 + (7i) % 13. For example, i = 13 gives 2021-02-01,172,40. Rows are
		// written in the order given, so callers can leave months out or put them out of order.
		StringBuilder sb = new StringBuilder("month,sales,cost\n");
		for (int i : rows) {
			sb.append(String.format("%d-%02d-01,%d,%d\n", 2020 + i / 12, i % 12 + 1, 100 + 5 * i + (i % 3) * 7, 40 + i * 7 % 13));
		}
		return sb.toString();
	}

	/**
	 * Holds indexes 0 to n - 1, so monthly(range(24)) is 2020-01 to 2021-12 with no gaps.
	 */
	private static int[] range(int n) {
		int[] rows = new int[n];
		for (int i = 0; i < n; i++) {
			rows[i] = i;
		}
		return rows;
	}

	/**
	 * The time series of a csv file as File>Time series loads it; a null timeline is the auto
	 * timeline.
	 */
	private static TimeSeriesConfig load(String name, String text, String timeline) throws Exception {
		// The name also names the mtx data file and the tsm model file, and tmp.newFile throws if
		// the file already exists, so each test needs a name no other test in the class uses.
		File csv = tmp.newFile(name + ".csv");
		FileWriter w = new FileWriter(csv);
		w.write(text);
		w.close();
		DSConfigTxt dsc = csvConfig(csv);
		ICursor cursor = dsc.calcCursor();
		TimeSeriesConfig tsc = new TimeSeriesConfig();
		tsc.setSrcFilePath(name + ".mtx");
		tsc.setSrcData(new DMCTable(new File(IDEUtils.getDataDir(), name + ".mtx").getAbsolutePath(), cursor));
		TimeSeriesMetaData tsmd = tsc.getTimeSeriesMetaData();
		// The timeline is set before fillTimeline, which inserts the missing timeline values. With
		// no timeline column the step is 1; otherwise getTimelineStep derives the step from the
		// column.
		tsmd.setTimeline(timeline);
		DMUtils.fillTimeline(tsc, timeline == null ? 1 : DMUtils.getTimelineStep(tsc.getSrcData().getCol(timeline), timeline));
		tsmd.setDSConfig(dsc);
		tsmd.setModelFile(name + ".tsm");
		return tsc;
	}

	/**
	 * Runs what the forecast dialog's worker runs for the sheet and returns the panel's table of
	 * results.
	 */
	private static JTableEx forecast(SheetTimeSeries sheet, TimeSeriesConfig tsc) throws Exception {
		PanelTimeSeries panel = panel(sheet);
		// load does not set a target, so the target must come from opening the sheet, and the
		// panel must report that it can predict.
		assertNotNull(tsc.getTimeSeriesMetaData().getTargetSeriesName());
		assertTrue(panel.canPredict());
		panel.cleanPredictResult();
		TimeSeriesMetaData tsmd = tsc.getTimeSeriesMetaData();
		LogInfo logInfo = new LogInfo();
		logInfo.setLogFile(IDEUtils.createTempFile("log_", "log"));
		tsmd.setTempPath(IDEUtils.getTmpDir().getAbsolutePath());
		// Built synchronously on the test thread into the data directory's tsm file, with a fresh
		// log file and the IDE temp directory as the work path.
		TimeSeriesImpl.buildModel(tsc, IDEUtils.getDataFilePath(tsmd.getModelFile()), "timeseries_ide", logInfo);
		panel.predictFinished();
		// predictFinished may queue table updates on the event thread; an empty invokeAndWait
		// returns only after those queued events have run.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		// The field table is skipped, so the table found is the one holding the results.
		return find(panel, JTableEx.class, t -> !(t instanceof TableDMField));
	}

	private static SheetTimeSeries open(final String path, final TimeSeriesConfig tsc) throws Exception {
		final AtomicReference<SheetTimeSeries> ref = new AtomicReference<SheetTimeSeries>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// A .tcf path takes the two-argument constructor, which is used when reopening a
				// saved config; any other path takes the three-argument one with null.
				SheetTimeSeries sheet = path.endsWith(".tcf") ? new SheetTimeSeries(path, tsc)
						: new SheetTimeSeries(path, tsc, null);
				frame.openSheet(null, sheet);
				ref.set(sheet);
			}
		});
		// The sheet is made and opened on the event thread, and the reference carries it back once
		// invokeAndWait returns.
		return ref.get();
	}

	private static PanelTimeSeries panel(SheetTimeSeries sheet) {
		return find(sheet.getContentPane(), PanelTimeSeries.class, p -> true);
	}

	@Test(timeout = 120000)
	public void monthlySeriesForecastsRequestedSteps() throws Exception {
		// The 24 months end at 2021-12, so steps 1, 2 and 3 give one row each for 2022-01, 2022-02
		// and 2022-03. Row 2, column 1 holds the third of these.
		TimeSeriesConfig tsc = load("sales", monthly(range(24)), "month");
		tsc.getTimeSeriesMetaData().setPredictSteps(new int[] { 1, 2, 3 });
		JTableEx result = forecast(open("sales", tsc), tsc);
		assertEquals(3, result.getRowCount());
		assertEquals("2022-03-01", result.getValueAt(2, 1));
		assertNotNull(result.getValueAt(2, 2));
	}

	@Test(timeout = 120000)
	public void autoTimelineForecastsAfterTheLastRow() throws Exception {
		// Ten rows with no timeline column; for step 2 the asserted timeline label is 12, two past
		// the tenth row.
		TimeSeriesConfig tsc = load("units", "units\n30\n35\n40\n45\n38\n43\n48\n53\n46\n51\n", null);
		tsc.getTimeSeriesMetaData().setPredictSteps(new int[] { 2 });
		JTableEx result = forecast(open("units", tsc), tsc);
		assertEquals(1, result.getRowCount());
		assertEquals("12", result.getValueAt(0, 1));
		assertNotNull(result.getValueAt(0, 2));
	}

	@Test
	public void missingMonthsAreFilledInTimelineOrder() throws Exception {
		// 2020-03 comes last and 2020-05 is missing.
		TimeSeriesConfig tsc = load("gaps", monthly(0, 1, 3, 5, 6, 2), "month");
		// The rows 0, 1, 3, 5, 6 and 2 are January, February, April, June, July and March. After
		// filling, the column runs from January to July in order, seven entries in all, with May
		// at 1-based position 5 and no sales value.
		Sequence months = tsc.getSrcData().getCol("month");
		Sequence sales = tsc.getSrcData().getCol("sales");
		assertEquals(7, months.length());
		assertEquals("2020-05-01", Variant.toString(months.get(5)));
		assertNull(sales.get(5));
		assertEquals("2020-07-01", Variant.toString(months.get(7)));
	}

	@Test
	public void stepsAreReadAscendingAndBadStepsKeepTheLast() throws Exception {
		final TimeSeriesConfig tsc = load("steps", monthly(range(6)), "month");
		final PanelTimeSeries panel = panel(open("steps", tsc));
		final JTextField steps = find(panel, JTextField.class,
				f -> IdeMessage.get().getMessage("paneltimeseries.stepstip").equals(f.getToolTipText()));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The first text comes out sorted with the duplicate 6 dropped, giving {2, 6}. The
				// second text holds 0, is not taken, and the steps stay {2, 6}.
				steps.setText("6, 2,6");
				panel.saveTimeSeriesConfig();
				steps.setText("0,3");
				panel.saveTimeSeriesConfig();
			}
		});
		assertArrayEquals(new int[] { 2, 6 }, tsc.getTimeSeriesMetaData().getPredictSteps());
	}

	@Test(timeout = 120000)
	public void savedTcfReopensWithTargetAndTimeline() throws Exception {
		final SheetTimeSeries sheet = open("costs", load("costs", monthly(range(24)), "month"));
		final String path = new File(IDEUtils.getDataDir(), "costs.tcf").getAbsolutePath();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// sales is not the default target, which is the last column.
				TableDMField fields = find(sheet.getContentPane(), TableDMField.class, t -> true);
				fields.selectRow(fields.getRowByName("sales"));
				// Runs sheet command 105 while sales is selected; the config read back from the
				// file is then asserted to hold sales as its target.
				sheet.executeCmd((short) 105);
				sheet.changeFileName(path);
				assertTrue(sheet.save());
			}
		});
		// Read from disk into a new config; opening it takes the .tcf branch of open.
		TimeSeriesConfig tsc = DMUtils.readTimeSeriesConfig(path);
		open(path, tsc);
		TimeSeriesMetaData tsmd = tsc.getTimeSeriesMetaData();
		assertEquals("sales", tsmd.getTargetSeriesName());
		assertEquals("month", tsmd.getTimeline());
	}
}
