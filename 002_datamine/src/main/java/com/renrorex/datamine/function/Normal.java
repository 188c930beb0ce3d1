package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.IParam;

/**
 * The scaling of numbers to [0, 1] by their minimum and range, as stnv does.
 */
public class Normal extends MixFunction {
	/**
	 * A single value is taken too: x.numnorm(min, range) scales one number.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		return true;
	}

	public boolean isLeftNeedIntSeries() {
		return false;
	}

	/**
	 * A.numnorm(), T.numnorm(x): (v-min)/range for each number v, min and range (max-min) those
	 * of the numbers, 1 for all when the range is 0 (Stnv.stnv); with @p the pair [min, range]
	 * instead. A.numnorm(P), A.numnorm(min, range) with P such a pair, and x.numnorm(P) or
	 * x.numnorm(min, range) with a single number x scale by the given ones, the results kept
	 * within [0, 1] (Stnv.stnvRe). The values must all be numbers (impute first).
	 */
	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("numnorm", ctx);
		IParam[] args = getArgs();
		Sequence seq = vs == null ? new Sequence(1) : copy(vs);
		if (vs == null) {
			seq.add(srcObj);
		}
		for (int i = 1, n = seq.length(); i <= n; i++) {
			if (!(seq.get(i) instanceof Number)) {
				throw paramTypeError("numnorm");
			}
		}
		if (args.length == 0) {
			if (vs == null) {
				throw missingParam("numnorm");
			}
			Sequence mima = Stnv.stnv(seq);
			return hasOption('p') ? mima : seq;
		}
		Sequence mima;
		if (args.length == 1) {
			Object p = calcItem(args[0], ctx);
			if (!(p instanceof Sequence)) {
				throw paramTypeError("numnorm");
			}
			mima = (Sequence) p;
		} else if (args.length == 2) {
			mima = new Sequence(2);
			mima.add(calcItem(args[0], ctx));
			mima.add(calcItem(args[1], ctx));
		} else {
			throw invalidParam("numnorm");
		}
		if (mima.length() != 2 || !(mima.get(1) instanceof Number) || !(mima.get(2) instanceof Number)) {
			throw paramTypeError("numnorm");
		}
		Stnv.stnvRe(seq, mima);
		return vs == null ? seq.get(1) : seq;
	}
}
