// Stand-in for the engine's com.quatafen.cellset.graph.draw.ExtGraphProperty: only the members this project calls.
package com.quatafen.cellset.graph.draw;

import com.quatafen.cellset.graph.GraphProperty;

import java.awt.Color;
import java.util.ArrayList;

/** The data of one drawing (categories of ExtGraphCategory) together with its GraphProperty. */
public class ExtGraphProperty {
	/** ExtGraphCategory items, in x order. Raw because callers read it into differently typed lists. */
	@SuppressWarnings("rawtypes")
	public ArrayList categories = new ArrayList();
	public GraphProperty graphProperty;

	public ExtGraphProperty(GraphProperty graphProperty) {
		this.graphProperty = graphProperty;
	}

	/** Axis colours by index: 1 is the axes, ticks and frame, 5 the bar borders; others the axes as well. */
	public Color getAxisColor(int i) {
		return i == 5 ? Color.GRAY : Color.DARK_GRAY;
	}

	public byte getCurveType() {
		return graphProperty.getCurveType();
	}

	public boolean isDrawShade() {
		return graphProperty.isDrawShade();
	}

	public boolean isRaisedBorder() {
		return graphProperty.isRaisedBorder();
	}
}
