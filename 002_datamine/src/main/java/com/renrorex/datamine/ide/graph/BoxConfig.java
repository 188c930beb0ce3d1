package com.renrorex.datamine.ide.graph;

import java.awt.geom.Rectangle2D;

/**
 * Where a chart put its plot area and which value ranges its axes span, so that box plots can be
 * drawn beside it on the same scale (DrawBox).
 */
public class BoxConfig {
	private AxisConfig xAxisConfig;
	private AxisConfig yAxisConfig;
	private Rectangle2D.Double graphRect;

	public BoxConfig() {
	}

	public AxisConfig getXAxisConfig() {
		return xAxisConfig;
	}

	public void setXAxisConfig(AxisConfig xAxisConfig) {
		this.xAxisConfig = xAxisConfig;
	}

	public AxisConfig getYAxisConfig() {
		return yAxisConfig;
	}

	public void setYAxisConfig(AxisConfig yAxisConfig) {
		this.yAxisConfig = yAxisConfig;
	}

	/**
	 * The plot area of the chart, in the coordinates the chart was drawn in.
	 */
	public Rectangle2D.Double getGraphRect() {
		return graphRect;
	}

	public void setGraphRect(Rectangle2D.Double graphRect) {
		this.graphRect = graphRect;
	}
}
