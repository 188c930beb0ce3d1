package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;

/**
 * The missing-value indicator of preparation's MI_ columns.
 */
public class Mi extends MixFunction {
	private static final Integer ZERO = 0;
	private static final Integer ONE = 1;

	/**
	 * A single value is taken too: x.mi() indicates one value.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		return true;
	}

	public boolean isLeftNeedIntSeries() {
		return false;
	}

	/**
	 * A.mi(), T.mi(x): the sequence with 1 where the value is missing, else 0. x.mi() with a
	 * single value x: 1 when it is missing, else 0.
	 */
	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("mi", ctx);
		if (getArgs().length > 0) {
			throw invalidParam("mi");
		}
		if (vs == null) {
			return isMissing(srcObj) ? ONE : ZERO;
		}
		int n = vs.length();
		Sequence result = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			result.add(isMissing(vs.get(i)) ? ONE : ZERO);
		}
		return result;
	}

	/**
	 * Whether v is missing as preparation counts it: null, or text that is blank.
	 */
	protected static boolean isMissing(Object v) {
		return v == null || (v instanceof String && ((String) v).trim().length() == 0);
	}
}
