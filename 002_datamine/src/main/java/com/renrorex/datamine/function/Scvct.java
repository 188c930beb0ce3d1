/*
 * Runs a chi-square test of Ts against Vs with f = (card(Ts)-1)*(card(Vs)-1) degrees of freedom
 * and returns true when the p-value is at most check.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;

public class Scvct {
	protected static boolean scvct(Sequence Vs, Sequence Ts, double check) {
		double chi_s = Chi_s.chi_s(Ts, Vs);
		double f = (Card.card(Ts) - 1) * (Card.card(Vs) - 1);
		double chi_p = Chi_p.chi_p(chi_s, f);
		return chi_p <= check;
	}
}
