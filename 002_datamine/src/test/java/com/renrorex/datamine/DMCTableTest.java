/*
 * Checks the .mtx data file against a generated csv. writeCsv builds ROWS rows whose values follow
 * formulas of the row number. createTable loads the csv into a DMCTable, sets two column types and
 * one choose flag, and saves the file info. checkRow recomputes the expected values from the id.
 * Each test closes the table and reopens it with load, so every check is made on what the file
 * holds.
 */
package com.renrorex.datamine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.FileCursor;
import com.quatafen.expression.Expression;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The .mtx data file: a csv read through the engine's file cursor is written, closed, reopened,
 * appended to and sorted.
 */
public class DMCTableTest {
	// enough rows that every column spans several blocks
	private static final int ROWS = 3000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File writeCsv() throws Exception {
		File csv = tmp.newFile("data.csv");
		Writer w = new OutputStreamWriter(new FileOutputStream(csv), "UTF-8");
		w.write("id,amount,name,day\n");
		for (int i = 1; i <= ROWS; i++) {
			// Every seventh row gets an empty amount, which checkRow expects back as null; the
			// others are multiples of 0.25, e.g. i=3 gives 111/4.0 = 27.75.
			String amount = i % 7 == 0 ? "" : String.valueOf((i * 37 % 1000) / 4.0);
			// The name is quoted and holds a comma, so it reads back as one field only if the
			// quotes are kept; for i=1 the day is 2021-02-02.
			w.write(i + "," + amount + ",\"name " + i + ", x\"," + String.format("2021-%02d-%02d", i % 12 + 1, i % 28 + 1) + "\n");
		}
		w.close();
		return csv;
	}

	private DMCTable createTable(File csv, String mtx) throws Exception {
		FileCursor cursor = new FileCursor(new FileObject(csv.getAbsolutePath()), 0, -1, null, "tcq", null);
		DMCTable t = new DMCTable(mtx, cursor);
		t.getColumn("amount").setDataType((byte) 11);
		t.getColumn("day").setDataType((byte) 13);
		t.getColumn("name").setChoose(false);
		// Saved after the setters, so the reopened table reads the types and the choose flag that
		// were set above.
		t.saveFileInfo();
		return t;
	}

	private static DMCTable load(String mtx) throws Exception {
		DMCTable t = new DMCTable();
		t.load(mtx);
		return t;
	}

	private static void checkRow(BaseRecord r, int id) {
		assertEquals(Integer.valueOf(id), r.getFieldValue(0));
		if (id % 7 == 0) {
			assertNull(r.getFieldValue(1));
		} else {
			assertEquals(((id * 37 % 1000) / 4.0), ((Number) r.getFieldValue(1)).doubleValue(), 0);
		}
		assertEquals("name " + id + ", x", r.getFieldValue(2));
		// Expected as a java.sql.Date built with the same formula that writeCsv used for the text.
		assertEquals(java.sql.Date.valueOf(String.format("2021-%02d-%02d", id % 12 + 1, id % 28 + 1)), r.getFieldValue(3));
	}

	@Test
	public void reopenedFileGivesBackColumnsAndRows() throws Exception {
		String mtx = new File(tmp.getRoot(), "data.mtx").getAbsolutePath();
		createTable(writeCsv(), mtx).close();

		DMCTable t = load(mtx);
		assertArrayEquals(new String[] { "id", "amount", "name", "day" }, t.getColNames());
		assertEquals(ROWS, t.length());
		assertEquals(11, t.getColumn("amount").getType());
		assertEquals(13, t.getColumn("day").getType());
		assertTrue(t.getColumn("id").isChoose());
		assertFalse(t.getColumn("name").isChoose());
		Table rows = t.fetch(1, ROWS);
		assertEquals(ROWS, rows.length());
		for (int i = 1; i <= ROWS; i++) {
			checkRow(rows.getRecord(i), i);
		}
		// a page in the middle, by name and out of table order
		Table page = t.fetch(new String[] { "name", "id" }, 1500, 3);
		// Page row 2 is row 1501, so the page starts at row 1500; the fields come back in the
		// order asked for, with name first.
		assertEquals("name 1501, x", page.getRecord(2).getFieldValue(0));
		assertEquals(Integer.valueOf(1502), page.getRecord(3).getFieldValue(1));
		t.close();
	}

	@Test
	public void appendedRowsAndColumnsKeepTheOthers() throws Exception {
		String mtx = new File(tmp.getRoot(), "data.mtx").getAbsolutePath();
		DMCTable t = createTable(writeCsv(), mtx);
		// a reader opened before the writes reads the column as it was
		DMCColumnReader before = new DMCColumnReader(t.getColumn("name"));
		// Leaves the reader before the last row, so its next value must be the last name written
		// by writeCsv.
		before.skipRecord(ROWS - 1);

		t.deleteCol("amount");
		Sequence score = new Sequence();
		for (int i = 1; i <= ROWS; i++) {
			// Every fifth score is null; the others pass the int range, e.g. i=3 gives 3000000021,
			// so they must come back as longs.
			score.add(i % 5 == 0 ? null : Long.valueOf(i * 1000000007L));
		}
		t.addCol("score", score);
		DMCTableWriter writer = new DMCTableWriter(t);
		// Values follow the column order after the delete and the add: id, name, day, score.
		writer.add(new Object[] { ROWS + 1, "last", null, 5L });
		writer.finish();
		t.saveFileInfo();
		// The early reader still returns the last csv name and then ends, without the appended
		// row.
		assertEquals("name " + ROWS + ", x", before.next());
		assertFalse(before.hasNext());
		before.finish();
		t.close();

		t = load(mtx);
		assertArrayEquals(new String[] { "id", "name", "day", "score" }, t.getColNames());
		assertEquals(ROWS + 1, t.length());
		Table rows = t.fetch(1, ROWS + 1);
		for (int i = 1; i <= ROWS; i++) {
			BaseRecord r = rows.getRecord(i);
			assertEquals(Integer.valueOf(i), r.getFieldValue(0));
			assertEquals("name " + i + ", x", r.getFieldValue(1));
			// Index 3 is score, since amount was removed and score was appended last.
			assertEquals(i % 5 == 0 ? null : Long.valueOf(i * 1000000007L), r.getFieldValue(3));
		}
		assertArrayEquals(new Object[] { ROWS + 1, "last", null, 5L }, rows.getRecord(ROWS + 1).getFieldValues());
		t.close();
	}

	@Test
	public void sortKeepsRowsTypesAndChooseFlags() throws Exception {
		String mtx = new File(tmp.getRoot(), "data.mtx").getAbsolutePath();
		DMCTable t = createTable(writeCsv(), mtx);
		String sortedFile = new File(tmp.getRoot(), "sorted.mtx").getAbsolutePath();
		DMCTable sorted = t.sort(new Expression[] { new Expression("amount") }, null, sortedFile);
		t.close();
		sorted.close();

		// in place, descending by id
		t = load(sortedFile);
		assertEquals(11, t.getColumn("amount").getType());
		assertFalse(t.getColumn("name").isChoose());
		Table rows = t.fetch(1, ROWS);
		assertEquals(ROWS, rows.length());
		ArrayList<Integer> seen = new ArrayList<Integer>();
		double last = Double.NEGATIVE_INFINITY;
		for (int i = 1; i <= ROWS; i++) {
			BaseRecord r = rows.getRecord(i);
			int id = (Integer) r.getFieldValue(0);
			checkRow(r, id);
			seen.add(id);
			Object amount = r.getFieldValue(1);
			// A null may only come while last is still negative infinity, that is, before any
			// number.
			if (amount == null) {
				// nulls sort first
				assertEquals(Double.NEGATIVE_INFINITY, last, 0);
			} else {
				assertTrue(((Number) amount).doubleValue() >= last);
				last = ((Number) amount).doubleValue();
			}
		}
		// With ROWS distinct ids, each csv row is still there exactly once after the sort.
		assertEquals(ROWS, new java.util.HashSet<Integer>(seen).size());

		// No output file is given here, and the result is checked by reopening sortedFile.
		DMCTable same = t.sort(new Expression[] { new Expression("id") }, "zo", null);
		same.close();
		t = load(sortedFile);
		assertEquals(13, t.getColumn("day").getType());
		assertFalse(t.getColumn("name").isChoose());
		rows = t.fetch(1, ROWS);
		for (int i = 1; i <= ROWS; i++) {
			// Row i holds id ROWS+1-i: the first row is 3000 and the last is 1.
			checkRow(rows.getRecord(i), ROWS + 1 - i);
		}
		t.close();
	}
}
