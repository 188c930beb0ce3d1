package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;

import org.apache.commons.math3.stat.correlation.PearsonsCorrelation;

public class Pearson {
	/**
	 * Pearson correlation coefficient of the members of xs and ys at equal positions. Pairs that
	 * are not two numbers are left out. NaN with fewer than two pairs or when one side is constant.
	 */
	public static double pearson(Sequence xs, Sequence ys) {
		double[][] pairs = numericPairs(xs, ys);
		if (pairs[0].length < 2) {
			return Double.NaN;
		}
		return new PearsonsCorrelation().correlation(pairs[0], pairs[1]);
	}

	/**
	 * The pairs of numbers (NaN left out) at equal positions of xs and ys, up to the shorter
	 * length: [0] holds the x values, [1] the y values.
	 */
	protected static double[][] numericPairs(Sequence xs, Sequence ys) {
		int lx = xs == null ? 0 : xs.length();
		int ly = ys == null ? 0 : ys.length();
		int n = Math.min(lx, ly);
		double[] x = new double[n];
		double[] y = new double[n];
		int count = 0;
		for (int i = 1; i <= n; i++) {
			Object ox = xs.get(i);
			Object oy = ys.get(i);
			if (ox instanceof Number && oy instanceof Number) {
				double vx = ((Number) ox).doubleValue();
				double vy = ((Number) oy).doubleValue();
				if (!Double.isNaN(vx) && !Double.isNaN(vy)) {
					x[count] = vx;
					y[count] = vy;
					count++;
				}
			}
		}
		if (count < n) {
			double[] x2 = new double[count];
			double[] y2 = new double[count];
			System.arraycopy(x, 0, x2, 0, count);
			System.arraycopy(y, 0, y2, 0, count);
			x = x2;
			y = y2;
		}
		return new double[][] { x, y };
	}
}
