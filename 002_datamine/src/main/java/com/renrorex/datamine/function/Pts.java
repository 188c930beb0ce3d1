package com.renrorex.datamine.function;

import com.quatafen.common.RQException;
import com.quatafen.dm.Sequence;
import com.renrorex.datamine.resources.EngineMessage;

/**
 * The power conversions of the skew correction. The values are first shifted by their minimum to
 * x-min+1, so that the smallest is 1, and then raised to the power p, where power 0 stands for the
 * natural logarithm.
 */
public class Pts {
	/**
	 * The shifted values x-min+1 raised to the power p (the logarithm for p 0), as a new sequence.
	 * Members that are not numbers, or whose result is not finite, give null.
	 */
	protected static Sequence pts(Sequence seq, double min, double p) {
		int n = seq == null ? 0 : seq.length();
		Sequence result = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			Object o = seq.get(i);
			result.add(o instanceof Number ? power(((Number) o).doubleValue() - min + 1.0, p) : null);
		}
		return result;
	}

	/**
	 * The members raised to the power p (the natural logarithm for p 0), as a new sequence.
	 * Members that are not numbers, or whose result is not finite, give null.
	 */
	protected static Sequence power(Sequence seq, double p) {
		int n = seq == null ? 0 : seq.length();
		Sequence result = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			Object o = seq.get(i);
			result.add(o instanceof Number ? power(((Number) o).doubleValue(), p) : null);
		}
		return result;
	}

	/**
	 * Converts seq in place as preparation stores the conversion and prediction replays it: with
	 * p 0 each x becomes ln(1+x), the minimum not being used (preparation passes 0 for it, and
	 * prediction the stored one, so both convert alike); otherwise (x-min+1)^p. Ptsi.ptsi undoes
	 * it. Members that are not numbers become null, and so do numbers outside the domain (e.g. x
	 * not above -1 for the logarithm); for these, when check is set, an RQException follows once
	 * all members are written.
	 */
	protected static void ptsSeq(Sequence seq, double min, double p, boolean check) {
		int n = seq == null ? 0 : seq.length();
		Object failed = null;
		for (int i = 1; i <= n; i++) {
			Object o = seq.get(i);
			Double value = null;
			if (o instanceof Number) {
				double x = ((Number) o).doubleValue();
				value = p == 0.0 ? power(1.0 + x, 0.0) : power(x - min + 1.0, p);
				if (value == null && failed == null) {
					failed = o;
				}
			}
			seq.set(i, value);
		}
		if (check && failed != null) {
			throw new RQException(EngineMessage.get().getMessage("prep.powerError", failed, p));
		}
	}

	/**
	 * v^p, ln(v) for p 0; null when the result is not finite.
	 */
	private static Double power(double v, double p) {
		double r = p == 0.0 ? Math.log(v) : Math.pow(v, p);
		if (Double.isNaN(r) || Double.isInfinite(r)) {
			return null;
		}
		return Double.valueOf(r);
	}
}
