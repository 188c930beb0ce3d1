package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.comparator.BaseComparator;
import com.quatafen.expression.IParam;

import java.util.Map;
import java.util.TreeMap;

/**
 * Fills the missing values, as preparation fills a column before converting it.
 */
public class Impute extends MixFunction {
	/**
	 * A single value is taken too: x.impute(v) fills one value.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		return true;
	}

	public boolean isLeftNeedIntSeries() {
		return false;
	}

	/**
	 * A.impute(), T.impute(x): the values with the missing ones (Mi.isMissing) replaced by the
	 * fill value of fillValue; with @p that fill value instead. A.impute(v), T.impute(x, v): filled
	 * with v. x.impute(v) with a single value x: v when x is missing, else x.
	 */
	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("impute", ctx);
		IParam[] args = getArgs();
		if (args.length > 1 || (args.length == 1 && args[0] == null)) {
			throw invalidParam("impute");
		}
		Object fill;
		if (args.length == 1) {
			fill = calcItem(args[0], ctx);
		} else if (vs == null) {
			throw missingParam("impute");
		} else {
			fill = fillValue(vs);
			if (hasOption('p')) {
				return fill;
			}
		}
		if (vs == null) {
			return Mi.isMissing(srcObj) ? fill : srcObj;
		}
		int n = vs.length();
		Sequence result = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			Object v = vs.get(i);
			result.add(Mi.isMissing(v) ? fill : v);
		}
		return result;
	}

	/**
	 * The value that fills the missing members: the median of the numbers when every value present
	 * is a number (2 for 1, 2, 6; 2.5 for 1, 2, 3, 6), otherwise the most frequent value (the first
	 * in value order on a tie). Null when no value is present.
	 */
	protected static Object fillValue(Sequence vs) {
		int n = vs.length();
		Sequence present = new Sequence(n);
		boolean numeric = true;
		for (int i = 1; i <= n; i++) {
			Object v = vs.get(i);
			if (!Mi.isMissing(v)) {
				present.add(v);
				numeric &= v instanceof Number;
			}
		}
		int len = present.length();
		if (len == 0) {
			return null;
		}
		if (numeric) {
			return present.median(1, len, 1, 2);
		}
		TreeMap<Object, int[]> counts = new TreeMap<Object, int[]>(new BaseComparator());
		for (int i = 1; i <= len; i++) {
			Object v = present.get(i);
			int[] c = counts.get(v);
			if (c == null) {
				c = new int[1];
				counts.put(v, c);
			}
			c[0]++;
		}
		Object mode = null;
		int max = 0;
		for (Map.Entry<Object, int[]> e : counts.entrySet()) {
			if (e.getValue()[0] > max) {
				max = e.getValue()[0];
				mode = e.getKey();
			}
		}
		return mode;
	}
}
