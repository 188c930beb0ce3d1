/*
 * Holds one result column's name, level code, position (ci, read back through getLoc) and an index
 * byte; the CL_ constants are the level codes, and the three-argument constructor leaves index at
 * its default 0.
 */
package com.renrorex.datamine.function;

public class ResultCol {
	protected static final byte CL_ID = 1;
	protected static final byte CL_MI = 2;
	protected static final byte CL_BI = 3;
	protected static final byte CL_NORMAL = 4;
	protected static final byte CL_DATE = 5;
	protected static final byte CL_OTHERS = 6;
	
	private String name;
	private byte level;
	private int ci = 0;
	private byte index = 0;
	
	public ResultCol(String cn, byte col_level, int ci, byte index) {
		this.name = cn;
		this.level = col_level;
		this.ci = ci;
		this.index = index;
	}
	
	public ResultCol(String cn, byte col_level, int ci) {
		this.name = cn;
		this.level = col_level;
		this.ci = ci;
	}
	
	public String getName() {
		return name;
	}
	
	public byte getLevel() {
		return level;
	}
	
	public int getLoc() {
		return ci;
	}

	public byte getIndex() {
		return index;
	}
}
