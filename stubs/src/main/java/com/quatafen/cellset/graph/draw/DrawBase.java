// Stand-in for the engine's com.quatafen.cellset.graph.draw.DrawBase: only the members this project calls.
package com.quatafen.cellset.graph.draw;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.cellset.graph.config.AlarmLine;
import com.quatafen.cellset.graph.config.GraphFonts;
import com.quatafen.chart.Utils;
import com.quatafen.common.StringUtils;
import com.quatafen.util.Variant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;

/**
 * Base of a chart renderer. Before draw(htmlLink) set g, egp (new ExtGraphProperty(graphProperty)
 * with its categories filled) and then gp = new GraphParam(egp). The draw() code of a subclass
 * then calls, in this order, initGraphInset, createCoorValue, drawLegend/drawTitle/drawLabel,
 * keepGraphSpace, adjustCoorInset; each of these adds what it takes to the insets. It sets
 * gp.graphRect, gRect1 and gRect2 itself and uses the painting helpers below.
 */
public abstract class DrawBase {
	private static final Color[] COLORS = { new Color(0x4E79A7), new Color(0xF28E2B), new Color(0x59A14F),
			new Color(0xE15759), new Color(0x76B7B2), new Color(0xEDC948), new Color(0xB07AA1), new Color(0xFF9DA7),
			new Color(0x9C755F), new Color(0xBAB0AC), new Color(0x1F77B4), new Color(0x2CA02C) };

	/** Radius in pixels of the data dots. */
	public int VALUE_RADIUS = 3;
	public Graphics2D g;
	public GraphParam gp;
	public ExtGraphProperty egp;
	/** Queued value texts and dots, painted and emptied by outLabels() and outPoints(). */
	public ArrayList<ValueLabel> labelList = new ArrayList<ValueLabel>();
	public ArrayList<ValuePoint> pointList = new ArrayList<ValuePoint>();

	private GraphFontView titleView, xTitleView, yTitleView, legendView, valueAbove, valueBelow;

	public DrawBase() {
	}

	/** Draws the chart; image-map areas of the marks are appended to htmlLink (may be null). */
	public abstract void draw(StringBuffer htmlLink);

	private GraphProperty prop() {
		return egp.graphProperty;
	}

	/** Starts a drawing: size and margins (the first insets) from the GraphProperty, and the text painters. */
	public void initGraphInset() {
		GraphProperty p = prop();
		gp.graphWidth = p.getW();
		gp.graphHeight = p.getH();
		gp.leftInset = p.getLeftMargin();
		gp.rightInset = p.getRightMargin();
		gp.topInset = p.getTopMargin();
		gp.bottomInset = p.getBottomMargin();

		GraphFonts f = p.getFonts() != null ? p.getFonts() : new GraphFonts();
		Color c = Color.BLACK;
		gp.GFV_XLABEL = new GraphFontView(this, f.getXLabelFont(), c, 0, -1, false);
		gp.GFV_YLABEL = new GraphFontView(this, f.getYLabelFont(), c, 1, 0, false);
		titleView = new GraphFontView(this, f.getTitleFont(), c, 0, -1, false);
		xTitleView = new GraphFontView(this, f.getXTitleFont(), c, 0, 1, false);
		yTitleView = new GraphFontView(this, f.getYTitleFont(), c, -1, 0, true);
		legendView = new GraphFontView(this, f.getLegendFont(), c, -1, 0, false);
		valueAbove = new GraphFontView(this, f.getDataFont(), c, 0, 1, false);
		valueBelow = new GraphFontView(this, f.getDataFont(), c, 0, -1, false);
		labelList.clear();
		pointList.clear();
	}

	/** Recomputes the value axis stretched to include 0, as new GraphParam(egp) does. */
	public void createCoorValue() {
		createCoorValue(true);
	}

	/** Recomputes the value axis (see GraphParam), stretched to include 0 when includeZero. */
	public void createCoorValue(boolean includeZero) {
		gp.createCoorValue(egp, includeZero);
	}

	/** The graph title centred at the top. */
	public void drawTitle() {
		String t = prop().getGraphTitle();
		if (!StringUtils.isValidString(t)) return;
		titleView.outText(gp.graphWidth / 2, gp.topInset, t);
		gp.topInset += titleView.height(t) + 2;
	}

	/** The x axis title at the bottom and the y axis title turned upright at the left. */
	public void drawLabel() {
		String xt = prop().getXTitle();
		if (StringUtils.isValidString(xt)) {
			xTitleView.outText((gp.leftInset + gp.graphWidth - gp.rightInset) / 2, gp.graphHeight - gp.bottomInset, xt);
			gp.bottomInset += xTitleView.height(xt) + 2;
		}
		String yt = prop().getYTitle();
		if (StringUtils.isValidString(yt)) {
			yTitleView.outText(gp.leftInset, (gp.topInset + gp.graphHeight - gp.bottomInset) / 2, yt);
			gp.leftInset += yTitleView.width(yt) + 2;
		}
	}

	/** With several series, a box of series colours and names at the right, vertically centred. */
	public void drawLegend(StringBuffer htmlLink) {
		if (!gp.isMultiSeries) return;
		double lineH = legendView.height("Ag"), w = 0;
		for (String s : gp.serNames) w = Math.max(w, legendView.width(s));
		w += 22;
		double h = lineH * gp.serNum + 6;
		double x = gp.graphWidth - gp.rightInset - w, y = (gp.graphHeight - h) / 2;
		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();
		g.setStroke(new BasicStroke(1));
		g.setColor(Color.GRAY);
		Utils.drawRect(g, x, y, w, h);
		String link = prop().getLegendLink();
		for (int j = 0; j < gp.serNum; j++) {
			double cy = y + 3 + lineH * j + lineH / 2;
			g.setColor(getColor(j));
			Utils.fillRect(g, x + 4, cy - 5, 10, 10);
			legendView.outText(x + 16, cy, gp.serNames.get(j));
			if (htmlLink != null && StringUtils.isValidString(link)) {
				appendArea(htmlLink, x, cy - lineH / 2, w, lineH, link, gp.serNames.get(j));
			}
		}
		g.setColor(oldColor);
		g.setStroke(oldStroke);
		gp.rightInset += w + 6;
	}

	/** Keeps a small space above and right of the plot area. */
	public void keepGraphSpace() {
		gp.topInset += 5;
		gp.rightInset += 5;
	}

	/** Room for the y tick labels and ticks at the left and the x labels and ticks at the bottom. */
	public void adjustCoorInset() {
		double w = 0;
		for (Double v : gp.coorValue) w = Math.max(w, gp.GFV_YLABEL.width(getFormattedValue(v)));
		double h = gp.GFV_XLABEL.height("0");
		gp.leftInset += w + gp.tickLen;
		gp.bottomInset += h + gp.tickLen;
		gp.topInset += h / 2;
		gp.rightInset += h;
	}

	/** The plot background (gp.graphBackColor on gRect2) and the chart border of the GraphProperty. */
	public void drawGraphRect() {
		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();
		if (gp.graphBackColor != null) {
			g.setColor(gp.graphBackColor);
			Utils.fillRect(g, gp.gRect2.x, gp.gRect2.y, gp.gRect2.width, gp.gRect2.height);
		}
		GraphProperty p = prop();
		BasicStroke s = Utils.createStroke(p.getBorderStyle(), p.getBorderWeight());
		if (s != null && p.getBorderColor() != null) {
			g.setStroke(s);
			if (p.isBorderShadow()) {
				g.setColor(Color.LIGHT_GRAY);
				Utils.drawRect(g, 2, 2, gp.graphWidth - 2, gp.graphHeight - 2);
			}
			g.setColor(p.getBorderColor());
			Utils.drawRect(g, 0, 0, gp.graphWidth - 2, gp.graphHeight - 2);
		}
		g.setColor(oldColor);
		g.setStroke(oldStroke);
	}

	/** Grid line of y tick i (dely pixels apart from the bottom of the plot) with its tick mark. */
	public void drawGridLine(double dely, int i) {
		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();
		BasicStroke s = Utils.createStroke(gp.gridLineStyle, 1f);
		if (s != null) {
			double y = gp.gRect2.y + gp.gRect2.height - i * dely;
			g.setStroke(s);
			g.setColor(gp.gridColor);
			Utils.drawLine(g, gp.gRect2.x, y, gp.gRect2.x + gp.gRect2.width, y);
		}
		double y = gp.gRect1.y + gp.gRect1.height - i * dely;
		g.setStroke(new BasicStroke(1));
		g.setColor(egp.getAxisColor(1));
		Utils.drawLine(g, gp.gRect1.x - gp.tickLen, y, gp.gRect1.x, y);
		g.setColor(oldColor);
		g.setStroke(oldStroke);
	}

	/** Vertical grid line at x across the plot. */
	public void drawGridLineCategoryV(double x) {
		BasicStroke s = Utils.createStroke(gp.gridLineStyle, 1f);
		if (s == null) return;
		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();
		g.setStroke(s);
		g.setColor(gp.gridColor);
		Utils.drawLine(g, x, gp.gRect2.y, x, gp.gRect2.y + gp.gRect2.height);
		g.setColor(oldColor);
		g.setStroke(oldStroke);
	}

	/** The alarm lines of the GraphProperty whose values lie on the value axis. */
	public void drawWarnLine() {
		AlarmLine[] lines = prop().getAlarmLines();
		if (lines == null || gp.coorValue.isEmpty()) return;
		double lo = gp.coorValue.get(0), hi = gp.coorValue.get(gp.coorValue.size() - 1);
		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();
		for (AlarmLine a : lines) {
			Double v = GraphParam.number(a.getAlarmValue());
			BasicStroke s = Utils.createStroke(a.getLineType(), a.getLineThick());
			if (v == null || s == null || v < lo || v > hi || hi == lo) continue;
			double y = gp.gRect1.y + gp.gRect1.height - (v - lo) / (hi - lo) * gp.gRect1.height;
			g.setStroke(s);
			g.setColor(new Color(a.getColor()));
			Utils.drawLine(g, gp.gRect1.x, y, gp.gRect1.x + gp.gRect1.width, y);
		}
		g.setColor(oldColor);
		g.setStroke(oldStroke);
	}

	/** A line in colour c with the current stroke. */
	public void drawLine(double x1, double y1, double x2, double y2, Color c) {
		if (c != null) g.setColor(c);
		Utils.drawLine(g, x1, y1, x2, y2);
	}

	/** A rectangle outline in colour c with the current stroke. */
	public void drawRect(double x, double y, double w, double h, Color c) {
		if (c != null) g.setColor(c);
		Utils.drawRect(g, x, y, w, h);
	}

	/** Colour of series or category i (a fixed palette, repeated). */
	public Color getColor(int i) {
		return COLORS[Math.abs(i) % COLORS.length];
	}

	/** The fill of a bar of colour c. */
	public Color getChartColor(Color c) {
		return c;
	}

	/** Opacity of the bars (1: opaque). */
	public float getTransparent() {
		return 1f;
	}

	/** A tick value as plain text with up to 10 significant digits. */
	public String getFormattedValue(double v) {
		if (Double.isNaN(v) || Double.isInfinite(v)) return String.valueOf(v);
		if (v == 0) return "0";
		return new BigDecimal(v).round(new MathContext(10)).stripTrailingZeros().toPlainString();
	}

	public String getFormattedValue(Double v) {
		return v == null ? "" : getFormattedValue(v.doubleValue());
	}

	/** A data value in the display format of the GraphProperty; "" for null. */
	public String getDispValue(ExtGraphSery egs) {
		if (egs.isNull()) return "";
		String fmt = prop().getDisplayDataFormat();
		return StringUtils.isValidString(fmt) ? Variant.format(egs.getValue(), fmt) : getFormattedValue(egs.getValue());
	}

	/** As getDispValue(egs), preceded by the series name when there are several series. */
	public String getDispValue(ExtGraphCategory egc, ExtGraphSery egs, int serNum) {
		String v = getDispValue(egs);
		return serNum > 1 && egs.getName() != null ? egs.getName() + ": " + v : v;
	}

	/** Solid stroke of the data lines (GraphProperty line thickness). */
	public Stroke getLineStroke() {
		return Utils.createStroke(1, prop().getLineThick());
	}

	/** Stroke of a line style and weight (see chart.Utils); null for style 0 (none). */
	public BasicStroke getLineStroke(int style, float weight) {
		return Utils.createStroke(style, weight);
	}

	/**
	 * Appends an image-map area for a mark (x, y, w, h) to buf when the GraphProperty has a link:
	 * href the link, title the text and, for a series value, its display value.
	 */
	public void htmlLink(double x, double y, double w, double h, StringBuffer buf, String text, ExtGraphSery sery) {
		String link = prop().getLink();
		if (buf == null || !StringUtils.isValidString(link)) return;
		String title = text == null ? "" : text;
		if (sery != null && !sery.isNull()) title += ": " + getDispValue(sery);
		appendArea(buf, x, y, w, h, link, title);
	}

	private static void appendArea(StringBuffer buf, double x, double y, double w, double h, String link, String title) {
		buf.append("<area shape=\"rect\" coords=\"").append((int) Math.round(x)).append(',').append((int) Math.round(y))
				.append(',').append((int) Math.round(x + w)).append(',').append((int) Math.round(y + h))
				.append("\" href=\"").append(escape(link)).append("\" title=\"").append(escape(title)).append("\">\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Writes the queued value labels in their colours and empties the queue. */
	public void outLabels() {
		for (ValueLabel vl : labelList) {
			GraphFontView v = vl.direction == 2 ? valueBelow : valueAbove;
			v.color = vl.color != null ? vl.color : Color.BLACK;
			v.outText(vl.point.x, vl.point.y, vl.text);
		}
		labelList.clear();
	}

	/** Paints the queued dots (VALUE_RADIUS) with a darker rim and empties the queue. */
	public void outPoints() {
		Color oldColor = g.getColor();
		Stroke oldStroke = g.getStroke();
		g.setStroke(new BasicStroke(1));
		double r = VALUE_RADIUS;
		for (ValuePoint vp : pointList) {
			Ellipse2D.Double e = new Ellipse2D.Double(vp.point.x - r, vp.point.y - r, 2 * r, 2 * r);
			Color c = vp.color != null ? vp.color : Color.BLACK;
			g.setColor(c);
			g.fill(e);
			g.setColor(c.darker());
			g.draw(e);
		}
		pointList.clear();
		g.setColor(oldColor);
		g.setStroke(oldStroke);
	}
}
