/*
 * Static helpers: an upper-tail chi-square probability and a count taken from a sequence's id
 * result.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;

public class DMFunc {

	protected static double chi_p(double s,double f){
		// Zero degrees of freedom returns 0 without building the distribution; otherwise the
		// result is 1 minus the CDF at s.
		if(f==0)return 0.0;
		ChiSquaredDistribution csd = new ChiSquaredDistribution(f);
		double result = csd.cumulativeProbability(s);
		return 1-result;
	}protected static int card(Sequence seq){
		return seq.id("").length();
	}
}
