package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.comparator.BaseComparator;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMTable;

import java.util.TreeMap;

/**
 * Turns a categorical column into a number with a binary target: each category becomes the
 * smoothed rate of the target's positive value among its rows.
 */
public class Smbtcv {
	/**
	 * Replaces the categories of column V of D by (n1+m*r)/(n+m), where n is the number of rows of
	 * the category, n1 the number of them whose target T has the positive value (the larger of
	 * its values, 1 of 0/1) and r the positive rate of all rows; m weighs the overall rate, so
	 * small categories lean towards it. With m=25 and r=0.2, a category of 5 rows with 3 positive
	 * gives (3+5)/(5+25) = 0.267. When P is given, its row vi keeps the categories in column 2 and
	 * their values in column 3 (as Sgnv reads them). When selVs is given, the column is renamed
	 * Smooth_V and selVs[i] receives the new name.
	 */
	protected static DMTable smbtcv(DMTable D, String V, String T, Table P, int vi, String[] selVs, int i, double m) {
		return smooth(D, V, T, P, vi, selVs, i, m, true);
	}

	/**
	 * Replaces the categories of column V of D by (s+m*a)/(n+m), where n is the number of rows of
	 * the category that count, s the sum of their target values and a the mean target value of
	 * all rows that count. With binary every row counts, its target value 1 when T holds the
	 * positive value (smbtcv), else 0; otherwise only rows whose T is a number count (Smntcv). D
	 * is returned unchanged when it is empty or no row counts. P, vi, selVs and i as in smbtcv.
	 */
	static DMTable smooth(DMTable D, String V, String T, Table P, int vi, String[] selVs, int i, double m,
			boolean binary) {
		int dlen = D.length();
		if (dlen < 1) {
			return D;
		}
		int colV = D.getFieldIndex(V);
		int colT = D.getFieldIndex(T);
		Sequence Vs = D.getCol(colV);
		Sequence Ts = D.getCol(colT);
		Sequence X = Vs.id(null);
		int xlen = X.length();
		TreeMap<Object, Integer> index = index(X);
		Object positive = null;
		if (binary) {
			Sequence C = Ts.id(null);
			positive = C.get(C.length());
		}
		BaseComparator comp = new BaseComparator();

		// the sums are taken before the column is overwritten
		double[] sums = new double[xlen];
		int[] counts = new int[xlen];
		double total = 0;
		int count = 0;
		for (int d = 1; d <= dlen; d++) {
			Object t = Ts.get(d);
			double tv;
			if (binary) {
				tv = comp.compare(t, positive) == 0 ? 1 : 0;
			} else if (t instanceof Number) {
				tv = ((Number) t).doubleValue();
			} else {
				continue;
			}
			int j = index.get(Vs.get(d)).intValue();
			sums[j] += tv;
			counts[j]++;
			total += tv;
			count++;
		}
		if (count == 0) {
			return D;
		}
		double avg = total / count;

		Sequence X1 = new Sequence(xlen);
		for (int j = 0; j < xlen; j++) {
			X1.add(Double.valueOf((sums[j] + m * avg) / (counts[j] + m)));
		}
		for (int d = 1; d <= dlen; d++) {
			Vs.set(d, X1.get(index.get(Vs.get(d)).intValue() + 1));
		}
		if (P != null) {
			Consts.set(P, vi, 2, X);
			Consts.set(P, vi, 3, X1);
		}
		if (selVs != null) {
			String newn = "Smooth_" + V;
			D.setColName(colV, newn);
			selVs[i] = newn;
		}
		return D;
	}

	/**
	 * For each member of X, in order, the number of rows of D whose column colV holds it and
	 * whose column colT equals v (both 0-based).
	 */
	protected static Sequence calcN(DMTable D, Sequence X, int colV, int colT, Object v) {
		int xlen = X == null ? 0 : X.length();
		int[] counts = new int[xlen];
		TreeMap<Object, Integer> index = index(X);
		Sequence Vs = D.getCol(colV);
		Sequence Ts = D.getCol(colT);
		BaseComparator comp = new BaseComparator();
		int dlen = D.length();
		for (int d = 1; d <= dlen; d++) {
			if (comp.compare(Ts.get(d), v) != 0) {
				continue;
			}
			Integer j = index.get(Vs.get(d));
			if (j != null) {
				counts[j.intValue()]++;
			}
		}
		Sequence result = new Sequence(xlen);
		for (int j = 0; j < xlen; j++) {
			result.add(Integer.valueOf(counts[j]));
		}
		return result;
	}

	/**
	 * The position (from 0) of each distinct member of X.
	 */
	protected static TreeMap<Object, Integer> index(Sequence X) {
		TreeMap<Object, Integer> index = new TreeMap<Object, Integer>(new BaseComparator());
		int xlen = X == null ? 0 : X.length();
		for (int j = 1; j <= xlen; j++) {
			if (!index.containsKey(X.get(j))) {
				index.put(X.get(j), Integer.valueOf(j - 1));
			}
		}
		return index;
	}
}
