package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;

public class Chi_p extends Function {
	/**
	 * chi_p(s, f): the upper-tail probability of the chi-square statistic s with f degrees of
	 * freedom. chi_p(A, B) and chi_p(T, x, y): that of the chi-square test of independence of two
	 * columns, as preparation tests a column against the target (SelectCol.chiP).
	 */
	public Object calculate(Context ctx) {
		IParam[] items = MixFunction.getItems(param);
		if (items.length == 2 && items[0] != null && items[1] != null) {
			Object s = MixFunction.calcItem(items[0], ctx);
			Object f = MixFunction.calcItem(items[1], ctx);
			if (s instanceof Number && f instanceof Number) {
				return chi_p(((Number) s).doubleValue(), ((Number) f).doubleValue());
			}
			if (s instanceof Sequence && f instanceof Sequence) {
				return SelectCol.chiP((Sequence) s, (Sequence) f);
			}
			throw MixFunction.paramTypeError("chi_p");
		}
		Sequence[] pair = MixFunction.calcPair("chi_p", param, ctx);
		return SelectCol.chiP(pair[0], pair[1]);
	}

	/**
	 * Upper-tail probability of the chi-square statistic s with f degrees of freedom; 0 for f of
	 * 0. DMFunc.chi_p does the computing.
	 */
	protected static double chi_p(double s, double f) {
		return DMFunc.chi_p(s, f);
	}
}
