package com.renrorex.datamine.function.prec;

import com.quatafen.dm.Sequence;

import java.io.Serializable;

/**
 * The skew conversion of a numeric column (the target's in particular): the conversion chosen, its
 * power, the statistics that prediction replays it with, and the prefix of the converted column's
 * name. It is stored inside the .pcf model file.
 */
public class SCRec implements Serializable {
	private static final long serialVersionUID = 1L;

	// the modes: 1 none, 2 a searched (or the unit) power of the shifted values, 3 their square,
	// 4 the logarithm, 5 the ranks
	private static final byte MODE_NONE = 1;
	private static final byte MODE_POWER = 2;
	private static final byte MODE_SQUARE = 3;
	private static final byte MODE_LOG = 4;
	private static final byte MODE_RANK = 5;

	private byte mode = MODE_NONE;
	// power 0 stands for the logarithm, so MODE_LOG needs no setP
	private double p = 0.0;
	private NumStatis numStatis;
	private String prefix = "";

	public SCRec() {
	}

	public byte getMode() {
		return mode;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public double getP() {
		return p;
	}

	public void setP(double p) {
		this.p = p;
	}

	public NumStatis getNumStatis() {
		return numStatis;
	}

	public void setNumStatis(NumStatis numStatis) {
		this.numStatis = numStatis;
	}

	/**
	 * Names the conversion that mode and p (set before) describe, for the column that now holds
	 * values: "Ln_" for the logarithm, "Pow_" + p + "_" for a power (e.g. "Pow_2_"), "Rank_" for
	 * ranks, empty without a conversion. The values themselves do not change the name.
	 */
	public void setPrefix(Sequence values) {
		switch (mode) {
		case MODE_LOG:
			prefix = "Ln_";
			break;
		case MODE_SQUARE:
		case MODE_POWER:
			prefix = "Pow_" + formatPower(p) + "_";
			break;
		case MODE_RANK:
			prefix = "Rank_";
			break;
		default:
			prefix = "";
		}
	}

	/**
	 * The prefix of the converted column's name, e.g. "Ln_" gives "Ln_Price". Empty without a
	 * conversion.
	 */
	public String getPrefix() {
		return prefix;
	}

	private static String formatPower(double p) {
		// 2.0 gives "2", 0.4375 gives "0.4375"
		if (p == Math.rint(p) && !Double.isInfinite(p)) {
			return Long.toString((long) p);
		}
		return Double.toString(p);
	}
}
