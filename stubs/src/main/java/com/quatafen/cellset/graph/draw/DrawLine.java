// Stand-in for the engine's com.quatafen.cellset.graph.draw.DrawLine: only the members this project calls.
package com.quatafen.cellset.graph.draw;

import com.quatafen.chart.Utils;

import java.awt.geom.Point2D;

/** Trend marks of a line chart, drawn in the current colour and stroke of db.g; null points draw nothing. */
public class DrawLine {
	/** A step from the previous point: its level carried to the x of the current point, then up or down to it. */
	public static void drawVTrendLine(DrawBase db, Point2D.Double begin, Point2D.Double end, double delta) {
		if (begin == null || end == null) return;
		Utils.drawLine(db.g, begin.x, begin.y, end.x, begin.y);
		if (delta != 0) Utils.drawLine(db.g, end.x, begin.y, end.x, end.y);
	}

	/** A short level mark through the point. */
	public static void drawHTrendLine(DrawBase db, Point2D.Double p) {
		if (p == null) return;
		Utils.drawLine(db.g, p.x - db.VALUE_RADIUS, p.y, p.x + db.VALUE_RADIUS, p.y);
	}
}
