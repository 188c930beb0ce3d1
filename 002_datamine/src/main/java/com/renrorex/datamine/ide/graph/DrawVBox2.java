/*
 * Draws a vertical box-plot chart for one DMField. Boxes are spaced evenly across the plot, one
 * for each FieldStatistics entry. The y tick labels use DrawBase's coordinate values and are
 * formatted as dates or times when the field has date type 13. Each box is drawn by
 * DrawBox.drawBoxV from the field, its statistics, one column of a fixed record in the field's
 * group statistics table, and a shared BoxConfig that holds the y range and plot rectangle. A dark
 * blue horizontal line marks the field's average when that average is a Number.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.draw.DrawBase;
import com.quatafen.cellset.graph.draw.ExtGraphProperty;
import com.quatafen.cellset.graph.draw.GraphParam;
import com.quatafen.chart.Utils;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.FieldStatistics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

public class DrawVBox2 extends DrawBase {
	private DMField field;
	/**
	 * Supplies one statistics entry per box; null draws no boxes.
	 */
	FieldStatistics[] statistics;
	private byte dateType;
	private String dateFormat;
	
	/**
	 * Decides the date type once, using the rule that DrawScatter.setDMField uses; field must be
	 * non-null.
	 */
	public DrawVBox2(DMField field, FieldStatistics[] fs) {
		this.field = field;
		this.statistics = fs;
		
		dateType = 0;// default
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
	
	@Override
	public void draw(StringBuffer htmlLink) {
		DrawBase db = this;
		GraphParam gp = db.gp;
		ExtGraphProperty egp = db.egp;
		Graphics2D g = db.g;
		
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
		if (gp.graphRect.width < 10 || gp.graphRect.height < 10) {
			return;
		}

		// 判定立体图形的深度超过限制或格式不合法，则无效
		// The depth of the determined stereogram exceeds the limit or the format is invalid, it is invalid
		if (gp.coorWidth < 0 || gp.coorWidth > 10000) {
			gp.coorWidth = 0;
		}
		
		double seriesWidth;
		// A positive barDistance is a fixed pixel gap, capped so that every series slot keeps at
		// least one pixel. For a width of 300 with 2 categories and 1 series, the cap is 298/3 ≈
		// 99.3; a gap of 50 then leaves slots of (300-150)/2 = 75.
		if (gp.barDistance > 0.0) {
			double maxCatSpan = (gp.graphRect.width - gp.serNum * gp.catNum * 1.0f) / (gp.catNum + 1.0f);
			double categorySpan;
			if (gp.barDistance <= maxCatSpan) {
				categorySpan = gp.barDistance;
			} else {
				categorySpan = maxCatSpan;
			}
			seriesWidth = (gp.graphRect.width - (gp.catNum + 1) * categorySpan) / (gp.serNum * gp.catNum);

		} else {
			seriesWidth = gp.graphRect.width / (((gp.catNum + 1) * gp.categorySpan / 100.0) + gp.coorWidth / 200.0 + gp.catNum * gp.serNum);
			double categorySpan = seriesWidth * (gp.categorySpan / 100.0);// 左右各空一半
		}

		// seriesWidth only sets the depth here; box widths are computed separately below.
		double coorWidth = seriesWidth * (gp.coorWidth / 200.0);

		// 计算垂直方向刻度间隔像素
		// Calculates the pixels of the vertical scale interval
		double dely = (gp.graphRect.height - coorWidth) / gp.tickNum;

		// Unlike the scatter chart, both rectangles are the unshifted plot area, and the area is
		// not recentred.
		gp.gRect1 = (Rectangle2D.Double) gp.graphRect.clone();
		gp.gRect2 = (Rectangle2D.Double) gp.graphRect.clone();

		db.drawGraphRect();

		// 画箱型图
		BoxConfig boxConfig = new BoxConfig();
		
		// 输出垂直方向刻度间隔
		// Output vertical interval
		for (int i = 0; i <= gp.tickNum; i++) {
			db.drawGridLine(dely, i);
			// 格式化刻度并输出
			// Format the scale and output
			Number coory = (Number) gp.coorValue.get(i);
			// Tick values of a date field are truncated to a long and treated as epoch
			// milliseconds.
			String scoory;
			if (dateType == 0) {// 普通数字
				scoory = db.getFormattedValue(coory.doubleValue());
			} else {
				if (dateType == 3) {// 日期时间
					scoory = Variant.format(new java.sql.Timestamp(coory.longValue()), dateFormat);
				}else if (dateType == 2) {// 时间
					scoory = Variant.format(new java.sql.Time(coory.longValue()), dateFormat);
				}else {// 日期
					scoory = Variant.format(new java.sql.Date(coory.longValue()), dateFormat);
				}
			}

			double x = gp.gRect1.x - gp.tickLen;
			double y = gp.gRect1.y + gp.gRect1.height - i * dely;

			gp.GFV_YLABEL.outText(x, y, scoory);
			// 记录基线的位置
			// Record the position of the baseline
			if (coory.doubleValue() == gp.baseValue + gp.minValue) {
				gp.valueBaseLine = gp.gRect1.y + gp.gRect1.height - i * dely;
			}
		}
		
		// The y range runs from the first tick to the tick at index tickNum and is passed to each
		// box through boxConfig.
		AxisConfig yAxisConfig = new AxisConfig();
		yAxisConfig.setMinValue(((Number)gp.coorValue.get(0)).doubleValue());
		yAxisConfig.setMaxValue(((Number)gp.coorValue.get(gp.tickNum)).doubleValue());
		boxConfig.setYAxisConfig(yAxisConfig);

		// 画预警线
		// Draw the early warning line
		db.drawWarnLine();

		// 示数线
		// Indicated by the drawing
		Color c = egp.getAxisColor(1);
		Utils.setStroke(g, c, 1, 1.0f);
		// Tick marks and vertical grid lines sit at one third and two thirds of the width,
		// whatever the number of boxes.
		db.drawLine(gp.gRect1.x + gp.gRect1.width/3.0, gp.gRect1.y + gp.gRect1.height, gp.gRect1.x + gp.gRect1.width/3.0, gp.gRect1.y + gp.gRect1.height + gp.tickLen, c);
		db.drawGridLineCategoryV(gp.gRect1.x + gp.gRect1.width/3.0);
		db.drawLine(gp.gRect1.x + gp.gRect1.width*2.0/3.0, gp.gRect1.y + gp.gRect1.height, gp.gRect1.x + gp.gRect1.width*2.0/3.0, gp.gRect1.y + gp.gRect1.height + gp.tickLen, c);
		db.drawGridLineCategoryV(gp.gRect1.x + gp.gRect1.width*2.0/3.0);
		
		// 说明箱型图的大小
		boxConfig.setGraphRect(new Rectangle2D.Double(gp.gRect1.x, gp.valueBaseLine-gp.gRect1.height, gp.gRect1.width, gp.gRect1.height));

		/* 水平和垂直的基线 */
		c = egp.getAxisColor(1);
		Utils.setStroke(g, c, 1, 1.0f);
		// Draws the baseline across the plot at valueBaseLine, which the tick loop sets only when
		// a tick equals baseValue+minValue.
		db.drawLine(gp.gRect1.x, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine, egp.getAxisColor(1));
		db.drawLine(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width + coorWidth, gp.valueBaseLine - coorWidth, egp.getAxisColor(1));//外框，右和上面
		g.setColor(egp.getAxisColor(1));
		Utils.drawRect(g, gp.gRect1.x, gp.gRect1.y, gp.gRect1.width, gp.gRect1.height);
		
		// Box i is labelled with column i's name from this table and takes its Sequence from
		// column i of this record.
		Table gdst = field.getGroupDescStatisticsTable();
		BaseRecord r = gdst.getRecord(11);

		if (statistics != null) {
			// Centres box i at gap*(i+1), with width min(gap-20, 120). Over 600 pixels, 3 boxes
			// give a gap of 150 and width 120, centred at 150, 300 and 450; 5 boxes give a gap of
			// 100 and width 80.
			double k = statistics.length;
			double gap = gp.gRect1.width/(k+1.0);
			double w = Math.min(gap-20, 120);
			DataStruct ds = gdst.dataStruct();
			for (int i=0; i<k; i++) {
				double x = gp.gRect1.x+gap*(i+1);
				double x1 = x-w/2;
				double y = gp.gRect1.y + gp.gRect1.height + gp.tickLen;
				gp.GFV_XLABEL.outText(x, y, ds.getFieldName(i));
				double h = gp.gRect1.height;
				// Passes the box's left edge and the full plot height; every box shares boxConfig.
				DrawBox.drawBoxV(g, field, statistics[i], (Sequence) r.getFieldValue(i), x1, 0, w, h, boxConfig, false);
			}
		}
		
		Object avgObj = field.getAvg();
		if (avgObj!=null && avgObj instanceof Number) {
			// Maps the average to its share of the y range above the bottom edge. With a range of
			// 0 to 200 over 400 pixels, an average of 50 sits 100 pixels above the bottom.
			double avg = ((Number)avgObj).doubleValue();
			// 平均值
			double ystart = yAxisConfig.getMinValue();
			double yend = yAxisConfig.getMaxValue();
			double yavg = gp.gRect1.height*(avg-ystart)/(yend-ystart);
			g.setColor(Color.BLUE.darker());
			yavg = gp.gRect1.y + gp.gRect1.height - yavg;
			Utils.drawLine(g, gp.gRect1.x, yavg, gp.gRect1.x+gp.gRect1.width, yavg);
		}
		
		// Outputs the queued labels last, over the boxes and lines.
		db.outLabels();
	}
}
