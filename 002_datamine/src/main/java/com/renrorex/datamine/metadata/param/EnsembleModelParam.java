/*
 * Ensemble settings held by BuildModelParam: a combining function named as a string, a criterion
 * and a best-N count, defaulting to np.mean, null and 0.
 */
package com.renrorex.datamine.metadata.param;

public class EnsembleModelParam { 
	private String ensembleFunc = "np.mean"; 
	private String criterion = null; 
	private int bestN = 0; 
	
	public String getEnsembleFunc() {
		return ensembleFunc;
	}

	public void setEnsembleFunc(String ensembleFunc) {
		this.ensembleFunc = ensembleFunc;
	}

	public String getCriterion() {
		return criterion;
	}

	public void setCriterion(String criterion) {
		this.criterion = criterion;
	}

	public int getBestN() {
		return bestN;
	}

	public void setBestN(int bestN) {
		this.bestN = bestN;
	}

}
