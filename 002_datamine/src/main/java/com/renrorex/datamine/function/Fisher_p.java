package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.comparator.BaseComparator;
import com.quatafen.expression.Function;

import org.apache.commons.math3.distribution.FDistribution;

import java.util.ArrayList;
import java.util.TreeMap;

public class Fisher_p extends Function {
	/**
	 * fisher_p(G, V), fisher_p(T, g, v): the p-value of the F test of the numbers V grouped by G,
	 * as fisher_p(Sequence, Sequence).
	 */
	public Object calculate(Context ctx) {
		Sequence[] pair = MixFunction.calcPair("fisher_p", param, ctx);
		return fisher_p(pair[0], pair[1]);
	}

	/**
	 * p-value of Fisher's F test (one-way analysis of variance) of the numeric members of vs
	 * grouped by the members of gs at equal positions: whether the group means differ. Every
	 * distinct value of gs is a group, null included; members of vs that are not numbers are left
	 * out. 1 with fewer than two groups or no degree of freedom within them; 0 when the groups are
	 * constant but not equal.
	 */
	protected static double fisher_p(Sequence gs, Sequence vs) {
		return anovaP(groups(gs, vs));
	}

	/**
	 * The numeric members of vs, one list per distinct value of gs (null included), up to the
	 * shorter length.
	 */
	protected static ArrayList<ArrayList<Double>> groups(Sequence gs, Sequence vs) {
		int n = Math.min(gs == null ? 0 : gs.length(), vs == null ? 0 : vs.length());
		TreeMap<Object, ArrayList<Double>> map = new TreeMap<Object, ArrayList<Double>>(new BaseComparator());
		for (int i = 1; i <= n; i++) {
			Object v = vs.get(i);
			if (!(v instanceof Number) || Double.isNaN(((Number) v).doubleValue())) {
				continue;
			}
			Object g = gs.get(i);
			ArrayList<Double> list = map.get(g);
			if (list == null) {
				list = new ArrayList<Double>();
				map.put(g, list);
			}
			list.add(((Number) v).doubleValue());
		}
		return new ArrayList<ArrayList<Double>>(map.values());
	}

	/**
	 * p-value of the F test of the given groups: F = (SSB/(k-1)) / (SSW/(N-k)) against the F
	 * distribution with k-1 and N-k degrees of freedom.
	 */
	protected static double anovaP(ArrayList<ArrayList<Double>> groups) {
		int k = groups.size();
		int total = 0;
		double sum = 0.0;
		for (ArrayList<Double> g : groups) {
			total += g.size();
			for (Double v : g) {
				sum += v;
			}
		}
		if (k < 2 || total - k < 1) {
			return 1.0;
		}
		double mean = sum / total;
		double ssb = 0.0;
		double ssw = 0.0;
		for (ArrayList<Double> g : groups) {
			double gSum = 0.0;
			for (Double v : g) {
				gSum += v;
			}
			double gMean = gSum / g.size();
			ssb += g.size() * (gMean - mean) * (gMean - mean);
			for (Double v : g) {
				ssw += (v - gMean) * (v - gMean);
			}
		}
		if (ssw == 0.0) {
			return ssb > 0.0 ? 0.0 : 1.0;
		}
		double f = (ssb / (k - 1)) / (ssw / (total - k));
		return 1.0 - new FDistribution(k - 1, total - k).cumulativeProbability(f);
	}
}
