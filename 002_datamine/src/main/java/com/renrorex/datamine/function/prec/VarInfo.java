package com.renrorex.datamine.function.prec;

import java.io.Serializable;

/**
 * A variable of the prepared data: a source column or a column derived from it (BI_, Smooth_,
 * the missing-value pattern, the date parts). It is stored inside the .pcf model file.
 */
public class VarInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;

	public VarInfo(String name) {
		this.name = name;
	}

	/**
	 * Name of the column in the prepared data.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
