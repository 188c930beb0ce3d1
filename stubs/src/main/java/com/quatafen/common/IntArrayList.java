// Stand-in for the engine's com.quatafen.common.IntArrayList: only the members this project calls.
package com.quatafen.common;

public class IntArrayList {
	private int[] data = new int[8];
	private int size;

	public void addInt(int v) {
		if (size == data.length) {
			int[] tmp = new int[size * 2];
			System.arraycopy(data, 0, tmp, 0, size);
			data = tmp;
		}
		data[size++] = v;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public int[] toIntArray() {
		int[] result = new int[size];
		System.arraycopy(data, 0, result, 0, size);
		return result;
	}
}
