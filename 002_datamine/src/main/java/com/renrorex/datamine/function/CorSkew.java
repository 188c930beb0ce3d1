package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.IParam;
import com.renrorex.datamine.function.prec.NumStatis;
import com.renrorex.datamine.function.prec.SCRec;
import com.renrorex.datamine.utils.DefMessageHandler;

/**
 * The skew correction of numbers: the power or logarithm of the shifted values that brings their
 * skewness within ±0.2, chosen as preparation chooses it (Prepare3.chooseSkewTransform).
 */
public class CorSkew extends MixFunction {
	/**
	 * A single value is taken too: x.corskew(c) converts one value.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		return true;
	}

	public boolean isLeftNeedIntSeries() {
		return false;
	}

	/**
	 * A.corskew(), T.corskew(x): the converted numbers (unchanged when their skewness is within
	 * ±0.2 or no power corrects it); with @p the conversion (SCRec) instead. A.corskew(c) and
	 * x.corskew(c) with a single value x convert as the SCRec c; A.corskew(p, min) and
	 * x.corskew(p, min) as Pts.ptsSeq converts: (x-min+1)^p, ln(1+x) for p 0.
	 */
	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("corskew", ctx);
		IParam[] args = getArgs();
		if (args.length == 0) {
			if (vs == null) {
				throw missingParam("corskew");
			}
			checkNumbers(vs, "corskew");
			Sequence result = copy(vs);
			SCRec sc = choose(result, getName("corskew"));
			return hasOption('p') ? sc : result;
		}
		Sequence seq = vs == null ? new Sequence(1) : copy(vs);
		if (vs == null) {
			seq.add(srcObj);
		}
		if (args.length == 1) {
			Object c = calcItem(args[0], ctx);
			if (!(c instanceof SCRec)) {
				throw paramTypeError("corskew");
			}
			convert(seq, (SCRec) c, false);
		} else if (args.length == 2) {
			Object p = calcItem(args[0], ctx);
			Object min = calcItem(args[1], ctx);
			if (!(p instanceof Number) || !(min instanceof Number)) {
				throw paramTypeError("corskew");
			}
			Pts.ptsSeq(seq, ((Number) min).doubleValue(), ((Number) p).doubleValue(), false);
		} else {
			throw invalidParam("corskew");
		}
		return vs == null ? seq.get(1) : seq;
	}

	/**
	 * The field name of T.f(x), or fn.
	 */
	protected String getName(String fn) {
		if (srcObj instanceof Sequence && isRecordSequence((Sequence) srcObj)) {
			return getItems(param)[0].getLeafExpression().getIdentifierName();
		}
		return fn;
	}

	/**
	 * Chooses the conversion of the numbers vs and converts them in place; the messages of the
	 * search go to the log.
	 */
	protected static SCRec choose(Sequence vs, String name) {
		return Prepare3.chooseSkewTransform(vs, name, new DefMessageHandler());
	}

	/**
	 * Converts vs in place as c records it, as prediction replays it: the power p of c (modes 2,
	 * 3 and 4) of the values shifted by its minimum; nothing for the other modes.
	 */
	protected static void convert(Sequence vs, SCRec c, boolean check) {
		byte mode = c.getMode();
		NumStatis ns = c.getNumStatis();
		if ((mode == 2 || mode == 3 || mode == 4) && ns != null) {
			Pts.ptsSeq(vs, ns.getMin(), c.getP(), check);
		}
	}
}
