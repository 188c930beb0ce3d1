/*
 * Reports whether the t-test p-value of Vs against Ts is at most check.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;

/**
 * 是否满足ttest_p检验
 */
public class Snvbt {
	
	protected static boolean snvbt(Sequence Vs, Sequence Ts, double check) {
		double tp = TTest_p.ttest_p(Vs, Ts);
		return tp<=check;
	}
}
