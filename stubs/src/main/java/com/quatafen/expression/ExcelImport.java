// Stand-in for the engine's Excel import (f.xlsimport): only what this project's expressions use.
package com.quatafen.expression;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.MemoryCursor;
import com.quatafen.util.Variant;

/**
 * file(path).xlsimport@opt(;sheet,start:end) through Apache POI (xls and xlsx). sheet is a 1-based
 * index or a sheet name (default 1); rows start..end are 1-based and inclusive, start below 1 means
 * the first row and a missing end the last one. Rows that are absent or blank are skipped. Option
 * t: the first row read holds the field names (a blank name becomes _n); otherwise fields are
 * _1, _2, ... Option c returns a MemoryCursor over the table instead of the table. Cell values:
 * whole numbers Integer or Long, other numbers Double, date cells java.sql.Date (whole days) or
 * Timestamp, text String (empty text null), booleans Boolean, formulas their cached result.
 */
final class ExcelImport {
	private ExcelImport() {
	}

	static Object read(FileObject fo, IParam param, String opt, Context ctx) {
		Object sheetId = 1;
		int start = 1, end = Integer.MAX_VALUE;
		if (param != null) {
			if (param.getType() != ';' || param.getSub(0) != null) {
				throw new RQException("Expression: xlsimport with a field list is not supported");
			}
			IParam rest = param.getSub(1);
			IParam range = null;
			if (rest != null && rest.getType() == ',') {
				if (rest.getSub(0) != null) sheetId = rest.getSub(0).getLeafExpression().calculate(ctx);
				range = rest.getSubSize() > 1 ? rest.getSub(1) : null;
			} else if (rest != null) {
				sheetId = rest.getLeafExpression().calculate(ctx);
			}
			if (range != null && range.getType() == ':') {
				if (range.getSub(0) != null) start = number(range.getSub(0), ctx);
				if (range.getSub(1) != null) end = number(range.getSub(1), ctx);
			} else if (range != null) {
				start = number(range, ctx);
			}
		}
		boolean title = opt != null && opt.indexOf('t') >= 0;
		Table t;
		InputStream in = fo.getInputStream();
		try {
			Workbook wb = WorkbookFactory.create(in);
			try {
				t = readSheet(sheet(wb, sheetId), Math.max(start, 1), end, title);
			} finally {
				wb.close();
			}
		} catch (IOException e) {
			throw new RQException("xlsimport: " + fo.getFileName() + ": " + e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// already read
			}
		}
		return opt != null && opt.indexOf('c') >= 0 ? new MemoryCursor(t) : t;
	}

	private static int number(IParam p, Context ctx) {
		Object v = p.getLeafExpression().calculate(ctx);
		if (!(v instanceof Number)) throw new RQException("xlsimport: a row number is expected");
		return ((Number) v).intValue();
	}

	private static Sheet sheet(Workbook wb, Object id) {
		Sheet s = null;
		if (id instanceof Number) {
			int i = ((Number) id).intValue();
			if (i >= 1 && i <= wb.getNumberOfSheets()) s = wb.getSheetAt(i - 1);
		} else if (id != null) {
			s = wb.getSheet(id.toString());
		}
		if (s == null) throw new RQException("xlsimport: sheet " + id + " not found");
		return s;
	}

	private static Table readSheet(Sheet sheet, int start, int end, boolean title) {
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		int width = 0;
		int last = Math.min(end, sheet.getLastRowNum() + 1);
		for (int r = start; r <= last; r++) {
			Row row = sheet.getRow(r - 1);
			if (row == null || row.getLastCellNum() <= 0) continue;
			Object[] vals = new Object[row.getLastCellNum()];
			boolean blank = true;
			for (int c = 0; c < vals.length; c++) {
				vals[c] = value(row.getCell(c));
				if (vals[c] != null) blank = false;
			}
			if (blank) continue;
			rows.add(vals);
			width = Math.max(width, vals.length);
		}
		String[] names = new String[width];
		Object[] head = title && !rows.isEmpty() ? rows.remove(0) : new Object[0];
		for (int c = 0; c < width; c++) {
			String name = c < head.length ? Variant.toString(head[c]) : "";
			names[c] = name.length() == 0 ? "_" + (c + 1) : name;
		}
		Table t = new Table(names, rows.size());
		for (Object[] vals : rows) {
			t.newLast(vals);
		}
		return t;
	}

	private static Object value(Cell cell) {
		if (cell == null) return null;
		CellType type = cell.getCellType();
		if (type == CellType.FORMULA) type = cell.getCachedFormulaResultType();
		switch (type) {
		case NUMERIC:
			double d = cell.getNumericCellValue();
			if (DateUtil.isCellDateFormatted(cell)) {
				Date date = cell.getDateCellValue();
				if (d == Math.floor(d)) return new java.sql.Date(date.getTime());
				return new java.sql.Timestamp(date.getTime());
			}
			if (d == Math.rint(d) && Math.abs(d) < 9.0e15) {
				long l = (long) d;
				return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
			}
			return d;
		case STRING:
			String s = cell.getStringCellValue();
			return s.length() == 0 ? null : s;
		case BOOLEAN:
			return cell.getBooleanCellValue();
		default:
			return null;
		}
	}
}
