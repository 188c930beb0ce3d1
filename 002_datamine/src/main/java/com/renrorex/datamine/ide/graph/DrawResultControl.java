/*
 * Draws a line chart of series values per category onto the graphics context of a DrawBase, in an
 * observation mode or a prediction mode. The static drawing method first lets the DrawBase lay out
 * insets, legend, title and labels. It then sizes and centers the plot rectangle and places the y
 * ticks. Next it walks the categories in order, mapping each series value to a point on an evenly
 * spaced x axis. Observation mode adds grid lines, x labels, trend lines and blue curves;
 * prediction mode skips those, flushes the collected points and labels, frames the plot, and draws
 * red curves plus a small legend.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.draw.DrawBase;
import com.quatafen.cellset.graph.draw.ExtGraphCategory;
import com.quatafen.cellset.graph.draw.ExtGraphProperty;
import com.quatafen.cellset.graph.draw.ExtGraphSery;
import com.quatafen.cellset.graph.draw.GraphParam;
import com.quatafen.cellset.graph.draw.ValueLabel;
import com.quatafen.cellset.graph.draw.ValuePoint;
import com.quatafen.chart.Utils;
import com.renrorex.datamine.ide.IDEConsts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class DrawResultControl extends DrawBase {

	/**
	 * Passed to drawing by draw; it selects prediction mode.
	 */
	private boolean drawPredict = false;

	/**
	 * Static, so setXLabelCount on any instance changes it for all of them; it is the number of
	 * x-axis label intervals, each spanning GROUP_COUNT categories.
	 */
	private static int xLabelCount = 10;

	public void setDrawPredict(boolean isPredict) {
		this.drawPredict = isPredict;
	}

	/**
	 * Values above GROUP_COUNT are clamped, so 15 becomes 10; no lower bound is applied.
	 */
	public void setXLabelCount(int xCount) {
		if (xCount > GROUP_COUNT)
			xCount = GROUP_COUNT;

		xLabelCount = xCount;
	}

	@Override
	public void draw(StringBuffer htmlLink) {
		drawing(this, htmlLink, drawPredict);
	}

	/**
	 * Categories per x label interval, and also the stride for which categories get value labels
	 * and dots.
	 */
	public static final int GROUP_COUNT = 10;

	public static void drawing(DrawBase db, StringBuffer htmlLink,
			boolean isPredict) {

		GraphParam gp = db.gp;
		ExtGraphProperty egp = db.egp;
		Graphics2D g = db.g;
		int serNum = gp.serNum;
		int catNum = gp.catNum;
		ArrayList<String> serNames = gp.serNames;
		int tickNum = gp.tickNum;
		ArrayList<ValueLabel> labelList = db.labelList;
		final double VALUE_RADIUS = db.VALUE_RADIUS;
		ArrayList<ValuePoint> pointList = db.pointList;

		// Zeroed before the layout calls; the range check below resets anything outside 0..10000
		// back to 0.
		gp.coorWidth = 0;

		db.initGraphInset();

		db.createCoorValue();

		db.drawLegend(htmlLink);

		db.drawTitle();

		db.drawLabel();

		db.keepGraphSpace();
		db.adjustCoorInset();

		gp.graphRect = new Rectangle2D.Double(gp.leftInset, gp.topInset,
				gp.graphWidth - gp.leftInset - gp.rightInset, gp.graphHeight
						- gp.topInset - gp.bottomInset);

		// Plots narrower or shorter than 10 pixels are not drawn at all.
		if (gp.graphRect.width < 10.0
				|| gp.graphRect.height < 10.0)
			return;

		if (gp.coorWidth < 0 || gp.coorWidth > 10000)
			gp.coorWidth = 0;

		double delx;
		double dely;
		double x, y;
		double seriesWidth, categorySpan, coorWidth;

		// Example: width 600, catNum 10, serNum 1, categorySpan 50, coorWidth 0 gives 11*0.5 + 10
		// = 15.5 units, so seriesWidth is about 38.7 and the gap is about 19.4.
		seriesWidth = gp.graphRect.width
				/ ((catNum + 1) * gp.categorySpan / 100.0
						+ gp.coorWidth / 200.0 + catNum * serNum);
		coorWidth = seriesWidth * (gp.coorWidth / 200.0);
		categorySpan = seriesWidth * (gp.categorySpan / 100.0);

		// Rebuilds the total width from the parts and centers it; in the example above the sum
		// returns 600, so the shift is zero.
		double tmpInt = (catNum + 1) * categorySpan + coorWidth + catNum * serNum
				* seriesWidth;
		gp.graphRect.x += (gp.graphRect.width - tmpInt) / 2.0;
		gp.graphRect.width = tmpInt;

		// Example: height 300, five ticks, coorWidth 0 gives 60 pixels per tick.
		dely = (gp.graphRect.height - coorWidth) / tickNum;

		tmpInt = dely * tickNum + coorWidth;
		gp.graphRect.y += (gp.graphRect.height - tmpInt) / 2.0;
		gp.graphRect.height = tmpInt;

		// gRect1 is shifted down and gRect2 right by the depth; with coorWidth 0 both equal
		// graphRect.
		gp.gRect1 = (Rectangle2D.Double) gp.graphRect.clone();
		gp.gRect2 = (Rectangle2D.Double) gp.graphRect.clone();
		gp.gRect1.y += coorWidth;
		gp.gRect1.width -= coorWidth;
		gp.gRect1.height -= coorWidth;
		gp.gRect2.x += coorWidth;
		gp.gRect2.width -= coorWidth;
		gp.gRect2.height -= coorWidth;

		// Changes the shared GraphParam before drawGraphRect, and the change stays on gp after
		// this call.
		if (isPredict)
			db.gp.graphBackColor = null;

		db.drawGraphRect();

		// The first and last axis values bound the linear value-to-pixel mapping used for every
		// point.
		double ystart = ((Number) gp.coorValue.get(0)).doubleValue();
		double yend = ((Number) gp.coorValue.get(gp.coorValue.size() - 1))
				.doubleValue();

		// Reads tickNum + 1 entries, so coorValue must hold at least that many.
		for (int i = 0; i <= tickNum; i++) {
			if (!isPredict) {
				db.drawGridLine(dely, i);
			}

			Number coory = (Number) gp.coorValue.get(i);
			String scoory = db.getFormattedValue(coory.doubleValue());
			x = gp.gRect1.x - gp.tickLen;
			y = gp.gRect1.y + gp.gRect1.height - i * dely;
			if (!isPredict)
				gp.GFV_YLABEL.outText(x, y, scoory);

			// Exact double comparison; if no tick matches, valueBaseLine keeps whatever value it
			// had, yet it is used later for the frame and curve bounds.
			if (coory.doubleValue() == gp.baseValue + gp.minValue) {
				gp.valueBaseLine = gp.gRect1.y + gp.gRect1.height - i * dely;
			}
		}

		if (!isPredict)
			db.drawWarnLine();

		Point2D.Double[] beginPoint = new Point2D.Double[serNum];
		Point2D.Double endPoint;
		double[] beginVal = new double[serNum];
		double yVal;
		double xpoint, ypoint;

		ArrayList[] catPoints = new ArrayList[serNum];
		for (int j = 0; j < serNum; j++) {
			catPoints[j] = new ArrayList();
		}

		if (!isPredict) {
			// Labels are multiples of GROUP_COUNT, so with xLabelCount 10 they read 0, 10, ... 100
			// at equal spacing.
			for (int i = 0; i <= xLabelCount; i++) {
				Integer coory = GROUP_COUNT * i;
				String scoory = coory + "";
				delx = (float) gp.gRect1.width * i / xLabelCount;

				x = gp.gRect1.x + delx;
				y = gp.gRect1.y + gp.gRect1.height + gp.tickLen;
				gp.GFV_XLABEL.outText(x, y, scoory);

				Color c = egp.getAxisColor(1);

				Utils.setStroke(g, c, 1, 1.0f);

				db.drawLine(gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height,
						gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height
								+ gp.tickLen, c);

				Utils.setStroke(g, c, 1, 0.5f);
				db.drawLine(gp.gRect1.x + delx, gp.gRect1.y, gp.gRect1.x + delx,
						gp.gRect1.y + gp.gRect1.height, c);
			}
		}

		ArrayList cats = egp.categories;
		int cc = cats.size();
		ExtGraphCategory egc;
		ExtGraphSery egs = null;

		for (int i = 0; i < cc; i++) {
			egc = (ExtGraphCategory) cats.get(i);
			delx = gp.gRect1.width * i / (xLabelCount * GROUP_COUNT);
			// only every GROUP_COUNT-th category gets a value label and dot
			boolean vis = i % GROUP_COUNT == 0;

			x = gp.gRect1.x + delx;
			y = gp.gRect1.y + gp.gRect1.height + gp.tickLen;

			for (int j = 0; j < serNum; j++) {
				egs = (ExtGraphSery) egc.getExtGraphSery((String) serNames
						.get(j));

				yVal = egs.getValue();
				// The width is cut into GROUP_COUNT * xLabelCount slots and category i sits at
				// slot i: width 500 with 100 slots puts category 37 at 185 pixels from the left.
				xpoint = gp.gRect1.x + i * gp.gRect1.width
						/ (GROUP_COUNT * xLabelCount);
				// yend maps to the top and ystart to the bottom: ystart 0, yend 50, value 20,
				// height 300 gives top + 180.
				ypoint = gp.gRect1.y + (yend - yVal) / (yend - ystart)
						* gp.gRect1.height;

				if (yVal > 46) {
					int ik = 1;
				}

				// A null value yields no point, so it is left out of catPoints and the curve joins
				// its neighbours.
				if (egs.isNull()) {
					endPoint = null;
				} else {
					endPoint = new Point2D.Double(xpoint, ypoint);
				}

				// Single-series charts color by category index, multi-series charts by series
				// index.
				if (gp.dispValueOntop && !egs.isNull() && vis) {
					String sval = db.getDispValue(egs);
					Color c;

					x = endPoint.x;
					y = endPoint.y;

					if (!gp.isMultiSeries) {
						c = db.getColor(i);
					} else {
						c = db.getColor(j);
					}

					ValueLabel vl = new ValueLabel(sval, new Point2D.Double(x,
							y - VALUE_RADIUS), c);
					labelList.add(vl);
				}

				if (!egs.isNull() && gp.drawLineDot && vis) {
					double xx = endPoint.x - VALUE_RADIUS;
					double yy = endPoint.y - VALUE_RADIUS;
					double ww = VALUE_RADIUS * 2;
					double hh = VALUE_RADIUS * 2;

					Color backColor;
					if (!gp.isMultiSeries) {
						backColor = db.getColor(i);
					} else {
						backColor = db.getColor(j);
					}

					ValuePoint vp = new ValuePoint(endPoint, backColor);
					pointList.add(vp);

					db.htmlLink(xx, yy, ww, hh, htmlLink,
							egc.getNameString(), egs);
				}

				// Trend lines are drawn only in observation mode, using the previous point and the
				// change in value since the previous category.
				if (!isPredict) {
					if (i > 0) {
						g.setColor(db.getColor(j));
						com.quatafen.cellset.graph.draw.DrawLine.drawVTrendLine(db, beginPoint[j], endPoint,
								yVal - beginVal[j]);
					}

					com.quatafen.cellset.graph.draw.DrawLine.drawHTrendLine(db, beginPoint[j]);
				}

				// Kept for the next category's trend line, including null when this value is
				// missing.
				beginPoint[j] = endPoint;

				if (endPoint != null)
					catPoints[j].add(endPoint);

				beginVal[j] = yVal;
			}

		}

		// Points and labels gathered in the loop are output here only in prediction mode; the
		// frame extends upward from valueBaseLine.
		if (isPredict) {
			db.outPoints();
			db.outLabels();

			g.setStroke(new BasicStroke());
			db.drawRect(gp.gRect1.x, gp.valueBaseLine - gp.gRect1.height,
					gp.gRect1.width, gp.gRect1.height, egp.getAxisColor(1));

			db.drawLine(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine,
					gp.gRect1.x + gp.gRect1.width + coorWidth, gp.valueBaseLine
							- coorWidth, egp.getAxisColor(1));
		}

		Stroke stroke;
		stroke = db.getLineStroke();
		if (stroke != null) {
			g.setStroke(stroke);
		}
		// Series with no points are skipped; the curve is bounded between valueBaseLine and one
		// plot height above it.
		for (int j = 0; j < serNum; j++) {
			ArrayList serPoints = catPoints[j];
			if (serPoints.size() == 0)
				continue;

			if (isPredict) {
				g.setColor(Color.RED);
			} else {
				g.setColor(Color.BLUE);
			}
			double yMin = gp.valueBaseLine - gp.gRect1.height;
			double yMax = gp.valueBaseLine;

			GraphUtil.drawLine(g, serPoints, egp.getCurveType(), yMax, yMin);
		}

		if (isPredict)
			drawPredictLegend(g, gp, db);
	}

	/**
	 * Draws a white boxed legend just above the top right of the plot, with a blue sample for
	 * observations and a red one for predictions; when LANGUAGE is 1 the box widens by 35 and the
	 * text and sample offsets grow by 25 and 30.
	 */
	private static void drawPredictLegend(Graphics2D g, GraphParam gp,
			DrawBase db) {
		double w = 170;
		double h = 25;
		boolean isEN = IDEConsts.LANGUAGE == 1;
		if (isEN) {
			w += 35;
		}
		double x2 = gp.gRect1.x + gp.gRect1.width - 5;
		double x1 = x2 - w;
		double y1 = gp.gRect1.y - h - 2;

		g.setColor(Color.WHITE);
		Utils.fillRect(g, x1, y1, w, h);
		g.setStroke(new BasicStroke());
		g.setColor(Color.BLACK);
		Utils.drawRect(g, x1, y1, w, h);
		GraphUtil.drawString(g, GraphConsts.OBSERVATION, x1 + 45, y1 + 18);
		double x3 = x1 + 130;
		if (isEN) {
			x3 += 25;
		}
		GraphUtil.drawString(g, GraphConsts.PREDICTION, x3, y1 + 18);
		double lw = 25;

		g.setColor(Color.BLUE);
		Utils.drawLine(g, x1 + 10, y1 + 13, x1 + 10 + lw, y1 + 13);

		g.setColor(Color.RED);
		double x4 = x1 + 90;
		if (isEN) {
			x4 += 30;
		}
		Utils.drawLine(g, x4, y1 + 13, x4 + lw, y1 + 13);
	}
}
