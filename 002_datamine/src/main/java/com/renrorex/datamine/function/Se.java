package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;

/**
 * A.se(), T.se(x): the standard error of the mean of the numbers.
 */
public class Se extends MixFunction {
	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof Sequence;
	}

	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("se", ctx);
		if (vs == null) {
			throw paramTypeError("se");
		}
		return se(vs);
	}

	/**
	 * The sample standard deviation of the numeric members over the square root of their count:
	 * sqrt(7)/sqrt(3) = 1.528 for 1, 2, 6. NaN without a number, 0 for a single one.
	 */
	protected static double se(Sequence seq) {
		int count = 0;
		int n = seq.length();
		for (int i = 1; i <= n; i++) {
			if (seq.get(i) instanceof Number) {
				count++;
			}
		}
		return Sd.sd(seq) / Math.sqrt(count);
	}
}
