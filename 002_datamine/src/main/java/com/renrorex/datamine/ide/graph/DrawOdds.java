/*
 * Draws an odds-ratio chart for a field's group target frequency table onto the inherited graphics
 * context. draw runs the inherited layout steps to size the plot rectangle, drops rows whose count
 * column is under 100, and can sort the rest by a configured column. It then paints x ticks, one
 * row per category, a marker for each odds, lower and upper value, reference lines and a legend.
 * setDMField and setXAxisConfig must be called before draw, which reads both without null checks.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.draw.DrawBase;
import com.quatafen.cellset.graph.draw.ExtGraphProperty;
import com.quatafen.cellset.graph.draw.GraphParam;
import com.quatafen.chart.Utils;
import com.quatafen.common.Escape;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlConsts;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.metadata.DMField;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Draw the Odds graph of a field's group target frequency table
 */
public class DrawOdds extends DrawBase {
	/**
	 * Source of the frequency table and of the all-rows record whose lower and upper bounds become
	 * vertical reference lines.
	 */
	private DMField dmField;
	/**
	 * Supplies the tick count and coordinate values; its first and last values fix the horizontal
	 * range used for every marker.
	 */
	private AxisConfig xAxisConfig;
	
	public void setDMField(DMField dmField) {
		this.dmField = dmField;
	}
	
	public void setXAxisConfig(AxisConfig xaxis) {
		this.xAxisConfig = xaxis;
	}
	
	/**
	 * Draw the Odds Ratio graph
	 * 1. The x-axis is the odds ratio. Its ticks come from the x axis config.
	 *   
	 * 2. The y-axis lists the category values, one row per category
	 *    with a count of at least 100.
	 *    
	 */
	@Override
	public void draw(StringBuffer query) {
		GraphParam gp = this.gp;
		ExtGraphProperty egp = this.egp;
		Graphics2D g = this.g;
		gp.coorWidth = 0;



		// Insets, coordinate values, and the title and label rects must exist before
		// keepGraphSpace and adjustCoorInset shrink the area, because graphRect is built from the
		// final insets.
		this.initGraphInset();

		this.createCoorValue();
		this.drawTitle(); // calculate title rect
		
		this.drawLabel();//calculate y axis label rect
		
		this.keepGraphSpace();
		this.adjustCoorInset();
		gp.graphRect = new Rectangle2D.Double(gp.leftInset,
				gp.topInset, gp.graphWidth - gp.leftInset- gp.rightInset,
				gp.graphHeight - gp.topInset -gp.bottomInset);

		// If either side of the plot area is under 10 pixels, nothing else is drawn.
		if (gp.graphRect.width < 10 || gp.graphRect.height < 10) {
			return;
		}
		
		// Any depth outside 0 to 10000 is treated as 0, so the 3D offset below stays 0.
		if (gp.coorWidth < 0 || gp.coorWidth > 10000) {
			gp.coorWidth = 0;
		}

		double coorThikness = 0;
		double categoryStep = 0; // width of each series
		double categorySpan = 0;// gap between neighbouring categories


		//calculate the width for series and gap
		if (gp.barDistance > 0) {
			// A fixed bar distance caps the gap at one step, then the width left after the gaps is
			// shared among all series slots.
			categoryStep = (gp.graphRect.width - gp.serNum * gp.catNum * 1f)/ (gp.catNum + 1f);
			if (gp.barDistance <= categoryStep) {
				categorySpan = gp.barDistance;
			} else {
				categorySpan = categoryStep;
			}
			categoryStep = (gp.graphRect.width - (gp.catNum + 1) * categorySpan)/ (gp.serNum * gp.catNum);
		} else {
			// The span is a percentage of one step. For example, width 300, two categories, one
			// series, categorySpan 100 and coorWidth 0 give 300 / (3 + 0 + 2) = 60.
			categoryStep = gp.graphRect.width/ ((gp.catNum + 1) * gp.categorySpan / 100.0 + gp.coorWidth/ 200.0+ gp.catNum * gp.serNum);
			categorySpan = categoryStep * (gp.categorySpan / 100.0);
		}
		// Only this depth offset is used later. It shrinks the row height and draws the slanted
		// end of the base axis.
		coorThikness = categoryStep * (gp.coorWidth/ 200.0);
		
		Table tmp = dmField.getGroupTargetFrequencyTable();
		
		BaseRecord allRecord = dmField.getGroupTargetFrequencyAllRecord();
		Object lower = null;
		Object upper = null;
		// The whole-population bounds are read before filtering, so the reference lines do not
		// depend on which rows are kept.
		if (allRecord != null) {
			lower = allRecord.getFieldValue(LOWER_COL);
			upper = allRecord.getFieldValue(UPPER_COL);
		}
		
		//Keep only the rows whose count is at least 100
		Table tmpCount = new Table(tmp.dataStruct());
		int len = tmp.length();
		// Table records are numbered from 1.
		for (int i = 1; i <= len; ++i) {
			Object []arr = tmp.getRecord(i).getFieldValues();
			// Column 1 holds the count and must be a Number. Rows under 100 are copied out of the
			// table that is drawn.
			if (((Number)arr[1]).intValue() >= 100) {
				tmpCount.newLast(arr);
			}
		}
		tmp = tmpCount;
		
		// The sort column and direction come from global options. "o" is the base option, and "z"
		// is added for descending order.
		if (ConfigOptions.iGTFTCol != null) {
			int colIndex = ConfigOptions.iGTFTCol.intValue();
			boolean bIsAsc = ConfigOptions.bGTFTAsc.booleanValue();
			String colName = tmp.dataStruct().getFieldName(colIndex);
			String options = "o";
			if (!bIsAsc) {
				options += "z";
			}
			//!!Don't forget escaping the column name!!!
			tmp.sort(new Expression(Escape.addEscAndQuote(colName, false)), null, options, new Context());
		}

		int dataLen = tmp.length();
		// Only as many rows are drawn as fit at 30 pixels each.
		int catCount = getCatCount(gp.graphRect.height, dataLen);

		// The height left after the depth offset is split evenly among the drawn rows. Each label
		// sits at the middle of its band.
		double dely = (gp.graphRect.height - coorThikness) / catCount;

		// gRect1 is the region for draw xAxis labels,gRect2 is the region for
		// draw lines
		gp.gRect1 = (Rectangle2D.Double) gp.graphRect.clone();
		gp.gRect2 = (Rectangle2D.Double) gp.graphRect.clone();
		this.drawGraphRect();

		ArrayList<String> cats = egp.categories;

		// seriesP records a point of every series as the cursor which will be
		// moved
		ArrayList []seriesP = new ArrayList[gp.serNum];

		// initialize cursors
		for (int i = 0; i < gp.serNum; i++) {
			// every series starts with the point at the left edge
			// on the value base line
			seriesP[i] = new ArrayList();
			seriesP[i].add(new Point2D.Double(gp.gRect1.x, gp.valueBaseLine));
		}

		Vector<Double> xCoorValue = xAxisConfig.getCoorValue();
		double xtickNum = xAxisConfig.getTickNum();
		double xstart = xCoorValue.get(0).doubleValue();
		double xend = xCoorValue.get(xCoorValue.size() - 1).doubleValue();
		// The tick spacing comes from the first and last coordinate values. For example, 0 to 2
		// with 4 ticks gives a spacing of 0.5.
		double xgap = (xend - xstart) / xtickNum;
		
		// The bound is inclusive, so tickNum + 1 ticks are drawn, covering both edges. An
		// exception in one tick skips only that tick.
		for (int i = 0; i <= xtickNum; i++) {
			double value = xstart + xgap * i;

			try {
				double delx = gp.gRect1.width * i / xtickNum;

				double x = gp.gRect1.x + delx;
				String svalue = Variant.format(value, ConfigOptions.sNumberFormat);

				x = gp.gRect1.x + delx;
				double y = gp.gRect1.y + gp.gRect1.height	+ gp.tickLen;

				//draw the value of the i-th tick
				gp.GFV_XLABEL.outText(x, y, svalue, true);

				Color c = egp.getAxisColor(1);
				Utils.setStroke(g, c, 1, 1.0F);

				// draw ticks
				this.drawLine(gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height, 
						gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height + gp.tickLen, c);
				
				//draw x grid lines
				Utils.setStroke(g, c, 1, 0.5F);
				this.drawLine(gp.gRect1.x + delx, gp.gRect1.y, gp.gRect1.x + delx, gp.gRect1.y
								+ gp.gRect1.height, c);

			} catch (Exception e) {
			}
		}

		this.outLabels();//draw the x axis labels

		//draw the axes
		this.drawLine(gp.gRect1.x, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine, egp.getAxisColor(1));
		// When the depth is 0, this slanted segment collapses to a point.
		this.drawLine(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width	+ coorThikness, gp.valueBaseLine - coorThikness,	egp.getAxisColor(1));
		
		g.setColor(egp.getAxisColor(1));
		g.setStroke(this.getLineStroke());

		Utils.drawRect(g, gp.gRect1.x, gp.gRect1.y, gp.gRect1.width, gp.gRect1.height);
		

		//Draw y axis values
		for (int i = 0; i < catCount; i++) {
			BaseRecord r = tmp.getRecord(i+1);
			Object cat = r.getFieldValue(FIRST_COL);
			// A null category is shown with the shared null display text.
			String scoory = cat != null ? String.valueOf(cat) : ControlConsts.DISP_NULL;
			double x = gp.gRect1.x - gp.tickLen;
			double y = gp.gRect1.y + i * dely + dely / 2;
			gp.GFV_YLABEL.outText(x, y, scoory);
			//Draw tick for y values
			Utils.setStroke(g, gp.gridColor, 1, 1.0F);
			this.drawLine(gp.gRect1.x - gp.tickLen, y, gp.gRect1.x, y,
					gp.gridColor);

			// draw cat lines
			BasicStroke bs = getLineStroke(gp.gridLineStyle, 1.0F);
			// With no stroke for the grid style, draw returns here, so no markers, reference lines
			// or legend are painted.
			if (bs == null) {
				return;
			} else {
				g.setColor(gp.gridColor);
				g.setStroke(bs);
			}
			
			//draw the cat grid lines
			Utils.drawLine(g, gp.gRect2.x, y, gp.gRect2.x + gp.gRect2.width - 1, y);
		}

		g.setStroke(new BasicStroke());
		
		//Draw the points, lines stuffs
		for (int i = 0; i < catCount; i++) {
			BaseRecord r = tmp.getRecord(i+1);
			
			// The row centre matches the one used for the y labels, so the markers line up with
			// their categories.
			double y = gp.gRect1.y + i * dely + dely / 2;
			Object tmpOdd = r.getFieldValue(ODDS_COL);
			if (tmpOdd != null) {
				g.setPaintMode();
				double odd = ((Number)tmpOdd).doubleValue();
				// The value maps linearly onto the plot. With xstart 0, xend 4 and width 400, an
				// odds of 1 lands 100 pixels right of the left edge.
				double xodd = gp.gRect1.x + gp.gRect1.width*(odd - xstart)/(xend - xstart);
				g.setColor(Color.BLACK);
				GraphUtil.drawOval(g, xodd - 4.0, y - 4.0, 9.0, 9.0);
			}
			
			tmpOdd = r.getFieldValue(LOWER_COL);
			if (tmpOdd != null) {
				double odd = ((Number)tmpOdd).doubleValue();
				double xodd = gp.gRect1.x + gp.gRect1.width*(odd - xstart)/(xend - xstart);
				// The lower-bound circle is XOR-drawn against white, so where it overlaps the odds
				// circle both stay visible. Paint mode is restored before the upper marker.
				g.setXORMode(Color.WHITE);
				g.setColor(Color.RED);
				GraphUtil.drawOval(g, xodd - 4.0, y - 4.0, 9.0, 9.0);
			}
			
			tmpOdd = r.getFieldValue(UPPER_COL);
			g.setPaintMode();
			if (tmpOdd != null) {
				double odd = ((Number)tmpOdd).doubleValue();
				// Only the upper-bound square uses an x truncated to an integer.
				int xodd = (int)(gp.gRect1.x + gp.gRect1.width*(odd - xstart)/(xend - xstart));
				g.setColor(Color.BLUE);
				Utils.drawRect(g, xodd - 4, y - 4.0, 9.0, 9.0);
			}
			
		}

		// The three reference lines are drawn only when the all-rows record has both bounds.
		if (lower != null && upper != null) {
			g.setPaintMode();
			g.setColor(Color.BLACK);
			// This black line sits at an odds ratio of 1.
			double xodd = gp.gRect1.x + gp.gRect1.width*(1 - xstart)/(xend - xstart);
			Utils.drawLine(g, xodd, gp.gRect1.y, xodd, gp.gRect1.y + gp.gRect1.height);

			g.setColor(Color.RED);
			xodd = gp.gRect1.x + gp.gRect1.width*(((Number)lower).doubleValue() - xstart)/(xend - xstart);
			Utils.drawLine(g, xodd, gp.gRect1.y, xodd, gp.gRect1.y + gp.gRect1.height);

			g.setColor(Color.BLUE);
			xodd = gp.gRect1.x + gp.gRect1.width*(((Number)upper).doubleValue() - xstart)/(xend - xstart);
			Utils.drawLine(g, xodd, gp.gRect1.y, xodd, gp.gRect1.y + gp.gRect1.height);
		}
		
		g.setPaintMode();
		this.drawLegend(g, gp);
		
		g.setStroke(new BasicStroke());
	}
	
	/**
	 * Draws a framed one-row key 60 scaled pixels below the plot, centred on it, pairing each
	 * marker shape and colour with its label.
	 */
	private void drawLegend(Graphics2D g, GraphParam gp) {
		
		double xmedian = gp.gRect1.x + gp.gRect1.width / 2.0;
		double	GAP = IDEUtils.getScaledSize(10);
		final String LABEL1 = "Odds wrt All";
		final String LABEL2 = "Lower Bound";
		final String LABEL3 = "Upper Bound";
		final int REC_SIZE = 9;
		
		// The frame width adds the three label widths, seven gaps and three scaled marker sizes.
		// The items themselves are placed with 1.5-gap spacing and unscaled marker sizes.
		double w = fontMetrics.stringWidth(LABEL1) + fontMetrics.stringWidth(LABEL2) + fontMetrics.stringWidth(LABEL3) 
		                + GAP * 7 + IDEUtils.getScaledSize(REC_SIZE) * 3;
		double x = xmedian - w / 2.0;
		double y = gp.gRect1.y + gp.gRect1.height + IDEUtils.getScaledSize(60);
		double height = 20.0;
		double ylabel = y + IDEUtils.getScaledSize(16);
		// Vertically centres the 9-pixel markers in the 20-pixel frame.
		double yrec = y + IDEUtils.getScaledSize(height / 2.0 - REC_SIZE/2);
		
		g.setStroke(new BasicStroke());
		g.setColor(Color.GRAY);
		Utils.drawRect(g, x, y, w, IDEUtils.getScaledSize(height));
		
		g.setColor(Color.BLACK);
		double x1 = x + GAP;
		GraphUtil.drawOval(g, x1, yrec, REC_SIZE, REC_SIZE);
		
		
		double x2 = x1 +REC_SIZE/2 + GAP;
		GraphUtil.drawString(g, LABEL1, x2, ylabel);
		
		g.setColor(Color.RED);
		x1 = x2 + fontMetrics.stringWidth(LABEL1) + 1.5*GAP;
		GraphUtil.drawOval(g, x1, yrec, REC_SIZE, REC_SIZE);
		
		double x3 = x1 +REC_SIZE/2 + GAP;
		g.setColor(Color.BLACK);
		GraphUtil.drawString(g, LABEL2, x3, ylabel);
		
		x1 = x3 + fontMetrics.stringWidth(LABEL2) + 1.5*GAP;
		g.setColor(Color.BLUE);
		Utils.drawRect(g, x1, yrec, REC_SIZE, REC_SIZE);
		
		double x4 = x1 +REC_SIZE/2 + GAP;
		g.setColor(Color.BLACK);
		GraphUtil.drawString(g, LABEL3, x4, ylabel);
		
	}
	
	public static int getCatCount(double height, int len) {
		// The height is truncated to an int before the integer division. For example, height 250
		// gives 8 rows, and with 5 data rows the result is 5.
		int catCount = (int)height / CAT_HEIGHT;
		return Math.min(len, catCount);
	}
	
	/**
	 * The font metrics are taken once at class load from the configured font, so later font
	 * changes do not affect the legend width.
	 */
	private static final FontMetrics fontMetrics = new RQLabel().getFontMetrics(ConfigOptions.getFont());
	
	private static final int ODDS_COL_UNUSED = 4;
	/**
	 * Column positions in the frequency table: the category, the odds, then the lower and upper
	 * bounds.
	 */
	private static final int FIRST_COL = 0;
	private static final int ODDS_COL = 4;
	private static final int LOWER_COL = 5;
	private static final int UPPER_COL = 6;
	private static final int CAT_HEIGHT = 30;
}
