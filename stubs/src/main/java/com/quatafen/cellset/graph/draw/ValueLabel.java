// Stand-in for the engine's com.quatafen.cellset.graph.draw.ValueLabel: only the members this project calls.
package com.quatafen.cellset.graph.draw;

import java.awt.Color;
import java.awt.geom.Point2D;

/** A text queued for DrawBase.outLabels(): 1 (default) above the point, 2 below it, centred on x. */
public class ValueLabel {
	final String text;
	final Point2D.Double point;
	final Color color;
	final byte direction;

	public ValueLabel(String text, Point2D.Double point, Color color) {
		this(text, point, color, (byte) 1);
	}

	public ValueLabel(String text, Point2D.Double point, Color color, byte direction) {
		this.text = text;
		this.point = point;
		this.color = color;
		this.direction = direction;
	}
}
