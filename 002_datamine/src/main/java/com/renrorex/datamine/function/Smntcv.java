package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMTable;

import java.util.TreeMap;

/**
 * Turns a categorical column into a number with a numeric target: each category becomes the
 * smoothed mean of the target among its rows.
 */
public class Smntcv {
	/**
	 * Replaces the categories of column V of D by (s+m*a)/(n+m), where n is the number of rows of
	 * the category with a numeric target T, s the sum of their targets and a the mean target of
	 * all rows; m weighs the overall mean, so small categories lean towards it. With m=25 and a=10,
	 * a category with the targets 20, 30 gives (50+250)/(2+25) = 11.1. When P is given, its row vi
	 * keeps the categories in column 2 and their values in column 3 (as Sgnv reads them). When
	 * selVs is given, the column is renamed Smooth_V and selVs[i] receives the new name. D is
	 * returned unchanged when it is empty or T holds no number.
	 */
	protected static DMTable smntcv(DMTable D, String V, String T, Table P, int vi, String[] selVs, int i, double m) {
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
		TreeMap<Object, Integer> index = Smbtcv.index(X);

		double[] sums = new double[xlen];
		int[] counts = new int[xlen];
		double total = 0;
		int count = 0;
		for (int d = 1; d <= dlen; d++) {
			Object t = Ts.get(d);
			if (!(t instanceof Number)) {
				continue;
			}
			double tv = ((Number) t).doubleValue();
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
}
