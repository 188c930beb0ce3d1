// Stand-in for the engine's com.quatafen.cellset.graph.config.GraphFonts: the fonts a chart draws its texts with.
package com.quatafen.cellset.graph.config;

import java.awt.Font;

/** Fonts of the chart texts; every one has a default, so new GraphFonts() is usable as it is. */
public class GraphFonts {
	private Font titleFont = new Font("Dialog", Font.BOLD, 14);
	private Font xTitleFont = new Font("Dialog", Font.PLAIN, 12);
	private Font yTitleFont = new Font("Dialog", Font.PLAIN, 12);
	private Font xLabelFont = new Font("Dialog", Font.PLAIN, 11);
	private Font yLabelFont = new Font("Dialog", Font.PLAIN, 11);
	private Font legendFont = new Font("Dialog", Font.PLAIN, 11);
	private Font dataFont = new Font("Dialog", Font.PLAIN, 10);

	public GraphFonts() {
	}

	public Font getTitleFont() { return titleFont; }
	public void setTitleFont(Font f) { titleFont = f; }
	public Font getXTitleFont() { return xTitleFont; }
	public void setXTitleFont(Font f) { xTitleFont = f; }
	public Font getYTitleFont() { return yTitleFont; }
	public void setYTitleFont(Font f) { yTitleFont = f; }
	public Font getXLabelFont() { return xLabelFont; }
	public void setXLabelFont(Font f) { xLabelFont = f; }
	public Font getYLabelFont() { return yLabelFont; }
	public void setYLabelFont(Font f) { yLabelFont = f; }
	public Font getLegendFont() { return legendFont; }
	public void setLegendFont(Font f) { legendFont = f; }

	/** Font of the values written on data marks. */
	public Font getDataFont() { return dataFont; }
	public void setDataFont(Font f) { dataFont = f; }
}
