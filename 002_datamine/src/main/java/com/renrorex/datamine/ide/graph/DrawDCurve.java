/*
 * Draws a lift or recall curve on a DrawBase canvas: the static drawing method lays out the plot
 * area, draws the percentage axes, turns each category's series values into points, and joins each
 * series' points into a curve. The type field picks the variant: 0 adds the lift legend, and 1
 * adds a diagonal reference line and the recall legend. With the cumulative flag set, only the
 * orange curve is drawn, with no grid, axis labels, trend lines or legend. Other DrawBase
 * instances can call drawing directly, since it reads all state from the DrawBase it is given.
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
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.IDEConsts;
import com.renrorex.datamine.ide.IDEUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * 绘制提升和召回
 *
 */
public class DrawDCurve extends DrawBase {

	/**
	 * Chart variant used in drawing: 0 gets the lift legend, 1 gets a curve anchored at the
	 * origin, a diagonal reference line and the recall legend.
	 */
	private byte type;

	private boolean cumulative = false;

	/**
	 * The x axis is split into 10 equal steps labelled 0 to 100 percent, and point positions along
	 * x are also derived from this count.
	 */
	private static final int STEP_COUNT = 10;

	public void setType(byte type) {
		this.type = type;
	}

	public void setDrawCumulative(boolean isCumulative) {
		this.cumulative = isCumulative;
	}

	@Override
	public void draw(StringBuffer htmlLink) {
		drawing(this, htmlLink, type, cumulative);
	}

	/**
	 * Layout calls must run in this order, because each one adjusts the insets that the next one
	 * and the graphRect computation read.
	 */
	public static void drawing(DrawBase db, StringBuffer htmlLink, byte type, boolean isCumulative) {
		// 中间变量
		GraphParam gp = db.gp;
		ExtGraphProperty egp = db.egp;
		Graphics2D g = db.g;
		ArrayList<ValueLabel> labelList = db.labelList;
		double VALUE_RADIUS = db.VALUE_RADIUS;
		ArrayList<ValuePoint> pointList = db.pointList;

		gp.coorWidth = 0;
		db.initGraphInset();
		db.createCoorValue(false);
		db.drawLegend(htmlLink);
		db.drawTitle();
		db.drawLabel();
		db.keepGraphSpace();
		db.adjustCoorInset();
		gp.graphRect = new Rectangle2D.Double(gp.leftInset, gp.topInset, gp.graphWidth - gp.leftInset - gp.rightInset,
				gp.graphHeight - gp.topInset - gp.bottomInset);
		// Stops before anything is plotted if the space left after titles, legend and labels is
		// under 10 pixels either way.
		if (gp.graphRect.width < 10 || gp.graphRect.height < 10)
			return;

		if (gp.coorWidth < 0 || gp.coorWidth > 10000) {
			gp.coorWidth = 0;
		}
		// Divides the width into series slots, category gaps and depth. The total is recomputed
		// and the rectangle recentred, so graphRect.width ends equal to tmpInt.
		double seriesWidth = gp.graphRect.width
				/ (((gp.catNum + 1) * gp.categorySpan) / 100.0 + gp.coorWidth / 200.0 + gp.catNum * gp.serNum);
		double coorWidth = seriesWidth * (gp.coorWidth / 200.0);
		double categorySpan = seriesWidth * (gp.categorySpan / 100.0);
		double tmpInt = (gp.catNum + 1) * categorySpan + coorWidth + gp.catNum * gp.serNum * seriesWidth;
		gp.graphRect.x += (gp.graphRect.width - tmpInt) / 2;
		gp.graphRect.width = tmpInt;
		// The height is made an exact multiple of dely plus the depth, so each y tick lands on a
		// whole step.
		double dely = (gp.graphRect.height - coorWidth) / gp.tickNum;
		tmpInt = dely * gp.tickNum + coorWidth;
		gp.graphRect.y += (gp.graphRect.height - tmpInt) / 2;
		gp.graphRect.height = tmpInt;
		// gRect1 is the front plotting face, moved down and narrowed by the depth; gRect2 is the
		// back face, moved right. Both are later read through gp.
		gp.gRect1 = (Rectangle2D.Double) gp.graphRect.clone();
		gp.gRect2 = (Rectangle2D.Double) gp.graphRect.clone();
		gp.gRect1.y += coorWidth;
		gp.gRect1.width -= coorWidth;
		gp.gRect1.height -= coorWidth;
		gp.gRect2.x += coorWidth;
		gp.gRect2.width -= coorWidth;
		gp.gRect2.height -= coorWidth;
		// The cumulative pass clears the background colour so drawGraphRect is called without it.
		if (isCumulative) {
			db.gp.graphBackColor = null;
		}

		db.drawGraphRect();

		for (int i = 0; i <= gp.tickNum; i++) {
			if (!isCumulative) {
				db.drawGridLine(dely, i);
			}
			Number coory = (Number) gp.coorValue.get(i);
			String scoory = db.getFormattedValue(coory.doubleValue());
			double x = gp.gRect1.x - gp.tickLen;
			double y = gp.gRect1.y + gp.gRect1.height - i * dely;

			if (!isCumulative) {
				gp.GFV_YLABEL.outText(x, y, scoory);
			}

			// The baseline is the y pixel of the tick whose value equals baseValue plus minValue.
			// Every later point and the frame are placed relative to it.
			if (coory.doubleValue() == gp.baseValue + gp.minValue) {
				gp.valueBaseLine = gp.gRect1.y + gp.gRect1.height - i * dely;
			}
		}

		if (!isCumulative) {
			db.drawWarnLine();
		}

		Point2D.Double[] beginPoint = new Point2D.Double[gp.serNum];
		double[] beginVal = new double[gp.serNum];

		// 按系列收集曲线的点
		java.util.ArrayList[] catPoints = new java.util.ArrayList[gp.serNum];
		for (int j = 0; j < gp.serNum; j++) {
			catPoints[j] = new java.util.ArrayList();
		}

		// 抽样点百分比，画x轴
		if (!isCumulative) {
			for (int i = 0; i <= STEP_COUNT; i++) {
				// Each step i gives the fraction i/10, shown as a percentage; for example, i=3
				// prints "30".
				Number coory = 1.0f / STEP_COUNT * i;
				String scoory = Variant.format(coory.doubleValue() * 100, "#.#");
				double delx = gp.gRect1.width * i / (double) STEP_COUNT;
				// 横坐标刻度的文字
				double x = gp.gRect1.x + delx;
				double y = gp.gRect1.y + gp.gRect1.height + gp.tickLen;
				gp.GFV_XLABEL.outText(x, y, scoory);
				Color c = egp.getAxisColor(1);
				// 刻度
				Utils.setStroke(g, c, 1, 1f);
				db.drawLine(gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height, gp.gRect1.x + delx,
						gp.gRect1.y + gp.gRect1.height + gp.tickLen, c);
				// 网格线
				Utils.setStroke(g, c, 1, 0.5f);
				db.drawLine(gp.gRect1.x + delx, gp.gRect1.y, gp.gRect1.x + delx,
						gp.gRect1.y + gp.gRect1.height, c);
			}
		}

		g.setStroke(new BasicStroke());
		db.drawRect(gp.gRect1.x, gp.valueBaseLine - gp.gRect1.height, gp.gRect1.width, gp.gRect1.height,
				egp.getAxisColor(1));
		db.drawLine(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width + coorWidth,
				gp.valueBaseLine - coorWidth, egp.getAxisColor(1));

		// 画系列点
		ArrayList cats = egp.categories;
		int cc = cats.size();
		for (int i = 0; i < cc; i++) {
			ExtGraphCategory egc = (ExtGraphCategory) cats.get(i);

			double delx = gp.gRect1.width * i / (double) STEP_COUNT;

			// Labels and dots appear only on every (graphXInterval+1)th category; for example, an
			// interval of 1 shows them at i = 0, 2, 4.
			boolean vis = (i % (gp.graphXInterval + 1) == 0);
			double x = gp.gRect1.x + delx;
			double y = gp.gRect1.y + gp.gRect1.height + gp.tickLen;;
			for (int j = 0; j < gp.serNum; j++) {
				ExtGraphSery egs = egc.getExtGraphSery(gp.serNames.get(j));
				double val = egs.getValue();
				double tmp = val - gp.baseValue;
				// Pixel height above the baseline, scaled so the full tick span matches maxValue
				// times coorScale.
				double len = dely * gp.tickNum * (tmp - gp.minValue) / (gp.maxValue * gp.coorScale);
				// Category i is placed at (i+1)/20 of the face width; for example, i=3 gives 4/20,
				// which is 20 percent across.
				double lb = gp.gRect1.x + (i + 1) * gp.gRect1.width / (2.0 * STEP_COUNT);
				Point2D.Double endPoint;
				if (egs.isNull()) {
					endPoint = null;
				} else {
					endPoint = new Point2D.Double(lb, gp.valueBaseLine - len);
				}

				// 画上标签
				if (gp.dispValueOntop && !egs.isNull() && vis) {
					String sval = db.getDispValue(egs);
					x = endPoint.x;
					y = endPoint.y;
					Color c;
					// A single series is coloured per category and multiple series are coloured
					// per series.
					if (!gp.isMultiSeries) {
						c = db.getColor(i);
					} else {
						c = db.getColor(j);
					}
					ValueLabel vl = new ValueLabel(sval, new java.awt.geom.Point2D.Double(x, y - VALUE_RADIUS), c);
					labelList.add(vl);
				}
				// 画点
				if (!egs.isNull() && gp.drawLineDot && vis) {
					double xx = endPoint.x - VALUE_RADIUS;
					double yy = endPoint.y - VALUE_RADIUS;
					double ww = 2 * VALUE_RADIUS;
					double hh = ww;
					Color backColor;
					if (!gp.isMultiSeries) {
						backColor = db.getColor(i);
					} else {
						backColor = db.getColor(j);
					}
					ValuePoint vp = new ValuePoint(endPoint, backColor);
					pointList.add(vp);
					db.htmlLink(xx, yy, ww, hh, htmlLink, egc.getNameString(), egs);
				}

				if (!isCumulative) {
					// 画趋势线
					if (i > 0) {
						g.setColor(db.getColor(j));
						com.quatafen.cellset.graph.draw.DrawLine.drawVTrendLine(db, beginPoint[j], endPoint,
								val - beginVal[j]);
					}
					com.quatafen.cellset.graph.draw.DrawLine.drawHTrendLine(db, beginPoint[j]);
				}

				// 记下这一点
				beginPoint[j] = endPoint;
				if (endPoint != null) {
					catPoints[j].add(endPoint);
				}
				beginVal[j] = val;
			}
		}

		// 绘制曲线，使用按系列收集的点
		Stroke stroke = db.getLineStroke();
		if (stroke != null) {
			g.setStroke(stroke);
		}
		for (int j = 0; j < gp.serNum; j++) {
			ArrayList serPoints = catPoints[j];
			if (serPoints.size() != 0) {
				// Colours match the legends: blue for the plain lift curve, orange for recall and
				// for the cumulative pass.
				if (!isCumulative && type != 1) {
					g.setColor(Color.BLUE);
				} else {
					g.setColor(Color.ORANGE);
				}
				// Recall curves are forced to start at the bottom-left corner of the front face.
				// The point is inserted at index 0 so it precedes all category points.
				if (type == 1) {
					double x0 = gp.gRect1.x;
					double y0 = gp.gRect1.y + gp.gRect1.height;
					serPoints.add(0, new Point2D.Double(x0, y0));
				}
				// Passes the vertical pixel band between the top of the frame and the baseline to
				// GraphUtil.drawLine.
				double yMin = gp.valueBaseLine - gp.gRect1.height;
				double yMax = gp.valueBaseLine;
				GraphUtil.drawLine(g, serPoints, egp.getCurveType(), yMax, yMin);
			}
		}

		if (!isCumulative) {
			// Points and labels are queued during the category loop and only output here, so they
			// draw above the curves.
			db.outPoints();
			db.outLabels();
			g.setStroke(new BasicStroke());
			if (type == 0) {
				drawLiftLegend(g, gp, db);
			} else if (type == 1) {
				// The random-recall reference runs diagonally from the baseline at the left edge
				// to the top-right of the face, with a 2-wide square-capped stroke.
				g.setStroke(db.getLineStroke(BasicStroke.CAP_SQUARE, 2));
				db.drawLine(gp.gRect1.x, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width,
						gp.valueBaseLine - gp.gRect1.height, GraphConsts.ALARM_COLOR);
				// Restores the series line stroke after the reference line changed it.
				stroke = db.getLineStroke();
				if (stroke != null) {
					g.setStroke(stroke);
				}

				drawRecallLegend(g, gp, db);
			}
		}
	}

	/**
	 * Boxed legend in the top-right of the front face, pairing a blue line with the lift label and
	 * an orange line with the cumulative lift label.
	 */
	private static void drawLiftLegend(Graphics2D g, GraphParam gp, DrawBase db) {
		double w = 205;
		if (IDEConsts.LANGUAGE == 1) {
			w += 10;
		}
		float scale = IDEUtils.getDispScale();
		// Widens the box with display scale; for example, a scale of 1.5 adds 60 to 205. Language
		// 1 adds another 10.
		w += 120 * (scale - 1);
		double h = 25;
		h *= scale;
		double x2 = gp.gRect1.x + gp.gRect1.width - 5;
		double x1 = x2 - w;
		double y1 = gp.gRect1.y + 5;

		g.setColor(Color.WHITE);
		Utils.fillRect(g, x1, y1, w, h);
		g.setStroke(new BasicStroke());
		
		g.setColor(Color.BLACK);
		Utils.drawRect(g, x1, y1, w, h);

		double len1 = 45 * scale;
		double sy1 = 18 * scale;
		// Only vertical text offsets are scaled, while horizontal offsets stay fixed apart from
		// len1.
		GraphUtil.drawString(g, GraphConsts.LIFT, x1 + 45, y1 + sy1);
		GraphUtil.drawString(g, GraphConsts.CUMULATIVE_LIFT, x1 + 85 + len1, y1 + sy1);

		double sy2 = 13 * scale;
		g.setColor(Color.BLUE);
		Utils.drawLine(g, x1 + 10, y1 + sy2, x1 + 35, y1 + sy2);
		
		g.setColor(Color.ORANGE);
		Utils.drawLine(g, x1 + 45 + len1, y1 + sy2, x1 + 75 + len1, y1 + sy2);
	}

	/**
	 * Boxed legend in the bottom-right of the front face, for the orange cumulative recall curve
	 * and the alarm-coloured random recall line.
	 */
	private static void drawRecallLegend(Graphics2D g, GraphParam gp, DrawBase db) {
		double w = 125;
		if (IDEConsts.LANGUAGE == 1) {
			w += 30;
		}
		float scale = IDEUtils.getDispScale();
		w += 75 * (scale - 1);
		double h = 45;
		h *= scale;
		double x2 = gp.gRect1.x + gp.gRect1.width - 5;
		double x1 = x2 - w;
		double y2 = gp.gRect1.y + gp.gRect1.height - 5;
		double y1 = y2 - h;

		g.setColor(Color.WHITE);
		Utils.fillRect(g, x1, y1, w, h);

		g.setStroke(new BasicStroke());
		g.setColor(Color.BLACK);
		Utils.drawRect(g, x1, y1, w, h);

		double sy1 = 18 * scale;
		double sy2 = 35 * scale;
		GraphUtil.drawString(g, GraphConsts.CUMULATIVE_RECALL, x1 + 45, y1 + sy1);
		GraphUtil.drawString(g, GraphConsts.RANDOM_CUMULATIVE_RECALL, x1 + 45, y1 + sy2);

		double sy3 = 13 * scale;
		double sy4 = 29 * scale;

		g.setColor(Color.ORANGE);
		Utils.drawLine(g, x1 + 10, y1 + sy3, x1 + 35, y1 + sy3);

		// Uses the same stroke as the diagonal reference line in drawing, so the legend sample
		// matches it.
		g.setStroke(db.getLineStroke(BasicStroke.CAP_SQUARE, 2));
		g.setColor(GraphConsts.ALARM_COLOR);
		Utils.drawLine(g, x1 + 10, y1 + sy4, x1 + 35, y1 + sy4);
	}
}
