/*
 * Draws a scatter chart onto the Graphics2D held by DrawBase, where each category name is parsed
 * as the x value and each series value is the y value. The y axis comes from DrawBase's own
 * coordinate values. The x ticks and range come from the AxisConfig given to setXAxisConfig, which
 * must be set before draw is called. Points with identical coordinates are counted and colored by
 * how often they coincide. When setRegressionLineArgs has supplied coefficients, a regression line
 * clipped to the y range is drawn over the points. setDMField chooses date or time formatting for
 * the x tick labels, and draw leaves both axis ranges and the plot rectangle in a BoxConfig that
 * getBoxConfig returns.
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
import com.quatafen.common.StringUtils;
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMField;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 类似于二维散点图的图形
 *
 */
public class DrawScatter extends DrawBase {
	/**
	 * Holds the x tick values and tick count; draw dereferences it without a null check.
	 */
	private AxisConfig xAxis;
	/**
	 * Coefficients handed to GraphUtil to compute the line; null means no regression line is
	 * drawn.
	 */
	private double[] regressionArgs;
	/**
	 * Selects the x tick label format: 0 for plain numbers, 1 for date, 2 for time, 3 for
	 * date-time.
	 */
	private byte dateType;
	private String dateFormat;
	/**
	 * Replaced on each draw that gets past the minimum-size check.
	 */
	private BoxConfig boxConfig;
	
	public void setXAxisConfig(AxisConfig axisConfig) {
		this.xAxis = axisConfig;
	}
	
	public void setRegressionLineArgs(double[] args) {
		this.regressionArgs = args;
	}
	
	/**
	 * Resets dateType to 0, then looks only at data type 13. The subtype comes from the class of
	 * the field's minimum value. If that minimum is none of the three SQL types, dateType stays 0
	 * but dateFormat is still set. A missing or blank format falls back to the matching
	 * ConfigOptions default.
	 */
	public void setDMField(DMField field) {
		dateType = 0;
		if (field.getDataType() == 13) {
			dateFormat = field.getDataFormat();
			Object date = field.getMin();
			if (date instanceof java.sql.Timestamp) {
				dateType = 3;
				if(!StringUtils.isValidString(dateFormat))
					dateFormat = ConfigOptions.sDateTimeFormat;
			} else if(date instanceof java.sql.Time) {
				dateType = 2;
				if(!StringUtils.isValidString(dateFormat))
					dateFormat = ConfigOptions.sTimeFormat;
			} else if(date instanceof java.sql.Date) {
				dateType = 1;
				if(!StringUtils.isValidString(dateFormat))
					dateFormat = ConfigOptions.sDateFormat;
			}
		}
	}
	
	/**
	 * Before the first draw that gets past the size check, this returns null; after a later
	 * too-small draw, it returns the previous result.
	 */
	public BoxConfig getBoxConfig() {
		return boxConfig;
	}
	
	@Override
	public void draw(StringBuffer htmlLink) {
		// Aliases the DrawBase state that the rest of the method reads and writes.
		DrawBase db = this;
		GraphParam gp = db.gp;
		ExtGraphProperty egp = db.egp;
		Graphics2D g = db.g;
		ArrayList<ValueLabel> labelList = db.labelList;
		int VALUE_RADIUS = db.VALUE_RADIUS;
		ArrayList<ValuePoint> pointList = db.pointList;
		
		// 初始化网格
		// Initialize the grid
		gp.coorWidth = 0;
		db.initGraphInset();

		// 准备坐标轴的值
		// Prepare the value of the axis
		db.createCoorValue();

		// 输出图例
		// Export map legend
		db.drawLegend(htmlLink);

		// 输出标题
		// Exports a title
		db.drawTitle();
		db.drawLabel();
		
		// 保留图形区域空间
		// Retain the graphics area space
		db.keepGraphSpace();

		// 根据绘图区域调整坐标轴insets
		// Adjust the axis insets based on the drawing area
		db.adjustCoorInset();

		// 绘图区域
		// Plot the area

		gp.graphRect = new Rectangle2D.Double(gp.leftInset, gp.topInset, gp.graphWidth - gp.leftInset - gp.rightInset, gp.graphHeight - gp.topInset - gp.bottomInset);
		// Returns before boxConfig is replaced, so an area under 10 pixels on either side draws no
		// plot.
		if (gp.graphRect.width < 10 || gp.graphRect.height < 10) {
			return;
		}

		// 判定立体图形的深度超过限制或格式不合法，则无效
		// The depth of the determined stereogram exceeds the limit or the format is invalid, it is invalid
		if (gp.coorWidth < 0 || gp.coorWidth > 10000) {
			gp.coorWidth = 0;
		}
		
		// Splits the width into catNum+1 gaps, each categorySpan percent of a series slot, plus a
		// depth of coorWidth/200 slots and catNum*serNum series slots. For example, a width of 600
		// with 2 categories, 1 series, a span of 100 and no depth gives 3+0+2 = 5 slots, so each
		// slot is 120.
		double seriesWidth = gp.graphRect.width / (((gp.catNum + 1) * gp.categorySpan / 100.0) + gp.coorWidth / 200.0 + gp.catNum * gp.serNum);
		double coorWidth = seriesWidth * (gp.coorWidth / 200.0);
		double categorySpan = seriesWidth * (gp.categorySpan / 100.0);// 左右各空一半
		// Left and right each empty half

		// 修正左右空出的间隔
		// Fixed left and right gap
		double tmpInt = (gp.catNum + 1) * categorySpan + coorWidth + gp.catNum * gp.serNum * seriesWidth;
		// Centres the rectangle on the exact total width from the slot layout.
		gp.graphRect.x = gp.graphRect.x + (gp.graphRect.width - tmpInt) / 2;
		gp.graphRect.width = tmpInt;

		// 计算垂直方向刻度间隔像素
		// Calculates the pixels of the vertical scale interval
		double dely = (gp.graphRect.height - coorWidth) / gp.tickNum;

		// Trims the height to exactly tickNum steps plus the depth and centres it vertically, so
		// the ticks land on the rectangle's edges.
		tmpInt = dely * gp.tickNum + coorWidth;
		gp.graphRect.y = gp.graphRect.y + (gp.graphRect.height - tmpInt) / 2;
		gp.graphRect.height = tmpInt;
		// gRect1 is the front face, moved down by the depth. Every axis, grid line, point and the
		// regression line uses gRect1.
		gp.gRect1 = (Rectangle2D.Double) gp.graphRect.clone(); // 相当于graphRect.y+coorWidth
		gp.gRect2 = (Rectangle2D.Double) gp.graphRect.clone();

		gp.gRect1.y += coorWidth;
		gp.gRect1.width -= coorWidth;
		gp.gRect1.height -= coorWidth;

		gp.gRect2.x += coorWidth;
		gp.gRect2.width -= coorWidth;
		gp.gRect2.height -= coorWidth;

		// Created after the size check; draw fills in the y range, the x range and the final plot
		// rectangle.
		boxConfig = new BoxConfig();
		db.drawGraphRect();

		// 输出垂直方向刻度间隔
		// Output vertical interval
		for (int i = 0; i <= gp.tickNum; i++) {
			db.drawGridLine(dely, i);
			// 格式化刻度并输出
			// Format the scale and output
			Number coory = (Number) gp.coorValue.get(i);
			// Formats the y tick labels as plain numbers, whatever the value of dateType.
			String scoory = db.getFormattedValue(coory.doubleValue());

			double x = gp.gRect1.x - gp.tickLen;
			double y = gp.gRect1.y + gp.gRect1.height - i * dely;
			gp.GFV_YLABEL.outText(x, y, scoory);
			// 记录基线的位置
			// Record the position of the baseline
			if (coory.doubleValue() == gp.baseValue + gp.minValue) {
				// The baseline is recorded only when a tick exactly equals baseValue+minValue,
				// because the comparison is on doubles. The right-hand depth edge drawn later
				// starts from this position.
				gp.valueBaseLine = gp.gRect1.y + gp.gRect1.height - i * dely;
			}
		}
		
		// The y range runs from the first tick to the tick at index tickNum.
		AxisConfig yAxisConfig = new AxisConfig();
		yAxisConfig.setMinValue(((Number)gp.coorValue.get(0)).doubleValue());
		yAxisConfig.setMaxValue(((Number)gp.coorValue.get(gp.tickNum)).doubleValue());
		boxConfig.setYAxisConfig(yAxisConfig);

		// 画预警线
		// Draw the early warning line
		db.drawWarnLine();

		Point2D.Double[] beginPoint = new Point2D.Double[gp.serNum];
		double[] beginVal = new double[gp.serNum];
		// Gathers each series' non-null points for the overlap count after the loop.
		ArrayList[] catPoints = new ArrayList[gp.serNum];
		for (int j = 0; j < gp.serNum; j++) {
			catPoints[j] = new ArrayList();
		}

		ArrayList cats = egp.categories;
		int cc = cats.size();
		
		// Tick values are cast to Double. The first and last entries define the range that every x
		// position is mapped against.
		Vector<Double> xCoorValue = xAxis.getCoorValue();
		int xtickNum = xAxis.getTickNum();
		double xstart = ((Double) xCoorValue.get(0)).doubleValue();
		double xend = ((Double) xCoorValue.get(xCoorValue.size() - 1)).doubleValue();
		// Y轴的最小值和最大值
		// The minimum and maximum values of the Y axis
		
		double ystart = ((Number)gp.coorValue.get(0)).doubleValue();
		double yend = ((Number)gp.coorValue.get(gp.coorValue.size() - 1)).doubleValue();
		
		AxisConfig xAxisConfig = new AxisConfig();
		xAxisConfig.setMinValue(xstart);
		xAxisConfig.setMaxValue(xend);
		boxConfig.setXAxisConfig(xAxisConfig);

		// Reads xtickNum+1 entries from xCoorValue. When dateType is not 0, each tick value is
		// truncated to a long and treated as epoch milliseconds.
		for (int i = 0; i <= xtickNum; i++) {
			Double coory = (Double) xCoorValue.get(i);
			String scoory;
			if (dateType == 0) {// 普通数字
				scoory = db.getFormattedValue(coory);
			} else {
				if (dateType == 3) {// 日期时间
					scoory = Variant.format(new java.sql.Timestamp(coory.longValue()), dateFormat);
				}else if (dateType == 2) {// 时间
					scoory = Variant.format(new java.sql.Time(coory.longValue()), dateFormat);
				}else {// 日期
					scoory = Variant.format(new java.sql.Date(coory.longValue()), dateFormat);
				}
			}

			// Tick i sits i/xtickNum of the way across; with 4 ticks over 400 pixels, a tick falls
			// every 100 pixels.
			double delx = gp.gRect1.width * i / xtickNum;
			double x = gp.gRect1.x + delx;
			double y = gp.gRect1.y + gp.gRect1.height + gp.tickLen;
			gp.GFV_XLABEL.outText(x, y, scoory);

			// 画每一个刻度的格线
			// Draw a grid line at each tick
			Color c = egp.getAxisColor(1);
			// Draws a short tick mark below the axis, then a full-height grid line with a
			// different stroke setting.
			Utils.setStroke(g, c, 1, 1.0f);
			db.drawLine(gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height, gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height + gp.tickLen, c);
			Utils.setStroke(g, c, 1, 0.5f);
			db.drawLine(gp.gRect1.x + delx, gp.gRect1.y, gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height, c);
		}
		for (int i = 0; i < cc; i++) {

			ExtGraphCategory egc = (ExtGraphCategory) cats.get(i);
			// 图形的x坐标
			// The x coordinate of the graph
			double delx = (i + 1) * categorySpan + i * seriesWidth * gp.serNum + seriesWidth * gp.serNum / 2;

			// 是否显示点的标注
			// Whether to display the point labeling
			boolean vis = (i % (gp.graphXInterval + 1) == 0);
			
			double x = gp.gRect1.x + delx;
			double y = gp.gRect1.y + gp.gRect1.height + gp.tickLen;
			
			for (int j = 0; j < gp.serNum; j++) {
				// Looks up the series by name, so every category must contain every series in
				// serNames.
				ExtGraphSery egs = (ExtGraphSery) egc.getExtGraphSery(gp.serNames.get(j));
				// 当前点的坐标值
				// The coordinate value of the current point
				double yVal = egs.getValue();
				// The category name must be a String that parses as a double. Otherwise the cast
				// or the parse throws.
				double xVal = new Double((String)egc.getName());
				// Maps values linearly so that xstart is the left edge and yend the top. With x
				// from 0 to 100 over 400 pixels, an xVal of 25 lands 100 pixels right of gRect1.x.
				double xpoint = gp.gRect1.x + ((xVal - xstart) / (xend - xstart)) * gp.gRect1.width;
				double ypoint = gp.gRect1.y + ((yend - yVal) / (yend - ystart)) * gp.gRect1.height;

				// 当前点
				// Current point
				Point2D.Double endPoint;
				// A null value produces no point, no label, no link and no entry in catPoints.
				if (egs.isNull()) {
					endPoint = null;
				} else {
					// 点值
					// Point values
					endPoint = new Point2D.Double(xpoint, ypoint);
				}
				
				// 保存数值
				// Save point values and labels
				if (gp.dispValueOntop) {
					// vis keeps every (graphXInterval+1)-th category; an interval of 2 labels
					// categories 0, 3 and 6.
					if (!egs.isNull() && (vis)) {
						String sval = db.getDispValue(egs);
						x = endPoint.x;
						y = endPoint.y;
						Color c;
						// With one series, colors vary by category; with several series, they vary
						// by series.
						if (!gp.isMultiSeries) {
							c = db.getColor(i);
						} else {
							c = db.getColor(j);
						}
						ValueLabel vl = new ValueLabel(sval, new Point2D.Double(x, y - VALUE_RADIUS), c);
						labelList.add(vl);

					}
				}
				// 保存点
				// Save point
				if (!egs.isNull() && (gp.drawLineDot) && (vis)) {
					// The link hot spot is a square 2*VALUE_RADIUS wide, centred on the point.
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

					// 产生图形的html链接
					// Generate an HTML link to the graph
					db.htmlLink(xx, yy, ww, hh, htmlLink, egc.getNameString(), egs);

				}

				beginPoint[j] = endPoint;
				if (endPoint!=null) {
					catPoints[j].add(endPoint);
				}
				beginVal[j] = yVal;
			}//for serNum
		} // end of categories
		
		g.setStroke(new BasicStroke());

		/* 水平和垂直的基线 */
		db.drawRect(gp.gRect1.x, gp.gRect1.y, gp.gRect1.width, gp.gRect1.height, egp.getAxisColor(1));//外框，左和下面
		// Draws the depth edge from the right end of the baseline; it has zero length when
		// coorWidth is 0.
		db.drawLine(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width + coorWidth, gp.valueBaseLine - coorWidth, egp.getAxisColor(1));//外框，右和上面
		
		Stroke stroke = db.getLineStroke();// 线型
		if (stroke != null) {
			g.setStroke(stroke);
		}

		// Counts identical coordinates across all series. HashMap uses Point2D.Double equality, so
		// only exactly equal doubles merge, and maxCount ends as the largest count.
		HashMap<java.awt.geom.Point2D.Double, Integer> map = new HashMap<>();
		int maxCount = 0;
		for (int j = 0; j < gp.serNum; j++) {
			ArrayList serPoints = catPoints[j];
			if (serPoints.size() == 0)
				continue;
			for (int i=0; i<serPoints.size(); i++) {
				Point2D.Double pt = (Point2D.Double) serPoints.get(i);
				Integer count = map.get(pt);
				int newCount;
				if (count==null) {
					newCount = 1;
				}else {
					newCount = count+1;
				}
				if (newCount>maxCount) {
					maxCount = newCount;
				}
				map.put(pt, newCount);
			}
		}
		
		List<Map.Entry<Point2D.Double,Integer>> list = new ArrayList<>(map.entrySet());
		// Sorts by ascending count so the most overlapped points are painted last and stay on top.
		Collections.sort(list, new Comparator<Map.Entry<Point2D.Double,Integer>>() {
			@Override
			public int compare(Map.Entry<java.awt.geom.Point2D.Double, Integer> o1,
					Map.Entry<java.awt.geom.Point2D.Double, Integer> o2) {
				return o1.getValue().compareTo(o2.getValue());
			}
			
		});
		for (Map.Entry<Point2D.Double,Integer> mapping : list) {
			Point2D.Double pt = mapping.getKey();
			int count = mapping.getValue();
			// Colors each point by its count relative to maxCount and paints a 3x3 dot centred on
			// it.
			g.setColor(GraphUtil.getColor(count, maxCount));
			GraphUtil.fillOval(g, pt.x-1, pt.y-1, 3, 3);
		}
		
		// Takes the line's y at both ends of the x range. An end outside the y range is clamped to
		// the nearest y bound, and the x for that y is solved, so the line stops at the top or
		// bottom edge instead of running outside the plot.
		if (regressionArgs != null) {
			double yr1 = GraphUtil.calcRegressionLine(xstart, regressionArgs);
			double yr2 = GraphUtil.calcRegressionLine(xend, regressionArgs);
			double xpoint1 = gp.gRect1.x;
			double xpoint2 = gp.gRect1.x + gp.gRect1.width;
			
			if (yr1<ystart) {
				yr1 = ystart;
				double newx = GraphUtil.calcRegressionLineX(yr1, regressionArgs);
				xpoint1 = gp.gRect1.x + ((newx - xstart) / (xend - xstart)) * gp.gRect1.width;
			}else if (yr1>yend) {
				yr1 = yend;
				double newx = GraphUtil.calcRegressionLineX(yr1, regressionArgs);
				xpoint1 = gp.gRect1.x + ((newx - xstart) / (xend - xstart)) * gp.gRect1.width;
			}
			if (yr2<ystart) {
				yr2 = ystart;
				double newx = GraphUtil.calcRegressionLineX(yr2, regressionArgs);
				xpoint2 = gp.gRect1.x + ((newx - xstart) / (xend - xstart)) * gp.gRect1.width;
			}else if (yr2>yend) {
				yr2 = yend;
				double newx = GraphUtil.calcRegressionLineX(yr2, regressionArgs);
				xpoint2 = gp.gRect1.x + ((newx - xstart) / (xend - xstart)) * gp.gRect1.width;
			}
			double ypoint1 = gp.gRect1.y + ((yend - yr1) / (yend - ystart)) * gp.gRect1.height;
			double ypoint2 = gp.gRect1.y + ((yend - yr2) / (yend - ystart)) * gp.gRect1.height;
			g.setStroke(new BasicStroke(2.0f));
			// XOR against white changes the drawn color where the line crosses points; the later
			// setPaintMode call restores normal painting.
			g.setXORMode(Color.WHITE);
			g.setColor(Color.ORANGE);
			Utils.drawLine(g, xpoint1,ypoint1,xpoint2,ypoint2);
		}
		
		// 恢复绘图模式
		// Restore drawing mode
		g.setPaintMode();

		// 输出点和标注
		// Export points and annotate
		db.outPoints();
		// Labels are output after the points so they are painted over them.
		db.outLabels();
		
		// Stores a clone, so later changes to gRect1 do not alter the stored rectangle.
		boxConfig.setGraphRect((Rectangle2D.Double) gp.gRect1.clone());
	}//draw
}
