package com.renrorex.datamine.function;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.quatafen.dm.Sequence;
import com.renrorex.datamine.function.prec.NumStatis;

/**
 * The statistics behind field statistics and column selection, against values worked by hand.
 */
public class StatisticsTest {
	private static final double EPS = 1e-9;

	private static Sequence seq(Object... values) {
		Sequence s = new Sequence(values.length);
		for (Object v : values) {
			s.add(v);
		}
		return s;
	}

	@Test
	public void statisticsMatchHandWorkedValues() {
		// Pearson: deviations of x (-1.5,-0.5,0.5,1.5) and y (-3,-1,0,4) give 11 / sqrt(5*26);
		// the pairs with a null and with a string are left out
		assertEquals(11 / Math.sqrt(130), Pearson.pearson(seq(1, 2, 3, 4, null, "a"), seq(2, 4, 5, 9, 7, 3)), EPS);
		assertEquals(Double.NaN, Pearson.pearson(seq(1, 2, 3), seq(5, 5, 5)), 0);

		// Spearman: the ranks of y are 1, 2, 3.5, 5, 3.5, so rho = 8 / sqrt(10*9.5)
		assertEquals(8 / Math.sqrt(95), Spearman.spearman(seq(1, 2, 3, 4, 5), seq(5, 6, 7, 8, 7.0)), EPS);
		assertEquals(-1.0, Spearman.spearman(seq(1, 2, 3), seq(30, 20, 10)), EPS);

		// sample sd of 1, 2, 6: sqrt(14 / 2); a null is left out
		assertEquals(Math.sqrt(7), Sd.sd(seq(1, null, 2, 6.0)), EPS);

		// skewness of 1, 2, 6: (18/3) / (14/3)^1.5; the same formula keeps mean and sd in ns
		assertEquals(6 / Math.pow(14.0 / 3, 1.5), Skew.skew(seq(1, 2, 6)), EPS);
		assertEquals(-6 / Math.pow(14.0 / 3, 1.5), Skew.skew(seq(-1, -2, -6)), EPS);
		NumStatis ns = new NumStatis(seq(10, 20));
		Skew.skew(seq(1, 2, 6), ns);
		assertEquals(3.0, ns.getAvg(), EPS);
		assertEquals(Math.sqrt(7), ns.getSd(seq(10, 20)), EPS);
		assertEquals(10.0, ns.getMin(), EPS);

		// chi-square: target 0 has a,a,b and target 1 has b,c,c; every expected count is 1, so the
		// statistic is 1+1+0+0+1+1 = 4 with (2-1)*(3-1) = 2 degrees of freedom, p = e^-2
		Sequence ts = seq(0, 0, 0, 1, 1, 1);
		Sequence vs = seq("a", "a", "b", "b", "c", "c");
		assertEquals(4.0, Chi_s.chi_s(ts, vs), EPS);
		assertEquals(Math.exp(-2), Chi_p.chi_p(4.0, 2), EPS);
		assertEquals(Math.exp(-2), SelectCol.chiP(vs, ts), EPS);
		assertEquals(0.0, Chi_p.chi_p(4.0, 0), 0);

		// t-test: groups 1,3 and 5,7 pool to variance 2, t = 4 / sqrt(2*(1/2+1/2)) = 2*sqrt(2) with
		// 2 degrees of freedom, where p = 1 - |t|/sqrt(2+t^2) = 1 - sqrt(0.8); the grouping side is
		// found in either argument order, numeric or not
		double tp = 1 - Math.sqrt(0.8);
		Sequence values = seq(1, 3, 5, 7);
		Sequence bin = seq(0, 0, 1, 1);
		Sequence names = seq("x", "x", "y", "y");
		assertEquals(tp, TTest_p.ttest_p(values, bin), EPS);
		assertEquals(tp, TTest_p.ttest_p(bin, values), EPS);
		assertEquals(tp, TTest_p.ttest_p(names, values), EPS);
		assertEquals(tp, TTest_p.ttest_p(values, names), EPS);
		assertEquals(1.0, TTest_p.ttest_p(values, seq(1, 1, 1, 1)), 0);

		// three groups (means 2, 3, 7 around 4): SSB 42 and SSW 6 give F = 21 with 2 and 6 degrees
		// of freedom, where p = (1 + 2F/6)^-3 = 1/512; the t-test hands them to Fisher_p
		Sequence gs = seq("a", "a", "a", "b", "b", "b", "c", "c", "c");
		Sequence xs = seq(1, 2, 3, 2, 3, 4, 6, 7, 8);
		assertEquals(1.0 / 512, Fisher_p.fisher_p(gs, xs), EPS);
		assertEquals(1.0 / 512, TTest_p.ttest_p(xs, gs), EPS);
	}
}
