/*
 * Renders a histogram of the category values held in the inherited graph parameters and overlays a
 * curve built from the normal distribution fitted to those values. Callers construct it with a
 * display mode and field, pass the data table through setData1, then call draw, which lays out
 * axes and ticks, draws one bar per category after the first and collects the curve points. Bars
 * are either single coloured blocks or split into two target parts, depending on the table's field
 * count. Afterwards getBoxConfig exposes the axis ranges and plot rectangle that draw recorded.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.draw.DrawBase;
import com.quatafen.cellset.graph.draw.ExtGraphCategory;
import com.quatafen.cellset.graph.draw.ExtGraphProperty;
import com.quatafen.cellset.graph.draw.ExtGraphSery;
import com.quatafen.cellset.graph.draw.GraphParam;
import com.quatafen.cellset.graph.draw.ValueLabel;
import com.quatafen.chart.Utils;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;
import com.renrorex.datamine.function.Sd;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * Draws a histogram together with a normal distribution curve
 *
 */
public class DrawHistogram extends DrawBase {
	/**
	 * Value 1 suppresses the curve and value 2 suppresses the bars; any other value draws both.
	 */
	private byte showGraphType;

	/**
	 * Its data type and data format decide whether category names are parsed as dates or as
	 * numbers.
	 */
	private DMField field;

	/**
	 * Must be set through setData1 before draw, which reads its field count and, in split mode,
	 * field 2 of each record.
	 */
	private Table data;
	
	/**
	 * Stays null until draw has run past the layout checks.
	 */
	private BoxConfig boxConfig;

	public DrawHistogram(byte showGraphType, DMField field) {
		this.showGraphType = showGraphType;
		this.field = field;
	}

	public void setData1(Table data1) {
		data = data1;
	}

	public BoxConfig getBoxConfig() {
		return boxConfig;
	}
	
	/**
	 * Draws the histogram on the screen
	 *
	 */
	@Override
	public void draw(StringBuffer htmlLink) {
		GraphParam gp = this.gp;
		ExtGraphProperty egp = this.egp;
		Graphics2D g = this.g;
		ArrayList<ValueLabel> labelList = this.labelList;

		gp.coorWidth = 0;

		// trying to get the graph insets, then reallocate the graph area with the insets
		this.initGraphInset();

		String sval = "";

		// creates coor values
		this.createCoorValue();

		this.drawLegend(htmlLink);
		this.drawTitle();

		this.drawLabel();

		// keeps a small space between the coor borderline and the graph area
		this.keepGraphSpace();

		this.adjustCoorInset();

		// Graph area for the graph counters, including series and categories
		gp.graphRect = new Rectangle2D.Double(gp.leftInset, gp.topInset, 
				                              gp.graphWidth - gp.leftInset - gp.rightInset,
				                              gp.graphHeight - gp.topInset - gp.bottomInset);

		// cannot start drawing, since we don't have the necessary spaces
		if(gp.graphRect.width < 10 || gp.graphRect.height < 10) return;

		if(gp.coorWidth < 0 || gp.coorWidth > 10000) gp.coorWidth = 0; // disable the wall/floor if too big

		double categorySpan;
		double seriesWidth;

		if(gp.barDistance > 0) {
			// Caps the gap so each bar keeps at least one pixel: the width minus one pixel per
			// bar, shared over catNum+1 gaps.
			double maxCatSpan = (gp.graphRect.width - (gp.serNum * gp.catNum)*1F) / (gp.catNum+1F);
			if(gp.barDistance <= maxCatSpan) categorySpan = gp.barDistance;
			else categorySpan = maxCatSpan;

			seriesWidth = (gp.graphRect.width - (gp.catNum+1)*categorySpan) / (gp.serNum*gp.catNum);
		} else {
			// The gap is a percentage of the bar width, e.g. width 390, catNum 4, serNum 1,
			// categorySpan 50, coorWidth 0 gives 390/6.5 = 60 per bar and gaps of 30; after this
			// block only side is derived from these values.
			seriesWidth = gp.graphRect.width / ((gp.catNum+1)*gp.categorySpan/100D + gp.coorWidth/200D + gp.catNum*gp.serNum);
			categorySpan = seriesWidth * (gp.categorySpan/100D);
		}

		double side = seriesWidth * (gp.coorWidth/200D);

		// Splits the height left after the wall depth into tickNum equal steps, so dely*tickNum is
		// the pixel height of the full value range.
		double dely = (gp.graphRect.height - side)/gp.tickNum;

		gp.gRect1 = (Rectangle2D.Double)gp.graphRect.clone();

		gp.gRect2 = (Rectangle2D.Double)gp.graphRect.clone();

		this.drawGraphRect();

        boxConfig = new BoxConfig();
        
		// draw value coor
		for(int i=0;i<=gp.tickNum;i++) {
			this.drawGridLine(dely, i);

			Number coory = (Number)gp.coorValue.get(i);
			String scoory = getFormattedValue(coory.doubleValue());
			double x = gp.gRect1.x - gp.tickLen;
			double y = gp.gRect1.y + gp.gRect1.height - i*dely;
			gp.GFV_YLABEL.outText(x, y, scoory);
			// The exact match marks which tick row becomes the zero line that bars and the curve
			// grow from.
			if(coory.doubleValue() == gp.baseValue + gp.minValue)
				gp.valueBaseLine = gp.gRect1.y + gp.gRect1.height - i*dely;
		}
		
		AxisConfig yAxisConfig = new AxisConfig();
		yAxisConfig.setMinValue(((Number)gp.coorValue.get(0)).doubleValue());
		yAxisConfig.setMaxValue(((Number)gp.coorValue.get(gp.tickNum)).doubleValue());
		boxConfig.setYAxisConfig(yAxisConfig);

		// draw warning line
		this.drawWarnLine();

		ArrayList categories = egp.categories;

		// cache the points
		ArrayList[] catPoints = new ArrayList[gp.serNum];

		// the first point of every line
		for(int i=0;i<gp.serNum;i++) {
			catPoints[i] = new ArrayList();
			// Each curve starts on the baseline at the left edge, so the polyline is anchored
			// before the bar midpoints are added.
			catPoints[i].add(new Point2D.Double(gp.gRect1.x, gp.valueBaseLine));
		}

		// Ticks sit at both edges, so catNum categories leave catNum-1 bar slots, e.g. width 400
		// and 5 categories give 100 px per slot.
		double delx = gp.graphRect.width / (gp.catNum - 1);

		// each bar fills a whole category area
		double serDelx = delx;

		Sequence values = new Sequence();
		for(int i = 0; i < gp.catNum; i++){
			ExtGraphCategory egc = (ExtGraphCategory)categories.get(i);
			// Only the first series feeds the normal fit.
			for(int j = 0; j < 1; j++){
				ExtGraphSery egs = egc.getExtGraphSery((String)gp.serNames.get(j));
				if(!(egs.isNull()))
					values.add(new Double(egs.getValue()));
			}
		}
		
		// NormalDistribution rejects a non-positive standard deviation, so a sample whose values
		// are all equal makes its constructor throw.
		double sd = Sd.sd(values);
		double mean = ((Number)values.average()).doubleValue();
		double max = ((Number)values.max()).doubleValue();
		
		// replace the values by their cumulative probabilities of the fitted normal distribution
		NormalDistribution normal = new NormalDistribution(mean,sd);
		
		int valueCount = values.length();
		for(int i = 1; i <= valueCount; i++){
			double val = ((Number)values.get(i)).doubleValue();
			double nd = normal.cumulativeProbability(val);
			values.set(i, new Double(nd));
		}
		
		// scale the probabilities to the range [0, 1]
		double ndMax = ((Number)values.max()).doubleValue();
		double ndMin = ((Number)values.min()).doubleValue();
		double range = ndMax - ndMin;
		
		int ndCount = values.length();
		for(int i = 1; i <= ndCount; i++){
			double nd = ((Number)values.get(i)).doubleValue();
			values.set(i, new Double((nd - ndMin) / range));
		}
				
		// These colours are static, so the first drawing fixes them and every later instance
		// reuses them.
		if (posColor == null) {
			posColor = this.getColor(1);
			nagColor = this.getColor(0);
		}
		
		double xmin = Double.MAX_VALUE;
		double xmax = -Double.MAX_VALUE;
		// type 2 draws the curve only
		boolean drawGraph1 = showGraphType != 2;

		// date/time values are parsed with the field's data format
		SimpleDateFormat sdf = null;
		if (field.getDataType() == 13 &&
				StringUtils.isValidString(field.getDataFormat())) {
			sdf = new SimpleDateFormat(field.getDataFormat());
		}
		

		for (int i = 0; i < gp.catNum; i++) {
			ExtGraphCategory egc = (ExtGraphCategory) categories.get(i);
			delx = i * serDelx;

			// Only every (graphXInterval+1)th category gets a tick and gridline, e.g. interval 2
			// marks categories 0, 3, 6; none are marked when a data table is drawn.
			boolean vis = i % (gp.graphXInterval + 1) == 0 && !(gp.isDrawTable);

			if (vis) {
				Color c = egp.getAxisColor(1);
				Utils.setStroke(g, c, 1, 1);
				this.drawLine(gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height,
						gp.gRect1.x + delx, gp.gRect1.y + gp.gRect1.height + gp.tickLen, c);

				this.drawGridLineCategoryV(gp.gRect1.x + delx);
			}

			String value = egc.getNameString();
			// A name that cannot be parsed keeps its raw text as label and leaves xmin and xmax
			// untouched; if no name parses they stay at their extreme start values.
			try {
				double d;
				if (sdf != null) {
					Date date = sdf.parse(value);
					d = date.getTime();
				} else {
					d = Double.parseDouble(value);
					value = Variant.format(d, ConfigOptions.sNumberFormat);
				}
				xmin = Math.min(xmin, d);
				xmax = Math.max(xmax, d);
			} catch (Exception e) {
			}

			// Draws the labels on the x-axis
			double x = gp.gRect1.x + delx;
			double y = gp.gRect1.y + gp.gRect1.height + gp.tickLen;
			gp.GFV_XLABEL.outText(x, y, value, vis);

			// Category 0 only supplies the leftmost tick and label; the bar for category i fills
			// the slot between ticks i-1 and i.
			if(i == 0) continue; // first point has been prepared
			
			// draw bars
			for (int j = 0; j < gp.serNum; j++) {
				ExtGraphSery egs = egc.getExtGraphSery((String) gp.serNames.get(j));
				if (egs.isNull())	continue;
				double val = egs.getValue();
				double tmp = val - gp.baseValue;
				// Example: with 200 px of value height, minValue 0, baseValue 0, maxValue 50 and
				// coorScale 1, a value of 25 yields a 100 px bar.
				double len = dely * gp.tickNum * (tmp - gp.minValue) / (gp.maxValue * gp.coorScale);
				// left border of the bar
				double lb = gp.gRect1.x + (i - 1) * serDelx;
				Point2D.Double endPoint = null;
				if(egs.isNull()){
				}
				else {
					// Reads position i+1 of the 1-based sequence, which is category i when every
					// earlier category had a value; multiplying by max stretches the curve so its
					// peak reaches the tallest bar, e.g. max 40 and scaled 0.5 plot at height 20.
					double val1 = ((Number)values.get(i + 1)).doubleValue();
					val1 = max * val1;
					double len1 = dely * gp.tickNum * (val1 - gp.minValue) / (gp.maxValue * gp.coorScale);
					endPoint = new Point2D.Double(lb + serDelx/2,gp.valueBaseLine - len1);
					catPoints[j].add(endPoint);
				}
				
				if(!drawGraph1){
					continue;
				}

				if(len >= 0){
					
					if(data.dataStruct().getFieldCount() == 2){
						Color tmpc;
						if (!gp.isMultiSeries)
							tmpc = this.getColor(i-1);
						else
							tmpc = this.getColor(j);

						Color bc = egp.getAxisColor(5);
						int bs = 1;
						float bw = 1F;

						// A pure white bar colour is replaced by a fixed purple.
						if(tmpc != null && tmpc.getRed() == 255 && tmpc.getGreen() == 255 && tmpc.getBlue() == 255)
							tmpc = new Color(180,55,205);

						Utils.draw2DRect(g, lb, gp.valueBaseLine - len, serDelx, len,
								bc, bs, bw, egp.isDrawShade(), egp.isRaisedBorder(),
								this.getTransparent(), this.getChartColor(tmpc), true);
						this.htmlLink(lb, gp.valueBaseLine - len, serDelx, len, htmlLink,
							egc.getNameString(), egs);
					}else{
						DataStruct ds = data.dataStruct();
						String target1Name = ds.getFieldName(2);
						String target0Name = ds.getFieldName(3);
						
						// Field 2 of record i+1 holds the first-target count for this category.
						double val1 = ((Number)data.getRecord(i + 1).getFieldValue(2)).doubleValue();
						
						int bs = 1;
						float bw = 1F;
						Color bc = egp.getAxisColor(5);
						// the upper part of the bar shows the share of the first target
						double len0 = len * (val1 / val);
						double len1 = len - len0;
						Utils.draw2DRect(g, lb, gp.valueBaseLine - len1, serDelx, len1, 
								bc, bs, bw, egp.isDrawShade(), egp.isRaisedBorder(),
								this.getTransparent(), this.getChartColor(nagColor), true);
						this.htmlLink(lb, gp.valueBaseLine - len1, serDelx, len1, htmlLink,
								egc.getNameString() + "=" + target0Name, egs);
						
						Utils.draw2DRect(g, lb, gp.valueBaseLine - len, serDelx, len0,
								bc, bs, bw, egp.isDrawShade(), egp.isRaisedBorder(),
								this.getTransparent(), this.getChartColor(posColor), true);
						this.htmlLink(lb, gp.valueBaseLine - len, serDelx, len0, htmlLink,
								egc.getNameString() + "=" + target1Name, egs);
						
						// The white outline surrounds the whole stacked bar, covering both parts.
						g.setColor(Color.WHITE);
						Utils.drawRect(g, lb, gp.valueBaseLine - len,  serDelx, len);
					}

				} else {
					Color tmpc;
					if (!gp.isMultiSeries)
						tmpc = this.getColor(i);
					else
						tmpc = this.getColor(j);

					Color bc = egp.getAxisColor(5);
					int bs = 1;
					float bw = 1F;

					Utils.draw2DRect(g, lb, gp.valueBaseLine, serDelx, Math.abs(len), 
							bc, bs, bw, egp.isDrawShade(), egp.isRaisedBorder(),
							this.getTransparent(), this.getChartColor(tmpc), true);
					this.htmlLink(
							lb, gp.valueBaseLine, serDelx, Math.abs(len), htmlLink,
							egc.getNameString(), egs);
				}

				// Negative bars get placement flag 2 and others flag 1, so the value label can sit
				// on the side of the bar away from the baseline.
				if(drawGraph1 && gp.dispValueOntop && !egs.isNull() && vis){
					sval = this.getDispValue(egc, egs, gp.serNum);
					x = lb + serDelx / 2;
					y = gp.valueBaseLine - len;
					Color c;
					if (!gp.isMultiSeries)
						c = this.getColor(i);
					else
						c = this.getColor(j);

					ValueLabel vl;
					if (len < 0) {
						vl = new ValueLabel(sval, new Point2D.Double(x, y), c,
								(byte) 2);
					} else {
						vl = new ValueLabel(sval, new Point2D.Double(x, y), c,
								(byte) 1);
					}

					labelList.add(vl);
				}

			}
		}
		
		// The x range is the numeric span of the parsed category names, in milliseconds when names
		// were parsed as dates.
		AxisConfig xAxisConfig = new AxisConfig();
		xAxisConfig.setMinValue(xmin);
		xAxisConfig.setMaxValue(xmax);
		boxConfig.setXAxisConfig(xAxisConfig);

		// output labels
		this.outLabels();

		this.drawLine(gp.gRect1.x, gp.valueBaseLine, gp.gRect1.x + gp.gRect1.width,
				gp.valueBaseLine, egp.getAxisColor(1));
		// make it visually more appeasing by drawing an oblique base line at the end
		this.drawLine(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine,
				gp.gRect1.x + gp.gRect1.width + side,
				gp.valueBaseLine - side, egp.getAxisColor(1));
		// draw the border of the graph area
		g.setColor(egp.getAxisColor(1));
		Utils.drawRect(g, gp.gRect1.x, gp.gRect1.y, gp.gRect1.width, gp.gRect1.height);

		// Closing each curve on the baseline at the right edge mirrors the starting point, so the
		// curve runs from baseline to baseline.
		for (int j = 0; j < gp.serNum; j++)
			catPoints[j].add(new Point2D.Double(gp.gRect1.x + gp.gRect1.width, gp.valueBaseLine));

		// type 1 draws the bars only
		boolean drawGraph2 = showGraphType != 1;

		// draws the curve of the first series
		if(drawGraph2){
			ArrayList serPoints = catPoints[0];
			if (serPoints != null && !serPoints.isEmpty()) {

				g.setColor(Color.BLACK.brighter());
				
				// Gives the curve drawer the vertical extent from the plot top down to the
				// baseline.
				double yMin = gp.valueBaseLine - gp.gRect1.height;
				double yMax = gp.valueBaseLine;
				//draw by selected line type
				GraphUtil.drawLine(g, serPoints, egp.getCurveType(), yMax, yMin);
			}
		}
		// A copy is stored so later layout changes to gRect1 do not alter the recorded plot area.
		boxConfig.setGraphRect((Rectangle2D.Double) gp.gRect1.clone());
		
		// The legend is shown only when bars are split into two targets and bars are drawn.
		if(data.dataStruct().getFieldCount() > 2 && drawGraph1){
			drawTargetLegend(g, gp, this);
		}
	}
	
	/**
	 * The legend uses these message texts, while the split bars' hyperlinks use the table's own
	 * field names.
	 */
	public String target1Name = IdeMessage.get().getMessage(
			"drawhistoram.poscases");
	public String target0Name = IdeMessage.get().getMessage(
			"drawhistoram.nagcases");

	private static Color posColor = null;
	private static Color nagColor = null;

	/**
	 * Draws a 25 px high box 10 px above the plot, wide enough for both texts plus 70 px, with a
	 * 10 px colour swatch before each text: swatches at x+10 and x+w1+40, texts at x+30 and
	 * x+w1+60.
	 */
	private void drawTargetLegend(Graphics2D g, GraphParam gp, DrawBase db) {
		double w1 = g.getFontMetrics().stringWidth(target1Name);
		double w0 = g.getFontMetrics().stringWidth(target0Name);
		double w = w1 + w0 + 70;
		double h = 25;
		double x1 = gp.gRect1.x;
		double y1 = gp.gRect1.y - h - 10;
		g.setColor(Color.WHITE);
		Utils.fillRect(g, x1, y1, w, h);
		g.setStroke(new BasicStroke());
		g.setColor(Color.BLACK);
		Utils.drawRect(g, x1, y1, w, h);
		GraphUtil.drawString(g, target1Name, x1 + 30, y1 + 18);
		GraphUtil.drawString(g, target0Name, x1 + w1 + 60, y1 + 18);
		g.setColor(posColor);
		Utils.fillRect(g, x1 + 10, y1+8, 10, 10);
		g.setColor(nagColor);
		Utils.fillRect(g, x1 + w1 + 40, y1+8, 10, 10);
	}
}
