/*
 * Wraps the statistical helpers into per-column scores: tP, fP and chiP return p-values, chiP
 * building its degrees of freedom from the two card counts, while pearson and spearman return
 * absolute correlations so negative and positive links score alike.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;

public class SelectCol {
	protected static double tP(Sequence Vs, Sequence Ts) {
		return TTest_p.ttest_p(Vs, Ts);
	}

	protected static double fP(Sequence Vs, Sequence Ts) {		
		// Arguments are passed to fisher_p as (Ts, Vs), the reverse of this method's order.
		return Fisher_p.fisher_p(Ts, Vs);		
	}	

	protected static double chiP(Sequence Vs, Sequence Ts) {
		double chi_s = Chi_s.chi_s(Ts, Vs);
		double f = (Card.card(Ts) - 1) * (Card.card(Vs) - 1);
		return Chi_p.chi_p(chi_s, f);
	}	
	
	protected static double pearson(Sequence Vs, Sequence Ts) {
		return Math.abs(Pearson.pearson(Vs, Ts));
	}
	
	protected static double spearman(Sequence Vs, Sequence Ts) {
		return Math.abs(Spearman.spearman(Vs, Ts));
	}

}
