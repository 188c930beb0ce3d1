package com.renrorex.datamine.function.prec;

/**
 * The record of the ID column (the first prepared column). What is derived beside it, the
 * intervals between date columns and the missing-value pattern, is kept in its VarSrcInfo
 * (getDateCols, getMvpDerived, getMvpVarNames). It is neither imputed nor left out.
 */
public class DiMvpRec extends VarRec {
	private static final long serialVersionUID = 1L;

	public DiMvpRec(VarSrcInfo vsi) {
		super(false, false, vsi);
	}
}
