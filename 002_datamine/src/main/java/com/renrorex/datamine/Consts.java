package com.renrorex.datamine;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Table;

/**
 * Constants and the type definition table P of the preparation functions (prea, advisor, clcv,
 * sgnv, ...).
 * <p>
 * P has one row per field of the data table, in the order of its fields; rows and columns are
 * counted from 0 here. Columns: 0 data type (Byte); 1 values kept by clcv; 2 values of the field
 * (regrouped by sgnv after smoothing); 3 frequencies stored by the smoothing functions; 4 fill
 * value of missing values; 8, 6 and 7 the lower, middle and upper cut points of sgnv (7 also holds
 * the values that clcv merges into "others"); 13 [min, range] of stnv; 14 target flag, non-null
 * for the target field. The other columns are unused.
 */
public class Consts {
	/**
	 * Numeric code that stands for a missing value in a numeric category column.
	 */
	public static final Integer CONST_NULLNUM = Integer.valueOf(-1);
	/**
	 * Numeric code that stands for the "others" category of a numeric category column.
	 */
	public static final Integer CONST_OTHERNUMS = Integer.valueOf(-2);

	/**
	 * Number of columns of P.
	 */
	public static final int P_COLUMN_COUNT = 15;

	private static final String[] P_COLUMNS = new String[] { "type", "keep", "values", "freq", "fill",
			"col5", "middle", "upper", "lower", "col9", "col10", "col11", "col12", "minRange", "target" };

	/**
	 * Creates the type definition table with n empty rows.
	 */
	public static Table ptt(int n) {
		Table P = new Table(P_COLUMNS, n > 0 ? n : 1);
		for (int i = 0; i < n; i++) {
			P.newLast();
		}
		return P;
	}

	/**
	 * Value of column col of row row (both from 0); null when P is null or the row does not exist.
	 */
	public static Object get(Table P, int row, int col) {
		BaseRecord r = getRow(P, row);
		if (r == null || col < 0 || col >= r.getFieldCount()) {
			return null;
		}
		return r.getFieldValue(col);
	}

	/**
	 * Sets column col of row row (both from 0). Nothing happens when P is null or the row does not
	 * exist.
	 */
	public static void set(Table P, int row, int col, Object value) {
		BaseRecord r = getRow(P, row);
		if (r == null || col < 0 || col >= r.getFieldCount()) {
			return;
		}
		r.set(col, value);
	}

	private static BaseRecord getRow(Table P, int row) {
		if (P == null || row < 0 || row >= P.length()) {
			return null;
		}
		return P.getRecord(row + 1);
	}

	/**
	 * Numerical (11) and count (12) data are continuous.
	 */
	public static boolean isContinuous(byte type) {
		return type == 11 || type == 12;
	}

	/**
	 * Binary (1), unary (2) and categorical (3) data are dispersed.
	 */
	public static boolean isDispersed(byte type) {
		return type == 1 || type == 2 || type == 3;
	}

	/**
	 * Significance level of the tests for a sample of count rows. The larger the sample, the
	 * smaller the level, because with many rows tiny differences already test as significant.
	 */
	public static double getPLevel(int count) {
		if (count <= 1000) {
			return 0.05;
		} else if (count <= 10000) {
			return 0.01;
		} else if (count <= 100000) {
			return 0.005;
		} else if (count <= 1000000) {
			return 0.001;
		}
		return 0.0001;
	}

	/**
	 * Smoothing factor (weight of the overall rate, in rows) of the category smoothing for a sample
	 * of count rows.
	 */
	public static double getSmoothFactor(int count) {
		if (count <= 10000) {
			return 5.0;
		} else if (count <= 100000) {
			return 10.0;
		} else if (count <= 1000000) {
			return 20.0;
		}
		return 50.0;
	}
}
