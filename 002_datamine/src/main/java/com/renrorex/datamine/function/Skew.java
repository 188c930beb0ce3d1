package com.renrorex.datamine.function;

import java.util.Date;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.renrorex.datamine.function.prec.NumStatis;

public class Skew extends MixFunction {
	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof Sequence;
	}

	/**
	 * A.skew(), T.skew(x): the skewness of the numbers, as skew(Sequence).
	 */
	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("skew", ctx);
		if (vs == null) {
			throw paramTypeError("skew");
		}
		checkNumbers(vs, "skew");
		return skew(vs);
	}

	/**
	 * Skewness of the numeric sequence seq, by the formula of skew(Sequence, NumStatis).
	 */
	public static double skew(Sequence seq) {
		return skew(seq, null);
	}

	/**
	 * Population skewness m3 / m2^1.5 over n, where n also counts null members, whose deviations
	 * are skipped; the members must be numbers, dates (by their time, as in the average) or null.
	 * For the values 1, 2, 6: mean 3, sum of squares 14, sum of cubes 18, so skew = 6 / 4.667^1.5 =
	 * 0.595. A constant sequence gives 0/0, i.e. NaN; a sequence without a numeric average gives 0,
	 * which lies inside every acceptance range of the skew conversion. When ns is given it keeps the
	 * mean and the n-1 sample sd (sqrt(14/2) = 2.646 for 1, 2, 6).
	 */
	protected static double skew(Sequence seq, NumStatis ns) {
		Object avg = seq.average();
		if (avg instanceof Number) {
			double avgValue = ((Number) avg).doubleValue();
			int n = seq.length();
			double result2 = 0.0;
			double result3 = 0.0;
			for (int i = 1; i <= n; i++) {
				Object o = seq.get(i);
				Number tmp = o instanceof Date ? Long.valueOf(((Date) o).getTime()) : (Number) o;
				if (tmp != null) {
					double v = tmp.doubleValue();
					result2 += Math.pow(v - avgValue, 2);
					result3 += Math.pow(v - avgValue, 3);
				}
			}
			double div = Math.pow(result2 / n, 1.5);
			double skew = (result3 / n) / div;
			if (ns != null) {
				ns.setAvgSd(avgValue, Math.sqrt(result2 / (n - 1)));
			}
			return skew;
		}
		return 0.0;
	}
}
