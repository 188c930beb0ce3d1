/*
 * Returns the length of the sequence produced by seq.id with an empty option.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;

public class Card {
	protected static int card(Sequence seq) {
		Sequence s = seq.id("");
		return s.length();
	}
}
