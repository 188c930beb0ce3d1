/*
 * Draws box plots of a numeric field's statistics split by the values of a target variable, one
 * box per column of the field's group statistics table. setData stores the model, field and
 * target, then builds a graph property and a FieldStatistics array from that table. paintComponent
 * passes both to StatisticGraph.drawVBox2 at the current panel size. A right-click menu offers
 * export and a dialog for choosing target values; after that choice the grouped statistics are
 * recomputed and the subclass's refreshGraph is called.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.cellset.graph.config.GraphFonts;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.RQMenuItem;
import com.renrorex.datamine.ide.dialog.DialogSelectValues;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.FieldStatistics;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.impl.FieldStatisticsImpl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/** 
 * 连续数值型变量统计特征--箱图 
 */
public abstract class PanelVBox2 extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Built by setData and null when no field is set, which stops painting.
	 */
	private GraphProperty graphProperty;

	private ModelConfig modelConfig;
	
	//当前行变量
	private DMField field;
	
	//当前列目标变量
	private DMField targetField;
	
	/**
	 * One entry per column of the group statistics table, filled as a side effect of
	 * createGraphProperty and read by paintComponent.
	 */
	private FieldStatistics[] statistics;

	public PanelVBox2() {
		setDoubleBuffered(true);
		// The exporter draws through paintComponent, so an exported image matches what the panel
		// shows.
		final GraphExporter ge = new GraphExporter(this, false) {
			@Override
			public void paintG(Graphics g) {
				PanelVBox2.this.paintComponent(g);
			}
		};
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Button 3 is the right mouse button, and only a single click opens the menu.
				if (e.getButton() == 3 && e.getClickCount() == 1) {
					JPopupMenu pm = new JPopupMenu();
					RQMenuItem mItem = ge.getExportMenu();
					pm.add(mItem);

					mItem = new RQMenuItem(IdeMessage.get().getMessage(
							"panelnumberctgroupsttistics.settargetcolnames")); // 设置目标变量
					mItem.setIcon(IDEUtils
							.getImageIcon("/com/renrorex/datamine/ide/img/m_target.gif")); // m_target
					mItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							DialogSelectValues dsv = new DialogSelectValues();
							dsv.setConfig(modelConfig, targetField);
							dsv.setVisible(true);
							String[] vals = dsv.getSelectedValues();
							// The dialog's result is stored on the target field before
							// recomputation, so the new table uses the chosen values.
							targetField.setTableRTColNames(vals);
							
							try {
								// Model type 0 computes in-process with the field objects, while
								// any other type passes only variable names to IDEClient.
								if (modelConfig.getModelType() == 0) {
									FieldStatisticsImpl.calcGroupDescStatisticsTable(modelConfig, field, targetField, 
											ConfigOptions.iMaxRowCount);
								}else {
									IDEClient.calcGroupDescStatisticsTable(modelConfig, field.getVarName(), targetField.getVarName(), ConfigOptions.iMaxRowCount);
								}
								// Subclasses decide how the recomputed table reaches this panel.
								refreshGraph();
							} catch (Exception ex) {
								IDEUtils.showException(ex);
							}
						}
					});
					pm.add(mItem);

					pm.show(PanelVBox2.this, e.getX(), e.getY());
				}
			}
		});
	}
	
	public abstract void refreshGraph();

	public void setData(ModelConfig mc, DMField field, DMField targetField) {
		this.modelConfig = mc;
		this.field = field;
		this.targetField = targetField;
		// With no field, the graph property is cleared and no repaint is requested.
		if (field == null) {
			graphProperty = null;
			return;
		}
		graphProperty = createGraphProperty(field);
		repaint();
	}

	public void paintComponent(Graphics g) {
		// Clearing first leaves the panel blank when any of the three drawing inputs is missing.
		g.clearRect(0, 0, getWidth(), getHeight());
		
		Table table = field == null ? null : field.getGroupDescStatisticsTable();
		if (table != null && graphProperty != null && statistics != null) {
			// The size is set again on every paint, one pixel smaller than the panel, so the plot
			// follows resizing.
			graphProperty.setH(getHeight() - 1);
			graphProperty.setW(getWidth() - 1);
			try {
				StatisticGraph.drawVBox2((Graphics2D) g, field, statistics, graphProperty, true, 1, 0, 0);
			} catch (Throwable t) {
				DMUtils.error(t);
			}
		}
	}

	private GraphProperty createGraphProperty(DMField field) {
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
		gp.setXTitle(IdeMessage.get().getMessage("public.targetvar"));
		gp.setYTitle(IdeMessage.get().getMessage("panelvbox2.statisticval"));
		
		Table table = field.getGroupDescStatisticsTable();
		// Returning here leaves statistics holding whatever an earlier call stored.
		if (table == null) {
			return null;
		}
		
		statistics = new FieldStatistics[table.dataStruct().getFieldCount()];
		Sequence minMax = new Sequence();
		
		//计算各目标变量的最大最小值
		for (int col = 0; col < statistics.length; ++col) {
			Sequence seq = table.fieldValues(col);
			statistics[col] = new FieldStatistics();
			// Rows 1 to 9 of each column are read in a fixed order into the nine setters, with
			// every value converted through DrawBox.getDoubleValue.
			statistics[col].setMiss(DrawBox.getDoubleValue(seq.get(1), field));
			statistics[col].setAvg(DrawBox.getDoubleValue(seq.get(2), field));
			statistics[col].setSd(DrawBox.getDoubleValue(seq.get(3), field));
			statistics[col].setSk(DrawBox.getDoubleValue(seq.get(4), field));
			statistics[col].setMin(DrawBox.getDoubleValue(seq.get(5), field));
			statistics[col].setLwquar(DrawBox.getDoubleValue(seq.get(6), field));
			statistics[col].setMedian(DrawBox.getDoubleValue(seq.get(7), field));
			statistics[col].setUpquar(DrawBox.getDoubleValue(seq.get(8), field));
			statistics[col].setMax(DrawBox.getDoubleValue(seq.get(9), field));
			// Gathers every group's min and max so the Y axis spans all boxes; for example, groups
			// ranging 2 to 8 and 5 to 12 give an axis from 2 to 12.
			minMax.add(statistics[col].getMin());
			minMax.add(statistics[col].getMax());
		}
		
		// One X interval per target column.
		gp.setXInterval(statistics.length);
		String max = String.valueOf(DrawBox.getDoubleValue(minMax.max(), field));
		String min = String.valueOf(DrawBox.getDoubleValue(minMax.min(), field));
		gp.setYEndValue(max);
		gp.setYStartValue(min);
		
		GraphFonts gfs = GraphUtil.getGraphFonts();
		gp.setFonts(gfs);
		gp.setCurveType((byte) 1);
		gp.setLineThick((byte) 2);
		gp.setDrawLineDot(false);

		return gp;
	}

}
