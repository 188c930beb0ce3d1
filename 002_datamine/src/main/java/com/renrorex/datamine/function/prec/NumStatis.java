package com.renrorex.datamine.function.prec;

import com.quatafen.dm.Sequence;
import com.renrorex.datamine.function.Sd;

import java.io.Serializable;

/**
 * Summary of a numeric column that preparation computes and prediction reuses: the minimum (the
 * shift of the power conversions), the average and the sample standard deviation (the bounds of
 * the outlier cleaning, Sert). Only the numeric members count. It is stored inside the .pcf model
 * file.
 */
public class NumStatis implements Serializable {
	private static final long serialVersionUID = 1L;

	private double min = Double.NaN;
	private double avg = Double.NaN;
	private double sd = Double.NaN;
	private boolean hasSd = false;

	/**
	 * Minimum and average of seq; the standard deviation comes with the first getSd.
	 */
	public NumStatis(Sequence seq) {
		this(seq, min(seq));
	}

	/**
	 * Average of seq, with min kept as the minimum (that of the values before a conversion).
	 */
	public NumStatis(Sequence seq, double min) {
		this.min = min;
		this.avg = average(seq);
	}

	public double getMin() {
		return min;
	}

	public double getAvg() {
		return avg;
	}

	/**
	 * The stored standard deviation; when none is stored yet, that of seq, which is then kept. So
	 * at prediction the one of the training values is returned.
	 */
	public double getSd(Sequence seq) {
		if (!hasSd) {
			sd = Sd.sd(seq);
			hasSd = true;
		}
		return sd;
	}

	public void setAvgSd(double avg, double sd) {
		this.avg = avg;
		this.sd = sd;
		this.hasSd = true;
	}

	private static double min(Sequence seq) {
		double result = Double.NaN;
		int n = seq == null ? 0 : seq.length();
		for (int i = 1; i <= n; i++) {
			Object o = seq.get(i);
			if (o instanceof Number) {
				double v = ((Number) o).doubleValue();
				if (Double.isNaN(result) || v < result) {
					result = v;
				}
			}
		}
		return result;
	}

	private static double average(Sequence seq) {
		double total = 0;
		int count = 0;
		int n = seq == null ? 0 : seq.length();
		for (int i = 1; i <= n; i++) {
			Object o = seq.get(i);
			if (o instanceof Number) {
				total += ((Number) o).doubleValue();
				count++;
			}
		}
		return count == 0 ? Double.NaN : total / count;
	}
}
