// Stand-in for the engine's com.quatafen.array.IArray: only the members this project calls.
package com.quatafen.array;

import java.util.ArrayList;

/** The member storage of a Sequence; Sequence.getMems/setMems hand it over without copying. */
public class IArray {
	private final ArrayList<Object> list;

	public IArray(ArrayList<Object> list) {
		this.list = list;
	}

	/** 1-based. */
	public Object get(int i) {
		return list.get(i - 1);
	}

	public ArrayList<Object> list() {
		return list;
	}
}
