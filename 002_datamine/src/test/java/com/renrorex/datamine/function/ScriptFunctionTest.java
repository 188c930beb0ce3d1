package com.renrorex.datamine.function;

import static org.junit.Assert.assertEquals;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.renrorex.datamine.DMCTable;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The data-mining script functions, registered as the IDE registers them, in computed columns of
 * a .mtx table (the {env} part sees the table's columns as ym_t_ym) and in expressions, against
 * values worked by hand.
 */
public class ScriptFunctionTest {
	private static final double EPS = 1e-9;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Sequence seq(Object... values) {
		Sequence s = new Sequence(values.length);
		for (Object v : values) {
			s.add(v);
		}
		return s;
	}

	private static void assertColumn(DMCTable t, String cn, String exp, double... expected) throws Exception {
		t.derive(cn, exp);
		Sequence vs = t.getCol(cn);
		assertEquals(exp, expected.length, vs.length());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(exp + " row " + (i + 1), expected[i], ((Number) vs.get(i + 1)).doubleValue(), EPS);
		}
	}

	@Test
	public void computedColumnsUseTheFunctions() throws Exception {
		new DMFunctionLib();
		DMCTable t = new DMCTable(new File(tmp.getRoot(), "data.mtx").getAbsolutePath());
		try {
			t.addCol("x", seq(1, 2, 6));
			t.addCol("c", seq("a", "b", "a"));
			t.addCol("y", seq(5, null, 7));

			// skewness of 1, 2, 6 over the whole column: (18/3) / (14/3)^1.5, the same in each row
			double skew = 6 / Math.pow(14.0 / 3, 1.5);
			assertColumn(t, "s", "{s=ym_t_ym.skew(x)}s", skew, skew, skew);
			// share of "a" in a, b, a
			assertColumn(t, "f", "{f=ym_t_ym.freq(c,\"a\")}f", 2 / 3.0, 2 / 3.0, 2 / 3.0);
			// indicators row by row; a whole number left of the dot stays one value
			assertColumn(t, "bc", "c.bi(\"a\")", 1, 0, 1);
			assertColumn(t, "bx", "x.bi(2)", 0, 1, 0);
			assertColumn(t, "my", "y.mi()", 0, 1, 0);
			// the missing y filled with the median of 5 and 7
			assertColumn(t, "iy", "{m=ym_t_ym.impute@p(y)}y.impute(m)", 5, 6, 7);
			// outliers cleaned: 6 lies more than 3 deviations of 1 from 2.5 and is set to 5.5
			assertColumn(t, "zx", "x.sert(2.5, 1)", 1, 2, 5.5);
		} finally {
			t.close();
		}
	}

	@Test
	public void testFunctionsTakeSequencesOrATableAndTwoFields() {
		new DMFunctionLib();
		Context ctx = new Context();
		// target 0 has a,a,b and target 1 has b,c,c: every expected count is 1, the statistic 4
		// with 2 degrees of freedom, p = e^-2
		ctx.setParamValue("A", seq(0, 0, 0, 1, 1, 1));
		ctx.setParamValue("B", seq("a", "a", "b", "b", "c", "c"));
		assertEquals(Math.exp(-2), ((Number) new Expression("chi_p(A, B)").calculate(ctx)).doubleValue(), EPS);
		assertEquals(Math.exp(-2), ((Number) new Expression("chi_p(4, 2)").calculate(ctx)).doubleValue(), EPS);

		// groups 1,3 and 5,7: t = 2*sqrt(2) with 2 degrees of freedom, p = 1 - sqrt(0.8); the F
		// test of two groups gives the same p
		Table T = new Table(new String[] { "g", "n" });
		T.newLast(new Object[] { "u", 1 });
		T.newLast(new Object[] { "u", 3 });
		T.newLast(new Object[] { "v", 5 });
		T.newLast(new Object[] { "v", 7 });
		ctx.setParamValue("T", T);
		double p = 1 - Math.sqrt(0.8);
		assertEquals(p, ((Number) new Expression("ttest_p(T, n, g)").calculate(ctx)).doubleValue(), EPS);
		assertEquals(p, ((Number) new Expression("fisher_p(T, g, n)").calculate(ctx)).doubleValue(), EPS);
		// range and standard error of the mean of 1, 3, 5, 7: 6 and sqrt(20/3)/2
		assertEquals(6, ((Number) new Expression("T.range(n)").calculate(ctx)).intValue());
		assertEquals(Math.sqrt(20 / 3.0) / 2, ((Number) new Expression("T.se(n)").calculate(ctx)).doubleValue(), EPS);
	}
}
