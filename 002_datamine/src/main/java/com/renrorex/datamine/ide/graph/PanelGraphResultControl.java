/*
 * Draws observed and predicted series over a row-number axis. setData turns one source table into
 * two plot tables that share field 0 as category, taking value from field 1 for observed and field
 * 2 for predicted. paintComponent clears the panel and then, only when both tables and the
 * GraphProperty exist, sizes the property and calls StatisticGraph.drawResultControl. A
 * GraphExporter built in the constructor routes its paintG to paintComponent.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.cellset.graph.config.GraphFonts;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.config.ConfigOptions;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * 结果控制图
 *
 */
public class PanelGraphResultControl extends JPanel {
	private static final long serialVersionUID = 1L;

	private Table observedTable;
	private Table predictedTable;
	private GraphProperty graphProperty;
	
	private static final int FIELD_INDEX_0 = 0;
	private static final int FIELD_INDEX_1 = 1;
	private static final int FIELD_INDEX_2 = 2;
	

	public PanelGraphResultControl() {
		this((Table) null);
	}

	public PanelGraphResultControl(Table tableResultControl) {
		super();
		setDoubleBuffered(true);

		new GraphExporter(this) {
			@Override
			public void paintG(Graphics g) {
				PanelGraphResultControl.this.paintComponent(g);
			}
		};

		setData(tableResultControl);
	}

	/**
	 * Null clears all three fields; non-null input is read twice, once per series, and the source
	 * table itself is not stored.
	 */
	public void setData(Table data) {
		if (data == null) {
			graphProperty = null;
			observedTable = null;
			predictedTable = null;
			return;
		}

		graphProperty = createGraphProperty(data);
		if (graphProperty == null) {
			return;
		}

		observedTable = createPlotTable(data, false);
		predictedTable = createPlotTable(data, true);

	}

	/**
	 * 绘制图形
	 */
	public void paintComponent(Graphics g) {
		g.clearRect(0, 0, getWidth(), getHeight());
		
		// Either series missing skips drawing entirely, so one series is never drawn alone.
		if (observedTable == null || predictedTable == null || graphProperty == null) {
			return;
		}

		graphProperty.setH(getHeight() - 1);
		graphProperty.setW(getWidth() - 1);

		// No catch surrounds this call, so an exception from drawing propagates out of
		// paintComponent.
		StatisticGraph.drawResultControl((Graphics2D) g, observedTable, predictedTable, graphProperty, true, 1.0f, 0, 0);
	}

	private GraphProperty createGraphProperty(Table data) {
		GraphProperty gp = new GraphProperty();
		gp.setGraphBackColor(Color.WHITE);
		gp.setIgnoreNull(true);
		gp.setDisplayDataFormat(ConfigOptions.sNumberFormat);
		gp.setDrawShade(false);
		gp.setRaisedBorder(false);
		gp.setBorder((byte) 0, 1, Color.BLACK, false);
		gp.setGradientColor(false);
		gp.setShowOverlapText(false);
		gp.setGraphTitle("");
		gp.setXTitle(GraphConsts.NUMBER);
		gp.setYTitle(GraphConsts.OBSERVATION_PREDICTION);

		GraphFonts gfs = GraphUtil.getGraphFonts();

		gp.setFonts(gfs);
		gp.setCurveType((byte) -1);
		gp.setDrawLineDot(false);
		gp.setLineThick((byte)2);
		return gp;
	}

	/**
	 * For a 3-row source, each output holds 3 rows in source order with the same category values;
	 * isPredict selects field 2 over field 1 for value.
	 */
	private Table createPlotTable(Table data, boolean isPredict) {		
		if(data == null){
			return null;
		}	
		
		String[] colNames = { "category","value" };
		Table table = new Table(colNames);
		
		int len = data.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord srcRecord = data.getRecord(i);
			BaseRecord r = table.newLast();
			r.setNormalFieldValue(0, srcRecord.getFieldValue(FIELD_INDEX_0));// numbers
			r.setNormalFieldValue(1, srcRecord.getFieldValue(isPredict ? FIELD_INDEX_2 : FIELD_INDEX_1 ));
		}
		return table;
	}
}
