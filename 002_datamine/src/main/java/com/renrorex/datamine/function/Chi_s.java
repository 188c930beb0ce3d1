package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.comparator.BaseComparator;

import java.util.TreeMap;

public class Chi_s {
	/**
	 * Pearson's chi-square statistic of the contingency table of ts against vs (members at equal
	 * positions, up to the shorter length): the sum over all cells of (O-E)^2/E, where E is row
	 * total times column total over n. Every distinct value is a category, null included, as
	 * Card.card counts them, so (card(ts)-1)*(card(vs)-1) are its degrees of freedom. 0 for empty
	 * sequences.
	 */
	protected static double chi_s(Sequence ts, Sequence vs) {
		int n = Math.min(ts == null ? 0 : ts.length(), vs == null ? 0 : vs.length());
		if (n < 1) {
			return 0.0;
		}
		TreeMap<Object, Integer> tIndex = new TreeMap<Object, Integer>(new BaseComparator());
		TreeMap<Object, Integer> vIndex = new TreeMap<Object, Integer>(new BaseComparator());
		int[] tCodes = codes(ts, n, tIndex);
		int[] vCodes = codes(vs, n, vIndex);
		int rows = tIndex.size();
		int cols = vIndex.size();
		double[][] observed = new double[rows][cols];
		double[] rowTotals = new double[rows];
		double[] colTotals = new double[cols];
		for (int i = 0; i < n; i++) {
			observed[tCodes[i]][vCodes[i]]++;
			rowTotals[tCodes[i]]++;
			colTotals[vCodes[i]]++;
		}
		double chi = 0.0;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				double expected = rowTotals[r] * colTotals[c] / n;
				double d = observed[r][c] - expected;
				chi += d * d / expected;
			}
		}
		return chi;
	}

	/**
	 * The category number (from 0, in order of first occurrence) of each of the first n members of
	 * seq; index receives the categories.
	 */
	private static int[] codes(Sequence seq, int n, TreeMap<Object, Integer> index) {
		int[] codes = new int[n];
		for (int i = 0; i < n; i++) {
			Object o = seq.get(i + 1);
			Integer code = index.get(o);
			if (code == null) {
				code = Integer.valueOf(index.size());
				index.put(o, code);
			}
			codes[i] = code.intValue();
		}
		return codes;
	}
}
