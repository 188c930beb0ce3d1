package com.renrorex.datamine.table;

/**
 * Statistics of a column.
 */
public class DMStaColValue {
	/**
	 * Number of distinct values; 0 when not computed.
	 */
	public int card = 0;

	public DMStaColValue() {
	}
}
