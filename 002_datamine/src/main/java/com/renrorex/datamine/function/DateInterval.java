package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.IParam;

/**
 * The interval in days between two dates, as preparation derives its DI_a_b columns between the
 * date columns a and b.
 */
public class DateInterval extends MixFunction {
	private static final double DAY = 86400000.0;

	/**
	 * A single value is taken too: a.dateinterval(b) is the interval between two dates.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		return true;
	}

	public boolean isLeftNeedIntSeries() {
		return false;
	}

	/**
	 * a.dateinterval(b): the days from the date a to the date b, b-a, with the fraction of a day
	 * (DateDerive.toMillis reads the dates); null when either is missing. A.dateinterval(b): for
	 * each member a of A. T.dateinterval(x, y): for each member of T, from x to y.
	 */
	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("dateinterval", ctx);
		IParam[] args = getArgs();
		if (args.length == 0) {
			throw missingParam("dateinterval");
		}
		if (args.length > 1 || args[0] == null) {
			throw invalidParam("dateinterval");
		}
		if (vs == null) {
			return interval(srcObj, calcItem(args[0], ctx));
		}
		int n = vs.length();
		Sequence to;
		if (isRecordSequence((Sequence) srcObj)) {
			to = calcValues((Sequence) srcObj, args[0], ctx);
		} else {
			Object b = calcItem(args[0], ctx);
			to = new Sequence(n);
			for (int i = 1; i <= n; i++) {
				to.add(b);
			}
		}
		Sequence result = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			result.add(interval(vs.get(i), to.get(i)));
		}
		return result;
	}

	private static Double interval(Object a, Object b) {
		Long from = DateDerive.toMillis(a);
		Long to = DateDerive.toMillis(b);
		if (from == null || to == null) {
			return null;
		}
		return Double.valueOf((to.longValue() - from.longValue()) / DAY);
	}
}
