package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;

import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;

public class Spearman {
	/**
	 * Spearman rank correlation coefficient of the members of xs and ys at equal positions: the
	 * Pearson coefficient of their ranks, tied values sharing the average rank. Pairs that are not
	 * two numbers are left out. NaN with fewer than two pairs or when one side is constant.
	 */
	public static double spearman(Sequence xs, Sequence ys) {
		double[][] pairs = Pearson.numericPairs(xs, ys);
		if (pairs[0].length < 2) {
			return Double.NaN;
		}
		return new SpearmansCorrelation().correlation(pairs[0], pairs[1]);
	}
}
