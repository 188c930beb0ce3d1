/*
 * Draws a per-decile curve. setData builds a style GraphProperty and a two-column plot table from
 * the source rows, and paintComponent passes both to StatisticGraph.drawDCurve with null as the
 * second series. Both fields are assigned or cleared together, and painting stops after clearing
 * the panel when either is null. The GraphExporter made in the constructor forwards its paintG to
 * paintComponent, so exports match the screen.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.cellset.graph.config.GraphFonts;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Table;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * 10分位真正偏斜图
 *
 */
public class PanelGraphRecall extends JPanel {
	private static final long serialVersionUID = 1L;

	private Table recallTable;
	private GraphProperty graphProperty;

	public PanelGraphRecall() {
		this((Table) null);
	}

	public PanelGraphRecall(Table tableRecall) {
		super();
		setDoubleBuffered(true);

		new GraphExporter(this) {
			@Override
			public void paintG(Graphics g) {
				PanelGraphRecall.this.paintComponent(g);
			}
		};

		setData(tableRecall);
	}

	public void setData(Table tableRecall) {
		if (tableRecall == null) {
			graphProperty = null;
			recallTable = null;
			return;
		}
		graphProperty = createGraphProperty(tableRecall);
		if (graphProperty == null) {
			return;
		}
		// Always requested as cumulative, so value comes from source field 4 and not field 2.
		recallTable = createPlotTable(tableRecall, true);
	}

	/**
	 * 绘制图形
	 */
	public void paintComponent(Graphics g) {
		g.clearRect(0, 0, getWidth(), getHeight());
		if (recallTable == null || graphProperty == null) {
			return;
		}

		// Size is read on every paint, so a resized panel redraws at its new width and height,
		// each minus one.
		graphProperty.setH(getHeight() - 1);
		graphProperty.setW(getWidth() - 1);
		// No catch surrounds this call, so an exception from drawing propagates out of
		// paintComponent.
		StatisticGraph.drawDCurve((Graphics2D) g, recallTable, null, graphProperty, true, 1.0f, 0, 0, (byte) 1);
	}

	private GraphProperty createGraphProperty(Table tableRecall) {
		GraphProperty gp = new GraphProperty();
		gp.setGraphBackColor(Color.WHITE);
		gp.setIgnoreNull(true);
		gp.setDisplayDataFormat("#.#");
		gp.setDrawShade(false);
		gp.setRaisedBorder(false);
		gp.setBorder((byte) 0, 1, Color.BLACK, false);
		gp.setGradientColor(false);
		gp.setShowOverlapText(false);
		gp.setGraphTitle("");
		gp.setXTitle(GraphConsts.DECILE);
		gp.setYTitle(GraphConsts.RECALL);
		gp.setYStartValue("0");
		gp.setYEndValue("1");
		gp.setYInterval("0.2");
		GraphFonts gfs = GraphUtil.getGraphFonts();
		gp.setFonts(gfs);
		gp.setCurveType((byte) 1);
		gp.setLineThick((byte)2);
		gp.setDrawLineDot(false);
		return gp;
	}

	/**
	 * isCumulative picks the source field that feeds value: true reads field 4, false reads field
	 * 2, and field 0 always becomes category, with rows kept in source order.
	 */
	private Table createPlotTable(Table tableRecall, boolean isCumulative) {
		if (tableRecall == null) {
			return null;
		}

		String[] colNames = { "category", "value" };
		Table table = new Table(colNames);

		int len = tableRecall.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord srcRecord = tableRecall.getRecord(i);
			BaseRecord r = table.newLast();
			r.setNormalFieldValue(0, srcRecord.getFieldValue(0));// 序号
			r.setNormalFieldValue(1, srcRecord.getFieldValue(isCumulative ? 4 : 2));
		}
		return table;
	}
}
