// Stand-in for the engine's com.quatafen.chart.Utils: only the members this project calls.
package com.quatafen.chart;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/** Java2D helpers with double coordinates. Line styles: 0 none, 1 solid, 2 dashed, 3 dotted, 4 dash-dot. */
public class Utils {
	public static final int LINE_NONE = 0;

	/** The stroke of a line style and weight; null for LINE_NONE. */
	public static BasicStroke createStroke(int style, float weight) {
		if (weight <= 0) weight = 1;
		switch (style) {
		case LINE_NONE:
			return null;
		case 2:
			return new BasicStroke(weight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
					new float[] { 6 * weight, 4 * weight }, 0);
		case 3:
			return new BasicStroke(weight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
					new float[] { weight, 2 * weight }, 0);
		case 4:
			return new BasicStroke(weight, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
					new float[] { 6 * weight, 3 * weight, weight, 3 * weight }, 0);
		default:
			return new BasicStroke(weight);
		}
	}

	/** Sets colour and stroke; a LINE_NONE style draws nothing afterwards (transparent colour). */
	public static void setStroke(Graphics2D g, Color c, int style, float weight) {
		BasicStroke s = createStroke(style, weight);
		if (s == null) {
			g.setColor(new Color(0, 0, 0, 0));
			return;
		}
		if (c != null) g.setColor(c);
		g.setStroke(s);
	}

	public static void setStroke(Graphics2D g, Color c, int style, int weight) {
		setStroke(g, c, style, (float) weight);
	}

	public static void drawLine(Graphics2D g, double x1, double y1, double x2, double y2) {
		g.draw(new Line2D.Double(x1, y1, x2, y2));
	}

	public static void drawRect(Graphics2D g, double x, double y, double w, double h) {
		g.draw(new Rectangle2D.Double(x, y, w, h));
	}

	public static void fillRect(Graphics2D g, double x, double y, double w, double h) {
		g.fill(new Rectangle2D.Double(x, y, w, h));
	}

	/**
	 * A bar: optional drop shadow, the fill (alpha = transparent, 0..1) when fill is set, then the
	 * border in its style and weight, lighter on the top/left and darker on the bottom/right when
	 * raised.
	 */
	public static void draw2DRect(Graphics2D g, double x, double y, double w, double h, Color borderColor,
			int borderStyle, float borderWeight, boolean drawShade, boolean raisedBorder, float transparent,
			Color fillColor, boolean fill) {
		if (w < 0) {
			x += w;
			w = -w;
		}
		if (h < 0) {
			y += h;
			h = -h;
		}
		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();
		Composite oldComposite = g.getComposite();
		if (transparent >= 0 && transparent < 1) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparent));
		if (drawShade) {
			g.setColor(new Color(0, 0, 0, 60));
			fillRect(g, x + 3, y + 3, w, h);
		}
		if (fill && fillColor != null) {
			g.setColor(fillColor);
			fillRect(g, x, y, w, h);
		}
		g.setComposite(oldComposite);
		BasicStroke s = createStroke(borderStyle, borderWeight);
		if (s != null && borderColor != null) {
			g.setStroke(s);
			if (raisedBorder) {
				g.setColor(borderColor.brighter());
				drawLine(g, x, y + h, x, y);
				drawLine(g, x, y, x + w, y);
				g.setColor(borderColor.darker());
				drawLine(g, x + w, y, x + w, y + h);
				drawLine(g, x + w, y + h, x, y + h);
			} else {
				g.setColor(borderColor);
				drawRect(g, x, y, w, h);
			}
		}
		g.setColor(oldColor);
		g.setStroke(oldStroke);
	}
}
