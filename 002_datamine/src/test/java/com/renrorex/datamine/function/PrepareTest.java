/*
 * Builds a synthetic data set with fixed missing-value patterns and loads it into a .mtx table. It
 * then runs field pretreatment and DMUtils.prepare on it and checks each derived column in the
 * result table, row by row, against those same patterns. The preparation record is then passed
 * through Java serialization and replayed with reprepare on freshly written rows that lack the
 * target column. The replay runs twice: once on a data-file table and once on an in-memory Table.
 * Each prepared input column must then equal the training output. ConfigOptions.iParallelNumber is
 * a shared static that the replay raises to 3 and the finally block sets back to 1.
 */
package com.renrorex.datamine.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.FileCursor;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMTable;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.server.MessageHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Model data with a numeric target, a skewed number, two categorical columns, two dates and
 * missing values goes through DMUtils.prepare; the same rows prepared for prediction from the
 * saved preparation record (DMUtils.reprepare, data file and table, several threads) give the same
 * prepared values.
 */
public class PrepareTest {
	/**
	 * With cityOf, rows 1..1200 cover cities 0 to 11. Row 1200 gives 1200/100 % 12 = 0, so city 0
	 * gets rows 1-99 plus row 1200.
	 */
	private static final int ROWS = 1200;
	private static final String[] NAMES = { "id", "amount", "color", "city", "start", "day", "y" };
	/**
	 * Type codes are matched to NAMES by index, and fields() copies them across unchanged.
	 */
	private static final byte[] TYPES = { 20, 11, 3, 3, 13, 13, 11 };
	private static final String[] COLORS = { "red", "green", "blue", "grey" };
	/**
	 * Discards every message so the prepare and reprepare calls run silently.
	 */
	private static final MessageHandler MH = new MessageHandler() {
		public void output(String msg) {
		}
	};

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The missing patterns overlap on some rows. Row 13 has 13 % 10 = 3 and 13 % 13 = 0 but 13 %
	 * 17 = 13, so it lacks amount and color but not day, and MVP must be 2 there.
	 */
	private static boolean amountMissing(int i) {
		return i % 10 == 3;
	}

	private static boolean colorMissing(int i) {
		return i % 13 == 0;
	}

	private static boolean dayMissing(int i) {
		return i % 17 == 5;
	}

	// blocks of 100 rows, so that every city has all colours and amounts
	private static int cityOf(int i) {
		return i / 100 % 12;
	}

	/**
	 * The same ROWS rows are written with or without the y column, so training and prediction
	 * files differ only in the target and can be compared row for row.
	 */
	private File writeCsv(String name, boolean withTarget) throws Exception {
		File csv = tmp.newFile(name);
		Writer w = new OutputStreamWriter(new FileOutputStream(csv), "UTF-8");
		w.write("id,amount,color,city,start,day" + (withTarget ? ",y" : "") + "\n");
		java.util.Calendar cal = java.util.Calendar.getInstance();
		// Example for row 1: (7 % 100) / 15 = 0.4667 gives exp 1.5947, rounded to 1.59. The
		// exponent only reaches 99/15 = 6.6 at most.
		for (int i = 1; i <= ROWS; i++) {
			// amount grows exponentially over its range, so it is skewed to the right
			double amount = Math.round(Math.exp((i * 7 % 100) / 15.0) * 100) / 100.0;
			// COLORS[i % 4], so i % 4 == 2 is "blue", which becomes category 0 after sorting.
			int color = i % 4;
			int city = cityOf(i);
			// clear() removes the time of day and any earlier state before the base date is set,
			// so both dates depend only on i.
			cal.clear();
			cal.set(2021, 0, 1);
			cal.add(java.util.Calendar.DAY_OF_MONTH, i);
			String day = String.format("%tF", cal);
			// start lies i % 30 days before day, so DI_start_day of row 29 is 29.
			cal.add(java.util.Calendar.DAY_OF_MONTH, -(i % 30));
			String start = String.format("%tF", cal);
			// The city term adds 0.5 per city. The amount and colour terms repeat every 100 rows,
			// so the per-city target means rise with the city number, which the Smooth_city check
			// relies on.
			double y = 5 + amount / 50 + color * 2 + city * 0.5 + (i * 13 % 7) / 7.0;
			// Missing values are written as empty fields. City is written as "c" plus its number,
			// so it is read as text.
			w.write(i + "," + (amountMissing(i) ? "" : String.valueOf(amount)) + ","
					+ (colorMissing(i) ? "" : COLORS[color]) + ",c" + city + "," + start + ","
					+ (dayMissing(i) ? "" : day) + (withTarget ? "," + y : "") + "\n");
		}
		w.close();
		return csv;
	}

	/**
	 * The .mtx file goes into the temporary folder next to the CSV. saveFileInfo is called before
	 * the table is returned.
	 */
	private DMCTable mtx(File csv, String name) throws Exception {
		FileCursor cursor = new FileCursor(new FileObject(csv.getAbsolutePath()), 0, -1, null, "tcq", null);
		DMCTable t = new DMCTable(new File(tmp.getRoot(), name).getAbsolutePath(), cursor);
		t.saveFileInfo();
		return t;
	}

	/**
	 * Creates one DMField per column, and only the last one, y, is marked as the target.
	 */
	private static ArrayList<DMField> fields() {
		ArrayList<DMField> fields = new ArrayList<DMField>();
		for (int i = 0; i < NAMES.length; i++) {
			DMField f = new DMField();
			f.setVarName(NAMES[i]);
			f.setDataType(TYPES[i]);
			f.setTarget(i == NAMES.length - 1);
			fields.add(f);
		}
		return fields;
	}

	/**
	 * Each replay gets its own deserialised record, so the result table that reprepare sets on one
	 * copy does not touch P or the other copy.
	 */
	private static PrepRecord copy(PrepRecord P) throws Exception {
		// as a model file keeps it
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(P);
		oos.close();
		return (PrepRecord) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
	}

	/**
	 * Numbers are compared as doubles within 1e-9, so an Integer and a Double of the same value
	 * match. Any other values must be equal. Rows are 1-based.
	 */
	private static void assertSameColumn(String cn, Sequence expected, Sequence actual) {
		assertNotNull(cn, actual);
		assertEquals(cn, expected.length(), actual.length());
		for (int i = 1; i <= expected.length(); i++) {
			Object e = expected.get(i);
			Object a = actual.get(i);
			if (e instanceof Number && a instanceof Number) {
				assertEquals(cn + " row " + i, ((Number) e).doubleValue(), ((Number) a).doubleValue(), 1e-9);
			} else {
				assertEquals(cn + " row " + i, e, a);
			}
		}
	}

	@Test
	public void predictionPreparesRowsAsTrainingDid() throws Exception {
		DMCTable data = mtx(writeCsv("train.csv", true), "train.mtx");
		ArrayList<DMField> fields = fields();
		// The category check below depends on pretreatment having filled the list values of color.
		assertTrue(DMUtils.pretreatFieldList(data, fields, MH));
		// the categories became their positions in the sorted category list
		assertEquals(Arrays.asList((Object) "blue", "green", "grey", "red"),
				Arrays.asList(fields.get(2).getListValues().toArray()));

		File model = tmp.newFolder("model");
		ModelMetaData mmd = new ModelMetaData();
		mmd.setFieldList(fields);
		mmd.setModelFieldNames(new ArrayList<String>(Arrays.asList(NAMES)));
		mmd.setPrepareDataPath(new File(tmp.getRoot(), "prepare.csv").getAbsolutePath());
		mmd.setPrepareTempDir(tmp.newFolder("prepare").getAbsolutePath());
		// The impute directory under the model folder is passed again to both reprepare calls
		// through mmd.getImputeDir().
		mmd.setImputeDir(new File(model, "impute").getAbsolutePath());
		mmd.setIntelligenceImpute(false);
		mmd.setParallelNumber(2);
		Object result = DMUtils.prepare(mmd, data, MH, "prepare-test", fields.get(NAMES.length - 1));
		PrepRecord P = ((PrepInfo) result).getPrepInfo();
		DMCTable res = P.getResTable();

		// missing indicators, one per column with missing values, and their row count
		Sequence amountMI = res.getCol("MI_amount");
		// MVP counts the missing cells of a row, for example 2 for row 13.
		Sequence mvp = res.getCol("MVP");
		for (int i = 1; i <= ROWS; i++) {
			assertEquals(amountMissing(i) ? 1 : 0, ((Number) amountMI.get(i)).intValue());
			int missing = (amountMissing(i) ? 1 : 0) + (colorMissing(i) ? 1 : 0) + (dayMissing(i) ? 1 : 0);
			assertEquals(missing, ((Number) mvp.get(i)).intValue());
		}
		assertNotNull(res.getCol("MI_color"));
		assertNotNull(res.getCol("MI_day"));
		// the skewed number is converted by its logarithm
		assertNull(res.getCol("amount"));
		// The log-transformed amount must have an absolute skewness below 1.
		assertTrue(Math.abs(Skew.skew(res.getCol("Ln_amount"))) < 1.0);
		// few colours: an indicator per colour (blue is 0) and one for the missing ones
		Sequence blue = res.getCol("BI_color_0");
		Sequence noColor = res.getCol("BI_color_-1");
		for (int i = 1; i <= ROWS; i++) {
			// Rows with a missing colour are 0 in every colour indicator and 1 only in
			// BI_color_-1.
			assertEquals(!colorMissing(i) && i % 4 == 2 ? 1 : 0, ((Number) blue.get(i)).intValue());
			assertEquals(colorMissing(i) ? 1 : 0, ((Number) noColor.get(i)).intValue());
		}
		// many cities: one column of the target smoothed per city, rising with the city's target
		Sequence city = res.getCol("Smooth_city");
		HashMap<Integer, Double> byCity = new HashMap<Integer, Double>();
		for (int i = 1; i <= ROWS; i++) {
			double v = ((Number) city.get(i)).doubleValue();
			// put returns the value stored earlier for the same city, so every row of a city must
			// carry one value.
			Double seen = byCity.put(cityOf(i), v);
			if (seen != null) {
				assertEquals(seen.doubleValue(), v, 1e-12);
			}
		}
		// The comparison is strict from city 0 up to city 11.
		for (int c = 1; c < 12; c++) {
			assertTrue(byCity.get(c) > byCity.get(c - 1));
		}
		// the parts of the dates that vary, and the days between the two dates
		assertNotNull(res.getCol("Year_day"));
		assertNotNull(res.getCol("Month_start"));
		// The dates carry no time of day, so no hour column is derived.
		assertNull(res.getCol("Hour_day"));
		Sequence interval = res.getCol("DI_start_day");
		// Row 29 has a day (29 % 17 = 12) and an interval of 29 % 30 = 29 days. The tolerance is
		// 0.05.
		assertEquals(29.0, ((Number) interval.get(29)).doubleValue(), 0.05);

		ArrayList<String> prepared = P.getPreparedCols();
		// Leaves out the last prepared column, and the first six fields exclude the target y.
		List<String> inputs = prepared.subList(0, prepared.size() - 1);
		ArrayList<DMField> inputFields = new ArrayList<DMField>(fields.subList(0, NAMES.length - 1));

		// prediction on the data file, as the model file keeps the record
		ConfigOptions.iParallelNumber = 3;
		try {
			DMCTable pred = mtx(writeCsv("predict.csv", false), "predict.mtx");
			// The data-file variant takes the message handler, unlike the Table variant below.
			assertTrue(DMUtils.repretreatFieldList(pred, inputFields, MH));
			PrepRecord P2 = copy(P);
			DMUtils.reprepare(pred, new File(tmp.getRoot(), "out.csv").getAbsolutePath(), P2, true, false,
					tmp.newFolder("predict").getAbsolutePath(), mmd.getImputeDir(), "reprepare-test", MH, 1, 1, null,
					0);
			DMCTable res2 = P2.getResTable();
			for (String cn : inputs) {
				assertSameColumn(cn, res.getCol(cn), res2.getCol(cn));
			}

			// and on a table
			DMCTable raw = mtx(writeCsv("predict2.csv", false), "predict2.mtx");
			// Loads every row into memory. The result of this replay is read through getResTable2
			// and getCol2.
			Table t = raw.fetch(1, ROWS);
			assertTrue(DMUtils.repretreatFieldList(t, inputFields));
			PrepRecord P3 = copy(P);
			DMUtils.reprepare(t, new File(tmp.getRoot(), "out2.csv").getAbsolutePath(), P3, true, false,
					tmp.newFolder("predict2").getAbsolutePath(), mmd.getImputeDir(), "reprepare-test2", MH, null, 0);
			DMTable res3 = P3.getResTable2();
			for (String cn : inputs) {
				assertSameColumn(cn, res.getCol(cn), res3.getCol2(cn));
			}
			pred.close();
			raw.close();
		} finally {
			// Runs even when an assertion fails, so the raised parallel count does not leak out of
			// this test.
			ConfigOptions.iParallelNumber = 1;
		}
		res.close();
		data.close();
	}
}
