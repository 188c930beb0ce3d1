/*
 * Plots residuals against predictions, or against a named variable, in a panel whose y range
 * subclasses set through getRect. setData stores rmse, builds the GraphProperty and a two-column
 * plot table, then checks the extremes of the first column and shows a message dialog for a NaN or
 * infinite max or min. paintComponent sizes the property to the panel, applies the rectangle from
 * getRect when it is non-null, and calls StatisticGraph.drawResidual with the table, rectangle and
 * rmse. The returned array goes to setMinAndMax.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.cellset.graph.config.GraphFonts;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * 效果评估图
 *
 */
public abstract class PanelGraphResidual extends JPanel {
	private static final long serialVersionUID = 1L;

	private Table residualTable;
	private GraphProperty graphProperty;
	private double rmse;

	private static final int FIELD_INDEX_0 = 0;
	private static final int FIELD_INDEX_1 = 1;
	
	/**
	 * Subclasses return the plot rectangle; indices 2 and 3 become the y start and end, and null
	 * leaves the y axis settings from createGraphProperty unchanged.
	 */
	public abstract double[] getRect();

	public PanelGraphResidual() {
		this((Table) null, 0);
	}
	
	

	public PanelGraphResidual(Table tableResidual, double rmse) {
		super();
		setDoubleBuffered(true);

		new GraphExporter(this) {
			@Override
			public void paintG(Graphics g) {
				PanelGraphResidual.this.paintComponent(g);
			}
		};

		setData(tableResidual, rmse);
	}

	public void setData(Table tableResidual, double rmse){
		// With no x variable, the x title falls back to GraphConsts.PREDICTION.
		setData(tableResidual, null, rmse);
	}
	
	public void setData(Table tableResidual, String xVar, double rmse) {
		// rmse is stored before the null check, so it is kept even when the table is cleared.
		this.rmse = rmse;
		
		if (tableResidual == null) {
			graphProperty = null;
			residualTable = null;
			return;
		}
		graphProperty = createGraphProperty(tableResidual, xVar);
		if (graphProperty == null) {
			return;
		}

		residualTable = createPlotTable(tableResidual);
		// The checks run only when the table has rows, after residualTable is already assigned.
		// Max is tested before min and NaN before infinity, and each check returns after its
		// dialog, so at most one message shows.
		if (residualTable != null && residualTable.length() > 0) {
			Sequence seq = residualTable.fieldValues(FIELD_INDEX_0);
			// max() and min() return Objects that are cast to Number, so field 0 must hold numeric
			// values here.
			double maxValue = ((Number) seq.max()).doubleValue();
			double minValue = ((Number) seq.min()).doubleValue();

			if (Double.isNaN(maxValue)) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("graph.maxnan"));
				return;
			}
			if (Double.isNaN(minValue)) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("graph.minnan"));
				return;
			}
			if (Double.isInfinite(maxValue)) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("graph.maxinf"));
				return;
			}
			if (Double.isInfinite(minValue)) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("graph.mininf"));
				return;
			}
		}
	}
	
	protected void setMinAndMax(double[] minAndMax){
		
	}

	/**
	 * 绘制图形
	 */
	public void paintComponent(Graphics g) {
		g.clearRect(0, 0, getWidth(), getHeight());
		if (residualTable == null || graphProperty == null) {
			return;
		}

		graphProperty.setH(getHeight() - 1);
		graphProperty.setW(getWidth() - 1);
		try {
			double[] rect = getRect();
			if(rect != null){
				// Example: rect[2] = -3 and rect[3] = 3 give a y interval of 6 / 4 = 1.5, passed
				// as the string "1.5".
				graphProperty.setYStartValue(rect[2]+"");
				graphProperty.setYEndValue(rect[3]+"");
				int tickNum = 4;
				graphProperty.setYInterval((rect[3] - rect[2]) / tickNum + "");				
			}
			// The returned array is passed to setMinAndMax, a protected method that subclasses can
			// override.
			double[] minAndMax = StatisticGraph.drawResidual((Graphics2D) g, residualTable, graphProperty, true, 1.0f, 0, 0, rect, rmse);
			setMinAndMax(minAndMax);			
		} catch (Throwable t) {
			DMUtils.error(t);
		}
	}

	private GraphProperty createGraphProperty(Table tableResiidual, String xVar) {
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
		gp.setXTitle(xVar == null ? GraphConsts.PREDICTION : xVar );
		gp.setYTitle(GraphConsts.STANDARDIZED_RESIDUAL);

		GraphFonts gfs = GraphUtil.getGraphFonts();

		gp.setFonts(gfs);
		gp.setCurveType((byte) 1);
		gp.setDrawLineDot(false);
		gp.setLineThick((byte)2);
		// Integer division: 250 rows give an x interval of 25, and fewer than 10 rows give 0.
		gp.setXInterval(tableResiidual.length()/10);

		return gp;
	}

	/**
	 * Field 0 becomes category, which setData's range checks read, and field 1 becomes value.
	 */
	private Table createPlotTable(Table liftTable) {		
		if(liftTable == null){
			return null;
		}	
		
		String[] colNames = { "category","value" };
		Table table = new Table(colNames);
		
		int len = liftTable.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord srcRecord = liftTable.getRecord(i);
			BaseRecord r = table.newLast();
			r.setNormalFieldValue(0, srcRecord.getFieldValue(FIELD_INDEX_0));
			r.setNormalFieldValue(1, srcRecord.getFieldValue(FIELD_INDEX_1));
		}
		return table;
	}
}
