// Stand-in for the engine's com.quatafen.cellset.graph.draw.ValuePoint: only the members this project calls.
package com.quatafen.cellset.graph.draw;

import java.awt.Color;
import java.awt.geom.Point2D;

/** A dot queued for DrawBase.outPoints(). */
public class ValuePoint {
	final Point2D.Double point;
	final Color color;

	public ValuePoint(Point2D.Double point, Color color) {
		this.point = point;
		this.color = color;
	}
}
