/*
 * Draws a chart with one horizontal box plot per group, laid over a shared value axis, from a
 * field's group statistics table. setDMField and setXAxisConfig must be called before draw, which
 * uses both without null checks; setTargetAvg is optional. draw runs the DrawBase layout steps and
 * draws the x ticks and grid from the axis coordinate values. For each group it copies the row's
 * statistics into a deep clone of the field and hands that clone to DrawBox.drawBox, with a
 * BoxConfig whose x range matches the ticks.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.draw.DrawBase;
import com.quatafen.cellset.graph.draw.ExtGraphProperty;
import com.quatafen.cellset.graph.draw.GraphParam;
import com.quatafen.chart.Utils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlConsts;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.FieldStatistics;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Vector;

public class DrawClassStatistics extends DrawBase {
	
	private DMField dmField;
	private AxisConfig xAxisConfig;
	private BoxConfig boxConfig;
	
	/**
	 * When it holds a Number, draw marks it with a vertical line across the plot; other values are
	 * ignored.
	 */
	private Object targetAvg;
	
	// groupTargetStatisticsTable表中字段定义,与DMField的getGroupTargetStatisticsTable方法返回的Table对应
	private final static int CAT_FIELD_INDEX = 0; // 分组值列
	private final static int AVG_FIELD_INDEX = 2; // 均值列
	private final static int MEDIAN_FIELD_INDEX = 4; // 中位数列
	private final static int MIN_FIELD_INDEX = 5; // 最小值列
	private final static int MAX_FIELD_INDEX = 6; // 最大值列
	private final static int LWQUAR_FIELD_INDEX = 8; // 下四分位数
	private final static int UPQUAR_FIELD_INDEX = 9; // 上四分位数
	private final static int OUTER_FIELD_INDEX = 10; // 外点序列
	
	// 每个分类行的最小高度
	private final static int ROW_HEIGHT = 30;
	
	public void setDMField(DMField dmField) {
		this.dmField = dmField;
	}
	
	public void setXAxisConfig(AxisConfig xaxis) {
		this.xAxisConfig = xaxis;
	}
	
	/**
	 * Returns the BoxConfig built by the latest draw, or null before the first call.
	 */
	public BoxConfig getBoxConfig() {
		return boxConfig;
	}
	
	public void setTargetAvg(Object targetAvg) {
		this.targetAvg = targetAvg;
	}
	
	@Override
	public void draw(StringBuffer htmlLink) {
		gp.coorWidth = 0;
		// 初始化绘图参数
		initGraphInset();
		// 计算坐标数据
		createCoorValue();
		// 绘制图形标题
		drawTitle();
		// 画坐标轴标签
		drawLabel();
		// 调整绘图区域
		keepGraphSpace();
		adjustCoorInset();
		
		gp.graphRect = new Rectangle2D.Double(gp.leftInset, gp.topInset, gp.graphWidth - gp.leftInset - gp.rightInset, gp.graphHeight - gp.topInset - gp.bottomInset);

		// If the plot area is too small, drawing ends after the title and labels.
		if(gp.graphRect.width < 10 || gp.graphRect.height < 10)
			return;
		// 坐标轴最大宽度设置为10000，超出则按默认宽度
		if (gp.coorWidth < 0 || gp.coorWidth > 10000) {
			gp.coorWidth = 0;
		}
		
		// Bar layout from the DrawBase parameters; of these results only cubeWidth is read later,
		// where it is taken out of the height shared by the rows.
		double serWidth, cubeWidth, clearRow, dely;
		if (gp.barDistance > 0) {
			double wid = gp.graphRect.width - gp.serNum * gp.catNum * 1f;
			clearRow = wid / (gp.catNum + 1f);
			if (gp.barDistance <= clearRow) {
				clearRow = gp.barDistance;
			}

			wid = gp.graphRect.width - (gp.catNum + 1) * clearRow;
			serWidth = wid / (gp.serNum * gp.catNum);
		} else {
			dely = gp.graphRect.width /
					((gp.catNum + 1) * gp.categorySpan / 100.0 + gp.coorWidth / 200.0 + gp.catNum * gp.serNum);
			clearRow = dely * (gp.categorySpan / 100.0);
			serWidth = dely ;
		}
		cubeWidth = serWidth * (gp.coorWidth / 200.0);

		Table gtst = dmField.getGroupTargetStatisticsTable();
		int dataLen = gtst.length();
		// Only as many groups as fit at 30 pixels each are drawn, in table order: a 200-pixel-high
		// plot shows 6 rows even if the table has 10. If none fit, catCount is 0 and the row loop
		// draws nothing.
		int catCount = new Double(gp.graphRect.height/ROW_HEIGHT).intValue();
		if (catCount > dataLen) {
			catCount = dataLen;
		}
		dely = (gp.graphRect.height - cubeWidth) / catCount;

		gp.gRect1 = (Rectangle2D.Double)gp.graphRect.clone();
		gp.gRect2 = (Rectangle2D.Double)gp.graphRect.clone();
		drawGraphRect();
		Graphics2D g = this.g;
		// 画数据标签和网格
		ArrayList[] catPoints = new ArrayList[gp.serNum];
		for (int j = 0; j < gp.serNum; j++) {
			catPoints[j] = new ArrayList();
			catPoints[j].add(new Point2D.Double(gp.gRect1.x, gp.valueBaseLine));
		}

		// 画X轴刻度
		Vector<Double> xCoorValue = xAxisConfig.getCoorValue();
		double xtickNum = xAxisConfig.getTickNum();
		double xstart = xCoorValue.get(0);
		double xend = xCoorValue.get(xCoorValue.size() - 1);
		double gap = (xend - xstart) / xtickNum;
		double xvalue;
		for (int i = 0; i <= xtickNum; i++) {
			xvalue = xstart + gap * i;
			try {
				double y;
				double delx = gp.gRect1.width * i / xtickNum;
				// x坐标值
				double x = gp.gRect1.x + delx;
				String scoorw = Variant.format(xvalue, ConfigOptions.sNumberFormat);
				x = gp.gRect1.x + delx;
				y = gp.gRect1.y + gp.gRect1.height + gp.tickLen;
				gp.GFV_XLABEL.outText(x, y, scoorw, true);
				Color axisColor = egp.getAxisColor(1);
				Utils.setStroke(g, axisColor, 1, 1f);
				// X坐标,底部刻度线
				this.drawLine(gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height, gp.gRect1.x
						+ delx, gp.gRect1.y + gp.gRect1.height + gp.tickLen, axisColor);
				// 绘制X轴网格线
				Utils.setStroke(g, axisColor, 1, 0.5f);
				this.drawLine(gp.gRect1.x + delx, gp.gRect1.y, gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height, axisColor);
			} catch (Exception e) {}
		}

		// 创建箱形图配置
		boxConfig = new BoxConfig();
		AxisConfig axisConfig = new AxisConfig();
		axisConfig.setMinValue(xstart);
		axisConfig.setMaxValue(xend);
		boxConfig.setXAxisConfig(axisConfig);
		
		// 填充X轴标题(label)
		outLabels();

		// 画主坐标轴
		drawLine(gp.gRect1.x, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine, egp.getAxisColor(1));
		// 立体效果、侧面线
		drawLine(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine, gp.gRect1.x
				+ gp.gRect1.width + cubeWidth, gp.valueBaseLine - cubeWidth, egp.getAxisColor(1));

		g.setColor(egp.getAxisColor(1));
		g.setStroke(getLineStroke());
		Utils.drawRect(g, gp.gRect1.x, gp.gRect1.y, gp.gRect1.width, gp.gRect1.height);
		for (int i = 0; i < catCount; i++) {
			BaseRecord r = gtst.getRecord(i+1);
			Object cat = r.getFieldValue(CAT_FIELD_INDEX);
			String scoory = cat != null ? String.valueOf(cat) : ControlConsts.DISP_NULL;
			
			double x = gp.gRect1.x - gp.tickLen;
			double y = gp.gRect1.y + i*dely + dely / 2;
			gp.GFV_YLABEL.outText(x, y, scoory);

			Utils.setStroke(g, gp.gridColor, 1, 1f);
			drawLine(gp.gRect1.x - gp.tickLen, y, gp.gRect1.x, y, gp.gridColor);
			
			// 对box图做处理
			DMField cloneField = dmField.deepClone();
			FieldStatistics fs = cloneField.getFieldStatistics();
			
			fs.setMin(r.getFieldValue(MIN_FIELD_INDEX));
			fs.setMax(r.getFieldValue(MAX_FIELD_INDEX));
			fs.setAvg(r.getFieldValue(AVG_FIELD_INDEX));
			fs.setMedian(r.getFieldValue(MEDIAN_FIELD_INDEX));
			fs.setLwquar(r.getFieldValue(LWQUAR_FIELD_INDEX));
			fs.setUpquar(r.getFieldValue(UPQUAR_FIELD_INDEX));
			Sequence outerValues = (Sequence)r.getFieldValue(OUTER_FIELD_INDEX);
			
			// The row height picks the inner gap passed to drawBox. Above 90 pixels the box is
			// held at 50 high, e.g. dely 120 gives gap 35. From above 30 up to 90, each gap is 20%
			// of the row, e.g. dely 50 leaves a 30-pixel box. Otherwise the gap is a fixed 5. This
			// reuses gap, since the tick spacing is no longer needed.
			final double MAX_HEIGHT = 50; // 50为默认箱形图的最高高度
			if (dely > MAX_HEIGHT + 40) // 行高足够时，箱形图按最高高度居中
				gap = (dely - MAX_HEIGHT) / 2;
			else if(dely > 30){
				gap = dely * 0.2;
			} else {
				gap = 5;
			}
			
			// The slot is dely high and starts half a row above its label. The border is off and
			// the outer gap is 0, so only the inner gap insets the box vertically.
			DrawBox.drawBox(g, cloneField, outerValues, gp.gRect1.x, y - dely / 2, gp.gRect1.width, dely, boxConfig, false, 0, gap);
		}
		
		if (targetAvg != null && targetAvg instanceof Number) {
			double avg = ((Number)targetAvg).doubleValue();
			// Same linear mapping as the ticks: 50 on a 0 to 100 axis lands halfway across gRect1.
			double xavg = gp.gRect1.x + gp.gRect1.width * (avg - xstart)/(xend - xstart);
			g.setColor(Color.BLUE.darker());
			Utils.drawLine(g, xavg, gp.gRect1.y, xavg, gp.gRect1.y + gp.gRect1.height);
		}
		
		g.setStroke(new BasicStroke());
	}
}
