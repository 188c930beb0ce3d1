/*
 * Writes an eight-row CSV, loads it into a .mtx table and builds its model config with
 * IdeTestSupport. Three tests then run on that config. One computes full field statistics and
 * compares counts, means, medians, frequencies and grouped values with figures worked by hand. One
 * exports a data-quality PDF and reads the text of its first page back with iText. One exports a
 * data-exploration workbook and reads its cells back with POI. src is created in loadModel and
 * closed after each test by closeData.
 */
package com.renrorex.datamine.ide;

import static com.renrorex.datamine.ide.IdeTestSupport.modelConfig;
import static com.renrorex.datamine.ide.IdeTestSupport.csvConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DataQuality;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.impl.DataQualityImpl;
import com.renrorex.datamine.server.impl.FieldStatisticsImpl;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exploring a small table: full statistics as PanelModel computes them, against values worked by
 * hand, and the data-quality (PDF) and data-exploration (xlsx) exports as SheetModel writes them.
 */
public class ExploreDataTest {
	private static final double EPS = 1e-9;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set by loadModel and closed in closeData; it stays null if a test fails before loading.
	 */
	private DMCTable src;

	private static final MessageHandler MH = new MessageHandler() {
		public void output(String message) {
		}
	};

	@After
	public void closeData() throws Exception {
		if (src != null) {
			src.close();
		}
	}

	/**
	 * Eight rows: an ID, a count (age), a category with one missing value (city), a number with
	 * one missing value (income), the 0/1 target churn and a date (joined).
	 */
	private ModelConfig loadModel() throws Exception {
		File csv = tmp.newFile("bank.csv");
		PrintWriter w = new PrintWriter(csv, "UTF-8");
		w.println("id,age,city,income,churn,joined");
		w.println("1,25,a,1.5,0,2020-01-10");
		w.println("2,35,b,2.5,1,2020-02-11");
		w.println("3,45,a,3.5,0,2020-03-12");
		w.println("4,55,c,4.5,1,2020-01-13");
		w.println("5,25,a,,0,2020-02-14");
		w.println("6,35,b,6.5,0,2020-03-15");
		w.println("7,45,a,7.5,1,2020-01-16");
		w.println("8,55,,8.5,0,2020-02-17");
		w.close();
		DSConfigTxt dsc = csvConfig(csv);
		src = new DMCTable(new File(tmp.getRoot(), "bank.mtx").getAbsolutePath(), dsc.calcCursor());
		return modelConfig(src, dsc, "bank.mtx", MH);
	}

	/**
	 * What PanelModel.fullStatistics computes: the target first, on a copy of the metadata, the
	 * results written back into the fields.
	 */
	private static void fullStatistics(ModelConfig mc) throws Exception {
		// The target name comes first in cols, followed by every other field in list order without
		// duplicates. The statistics run on a deep clone of the metadata. Type, list values,
		// statistics and result-table column names are then copied back into mc's fields by name.
		ModelMetaData mmd = mc.getModelMetaData();
		String targetName = mmd.getTargetFields().get(0).getVarName();
		List<String> cols = new ArrayList<String>();
		cols.add(targetName);
		for (DMField f : mmd.getFieldList()) {
			if (!cols.contains(f.getVarName())) {
				cols.add(f.getVarName());
			}
		}
		ModelConfig copy = new ModelConfig();
		copy.set(mc);
		copy.setModelMetaData(mmd.deepClone());
		copy.setSrcData(mc.getSrcData());
		List<DMField> result = FieldStatisticsImpl.fieldStatistics(copy, cols, ConfigOptions.iMaxRowCount.intValue(),
				copy.getMessageHandler(), copy.getModelMetaData().getDMField(targetName));
		for (DMField f : result) {
			DMField field = mmd.getDMField(f.getVarName());
			field.setDataType(f.getDataType());
			field.setListValues(f.getListValues());
			field.setFieldStatistics(f.getFieldStatistics());
			field.setTableRTColNames(f.getTableRTColNames());
		}
	}

	/**
	 * Returns the first record whose first field equals cat, where null matches a null value, and
	 * fails with an AssertionError naming the table otherwise.
	 */
	private static BaseRecord row(Table t, Object cat) {
		for (int i = 1; i <= t.length(); i++) {
			Object v = t.getRecord(i).getFieldValue(0);
			if (cat == null ? v == null : cat.equals(v)) {
				return t.getRecord(i);
			}
		}
		throw new AssertionError("no row " + cat + " in " + t);
	}

	private static double num(Object o) {
		return ((Number) o).doubleValue();
	}

	@Test
	public void fullStatisticsGiveHandWorkedCountsMeansAndFrequencies() throws Exception {
		ModelConfig mc = loadModel();
		fullStatistics(mc);
		ModelMetaData mmd = mc.getModelMetaData();
		DMField age = mmd.getDMField("age");
		DMField city = mmd.getDMField("city");
		DMField income = mmd.getDMField("income");
		DMField churn = mmd.getDMField("churn");
		// These type codes are the ones detected from the CSV. churn is marked as the target by
		// initTargetAndIDField.
		assertEquals(20, mmd.getDMField("id").getDataType());
		assertEquals(12, age.getDataType());
		assertEquals(3, city.getDataType());
		assertEquals(11, income.getDataType());
		assertEquals(1, churn.getDataType());
		assertTrue(churn.isTarget());

		// income: seven values 1.5 .. 8.5 without 5.5, one missing of eight
		assertEquals(34.5 / 7, num(income.getAvg()), EPS);
		assertEquals(0.125, income.getMiss(), EPS);
		assertEquals(1.5, num(income.getMin()), EPS);
		assertEquals(8.5, num(income.getMax()), EPS);
		assertEquals(4.5, num(income.getMedian()), EPS);
		// age: a count, its mean 40 kept whole
		assertEquals(40, num(age.getAvg()), EPS);
		assertEquals(0.0, age.getMiss(), EPS);
		// city: a four times, b twice, c and the missing value once each
		assertEquals(0.125, city.getMiss(), EPS);
		Table freq = city.getGraphData();
		// There are four frequency records: a, b, c and the missing value.
		assertEquals(4, freq.length());
		assertEquals("a", freq.getRecord(1).getFieldValue(0));
		assertEquals(4, num(freq.getRecord(1).getFieldValue(1)), 0);
		assertEquals("b", freq.getRecord(2).getFieldValue(0));
		assertEquals(2, num(freq.getRecord(2).getFieldValue(1)), 0);

		// city against churn (1 is the event): a has 1 of 4, b 1 of 2, c 1 of 1; 3 of 8 in all
		Table byTarget = city.getGroupTargetFrequencyTable();
		BaseRecord a = row(byTarget, "a");
		assertEquals(4, num(a.getFieldValue(1)), 0);
		assertEquals(1, num(a.getFieldValue(2)), 0);
		assertEquals(0.25, num(a.getFieldValue(3)), EPS);
		// Field 4 is the group's rate over the overall rate: 0.25 / 0.375 = 2/3 for a.
		assertEquals(0.25 / (3.0 / 8), num(a.getFieldValue(4)), EPS);
		assertEquals(1.0, num(row(byTarget, "c").getFieldValue(3)), EPS);
		BaseRecord all = city.getGroupTargetFrequencyAllRecord();
		assertEquals(8, num(all.getFieldValue(1)), 0);
		assertEquals(3, num(all.getFieldValue(2)), 0);

		// income by churn: 2.5, 4.5, 7.5 for 1; 1.5, 3.5, 6.5, 8.5 and the missing one for 0
		Table desc = income.getGroupDescStatisticsTable();
		int c1 = desc.dataStruct().getFieldIndex("1");
		int c0 = desc.dataStruct().getFieldIndex("0");
		// Record 2 holds the means: churn 1 has (2.5+4.5+7.5) / 3 = 14.5/3, and churn 0 has
		// (1.5+3.5+6.5+8.5) / 4 = 5.0.
		assertEquals(14.5 / 3, num(desc.getRecord(2).getFieldValue(c1)), EPS);
		assertEquals(5.0, num(desc.getRecord(2).getFieldValue(c0)), EPS);
		// Record 1 of churn 0 is its missing share: 1 of its 5 rows.
		assertEquals(0.2, num(desc.getRecord(1).getFieldValue(c0)), EPS);
		// The value 3 matches the three churn-1 incomes.
		assertEquals(3, num(desc.getRecord(12).getFieldValue(c1)), 0);
		// income in ConfigOptions.iNumberCategoryCount bins from 1.5 to 8.5 holds all seven values
		Table bins = income.getGraphData();
		assertEquals(ConfigOptions.iNumberCategoryCount.intValue() + 1, bins.length());
		int total = 0;
		// The missing income falls in no bin, so the counts add up to 7, not 8.
		for (int i = 1; i <= bins.length(); i++) {
			total += ((Number) bins.getRecord(i).getFieldValue(1)).intValue();
		}
		assertEquals(7, total);
	}

	@Test
	public void dataQualityReportIsAPdfThatStartsWithTheDataSummary() throws Exception {
		ModelConfig mc = loadModel();
		// SheetModel.exportPdfReport
		DataQuality dq = DataQualityImpl.calcDataQuality(mc, ConfigOptions.iMaxRowCount);
		File pdf = new File(tmp.getRoot(), "quality.pdf");
		new DataQualityExporter().export(pdf.getAbsolutePath(), dq);

		PdfReader reader = new PdfReader(pdf.getAbsolutePath());
		try {
			// Only page 1 is read, and each extracted line is trimmed before comparison.
			String text = PdfTextExtractor.getTextFromPage(reader, 1);
			String[] lines = text.split("\n");
			assertEquals("The data has 6 variables and 8 records. Target variable: churn. ID variable: id.", lines[0].trim());
			assertEquals("Number of ID values: 8.", lines[1].trim());
			// id, age, income and the date joined are not categories; income's 12.5% missing lies in
			// 10% to 30%
			assertTrue(text, text.contains("10% to 30% 1 25%"));
		} finally {
			reader.close();
		}
	}

	@Test
	public void dataExplorationIsAWorkbookWithTheStatisticsOfEachVariable() throws Exception {
		ModelConfig mc = loadModel();
		fullStatistics(mc);
		// SheetModel.exportDataExploration once the statistics are complete
		File xlsx = new File(tmp.getRoot(), "exploration.xlsx");
		new DataExplorationExporter().export(xlsx.getAbsolutePath(), mc.getModelMetaData(), null);

		// The row and cell indexes used below are 0-based. Row 2 holds income with its name in
		// cell 1, then min in cell 2, mean in cell 5, max in cell 7 and missing share in cell 8.
		XSSFWorkbook wb = new XSSFWorkbook(xlsx);
		try {
			XSSFSheet sheet = wb.getSheet("Variables");
			assertEquals("1.Numerical Variable:", sheet.getRow(0).getCell(0).getStringCellValue());
			XSSFRow income = sheet.getRow(2);
			assertEquals("income", income.getCell(1).getStringCellValue());
			assertEquals(1.5, income.getCell(2).getNumericCellValue(), EPS);
			assertEquals(34.5 / 7, income.getCell(5).getNumericCellValue(), EPS);
			assertEquals(8.5, income.getCell(7).getNumericCellValue(), EPS);
			assertEquals(0.125, income.getCell(8).getNumericCellValue(), EPS);
			// churn takes only the values 0 and 1.
			assertNotNull(wb.getSheet("With Binary Target Variable"));
		} finally {
			wb.close();
		}
	}
}
