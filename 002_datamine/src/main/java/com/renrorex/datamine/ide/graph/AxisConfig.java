/*
 * Holds one axis's settings for graph drawing: a value range that defaults to 0 to 1, a tick count
 * that defaults to 10, and a vector of coordinate values, all read and replaced through plain
 * getters and setters.
 */
package com.renrorex.datamine.ide.graph;

import java.util.Vector;

class AxisConfig {
	private double minValue = 0;
	private double maxValue = 1;
	private Vector<Double> coorValue = new Vector<Double>();
	private int tickNum = 10; // 刻度的数量

	public AxisConfig() {

	}

	/**
	 * Keeps the given vector itself rather than a copy, so later changes to it show up here.
	 */
	public AxisConfig(double minValue, double maxValue,
			Vector<Double> coorValue, int tickNum) {
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.coorValue = coorValue;
		this.tickNum = tickNum;
	}

	public double getMinValue() {
		return minValue;
	}

	public void setMinValue(double minValue) {
		this.minValue = minValue;
	}

	public double getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(double maxValue) {
		this.maxValue = maxValue;
	}

	public Vector<Double> getCoorValue() {
		return coorValue;
	}

	public void setCoorValue(Vector<Double> coorValue) {
		this.coorValue = coorValue;
	}

	public int getTickNum() {
		return tickNum;
	}

	public void setTickNum(int tickNum) {
		this.tickNum = tickNum;
	}

}
