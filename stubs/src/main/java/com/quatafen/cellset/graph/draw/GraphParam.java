// Stand-in for the engine's com.quatafen.cellset.graph.draw.GraphParam: only the members this project calls.
package com.quatafen.cellset.graph.draw;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.util.Variant;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;

/**
 * Layout state of one drawing. new GraphParam(egp) fills the data counts, flags and value axis
 * (draw code reads them before its first layout step); the DrawBase steps fill sizes, insets and
 * painters; the draw() code reads and sets the rest.
 */
public class GraphParam {
	/** Painters of the x axis labels (centred below the point) and y axis labels (right of it). */
	public GraphFontView GFV_XLABEL, GFV_YLABEL;

	/** Chart size, and the space kept free on each side of the plot area. */
	public double graphWidth, graphHeight;
	public double leftInset, topInset, rightInset, bottomInset;
	/** Plot area; gRect1 is its front face, gRect2 its back face (the same when coorWidth is 0). */
	public Rectangle2D.Double graphRect, gRect1, gRect2;
	/** Depth of a 3D axis in percent of a series width (callers keep it 0). */
	public int coorWidth;

	/** Value axis ticks (Double), tickNum + 1 of them from the bottom up. */
	public ArrayList<Double> coorValue = new ArrayList<Double>();
	public int tickNum;
	public double tickLen = 4;
	/** Bottom tick value; the axis spans maxValue * coorScale from it; baseValue is added to the bars' zero. */
	public double minValue, maxValue, baseValue;
	public int coorScale = 1;
	/** y pixel of the tick equal to baseValue + minValue (set by the draw code). */
	public double valueBaseLine;

	public int catNum, serNum;
	public ArrayList<String> serNames = new ArrayList<String>();
	public boolean isMultiSeries;
	/** Gap between categories in percent of a series width, or in pixels when barDistance > 0. */
	public double categorySpan = 20;
	public double barDistance;
	/** Categories skipped between two labelled ones. */
	public int graphXInterval;

	public boolean dispValueOntop, drawLineDot, isDrawTable;
	/** Plot background; null paints none. */
	public Color graphBackColor;
	public Color gridColor = new Color(0xD8D8D8);
	/** Line style of grid lines (see chart.Utils). */
	public int gridLineStyle = 1;

	public GraphParam() {
	}

	/**
	 * catNum from the categories; serNames as the series names in order of first appearance, with
	 * serNum and isMultiSeries; background, bar distance, x label interval and dots from the
	 * GraphProperty; the value axis as createCoorValue(egp, true).
	 */
	public GraphParam(ExtGraphProperty egp) {
		GraphProperty p = egp.graphProperty;
		catNum = egp.categories.size();
		for (Object o : egp.categories) {
			for (ExtGraphSery s : ((ExtGraphCategory) o).series) {
				if (!serNames.contains(s.getName())) serNames.add(s.getName());
			}
		}
		serNum = serNames.size();
		isMultiSeries = serNum > 1;
		graphBackColor = p.getGraphBackColor();
		barDistance = p.getBarDistance();
		graphXInterval = Math.max(0, p.getXInterval());
		drawLineDot = p.isDrawLineDot();
		createCoorValue(egp, true);
	}

	/**
	 * Fills the value axis (also DrawBase.createCoorValue): coorValue (tickNum + 1 ascending ticks), minValue (the bottom tick),
	 * maxValue (the span, coorScale 1) and baseValue 0. The range is the data range of all series
	 * (stretched to 0 when includeZero), overridden by the GraphProperty y start/end; with start,
	 * end and interval all given the ticks are start + i * interval, otherwise about yMinMarks
	 * (default 5) "nice" steps of 1, 2, 2.5 or 5 times a power of ten.
	 */
	void createCoorValue(ExtGraphProperty egp, boolean includeZero) {
		GraphProperty p = egp.graphProperty;
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (Object o : egp.categories) {
			for (String s : serNames) {
				ExtGraphSery e = ((ExtGraphCategory) o).getExtGraphSery(s);
				double v = e.getValue();
				if (e.isNull() || Double.isNaN(v) || Double.isInfinite(v)) continue;
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
		}
		if (min > max) {
			min = 0;
			max = 1;
		}
		if (includeZero) {
			min = Math.min(min, 0);
			max = Math.max(max, 0);
		}
		Double start = number(p.getYStartValue()), end = number(p.getYEndValue()), interval = number(p.getYInterval());
		if (start != null) min = start;
		if (end != null) max = end;
		if (max < min) {
			double t = min;
			min = max;
			max = t;
		}
		ArrayList<Double> ticks = coorValue;
		ticks.clear();
		if (start != null && end != null && interval != null && interval > 0 && max > min
				&& (max - min) / interval <= 1000) {
			int n = Math.max(1, (int) Math.round((max - min) / interval));
			for (int i = 0; i <= n; i++) ticks.add(round(min + i * interval));
		} else {
			if (max == min) {
				double d = min == 0 ? 1 : Math.abs(min) / 10;
				if (end == null) max += d;
				else min -= d;
			}
			int marks = p.getYMinMarks() > 0 ? p.getYMinMarks() : 5;
			double step = niceStep((max - min) / marks);
			long k0 = (long) Math.floor(min / step);
			double lo = start != null ? min : k0 * step;
			int n = Math.max(1, (int) Math.ceil((max - lo) / step - 1e-9));
			if (end != null) step = (max - lo) / n;
			for (int i = 0; i <= n; i++) ticks.add(round(start != null || end != null ? lo + i * step : (k0 + i) * step));
		}
		tickNum = ticks.size() - 1;
		coorScale = 1;
		minValue = ticks.get(0);
		maxValue = (ticks.get(tickNum) - minValue) / coorScale;
		baseValue = 0;
	}

	static Double number(String s) {
		Number n = Variant.parseNumber(s);
		if (n == null || Double.isNaN(n.doubleValue()) || Double.isInfinite(n.doubleValue())) return null;
		return n.doubleValue();
	}

	private static double niceStep(double raw) {
		if (!(raw > 0) || Double.isInfinite(raw)) return 1;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double r = raw / mag;
		return (r <= 1 ? 1 : r <= 2 ? 2 : r <= 2.5 ? 2.5 : r <= 5 ? 5 : 10) * mag;
	}

	private static double round(double v) {
		return new BigDecimal(v).round(new MathContext(12)).doubleValue();
	}
}
