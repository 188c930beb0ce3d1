package com.renrorex.datamine.function;

import com.quatafen.dm.Table;
import com.renrorex.datamine.DMTable;

/**
 * Turns a categorical column into a number with a numeric target: each category becomes the
 * smoothed mean of the target among its rows.
 */
public class Smntcv {
	/**
	 * Replaces the categories of column V of D by (s+m*a)/(n+m), where n is the number of rows of
	 * the category with a numeric target T, s the sum of their targets and a the mean target of
	 * all rows; m weighs the overall mean, so small categories lean towards it. With m=25 and a=10,
	 * a category with the targets 20, 30 gives (50+250)/(2+25) = 11.1. When P is given, its row vi
	 * keeps the categories in column 2 and their values in column 3 (as Sgnv reads them). When
	 * selVs is given, the column is renamed Smooth_V and selVs[i] receives the new name. D is
	 * returned unchanged when it is empty or T holds no number.
	 */
	protected static DMTable smntcv(DMTable D, String V, String T, Table P, int vi, String[] selVs, int i, double m) {
		return Smbtcv.smooth(D, V, T, P, vi, selVs, i, m, false);
	}
}
