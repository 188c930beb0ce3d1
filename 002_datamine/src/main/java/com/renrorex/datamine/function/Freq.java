package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.comparator.BaseComparator;
import com.quatafen.expression.IParam;

import java.util.TreeMap;

public class Freq extends MixFunction {
	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof Sequence;
	}

	/**
	 * A.freq(), A.freq(v), T.freq(x), T.freq(x, v): the share of v among the values, or that of
	 * the most frequent value without v, as freq(Sequence, Object).
	 */
	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("freq", ctx);
		if (vs == null) {
			throw paramTypeError("freq");
		}
		IParam[] args = getArgs();
		if (args.length > 1) {
			throw invalidParam("freq");
		}
		Object v = args.length == 0 ? null : calcItem(args[0], ctx);
		return freq(vs, v);
	}

	/**
	 * Share of the members of seq equal to v. With v null, the share of its most frequent value
	 * (the mode, null counting as a value): 0.96 for a column with 96% nulls as for one with 96%
	 * zeros. 0 for an empty sequence.
	 */
	protected static double freq(Sequence seq, Object v) {
		int n = seq == null ? 0 : seq.length();
		if (n < 1) {
			return 0.0;
		}
		BaseComparator comp = new BaseComparator();
		int count = 0;
		if (v != null) {
			for (int i = 1; i <= n; i++) {
				if (comp.compare(seq.get(i), v) == 0) {
					count++;
				}
			}
		} else {
			TreeMap<Object, int[]> counts = new TreeMap<Object, int[]>(comp);
			for (int i = 1; i <= n; i++) {
				Object o = seq.get(i);
				int[] c = counts.get(o);
				if (c == null) {
					c = new int[1];
					counts.put(o, c);
				}
				if (++c[0] > count) {
					count = c[0];
				}
			}
		}
		return (double) count / n;
	}
}
