package com.renrorex.datamine.function.prec;

import java.io.Serializable;

/**
 * The preparation record of one column of the prepared column list (PrepRecord keeps one per
 * column, the target last). Preparation fills it and prediction replays it. It is stored inside
 * the .pcf model file.
 */
public class VarRec implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean ifImpute;
	private boolean ifDel;
	private VarInfo vi;
	private boolean ift = false;
	private SCRec scRec;

	/**
	 * @param ifImpute the column goes through the missing-value imputation
	 * @param ifDel    the column is left out of the prepared data
	 * @param vi       the variable the record describes
	 */
	public VarRec(boolean ifImpute, boolean ifDel, VarInfo vi) {
		this.ifImpute = ifImpute;
		this.ifDel = ifDel;
		this.vi = vi;
	}

	public boolean ifImpute() {
		return ifImpute;
	}

	public boolean ifDel() {
		return ifDel;
	}

	public VarInfo getVi() {
		return vi;
	}

	/**
	 * Marks the record as the target's.
	 */
	public void setIft(boolean ift) {
		this.ift = ift;
	}

	public boolean ift() {
		return ift;
	}

	/**
	 * The skew conversion applied to the column, null when none was chosen.
	 */
	public void setSCRec(SCRec scRec) {
		this.scRec = scRec;
	}

	public SCRec getSCRec() {
		return scRec;
	}
}
