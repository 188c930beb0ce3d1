package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.IParam;

/**
 * The missing-value pattern of preparation's MVP column: how many of a row's values are missing.
 */
public class Mvp extends MixFunction {
	/**
	 * A single value is taken too: x.mvp(y, ...) counts over one row.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		return true;
	}

	public boolean isLeftNeedIntSeries() {
		return false;
	}

	/**
	 * T.mvp(x, y, ...): for each member of T, the number of the values x, y, ... that are missing
	 * (Mi.isMissing). x.mvp(y, ...) with a single value x: the number of x, y, ... missing. A.mvp()
	 * with a sequence of sequences: the number missing in each member.
	 */
	public Object calculate(Context ctx) {
		IParam[] items = getItems(param);
		if (!(srcObj instanceof Sequence)) {
			int count = Mi.isMissing(srcObj) ? 1 : 0;
			for (IParam item : items) {
				if (item == null) {
					throw invalidParam("mvp");
				}
				if (Mi.isMissing(calcItem(item, ctx))) {
					count++;
				}
			}
			return count;
		}
		Sequence seq = (Sequence) srcObj;
		int n = seq.length();
		int[] counts = new int[n];
		if (isRecordSequence(seq)) {
			if (items.length == 0) {
				throw missingParam("mvp");
			}
			for (IParam item : items) {
				if (item == null) {
					throw invalidParam("mvp");
				}
				Sequence vs = calcValues(seq, item, ctx);
				for (int i = 1; i <= n; i++) {
					if (Mi.isMissing(vs.get(i))) {
						counts[i - 1]++;
					}
				}
			}
		} else {
			if (items.length > 0) {
				throw invalidParam("mvp");
			}
			for (int i = 1; i <= n; i++) {
				Object row = seq.get(i);
				if (row instanceof Sequence) {
					Sequence vs = (Sequence) row;
					for (int j = 1, len = vs.length(); j <= len; j++) {
						if (Mi.isMissing(vs.get(j))) {
							counts[i - 1]++;
						}
					}
				} else if (Mi.isMissing(row)) {
					counts[i - 1] = 1;
				}
			}
		}
		Sequence result = new Sequence(n);
		for (int count : counts) {
			result.add(count);
		}
		return result;
	}
}
