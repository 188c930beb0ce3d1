package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.IParam;
import com.quatafen.util.Variant;

public class Bi extends MixFunction {
	/**
	 * A single value is taken too: x.bi(v) is the indicator of one value.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		return true;
	}

	public boolean isLeftNeedIntSeries() {
		return false;
	}

	/**
	 * A.bi(v), T.bi(x, v): the indicator sequence of v, as ifValue. x.bi(v) with a single value
	 * x: 1 when x equals v, else 0.
	 */
	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("bi", ctx);
		IParam[] args = getArgs();
		if (args.length == 0) {
			throw missingParam("bi");
		}
		if (args.length > 1 || args[0] == null) {
			throw invalidParam("bi");
		}
		Object v = calcItem(args[0], ctx);
		if (vs != null) {
			return ifValue(vs, v);
		}
		Sequence one = new Sequence(1);
		one.add(srcObj);
		return ifValue(one, v).get(1);
	}

	private static final Integer ZERO = 0;
	private static final Integer ONE = 1;

	/**
	 * The indicator of v: 1 where the member of seq equals v (null equals null), 0 elsewhere.
	 */
	protected static Sequence ifValue(Sequence seq, Object v) {
		int n = seq == null ? 0 : seq.length();
		Sequence result = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			result.add(Variant.isEquals(seq.get(i), v) ? ONE : ZERO);
		}
		return result;
	}
}
