// Stand-in for the engine's com.quatafen.cellset.graph.draw.ExtGraphCategory: only the members this project calls.
package com.quatafen.cellset.graph.draw;

import java.util.ArrayList;

/** One category (x value) of a chart with its series values. */
public class ExtGraphCategory {
	private final Object name;
	/** The series values (ExtGraphSery), in series order. */
	public ArrayList<ExtGraphSery> series = new ArrayList<ExtGraphSery>();

	public ExtGraphCategory(Object name) {
		this.name = name;
	}

	public Object getName() {
		return name;
	}

	/** The name as text; "" for null. */
	public String getNameString() {
		return name == null ? "" : name.toString();
	}

	/** The value of the series with this name; a null value when the category has none. */
	public ExtGraphSery getExtGraphSery(Object serName) {
		for (ExtGraphSery s : series) {
			if (s.getName() == null ? serName == null : s.getName().equals(serName)) return s;
		}
		return new ExtGraphSery(serName == null ? null : serName.toString(), null);
	}
}
