package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;

public class Ptsi {
	/**
	 * Undoes Pts.ptsSeq with the same p and min, as a new sequence: with p 0 each y becomes e^y-1,
	 * otherwise y^(1/p)+min-1. Members that are not numbers, or whose result is not finite, give
	 * null.
	 */
	protected static Sequence ptsi(Sequence seq, double p, double min) {
		int n = seq == null ? 0 : seq.length();
		Sequence result = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			Object o = seq.get(i);
			Double value = null;
			if (o instanceof Number) {
				double y = ((Number) o).doubleValue();
				double x = p == 0.0 ? Math.expm1(y) : Math.pow(y, 1.0 / p) + min - 1.0;
				if (!Double.isNaN(x) && !Double.isInfinite(x)) {
					value = Double.valueOf(x);
				}
			}
			result.add(value);
		}
		return result;
	}
}
