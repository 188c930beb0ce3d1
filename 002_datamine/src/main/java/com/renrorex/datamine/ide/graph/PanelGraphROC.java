/*
 * Shows an ROC curve in a Swing panel. setData turns a source table into a two-column plot table
 * plus a GraphProperty, and paintComponent hands both to StatisticGraph.drawROC, sized to the
 * panel. The two fields are set together and cleared together, and painting draws nothing unless
 * both are present. A GraphExporter is created with the panel, and its paintG reuses
 * paintComponent, so exported output and on-screen painting share one drawing path.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.cellset.graph.config.GraphFonts;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Table;
import com.renrorex.datamine.metadata.DMUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * ROC 图
 *
 */
public class PanelGraphROC extends JPanel {
	private static final long serialVersionUID = 1L;

	private Table rocTable;
	private GraphProperty graphProperty;

	public PanelGraphROC() {
		this((Table) null);
	}

	public PanelGraphROC(Table tableROC) {
		super();
		setDoubleBuffered(true);
		// The exporter object is not kept in a field; its paintG only forwards to this panel's
		// paintComponent.
		new GraphExporter(this) {
			@Override
			public void paintG(Graphics g) {
				PanelGraphROC.this.paintComponent(g);
			}
		};
		setData(tableROC);
	}

	/**
	 * A null table clears both fields, so the next paint leaves only a blank cleared area;
	 * otherwise the source rows are copied and the source table itself is not stored.
	 */
	public void setData(Table tableROC) {
		if (tableROC == null) {
			graphProperty = null;
			rocTable = null;
			return;
		}
		graphProperty = createGraphProperty(tableROC);
		if (graphProperty == null) {
			return;
		}		
		rocTable = createPlotTable(tableROC);
	}

	/**
	 * 绘制图形
	 */
	public void paintComponent(Graphics g) {
		// Clearing first means a panel with no data still paints blank instead of keeping old
		// pixels.
		g.clearRect(0, 0, getWidth(), getHeight());
		if (rocTable == null || graphProperty == null) {
			return;
		}
		
		graphProperty.setH(getHeight() - 1);
		graphProperty.setW(getWidth() - 1);
		// Any Throwable from drawing, Errors included, goes to DMUtils.error instead of escaping
		// the Swing paint call.
		try {
            StatisticGraph.drawROC((Graphics2D) g, rocTable, graphProperty, true, 1.0f, 0, 0);
        } catch (Throwable t) {
            DMUtils.error(t);
        }
	}

	private GraphProperty createGraphProperty(Table tableROC) {
		GraphProperty gp = new GraphProperty();
		gp.setType((byte) 51);
		gp.setGraphBackColor(Color.WHITE);
		gp.setIgnoreNull(true);
		gp.setDisplayDataFormat("#.#");
		gp.setDrawShade(false);
		gp.setRaisedBorder(false);
		gp.setBorder((byte) 0, 1, Color.BLACK, false);
		gp.setGradientColor(false);
		gp.setShowOverlapText(false);
		gp.setGraphTitle("");
		gp.setXTitle(GraphConsts.SPECIFICITY);
		gp.setYTitle(GraphConsts.SENSITIVITY);
		// The y axis is fixed from 0 to 1 in steps of 0.2, which gives five intervals.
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

	private Table createPlotTable(Table rocTable) {		
		if(rocTable == null){
			return null;
		}	
		
		String[] colNames = { "category","value" };
		Table table = new Table(colNames);
		
		int len = rocTable.length();
		// Rows are read by position from 1 to length(), and only the first two fields are copied
		// into category and value; an empty source yields an empty plot table.
		for (int i = 1; i <= len; i++) {
			BaseRecord srcRecord = rocTable.getRecord(i);
			BaseRecord r = table.newLast();
			r.setNormalFieldValue(0, srcRecord.getFieldValue(0));// Specificity
			r.setNormalFieldValue(1, srcRecord.getFieldValue(1));// Sensitivity
		}
		return table;
	}
}
