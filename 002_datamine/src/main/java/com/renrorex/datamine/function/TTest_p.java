package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.comparator.BaseComparator;
import com.quatafen.expression.Function;

import org.apache.commons.math3.distribution.TDistribution;

import java.util.ArrayList;
import java.util.TreeSet;

public class TTest_p extends Function {
	/**
	 * ttest_p(A, B), ttest_p(T, x, y): the p-value of the two-sample t test between the numbers
	 * and the grouping column, in either order, as ttest_p(Sequence, Sequence).
	 */
	public Object calculate(Context ctx) {
		Sequence[] pair = MixFunction.calcPair("ttest_p", param, ctx);
		return ttest_p(pair[0], pair[1]);
	}

	/**
	 * Two-sided p-value of Student's two-sample t test (pooled variance) between the two groups
	 * that one sequence makes of the other's numbers. Callers pass the grouping sequence (the
	 * binary one) first or second, so it is told apart here: a sequence holding a member that is
	 * not a number groups; else the one with fewer distinct values groups, the first one on a tie
	 * (between two binary sequences the test comes out the same either way). With more than two
	 * groups the F test of Fisher_p is taken, which for two groups gives the same p. 1 with fewer
	 * than two groups or no degree of freedom; 0 when the groups are constant but not equal.
	 */
	protected static double ttest_p(Sequence s1, Sequence s2) {
		ArrayList<ArrayList<Double>> groups;
		if (groupsBy(s2, s1)) {
			groups = Fisher_p.groups(s2, s1);
		} else {
			groups = Fisher_p.groups(s1, s2);
		}
		if (groups.size() != 2) {
			return Fisher_p.anovaP(groups);
		}
		ArrayList<Double> g1 = groups.get(0);
		ArrayList<Double> g2 = groups.get(1);
		int n1 = g1.size();
		int n2 = g2.size();
		int df = n1 + n2 - 2;
		if (df < 1) {
			return 1.0;
		}
		double m1 = mean(g1);
		double m2 = mean(g2);
		double ss = sumSquares(g1, m1) + sumSquares(g2, m2);
		if (ss == 0.0) {
			return m1 != m2 ? 0.0 : 1.0;
		}
		double se = Math.sqrt(ss / df * (1.0 / n1 + 1.0 / n2));
		double t = Math.abs(m1 - m2) / se;
		return 2.0 * (1.0 - new TDistribution(df).cumulativeProbability(t));
	}

	/**
	 * Whether gs rather than vs is the grouping sequence.
	 */
	private static boolean groupsBy(Sequence gs, Sequence vs) {
		boolean gNum = isNumeric(gs);
		boolean vNum = isNumeric(vs);
		if (gNum != vNum) {
			return vNum;
		}
		return distinct(gs) < distinct(vs);
	}

	private static boolean isNumeric(Sequence seq) {
		int n = seq == null ? 0 : seq.length();
		for (int i = 1; i <= n; i++) {
			Object o = seq.get(i);
			if (o != null && !(o instanceof Number)) {
				return false;
			}
		}
		return true;
	}

	private static int distinct(Sequence seq) {
		TreeSet<Object> values = new TreeSet<Object>(new BaseComparator());
		int n = seq == null ? 0 : seq.length();
		for (int i = 1; i <= n; i++) {
			values.add(seq.get(i));
		}
		return values.size();
	}

	private static double mean(ArrayList<Double> g) {
		double sum = 0.0;
		for (Double v : g) {
			sum += v;
		}
		return sum / g.size();
	}

	private static double sumSquares(ArrayList<Double> g, double mean) {
		double ss = 0.0;
		for (Double v : g) {
			ss += (v - mean) * (v - mean);
		}
		return ss;
	}
}
