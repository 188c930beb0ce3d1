/*
 * Groups the sample parameters t, q and p with a threshold fixed at construction as t times cols;
 * the no-argument form gives t 100, q 2, p 0.3 and cols 100, so threshold is 10000.
 */
package com.renrorex.datamine.function;

public class SampleSetting {
	private int t = 100;
	private int q = 2;
	private double p = 0.3;
	private int threshold = 0;
	
	public SampleSetting() {
		this(2, 100);
	}
	
	public SampleSetting(int q, int cols) {
		this(100, q, 0.3, cols);
	}
	
	public SampleSetting(int t, int q, double p, int cols) {
		this.t = t;
		this.q = q;
		this.p = p;
		this.threshold = t * cols;
	}
	
	public int getT() {
		return t;
	}
	/**
	 * Threshold keeps the value computed from the constructor's t.
	 */
	public void setT(int t) {
		this.t = t;
	}
	public int getQ() {
		return q;
	}
	public void setQ(int q) {
		this.q = q;
	}
	public double getP() {
		return p;
	}
	public int getThreshold() {
		return threshold;
	}
}
