/*
 * Draws box-and-whisker plots onto a Graphics2D, horizontally in drawBox and vertically in
 * drawBoxV, from a field's min, quartiles, median, mean and outer values. Both convert each
 * statistic with getDoubleValue and cap the whiskers at 1.5 times the interquartile range. They
 * then map values to pixels with a linear scale taken from the axis range in BoxConfig. Each
 * element is tested with isWithin against the plot area and is skipped or clipped when it falls
 * outside, so a box on a shared axis can be cut off at the chart edge. getMaxAndMinValue repeats
 * the whisker rule so callers can size an axis to match what gets drawn.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.chart.Utils;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.FieldStatistics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Date;

public class DrawBox {

	/**
	 * Uses the default 10-pixel outer and inner gaps and draws the border.
	 */
	public static void drawBox(Graphics2D g, DMField field, Sequence outerValues, double x, double y, double w, double h, BoxConfig boxConfig) {
		drawBox(g, field, outerValues, x, y, w, h, boxConfig, true, DEFALT_GAP_OUTER, DEFALT_GAP_INNER);
	}
	
	public static void drawBox(Graphics2D g, DMField field, Sequence outerValues, double x, double y, double w, double h, BoxConfig boxConfig, boolean drawBorder, double GAP_OUTER, double GAP_INNER) {
		// Whisker ends follow the 1.5 IQR rule. With min 0, quartiles 10 and 20 and max 50, iqr is
		// 10, so 1.5 IQR is 15. The low end stays at 0 because 10 is not above 15. The high end
		// becomes 35, so values above 35 are plotted as outer points.
		double min = getDoubleValue(field.getMin(), field), max = getDoubleValue(field.getMax(), field), lwquar = getDoubleValue(field.getLwquar(), field), median = getDoubleValue(field.getMedian(), field), upquar = getDoubleValue(field.getUpquar(), field), iqr = upquar - lwquar, mean = getDoubleValue(field.getAvg(), field);
		double drawMin = min, drawMax = max;
		if (lwquar - min > iqr*1.5) 
			drawMin = lwquar - iqr*1.5;
		if (max - upquar > iqr*1.5)
			drawMax = upquar + iqr*1.5;
		// The box spans y1 to y3, inset by both gaps from the slot's top and bottom; y2 is the
		// slot's vertical middle, where the whiskers, mean and dots sit.
		double YGAP = GAP_OUTER+GAP_INNER;
		final double y1 = y + YGAP, y2 = y + h/2, y3 = y + h - YGAP;
		
		AxisConfig xAxisConfig = null;
		Rectangle2D.Double rect = null;
		if (boxConfig != null) {
			rect = boxConfig.getGraphRect();
			xAxisConfig = boxConfig.getXAxisConfig();
		}
		if (rect == null)
			rect = new Rectangle2D.Double(x, y, w, h);
		double x1 = 0, x2 = 0, x3 = 0, x4 = 0, x5 = 0, x6 = 0, x7 = 0, axisMin = 0, vperx = 0;
		// vperx is value per pixel: an axis of 0 to 100 over a 200-pixel rect gives 0.5, so a
		// median of 30 lands 60 pixels right of rect.x. Without an axis, the field's own min and
		// max span the width; when they are equal, vperx is 0 and the positions become infinite or
		// NaN, which isWithin rejects.
		if (xAxisConfig != null) {
			axisMin = xAxisConfig.getMinValue();
			vperx = (xAxisConfig.getMaxValue() - axisMin) / rect.width;
		} else {
			axisMin = min;
			vperx = (max - min) / rect.width;
		}
		x1 = rect.x;
		x2 = (drawMin - axisMin) / vperx + x1;
		x3 = (lwquar - axisMin) / vperx + x1;
		x4 = (median - axisMin) / vperx + x1;
		x5 = (upquar - axisMin) / vperx + x1;
		x6 = (drawMax - axisMin) / vperx + x1;
		x7 = (mean - axisMin) / vperx + x1;
		
		g.setStroke(new BasicStroke());
		if (drawBorder) {
			g.setColor(BORDER_COLOR);
			Rectangle2D.Double drawRect = new Rectangle2D.Double(x1, y + GAP_OUTER/2, rect.width, h - GAP_OUTER);
			Utils.drawRect(g, x1, y + GAP_OUTER/2, rect.width, h - GAP_OUTER);
		}
		
		// Clip area for every element: the full graph width, shrunk vertically by half the outer
		// gap at the top and the bottom.
		Rectangle2D.Double drawRect = new Rectangle2D.Double(x1, y + GAP_OUTER/2, rect.width, h - GAP_OUTER);
		
		// The box is drawn when at least one quartile edge falls inside, and each edge is clamped
		// to the area so the part beyond the axis is cut off.
		if (isWithin(x3, drawRect, true) || isWithin(x5, drawRect, true)) {
			g.setColor(FILL_COLOR);
			// 将盒子限制在绘图区域内
			double realx1 = Math.max(x3, drawRect.x);
			double realx2 = Math.min(x5, drawRect.x + drawRect.width);
			Utils.fillRect(g, realx1, y1, realx2 - realx1, y3 - y1);
			g.setColor(Color.BLACK);
			Utils.drawRect(g, realx1, y1, realx2 - realx1, y3 - y1);
		}

		// 画中位线
		g.setColor(Color.BLUE);
		if (isWithin(x4, drawRect, true))
			Utils.drawLine(g, x4, y1, x4, y3);

		// The lower whisker runs from the low end to the lower quartile, clamped to the area; its
		// cap at x2 covers the middle third of the box height, and the upper whisker mirrors this
		// at x6.
		if (isWithin(x2, drawRect, true) || isWithin(x3, drawRect, true))
			Utils.drawLine(g, Math.max(x2, drawRect.x), y2, Math.min(x3, drawRect.x + drawRect.width), y2);

		double hrect = y3 - y1;
		if (isWithin(x2, drawRect, true))
			Utils.drawLine(g, x2, y1 + hrect*1.0/3, x2, y1 + hrect*2.0/3);
		
		if (isWithin(x5, drawRect, true) || isWithin(x6, drawRect, true))
			Utils.drawLine(g, Math.max(x5, drawRect.x), y2, Math.min(x6, drawRect.x + drawRect.width), y2);
		if (isWithin(x6, drawRect, true))
			Utils.drawLine(g, x6, y1 + hrect*1.0/3, x6, y1 + hrect*2.0/3);
		
		// 画均值
		if (isWithin(x7, drawRect, true))
			GraphUtil.drawOval(g, x7 - 3, y2 - 3, 7, 7);
		
		// 画外点
		if (outerValues != null) {
			g.setColor(Color.BLACK);
			int len = outerValues.length();
			double xval = 0;
			// Sequence indexes start at 1. Only values beyond the whisker ends become 3-pixel
			// dots; values inside the whiskers are skipped.
			for (int i = 1; i <= len; i++) {
				final Object obj = outerValues.get(i);
				double val = getDoubleValue(obj, field);
				if (val < drawMin || val > drawMax) {
					xval = (val - axisMin) / vperx + x1;
					if (isWithin(xval, drawRect, true))
						GraphUtil.drawOval(g, xval - 1, y2 - 1, 3, 3);
				}
			}
		}
	}
	
	/**
	 * Inclusive range test on the rect's horizontal span when isX is true, otherwise on its
	 * vertical span.
	 */
	private static boolean isWithin(double pos, Rectangle2D.Double rect, boolean isX) {
		if (isX)
			return pos >= rect.x && pos <= rect.x + rect.width;
		else
			return pos >= rect.y && pos <= rect.y + rect.height;
	}
	
	public static void drawBoxV(Graphics2D g, DMField field, Sequence outerValues, double x, double y, double w, double h, BoxConfig boxConfig) {
		drawBoxV(g, field, field.getFieldStatistics(), outerValues, x, y, w, h, boxConfig, true);
	}
	
	/**
	 * boxConfig must carry a graph rect and a y axis config, because both are used without null
	 * checks.
	 */
	public static void drawBoxV(Graphics2D g, DMField field, FieldStatistics fs, Sequence outerValues, double x, double y, double w, double h, BoxConfig boxConfig, boolean drawBorder) {
		if (fs == null || outerValues == null)
			return;
		
		if (Double.compare(fs.getMiss(), 1) == 0)
			return;
		
		Rectangle2D.Double rect = boxConfig.getGraphRect();
		AxisConfig yAxisConfig = boxConfig.getYAxisConfig();
		
		int len = outerValues.length();
		double min = getDoubleValue(fs.getMin(), field), lwquar = getDoubleValue(fs.getLwquar(), field), median = getDoubleValue(fs.getMedian(), field), upquar = getDoubleValue(fs.getUpquar(), field), max = getDoubleValue(fs.getMax(), field), iqr = upquar - lwquar, mean = getDoubleValue(fs.getAvg(), field);
		double drawMin = min, drawMax = max;
		if (lwquar - min > iqr*1.5) 
			drawMin = lwquar - iqr*1.5;
		if (max - upquar > iqr*1.5)
			drawMax = upquar + iqr*1.5;
		
		// The box keeps a fixed 20-pixel margin on each side of the slot; x2 is the centre line
		// for the whiskers, mean and dots.
		final double XGAP = 20;
		double x1 = x + XGAP, x2 = x + w/2, x3 = x + w - XGAP;
		
		double axisMin = yAxisConfig.getMinValue();
		double vpery = (yAxisConfig.getMaxValue() - axisMin)/rect.height;
		
		// Screen y grows downward, so y1 is the bottom of the graph rect offset by y. Each value
		// sits above y1 by its distance from the axis minimum divided by vpery.
		double y1 = y + rect.y + rect.height;
		double y2 = y1 - (drawMin - axisMin)/vpery;
		double y3 = y1 - (lwquar - axisMin)/vpery;
		double y4 = y1 - (median - axisMin)/vpery;
		double y5 = y1 - (upquar - axisMin)/vpery;
		double y6 = y1 - (drawMax - axisMin)/vpery;
		double y7 = y1 - (mean - axisMin)/vpery;
		
		g.setStroke(new BasicStroke());
		if (drawBorder) {
			g.setColor(BORDER_COLOR);
			Utils.drawRect(g, x + 5, y + rect.y, w - 10, rect.height);
		}
		
		Rectangle2D.Double drawRect = new Rectangle2D.Double(x + 5, y + rect.y, w - 10, rect.height);
		
		// 画盒子
		if (isWithin(y3, drawRect, false) || isWithin(y5, drawRect, false)) {
			g.setColor(FILL_COLOR);
			// 将盒子限制在绘图区域内
			double realy1 = Math.max(y5, drawRect.y);
			double realy2 = Math.min(y3, drawRect.y + drawRect.height);
			Utils.fillRect(g, x1, realy1, x3 - x1, realy2 - realy1);
			g.setColor(Color.BLACK);
			Utils.drawRect(g, x1, realy1, x3 - x1, realy2 - realy1);
		}

		// 画中位线
		g.setColor(Color.BLUE);
		if (isWithin(y4, drawRect, false))
			Utils.drawLine(g, x1, y4, x3, y4);

		if (isWithin(y2, drawRect, false) || isWithin(y3, drawRect, false))
			Utils.drawLine(g, x2, Math.max(y3, drawRect.y), x2, Math.min(y2, drawRect.y + drawRect.height));

		double vrect = x3 - x1;
		if (isWithin(y2, drawRect, false))
			Utils.drawLine(g, x1 + vrect*1.0/3, y2, x1 + vrect*2.0/3, y2);
		
		if (isWithin(y5, drawRect, false) || isWithin(y6, drawRect, false))
			Utils.drawLine(g, x2, Math.max(y6, drawRect.y), x2, Math.min(y5, drawRect.y + drawRect.height));
		if (isWithin(y6, drawRect, false))
			Utils.drawLine(g, x1 + vrect*1.0/3, y6, x1 + vrect*2.0/3, y6);
		
		// 画均值
		if (isWithin(y7, drawRect, false)) 
			GraphUtil.drawOval(g, x2 - 3, y7 - 3, 7, 7);
		
		// 画外点
		g.setColor(Color.BLACK);
		double yval = 0;
		for (int i = 1; i <= len; i++) {
			final Object obj = outerValues.get(i);
			double val = getDoubleValue(obj, field);
			if (val < drawMin || val > drawMax) {
				yval = y1 - (val - axisMin) / vpery;
				if (isWithin(yval, drawRect, false))
					GraphUtil.drawOval(g, x2 - 1, yval - 1, 3, 3);
			}
		}
	}
	
	/**
	 * 获取箱形图绘制中确定的最大值和最小值
	 */
	public static double[] getMaxAndMinValue(DMField field) {
		// Applies the same whisker rule as drawBox to the field's statistics and returns {drawMin,
		// drawMax}.
		double min = getDoubleValue(field.getMin(), field), lwquar = getDoubleValue(field.getLwquar(), field), upquar = getDoubleValue(field.getUpquar(), field), max = getDoubleValue(field.getMax(), field), iqr = upquar - lwquar;
		double drawMin = min, drawMax = max;
		if (lwquar - min > iqr*1.5) 
			drawMin = lwquar - iqr*1.5;
		if (max - upquar > iqr*1.5)
			drawMax = upquar + iqr*1.5;
		return new double[] {drawMin, drawMax};
	}
	
	/**
	 * Numbers convert by value and Dates to epoch milliseconds, while valid strings are parsed.
	 * Null, unparsable text and any other type give 0; field is not consulted.
	 */
	public static double getDoubleValue(Object val, DMField field) {
		if (val == null)
			return 0;
		if (val instanceof Number)
			return ((Number)val).doubleValue();
		else if (val instanceof Date) {
			return ((Date)val).getTime();
		} else if (StringUtils.isValidString(val)) {
			try {
				return Double.parseDouble((String)val);
			} catch (Exception e) {
				// ignore
			}
		}
		return 0;
	}
	
	private static final Color BORDER_COLOR = new Color(0xc0c0c0);
	private static final Color FILL_COLOR = new Color(160, 210, 255);
	
	// 修改图中，上下的默认空白
	private static final double DEFALT_GAP_OUTER = 10, DEFALT_GAP_INNER = 10;
}
