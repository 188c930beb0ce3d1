// Stand-in for the engine's text painter behind GraphParam.GFV_XLABEL / GFV_YLABEL: only the members this
// project calls, plus the measuring the layout needs.
package com.quatafen.cellset.graph.draw;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Writes texts in one font and colour anchored at a point: hAlign -1 starts the text at x, 0
 * centres it, 1 ends it at x; vAlign -1 puts its top at y, 0 its middle, 1 its bottom. A
 * vertical view turns the text a quarter left around its centre. Aligned sides keep a 2 px gap
 * from the point. Without overlap allowed, a text that would overlap the one written before is
 * skipped.
 */
public class GraphFontView {
	private static final int GAP = 2;
	private final DrawBase db;
	private final Font font;
	Color color;
	private final int hAlign, vAlign;
	private final boolean vertical;
	private Rectangle2D.Double last;

	public GraphFontView(DrawBase db, Font font, Color color, int hAlign, int vAlign, boolean vertical) {
		this.db = db;
		this.font = font;
		this.color = color;
		this.hAlign = hAlign;
		this.vAlign = vAlign;
		this.vertical = vertical;
	}

	public void outText(double x, double y, String text) {
		outText(x, y, text, true);
	}

	/** An invisible text is neither written nor counted for overlap. */
	public void outText(double x, double y, String text, boolean visible) {
		if (!visible || text == null || text.length() == 0) return;
		Graphics2D g = db.g;
		FontMetrics fm = g.getFontMetrics(font);
		double w = fm.stringWidth(text), h = fm.getHeight();
		double bw = vertical ? h : w, bh = vertical ? w : h;
		double left = hAlign < 0 ? x + GAP : hAlign > 0 ? x - GAP - bw : x - bw / 2;
		double top = vAlign < 0 ? y + GAP : vAlign > 0 ? y - GAP - bh : y - bh / 2;
		Rectangle2D.Double r = new Rectangle2D.Double(left, top, bw, bh);
		if (last != null && r.intersects(last) && !db.egp.graphProperty.isShowOverlapText()) return;
		last = r;
		Font oldFont = g.getFont();
		Color oldColor = g.getColor();
		AffineTransform oldTransform = g.getTransform();
		g.setFont(font);
		g.setColor(color);
		if (vertical) {
			g.rotate(-Math.PI / 2, left + bw / 2, top + bh / 2);
			// after the turn the box is w wide and h high around the same centre
			left = left + bw / 2 - w / 2;
			top = top + bh / 2 - h / 2;
		}
		g.drawString(text, (float) left, (float) (top + fm.getAscent()));
		g.setTransform(oldTransform);
		g.setFont(oldFont);
		g.setColor(oldColor);
	}

	/** Space the text takes across (its height when vertical). */
	double width(String text) {
		if (text == null || text.length() == 0) return 0;
		FontMetrics fm = db.g.getFontMetrics(font);
		return (vertical ? fm.getHeight() : fm.stringWidth(text)) + GAP;
	}

	/** Space a line of text takes up and down (its width when vertical). */
	double height(String text) {
		if (text == null || text.length() == 0) return 0;
		FontMetrics fm = db.g.getFontMetrics(font);
		return (vertical ? fm.stringWidth(text) : fm.getHeight()) + GAP;
	}
}
