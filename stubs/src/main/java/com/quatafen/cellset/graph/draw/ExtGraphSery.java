// Stand-in for the engine's com.quatafen.cellset.graph.draw.ExtGraphSery: only the members this project calls.
package com.quatafen.cellset.graph.draw;

/** The value of one series in one category; a null or non-numeric value is "null". */
public class ExtGraphSery {
	private final String name;
	private final Number value;

	public ExtGraphSery(String name, Object value) {
		this.name = name;
		this.value = value instanceof Number ? (Number) value : null;
	}

	public String getName() {
		return name;
	}

	/** The value as a double; 0 when null. */
	public double getValue() {
		return value == null ? 0 : value.doubleValue();
	}

	public boolean isNull() {
		return value == null;
	}
}
