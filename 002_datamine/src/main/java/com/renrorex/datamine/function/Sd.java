package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;

import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;

public class Sd {
	/**
	 * Sample standard deviation (divided by n-1) of the numeric members; other members are left
	 * out. NaN without a number, 0 for a single one. For 1, 2, 6 it is sqrt(7).
	 */
	public static double sd(Sequence seq) {
		return new StandardDeviation(true).evaluate(values(seq));
	}

	/**
	 * The numeric members in order.
	 */
	private static double[] values(Sequence seq) {
		int n = seq == null ? 0 : seq.length();
		double[] vals = new double[n];
		int count = 0;
		for (int i = 1; i <= n; i++) {
			Object o = seq.get(i);
			if (o instanceof Number) {
				vals[count++] = ((Number) o).doubleValue();
			}
		}
		if (count == n) {
			return vals;
		}
		double[] result = new double[count];
		System.arraycopy(vals, 0, result, 0, count);
		return result;
	}
}
