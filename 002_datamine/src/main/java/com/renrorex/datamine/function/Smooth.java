package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.IParam;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMTable;

import java.util.ArrayList;

/**
 * The smoothing of a categorical variable with the target, as preparation's Smooth_ columns: each
 * category becomes the target rate or mean of its rows, drawn towards that of all rows.
 */
public class Smooth extends MixFunction {
	/**
	 * A single value is taken too: v.smooth(P) looks one category up.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		return true;
	}

	public boolean isLeftNeedIntSeries() {
		return false;
	}

	/**
	 * T.smooth(x, t), A.smooth(B): the categories x (A) smoothed with the target t (B, a sequence
	 * as long as A), with the smoothing factor of preparation for that many rows
	 * (Consts.getSmoothFactor). A numeric target (0/1 for a binary one) gives the smoothed mean
	 * (Smntcv), another target with two values the smoothed rate of the larger one (Smbtcv), any
	 * other target the smoothed log odds against its last class (Smctcv). T.smooth(x, t, c),
	 * A.smooth(B, c): smoothed with the indicator of target class c, as preparation does for each
	 * class of a categorical target. With @p (not for the log odds) the pair [categories, values]
	 * instead. v.smooth(P) with a single category v: its value in such a pair, null for a category
	 * not in it.
	 */
	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("smooth", ctx);
		IParam[] args = getArgs();
		if (args.length == 0) {
			throw missingParam("smooth");
		}
		if (args.length > 2 || args[0] == null || (args.length == 2 && args[1] == null)) {
			throw invalidParam("smooth");
		}
		if (vs == null) {
			Object p = calcItem(args[0], ctx);
			if (args.length != 1 || !(p instanceof Sequence) || ((Sequence) p).length() != 2
					|| !(((Sequence) p).get(1) instanceof Sequence) || !(((Sequence) p).get(2) instanceof Sequence)) {
				throw paramTypeError("smooth");
			}
			Sequence X = (Sequence) ((Sequence) p).get(1);
			Sequence X1 = (Sequence) ((Sequence) p).get(2);
			int i = X.firstIndexOf(srcObj);
			return i > 0 ? X1.get(i) : null;
		}

		Sequence ts;
		if (isRecordSequence((Sequence) srcObj)) {
			ts = calcValues((Sequence) srcObj, args[0], ctx);
		} else {
			Object t = calcItem(args[0], ctx);
			if (!(t instanceof Sequence)) {
				throw paramTypeError("smooth");
			}
			ts = (Sequence) t;
		}
		int n = vs.length();
		if (ts.length() != n) {
			throw invalidParam("smooth");
		}
		if (args.length == 2) {
			ts = Bi.ifValue(ts, calcItem(args[1], ctx));
		}
		ArrayList<String> cns = new ArrayList<String>(2);
		cns.add("V");
		cns.add("T");
		ArrayList<Sequence> cols = new ArrayList<Sequence>(2);
		cols.add(copy(vs));
		cols.add(ts);
		DMTable D = new DMTable(cns, cols);
		Table P = Consts.ptt(1);
		double m = Consts.getSmoothFactor(n);
		if (isNumeric(ts)) {
			Smntcv.smntcv(D, "V", "T", P, 0, null, 0, m);
		} else if (ts.id(null).length() == 2) {
			Smbtcv.smbtcv(D, "V", "T", P, 0, null, 0, m);
		} else {
			if (hasOption('p')) {
				throw invalidParam("smooth");
			}
			Smctcv.smctcv(D, "V", "T", null, 0, null, 0);
			return D.getCol(0);
		}
		if (hasOption('p')) {
			Sequence pair = new Sequence(2);
			pair.add(Consts.get(P, 0, 2));
			pair.add(Consts.get(P, 0, 3));
			return pair;
		}
		return D.getCol(0);
	}

	/**
	 * Whether the members present are all numbers, at least one.
	 */
	private static boolean isNumeric(Sequence ts) {
		boolean any = false;
		for (int i = 1, n = ts.length(); i <= n; i++) {
			Object t = ts.get(i);
			if (t != null) {
				if (!(t instanceof Number)) {
					return false;
				}
				any = true;
			}
		}
		return any;
	}
}
