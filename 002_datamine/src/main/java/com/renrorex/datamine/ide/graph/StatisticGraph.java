package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.cellset.graph.draw.DrawBase;
import com.quatafen.cellset.graph.draw.ExtGraphCategory;
import com.quatafen.cellset.graph.draw.ExtGraphProperty;
import com.quatafen.cellset.graph.draw.ExtGraphSery;
import com.quatafen.cellset.graph.draw.GraphParam;
import com.quatafen.cellset.graph.draw.ValuePoint;
import com.quatafen.chart.Utils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.FieldStatistics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Draws the statistic charts of the IDE from a GraphProperty and the data table of a panel. Each
 * chart takes the same four drawing arguments after the property: antiAlias (smooth lines and
 * texts), scale (of the drawing), and x, y: the point of the chart shown at the top left of g
 * (so a negative y moves the chart down).
 */
public class StatisticGraph {
	/** Steps of an axis whose ends are given by the user. */
	private static final int EXACT_STEPS = 4;
	/** About this many steps on an axis computed from the data. */
	private static final int NICE_STEPS = 5;

	/**
	 * ROC curve: field 0 of the table is 1 - specificity, field 1 the sensitivity, both from 0 to
	 * 1; with the diagonal of a random model.
	 */
	public static void drawROC(Graphics2D g, Table table, GraphProperty gp, boolean antiAlias, float scale, int x,
			int y) {
		List<ExtGraphCategory> cats = new ArrayList<ExtGraphCategory>();
		String serName = table.dataStruct().getFieldName(1);
		int len = table.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord r = table.getRecord(i);
			double xVal = DMUtils.getDoubleValue(r.getFieldValue(0));
			if (Double.isNaN(xVal) || Double.isInfinite(xVal)) {
				continue;
			}
			ExtGraphCategory egc = new ExtGraphCategory(String.valueOf(xVal));
			egc.series.add(new ExtGraphSery(serName, r.getFieldValue(1)));
			cats.add(egc);
		}
		draw(new DrawCurve(true, null), g, gp, cats, antiAlias, scale, x, y);
	}

	/**
	 * Lift (type 0) or recall (type 1) by deciles: fields 0 (decile) and 1 (value) of table1; for
	 * lift, table2 holds the cumulative lift drawn over it on the same axes (null for none).
	 */
	public static void drawDCurve(Graphics2D g, Table table1, Table table2, GraphProperty gp, boolean antiAlias,
			float scale, int x, int y, byte type) {
		Graphics2D g2 = begin(g, antiAlias, scale, x, y);
		try {
			DrawDCurve db = new DrawDCurve();
			db.setType(type);
			db.setDrawCumulative(false);
			draw(db, g2, gp, categories(table1, 0, 1));
			if (table2 != null) {
				db = new DrawDCurve();
				db.setType(type);
				db.setDrawCumulative(true);
				draw(db, g2, gp, categories(table2, 0, 1));
			}
		} finally {
			g2.dispose();
		}
	}

	/**
	 * Line chart of a time series: field 0 of the table is the time line (shown in the format of
	 * idField when given), every further field a series.
	 */
	public static void drawLine(Graphics2D g, Table table, GraphProperty gp, boolean antiAlias, float scale, int x,
			int y, DMField idField) {
		int fc = table.dataStruct().getFieldCount();
		int[] serCols = new int[fc - 1];
		for (int i = 1; i < fc; i++) {
			serCols[i - 1] = i;
		}
		draw(new DrawCurve(false, idField), g, gp, categories(table, 0, serCols), antiAlias, scale, x, y);
	}

	/**
	 * Odds ratios by category of the field (its group target frequency table, DrawOdds); table
	 * holds the rows shown. The x axis spans the odds, their bounds and 1.
	 */
	public static void drawOdds(Graphics2D g, Table table, GraphProperty gp, boolean antiAlias, float scale, int x,
			int y, DMField field) {
		double[] range = { 1, 1 };
		for (int col = 4; col <= 6; col++) {
			includeField(range, table, col);
		}
		BaseRecord all = field.getGroupTargetFrequencyAllRecord();
		if (all != null) {
			include(range, all.getFieldValue(5));
			include(range, all.getFieldValue(6));
		}
		DrawOdds db = new DrawOdds();
		db.setDMField(field);
		db.setXAxisConfig(createAxis(Math.max(0, range[0]), range[1], false));
		draw(db, g, gp, categories(table, 0, 4), antiAlias, scale, x, y);
	}

	/**
	 * Residuals (field 1) over the predictions or an x variable (field 0). rect {xmin, xmax, ymin,
	 * ymax} fixes the x axis (null: from the data; the y axis comes from gp). Returns {xstart,
	 * xend, ystart, yend} of the axes drawn, null when the chart had no room.
	 */
	public static double[] drawResidual(Graphics2D g, Table table, GraphProperty gp, boolean antiAlias, float scale,
			int x, int y, double[] rect, double rmse) {
		AxisConfig axis;
		if (rect != null) {
			axis = createAxis(rect[0], rect[1], true);
		} else {
			double[] range = { Double.NaN, Double.NaN };
			includeField(range, table, 0);
			axis = createAxis(range[0], range[1], false);
		}
		DrawResidual db = new DrawResidual();
		db.setXAxisConfig(axis);
		db.setRMSE(rmse);
		draw(db, g, gp, numberCategories(table, axis), antiAlias, scale, x, y);
		return db.getXMinAndMax();
	}

	/**
	 * Observed (table1) and predicted (table2) values by number (field 0 of both tables, field 1
	 * the value) on one value axis, which spans both unless gp sets it.
	 */
	public static void drawResultControl(Graphics2D g, Table table1, Table table2, GraphProperty gp,
			boolean antiAlias, float scale, int x, int y) {
		String start = gp.getYStartValue(), end = gp.getYEndValue(), interval = gp.getYInterval();
		if (start == null && end == null) {
			double[] range = { Double.NaN, Double.NaN };
			includeField(range, table1, 1);
			includeField(range, table2, 1);
			AxisConfig axis = createAxis(range[0], range[1], false);
			Vector<Double> ticks = axis.getCoorValue();
			gp.setYStartValue(String.valueOf(axis.getMinValue()));
			gp.setYEndValue(String.valueOf(axis.getMaxValue()));
			gp.setYInterval(String.valueOf(ticks.get(1) - ticks.get(0)));
		}
		Graphics2D g2 = begin(g, antiAlias, scale, x, y);
		try {
			int catNum = Math.max(table1.length(), table2.length());
			DrawResultControl db = new DrawResultControl();
			db.setXLabelCount(Math.max(1, (catNum - 1 + DrawResultControl.GROUP_COUNT - 1) / DrawResultControl.GROUP_COUNT));
			db.setDrawPredict(false);
			draw(db, g2, gp, categories(table1, 0, 1));
			db = new DrawResultControl();
			db.setDrawPredict(true);
			draw(db, g2, gp, categories(table2, 0, 1));
		} finally {
			g2.dispose();
			gp.setYStartValue(start);
			gp.setYEndValue(end);
			gp.setYInterval(interval);
		}
	}

	/**
	 * Box plots of the target by category of the field (its group target statistics table,
	 * DrawClassStatistics); table holds the rows shown. rect {xmin, xmax} fixes the x axis (null:
	 * from the minima and maxima); a Number targetAvg is marked. Returns the axes and plot area
	 * drawn.
	 */
	public static BoxConfig drawClassStatistics(Graphics2D g, Table table, GraphProperty gp, boolean antiAlias,
			float scale, int x, int y, DMField field, double[] rect, Object targetAvg) {
		AxisConfig axis;
		if (rect != null) {
			axis = createAxis(rect[0], rect[1], true);
		} else {
			double[] range = { Double.NaN, Double.NaN };
			includeField(range, table, 5);
			includeField(range, table, 6);
			include(range, targetAvg);
			axis = createAxis(range[0], range[1], false);
		}
		DrawClassStatistics db = new DrawClassStatistics();
		db.setDMField(field);
		db.setXAxisConfig(axis);
		db.setTargetAvg(targetAvg);
		draw(db, g, gp, categories(table, 0, 2), antiAlias, scale, x, y);
		return boxConfig(db.getBoxConfig(), axis);
	}

	/**
	 * Scatter plot of field 1 over field 0 (numbers, dates as milliseconds) with the regression
	 * line of xField. rect {xmin, xmax, ...} fixes the x axis (null: the field's minimum and
	 * maximum); the y axis comes from gp. Returns the axes and plot area drawn, null when the chart
	 * had no room.
	 */
	public static BoxConfig drawScatter(Graphics2D g, Table table, GraphProperty gp, boolean antiAlias, float scale,
			int x, int y, DMField xField, double[] rect) {
		AxisConfig axis;
		if (rect != null) {
			axis = createAxis(rect[0], rect[1], true);
		} else {
			double[] range = { Double.NaN, Double.NaN };
			include(range, xField.getMin());
			include(range, xField.getMax());
			if (Double.isNaN(range[0])) {
				includeField(range, table, 0);
			}
			axis = createAxis(range[0], range[1], true);
		}
		DrawScatter db = new DrawScatter();
		db.setXAxisConfig(axis);
		db.setRegressionLineArgs(xField.getRegressionArgs());
		db.setDMField(xField);
		draw(db, g, gp, numberCategories(table, axis), antiAlias, scale, x, y);
		return db.getBoxConfig();
	}

	/**
	 * Vertical box plots of the field for each target value (DrawVBox2): one per statistics,
	 * in the order of the columns of the field's group description table.
	 */
	public static void drawVBox2(Graphics2D g, DMField field, FieldStatistics[] statistics, GraphProperty gp,
			boolean antiAlias, float scale, int x, int y) {
		List<ExtGraphCategory> cats = new ArrayList<ExtGraphCategory>();
		DataStruct ds = field.getGroupDescStatisticsTable().dataStruct();
		for (int i = 0; i < statistics.length; i++) {
			Object[] vals = { statistics[i].getMin(), statistics[i].getMax() };
			for (Object val : vals) {
				ExtGraphCategory egc = new ExtGraphCategory(ds.getFieldName(i));
				egc.series.add(new ExtGraphSery("value", val));
				cats.add(egc);
			}
		}
		draw(new DrawVBox2(field, statistics), g, gp, cats, antiAlias, scale, x, y);
	}

	/**
	 * Histogram of the field (DrawHistogram): field 0 of the table holds the bin edges (row 1 the
	 * lowest, the other rows the upper edge of their bin), field 1 the counts; fields 2 and 3, when
	 * present, the counts of the two target values. showType: GraphConsts.SHOW_ALL, SHOW_GRAPH1
	 * (bars) or SHOW_GRAPH2 (curve). Returns the axes and plot area drawn, null when the chart had
	 * no room.
	 */
	public static BoxConfig drawHistogram(Graphics2D g, Table table, GraphProperty gp, boolean antiAlias, float scale,
			int x, int y, DMField field, byte showType) {
		List<ExtGraphCategory> cats = new ArrayList<ExtGraphCategory>();
		String serName = table.dataStruct().getFieldName(1);
		int len = table.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord r = table.getRecord(i);
			Object edge = r.getFieldValue(0);
			String name = edge instanceof Date ? ControlUtils.format(field, edge) : String.valueOf(edge);
			ExtGraphCategory egc = new ExtGraphCategory(name);
			egc.series.add(new ExtGraphSery(serName, r.getFieldValue(1)));
			cats.add(egc);
		}
		DrawHistogram db = new DrawHistogram(showType, field);
		db.setData1(table);
		draw(db, g, gp, cats, antiAlias, scale, x, y);
		return db.getBoxConfig();
	}

	/**
	 * A copy of g that draws with the given quality and scale, with (x, y) at its top left.
	 */
	private static Graphics2D begin(Graphics2D g, boolean antiAlias, float scale, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(-x, -y);
		if (scale > 0 && scale != 1) {
			g2.scale(scale, scale);
		}
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				antiAlias ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				antiAlias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		return g2;
	}

	/**
	 * Draws db on a copy of g made by begin.
	 */
	private static void draw(DrawBase db, Graphics2D g, GraphProperty gp, List<ExtGraphCategory> cats,
			boolean antiAlias, float scale, int x, int y) {
		Graphics2D g2 = begin(g, antiAlias, scale, x, y);
		try {
			draw(db, g2, gp, cats);
		} finally {
			g2.dispose();
		}
	}

	/**
	 * Sets up db with g, the property and the categories, and draws.
	 */
	@SuppressWarnings("unchecked")
	private static void draw(DrawBase db, Graphics2D g, GraphProperty gp, List<ExtGraphCategory> cats) {
		db.g = g;
		db.egp = new ExtGraphProperty(gp);
		db.egp.categories.addAll(cats);
		db.gp = new GraphParam(db.egp);
		db.draw(null);
	}

	/**
	 * One category per record, named by field catCol, with a series per field of serCols named
	 * after the field (dates as milliseconds).
	 */
	private static List<ExtGraphCategory> categories(Table table, int catCol, int... serCols) {
		List<ExtGraphCategory> cats = new ArrayList<ExtGraphCategory>();
		DataStruct ds = table.dataStruct();
		int len = table.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord r = table.getRecord(i);
			ExtGraphCategory egc = new ExtGraphCategory(r.getFieldValue(catCol));
			for (int col : serCols) {
				Object val = r.getFieldValue(col);
				if (val instanceof Date) {
					val = Long.valueOf(((Date) val).getTime());
				}
				egc.series.add(new ExtGraphSery(ds.getFieldName(col), val));
			}
			cats.add(egc);
		}
		return cats;
	}

	/**
	 * Categories of the points (field 0, field 1) whose x is a number within the axis, named by
	 * the x as text (DrawScatter and DrawResidual read it back).
	 */
	private static List<ExtGraphCategory> numberCategories(Table table, AxisConfig xAxis) {
		List<ExtGraphCategory> cats = new ArrayList<ExtGraphCategory>();
		String serName = table.dataStruct().getFieldName(1);
		int len = table.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord r = table.getRecord(i);
			Object xObj = r.getFieldValue(0);
			double xVal = DMUtils.isNull(xObj) ? Double.NaN : DMUtils.getDoubleValue(xObj);
			if (Double.isNaN(xVal) || xVal < xAxis.getMinValue() || xVal > xAxis.getMaxValue()) {
				continue;
			}
			Object yVal = r.getFieldValue(1);
			if (yVal instanceof Date) {
				yVal = Long.valueOf(((Date) yVal).getTime());
			}
			ExtGraphCategory egc = new ExtGraphCategory(String.valueOf(xVal));
			egc.series.add(new ExtGraphSery(serName, yVal));
			cats.add(egc);
		}
		return cats;
	}

	/** Widens the range {min, max} (NaN: empty) to a number or date value. */
	private static void include(double[] range, Object val) {
		if (DMUtils.isNull(val)) {
			return;
		}
		double d = DMUtils.getDoubleValue(val);
		if (Double.isNaN(d) || Double.isInfinite(d)) {
			return;
		}
		range[0] = Double.isNaN(range[0]) ? d : Math.min(range[0], d);
		range[1] = Double.isNaN(range[1]) ? d : Math.max(range[1], d);
	}

	/** Widens the range to the values of field col of the records of the table. */
	private static void includeField(double[] range, Table table, int col) {
		int len = table.length();
		for (int i = 1; i <= len; i++) {
			include(range, table.getRecord(i).getFieldValue(col));
		}
	}

	/**
	 * An axis from min to max: with exact, EXACT_STEPS equal steps between them; otherwise about
	 * NICE_STEPS steps of 1, 2, 2.5 or 5 times a power of ten that cover them. An empty range
	 * becomes 0 to 1, a single value is widened.
	 */
	static AxisConfig createAxis(double min, double max, boolean exact) {
		if (Double.isNaN(min) || Double.isNaN(max) || Double.isInfinite(min) || Double.isInfinite(max)) {
			min = 0;
			max = 1;
		}
		if (max < min) {
			double t = min;
			min = max;
			max = t;
		}
		if (max == min) {
			double d = min == 0 ? 1 : Math.abs(min) / 10;
			min -= d;
			max += d;
		}
		Vector<Double> ticks = new Vector<Double>();
		if (exact) {
			for (int i = 0; i <= EXACT_STEPS; i++) {
				ticks.add(i == EXACT_STEPS ? max : min + (max - min) * i / EXACT_STEPS);
			}
		} else {
			double step = niceStep((max - min) / NICE_STEPS);
			double lo = Math.floor(min / step) * step;
			int n = Math.max(1, (int) Math.ceil((max - lo) / step - 1e-9));
			for (int i = 0; i <= n; i++) {
				ticks.add(round(lo + i * step));
			}
		}
		AxisConfig axis = new AxisConfig();
		axis.setCoorValue(ticks);
		axis.setTickNum(ticks.size() - 1);
		axis.setMinValue(ticks.get(0));
		axis.setMaxValue(ticks.get(ticks.size() - 1));
		return axis;
	}

	private static double niceStep(double raw) {
		if (!(raw > 0) || Double.isInfinite(raw)) {
			return 1;
		}
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double r = raw / mag;
		return (r <= 1 ? 1 : r <= 2 ? 2 : r <= 2.5 ? 2.5 : r <= 5 ? 5 : 10) * mag;
	}

	private static double round(double v) {
		return new BigDecimal(v).round(new MathContext(12)).doubleValue();
	}

	/** The box config a chart returned, or one of its x axis when it had no room to draw. */
	private static BoxConfig boxConfig(BoxConfig bc, AxisConfig xAxis) {
		if (bc == null) {
			bc = new BoxConfig();
			bc.setXAxisConfig(xAxis);
		}
		return bc;
	}

	/**
	 * Line chart of the series of the categories: for a ROC curve (isROC) over x from 0 to 1 read
	 * from the category names, with the diagonal of a random model and a legend; otherwise over
	 * the categories in order, labelled every graphXInterval + 1 categories with the category
	 * shown in the format of idField.
	 */
	static class DrawCurve extends DrawBase {
		private static final int ROC_STEPS = 10;
		private final boolean isROC;
		private final DMField idField;

		DrawCurve(boolean isROC, DMField idField) {
			this.isROC = isROC;
			this.idField = idField;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void draw(StringBuffer htmlLink) {
			gp.coorWidth = 0;
			initGraphInset();
			createCoorValue(false);
			drawLegend(htmlLink);
			drawTitle();
			drawLabel();
			keepGraphSpace();
			adjustCoorInset();
			gp.graphRect = new Rectangle2D.Double(gp.leftInset, gp.topInset,
					gp.graphWidth - gp.leftInset - gp.rightInset, gp.graphHeight - gp.topInset - gp.bottomInset);
			if (gp.graphRect.width < 10 || gp.graphRect.height < 10) {
				return;
			}
			gp.gRect1 = (Rectangle2D.Double) gp.graphRect.clone();
			gp.gRect2 = (Rectangle2D.Double) gp.graphRect.clone();
			Rectangle2D.Double r = gp.gRect1;
			drawGraphRect();

			double dely = r.height / gp.tickNum;
			for (int i = 0; i <= gp.tickNum; i++) {
				drawGridLine(dely, i);
				gp.GFV_YLABEL.outText(r.x - gp.tickLen, r.y + r.height - i * dely,
						getFormattedValue(gp.coorValue.get(i)));
			}
			drawWarnLine();
			double ystart = gp.coorValue.get(0);
			double yend = gp.coorValue.get(gp.tickNum);

			if (isROC) {
				for (int i = 0; i <= ROC_STEPS; i++) {
					xTick(r.x + r.width * i / ROC_STEPS, getFormattedValue((double) i / ROC_STEPS));
				}
			}
			ArrayList<ExtGraphCategory> cats = egp.categories;
			int catNum = cats.size();
			ArrayList<Point2D.Double>[] points = new ArrayList[gp.serNum];
			for (int j = 0; j < gp.serNum; j++) {
				points[j] = new ArrayList<Point2D.Double>();
			}
			for (int i = 0; i < catNum; i++) {
				ExtGraphCategory egc = cats.get(i);
				double x;
				if (isROC) {
					x = r.x + r.width * Math.max(0, Math.min(1, Double.parseDouble(egc.getNameString())));
				} else {
					x = catNum == 1 ? r.x + r.width / 2 : r.x + r.width * i / (catNum - 1);
					if (i % (gp.graphXInterval + 1) == 0) {
						xTick(x, idField == null ? egc.getNameString() : ControlUtils.format(idField, egc.getName()));
					}
				}
				for (int j = 0; j < gp.serNum; j++) {
					ExtGraphSery egs = egc.getExtGraphSery(gp.serNames.get(j));
					if (egs.isNull() || Double.isNaN(egs.getValue()) || Double.isInfinite(egs.getValue())) {
						continue;
					}
					Point2D.Double p = new Point2D.Double(x, r.y + (yend - egs.getValue()) / (yend - ystart) * r.height);
					points[j].add(p);
					if (gp.drawLineDot) {
						pointList.add(new ValuePoint(p, getColor(j)));
					}
				}
			}

			Stroke oldStroke = g.getStroke();
			Stroke stroke = getLineStroke();
			if (stroke != null) {
				g.setStroke(stroke);
			}
			for (int j = 0; j < gp.serNum; j++) {
				g.setColor(isROC ? Color.BLUE : getColor(j));
				GraphUtil.drawLine(g, points[j], egp.getCurveType(), r.y + r.height, r.y);
			}
			if (isROC) {
				g.setStroke(getLineStroke(2, 2));
				drawLine(r.x, r.y + r.height, r.x + r.width, r.y, GraphConsts.ALARM_COLOR);
				drawROCLegend(r);
			}
			g.setStroke(new BasicStroke());
			drawRect(r.x, r.y, r.width, r.height, egp.getAxisColor(1));
			g.setStroke(oldStroke);
			outPoints();
			outLabels();
		}

		/** A tick, a grid line and a label of the x axis at x. */
		private void xTick(double x, String text) {
			Rectangle2D.Double r = gp.gRect1;
			Color c = egp.getAxisColor(1);
			Utils.setStroke(g, c, 1, 1f);
			drawLine(x, r.y + r.height, x, r.y + r.height + gp.tickLen, c);
			drawGridLineCategoryV(x);
			gp.GFV_XLABEL.outText(x, r.y + r.height + gp.tickLen, text);
		}

		/** The curve and the random line explained in the bottom right corner of the plot. */
		private void drawROCLegend(Rectangle2D.Double r) {
			FontMetrics fm = g.getFontMetrics();
			double lineH = fm.getHeight() + 4;
			double w = Math.max(fm.stringWidth(GraphConsts.ROC_CURVE), fm.stringWidth(GraphConsts.RANDOM_CURVE)) + 50;
			double h = lineH * 2 + 6;
			double x1 = r.x + r.width - w - 5;
			double y1 = r.y + r.height - h - 5;
			g.setStroke(new BasicStroke());
			g.setColor(Color.WHITE);
			Utils.fillRect(g, x1, y1, w, h);
			g.setColor(Color.BLACK);
			Utils.drawRect(g, x1, y1, w, h);
			String[] texts = { GraphConsts.ROC_CURVE, GraphConsts.RANDOM_CURVE };
			for (int i = 0; i < texts.length; i++) {
				double cy = y1 + 3 + lineH * i + lineH / 2;
				g.setColor(Color.BLACK);
				GraphUtil.drawString(g, texts[i], x1 + 40, cy + fm.getAscent() / 2.0 - 1);
				if (i == 0) {
					g.setStroke(getLineStroke());
					g.setColor(Color.BLUE);
				} else {
					g.setStroke(getLineStroke(2, 2));
					g.setColor(GraphConsts.ALARM_COLOR);
				}
				Utils.drawLine(g, x1 + 8, cy, x1 + 33, cy);
			}
			g.setStroke(new BasicStroke());
		}
	}
}
