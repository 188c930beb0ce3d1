package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.IParam;
import com.renrorex.datamine.function.prec.NumStatis;
import com.renrorex.datamine.function.prec.VarInfo;
import com.renrorex.datamine.function.prec.VarSrcInfo;

public class Sert extends MixFunction {
	/**
	 * A single value is taken too: x.sert(avg, sd) clips one value.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		return true;
	}

	public boolean isLeftNeedIntSeries() {
		return false;
	}

	/**
	 * A.sert(), T.sert(x): the values with their outliers cleaned against their own average and
	 * sample standard deviation (NumStatis), as preparation does with the target; with @p the pair
	 * [avg, sd] instead. A.sert(avg, sd), A.sert(P) with P such a pair, and x.sert(avg, sd) or
	 * x.sert(P) for a single value clean with the given ones.
	 */
	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("sert", ctx);
		IParam[] args = getArgs();
		double avg;
		double sd;
		if (args.length == 0) {
			if (vs == null) {
				throw missingParam("sert");
			}
			NumStatis ns = new NumStatis(vs);
			avg = ns.getAvg();
			sd = ns.getSd(vs);
			if (hasOption('p')) {
				Sequence pair = new Sequence(2);
				pair.add(avg);
				pair.add(sd);
				return pair;
			}
		} else {
			Object[] pair = new Object[2];
			if (args.length == 1) {
				Object p = calcItem(args[0], ctx);
				if (!(p instanceof Sequence) || ((Sequence) p).length() != 2) {
					throw paramTypeError("sert");
				}
				pair[0] = ((Sequence) p).get(1);
				pair[1] = ((Sequence) p).get(2);
			} else if (args.length == 2) {
				pair[0] = calcItem(args[0], ctx);
				pair[1] = calcItem(args[1], ctx);
			} else {
				throw invalidParam("sert");
			}
			if (!(pair[0] instanceof Number) || !(pair[1] instanceof Number)) {
				throw paramTypeError("sert");
			}
			avg = ((Number) pair[0]).doubleValue();
			sd = ((Number) pair[1]).doubleValue();
		}
		if (vs == null) {
			Sequence one = new Sequence(1);
			one.add(srcObj);
			sert(one, one, avg, sd, null);
			return one.get(1);
		}
		Sequence result = copy(vs);
		sert(vs, result, avg, sd, null);
		return result;
	}

	/**
	 * How many standard deviations from the average a value may lie before it counts as an
	 * outlier.
	 */
	public static final double OUTLIER_SDS = 3.0;

	/**
	 * Cleans the outliers of src into dst (the same sequence does it in place): each number x
	 * further than OUTLIER_SDS standard deviations from avg is set to that bound, the others are
	 * kept, other members become null. The scale stays that of the values, so predictions need no
	 * undoing of it (Restore). Without a positive sd nothing is cleaned. When vi is a VarSrcInfo
	 * it keeps avg and sd^2 as its average and variance and the number of values cleaned.
	 */
	protected static void sert(Sequence src, Sequence dst, double avg, double sd, VarInfo vi) {
		boolean clean = sd > 0 && !Double.isNaN(avg);
		double low = avg - OUTLIER_SDS * sd;
		double high = avg + OUTLIER_SDS * sd;
		int cleaned = 0;
		int n = src == null ? 0 : src.length();
		for (int i = 1; i <= n; i++) {
			Object o = src.get(i);
			if (!(o instanceof Number)) {
				dst.set(i, null);
				continue;
			}
			double x = ((Number) o).doubleValue();
			if (clean && x > high) {
				x = high;
				cleaned++;
			} else if (clean && x < low) {
				x = low;
				cleaned++;
			}
			dst.set(i, Double.valueOf(x));
		}
		if (vi instanceof VarSrcInfo) {
			VarSrcInfo vsi = (VarSrcInfo) vi;
			vsi.setAverage(avg);
			vsi.setVariance(sd * sd);
			vsi.setCleanCount(cleaned);
		}
	}
}
