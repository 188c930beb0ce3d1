package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.IParam;
import com.renrorex.datamine.function.prec.NumStatis;
import com.renrorex.datamine.function.prec.SCRec;
import com.renrorex.datamine.function.prec.VarRec;
import com.renrorex.datamine.function.prec.VarSrcInfo;

/**
 * The conversion of a numeric target that preparation applies with the target skew conversion:
 * the skew correction (CorSkew), then the cleaning of outliers (Sert).
 */
public class TSkew extends CorSkew {
	/**
	 * A.tarcorskew(), T.tarcorskew(x): the target values skew corrected as Prepare3 does, then
	 * outliers cleaned with the average and sample standard deviation of the converted values; with
	 * @p the conversion (SCRec, its NumStatis holding the minimum before the conversion and the
	 * average and deviation after it) instead. A.tarcorskew(c) and x.tarcorskew(c) with a single
	 * value x replay the SCRec c as prediction does (RePrepare3.transTarget).
	 */
	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("tarcorskew", ctx);
		IParam[] args = getArgs();
		if (args.length == 0) {
			if (vs == null) {
				throw missingParam("tarcorskew");
			}
			checkNumbers(vs, "tarcorskew");
			Sequence tvs = copy(vs);
			SCRec sc = choose(tvs, getName("tarcorskew"));
			NumStatis ns = sc.getNumStatis();
			if (ns != null) {
				ns = new NumStatis(tvs, ns.getMin());
			} else {
				ns = new NumStatis(tvs);
			}
			sc.setNumStatis(ns);
			Sert.sert(tvs, tvs, ns.getAvg(), ns.getSd(tvs), null);
			return hasOption('p') ? sc : tvs;
		}
		if (args.length > 1) {
			throw invalidParam("tarcorskew");
		}
		Object c = calcItem(args[0], ctx);
		if (!(c instanceof SCRec) || ((SCRec) c).getNumStatis() == null) {
			throw paramTypeError("tarcorskew");
		}
		Sequence tvs = vs == null ? new Sequence(1) : copy(vs);
		if (vs == null) {
			tvs.add(srcObj);
		}
		VarRec vr = new VarRec(false, false, new VarSrcInfo(getName("tarcorskew"), (byte) 11));
		vr.setIft(true);
		vr.setSCRec((SCRec) c);
		PrepRecord P = new PrepRecord(null, null, null, 1, null, tvs, (byte) 11, tvs.length(), null, false, false);
		P.setVR(0, vr);
		RePrepare3.transTarget(tvs, P);
		return vs == null ? tvs.get(1) : tvs;
	}
}
