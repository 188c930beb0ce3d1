/*
 * Returns true when the TTest_p p-value of the two sequences is at most the check level.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;

public class Sbvnt {
	protected static boolean sbvnt(Sequence Vs, Sequence Ts, double check) {
		double tp = TTest_p.ttest_p(Vs, Ts);
		return tp <= check;
	}
}
