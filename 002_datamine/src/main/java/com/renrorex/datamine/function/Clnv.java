package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;
import com.renrorex.datamine.DMTable;

/**
 * Missing values of a continuous column of a DMTable.
 */
public class Clnv {
	/**
	 * Makes every member of column V that is not a usable number (a string such as "NA", NaN, an
	 * infinity) null, so that only numbers and nulls remain. A missing column is left alone.
	 */
	protected static void clearNA(DMTable D, String V) {
		Sequence vs = D.getCol2(V);
		int n = vs == null ? 0 : vs.length();
		for (int i = 1; i <= n; i++) {
			Object o = vs.get(i);
			if (o == null) {
				continue;
			}
			if (!(o instanceof Number)) {
				vs.set(i, null);
			} else {
				double d = ((Number) o).doubleValue();
				if (Double.isNaN(d) || Double.isInfinite(d)) {
					vs.set(i, null);
				}
			}
		}
	}

	/**
	 * Fills the nulls of column V with fill. A missing column is left alone.
	 */
	protected static void clnv(DMTable D, String V, Object fill) {
		Sequence vs = D.getCol2(V);
		int n = vs == null ? 0 : vs.length();
		for (int i = 1; i <= n; i++) {
			if (vs.get(i) == null) {
				vs.set(i, fill);
			}
		}
	}
}
