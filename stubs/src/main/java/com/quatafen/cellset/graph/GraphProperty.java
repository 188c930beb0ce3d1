// Stand-in for the engine's com.quatafen.cellset.graph.GraphProperty: only the members this project calls,
// plus getters for the renderer.
package com.quatafen.cellset.graph;

import com.quatafen.cellset.graph.config.AlarmLine;
import com.quatafen.cellset.graph.config.GraphFonts;

import java.awt.Color;

/**
 * Settings of one chart. Sizes and margins are pixels; the y axis start, end and interval are
 * number texts (blank means computed from the data). Line styles: 0 none, 1 solid, 2 dashed,
 * 3 dotted, 4 dash-dot.
 */
public class GraphProperty {
	private byte type;
	private int w = 400, h = 300;
	private int leftMargin = 10, rightMargin = 10, topMargin = 10, bottomMargin = 10;
	private Color graphBackColor = Color.WHITE;
	private boolean ignoreNull;
	private String displayDataFormat;
	private boolean drawShade, raisedBorder, gradientColor, drawLineDot;
	private byte borderStyle;
	private float borderWeight = 1;
	private Color borderColor = Color.BLACK;
	private boolean borderShadow;
	private boolean showOverlapText = true;
	private String graphTitle, xTitle, yTitle;
	private String yStartValue, yEndValue, yInterval;
	private int yMinMarks, xInterval, barDistance;
	private GraphFonts fonts;
	private byte curveType = 1;
	private byte lineThick = 1;
	private AlarmLine[] alarmLines;
	private String link, legendLink;

	public GraphProperty() {
	}

	public byte getType() { return type; }
	public void setType(byte type) { this.type = type; }
	public int getW() { return w; }
	public void setW(int w) { this.w = w; }
	public int getH() { return h; }
	public void setH(int h) { this.h = h; }
	public int getLeftMargin() { return leftMargin; }
	public void setLeftMargin(int m) { leftMargin = m; }
	public int getRightMargin() { return rightMargin; }
	/** Fractions are dropped (callers pass ints and scaled sizes). */
	public void setRightMargin(double m) { rightMargin = (int) m; }
	public int getTopMargin() { return topMargin; }
	public void setTopMargin(int m) { topMargin = m; }
	public int getBottomMargin() { return bottomMargin; }

	/** A Number (fractions are dropped). */
	public void setBottomMargin(Object m) { bottomMargin = ((Number) m).intValue(); }

	public Color getGraphBackColor() { return graphBackColor; }
	public void setGraphBackColor(Color c) { graphBackColor = c; }
	public boolean isIgnoreNull() { return ignoreNull; }
	public void setIgnoreNull(boolean b) { ignoreNull = b; }
	public String getDisplayDataFormat() { return displayDataFormat; }
	public void setDisplayDataFormat(String fmt) { displayDataFormat = fmt; }
	public boolean isDrawShade() { return drawShade; }
	public void setDrawShade(boolean b) { drawShade = b; }
	public boolean isRaisedBorder() { return raisedBorder; }
	public void setRaisedBorder(boolean b) { raisedBorder = b; }
	public boolean isGradientColor() { return gradientColor; }
	public void setGradientColor(boolean b) { gradientColor = b; }
	public boolean isDrawLineDot() { return drawLineDot; }
	public void setDrawLineDot(boolean b) { drawLineDot = b; }

	/** Border around the whole chart: line style, weight, colour and whether it casts a shadow. */
	public void setBorder(byte style, float weight, Color color, boolean shadow) {
		borderStyle = style;
		borderWeight = weight;
		borderColor = color;
		borderShadow = shadow;
	}

	public void setBorder(byte style, int weight, Color color, boolean shadow) {
		setBorder(style, (float) weight, color, shadow);
	}

	public byte getBorderStyle() { return borderStyle; }
	public float getBorderWeight() { return borderWeight; }
	public Color getBorderColor() { return borderColor; }
	public boolean isBorderShadow() { return borderShadow; }
	public boolean isShowOverlapText() { return showOverlapText; }
	public void setShowOverlapText(boolean b) { showOverlapText = b; }
	public String getGraphTitle() { return graphTitle; }
	public void setGraphTitle(String s) { graphTitle = s; }
	public String getXTitle() { return xTitle; }
	public void setXTitle(String s) { xTitle = s; }
	public String getYTitle() { return yTitle; }
	public void setYTitle(String s) { yTitle = s; }
	public String getYStartValue() { return yStartValue; }
	public void setYStartValue(String s) { yStartValue = s; }
	public String getYEndValue() { return yEndValue; }
	public void setYEndValue(String s) { yEndValue = s; }
	public String getYInterval() { return yInterval; }

	/** Kept as text (toString of the argument). */
	public void setYInterval(Object s) { yInterval = s == null ? null : s.toString(); }

	/** Number of y intervals wanted when the axis is computed from the data (0: default 5). */
	public int getYMinMarks() { return yMinMarks; }
	public void setYMinMarks(int n) { yMinMarks = n; }

	/** Categories skipped between two labelled ones on the x axis. */
	public int getXInterval() { return xInterval; }
	public void setXInterval(int n) { xInterval = n; }

	/** Gap in pixels between bars (0: proportional gap). */
	public int getBarDistance() { return barDistance; }
	public void setBarDistance(int n) { barDistance = n; }
	public GraphFonts getFonts() { return fonts; }
	public void setFonts(GraphFonts f) { fonts = f; }
	public byte getCurveType() { return curveType; }
	public void setCurveType(byte t) { curveType = t; }
	public byte getLineThick() { return lineThick; }
	public void setLineThick(byte t) { lineThick = t; }
	public AlarmLine[] getAlarmLines() { return alarmLines; }
	public void setAlarmLines(AlarmLine[] lines) { alarmLines = lines; }

	/** Target of the image-map areas of data marks. */
	public String getLink() { return link; }
	public void setLink(String s) { link = s; }

	/** Target of the image-map areas of legend items. */
	public String getLegendLink() { return legendLink; }
	public void setLegendLink(String s) { legendLink = s; }
}
