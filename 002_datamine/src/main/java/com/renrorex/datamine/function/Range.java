package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.util.Variant;

/**
 * A.range(), T.range(x): the largest number minus the smallest, as stnv scales by it.
 */
public class Range extends MixFunction {
	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof Sequence;
	}

	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("range", ctx);
		if (vs == null) {
			throw paramTypeError("range");
		}
		return range(vs);
	}

	/**
	 * Maximum minus minimum of the numeric members, whole when both are (5 for 1, 2, 6); null
	 * without a number.
	 */
	protected static Object range(Sequence seq) {
		Number min = null;
		Number max = null;
		int n = seq.length();
		for (int i = 1; i <= n; i++) {
			Object o = seq.get(i);
			if (o instanceof Number) {
				Number v = (Number) o;
				if (min == null || v.doubleValue() < min.doubleValue()) {
					min = v;
				}
				if (max == null || v.doubleValue() > max.doubleValue()) {
					max = v;
				}
			}
		}
		return min == null ? null : Variant.subtract(max, min);
	}
}
