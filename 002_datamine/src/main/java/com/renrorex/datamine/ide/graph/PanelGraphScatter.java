/*
 * Draws a scatter plot of a two-column table, with column 0 on X and column 1 on Y, plus box plots
 * in margin strips, and lets the user narrow the plotted range through four editable bound combos
 * held in panelPSX. initComboBox must run first: it stores the model config and fields and clears
 * all bound state. redrawScatter builds or reuses the scatter table cached on the X field's
 * statistics and drops rows outside the chosen bounds from a copy. It then calls refresh, which
 * builds a GraphProperty and repaints. paintComponent draws the plot and, on the first paint after
 * a reset, passes the drawn axis range to setMinAndMax, which fills the combos. The updating flag
 * stops combo listeners from reacting while the code itself changes lists or selections.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.cellset.graph.config.GraphFonts;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.impl.FieldStatisticsImpl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * 散点图面板
 *
 */
public class PanelGraphScatter extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Table being plotted. Null or empty means paintComponent only clears the panel.
	 */
	private Table scatterTable;
	private DMField xField;
	private DMField yField;
	/**
	 * Rebuilt on every refresh. Null also makes paintComponent draw nothing.
	 */
	private GraphProperty graphProperty;
	/**
	 * Assigned only in initComboBox. redrawScatter reads it when no scatter table is cached, so
	 * initComboBox has to run before the first redraw.
	 */
	private ModelConfig modelConfig;
	
	/**
	 * Holds the bound labels and combos but is never added to this panel, so the caller must place
	 * it in the window.
	 */
	public JPanel panelPSX = new JPanel(new GridBagLayout());
	/**
	 * Axis bounds in the order {xMin, xMax, yMin, yMax}, taken from the first paint that returns a
	 * BoxConfig. While this is non-null, later paints leave the combos alone until initComboBox
	 * resets it.
	 */
	private double[] minMaxValues = null;
	/**
	 * True while code changes combo lists or selections, so the action listeners skip validation
	 * and redraw instead of recursing into redrawScatter.
	 */
	private boolean updating = false;
	/**
	 * Eleven evenly spaced X bound strings from fillComboBoxes. The validators treat the first and
	 * last as the range shown in error messages.
	 */
	private List<String> xValues = new ArrayList<String>();
	private List<String> yValues = new ArrayList<String>();
	private JComboBoxEx xMinCombo = new JComboBoxEx();
	private JComboBoxEx xMaxCombo = new JComboBoxEx();
	private JComboBoxEx yMinCombo = new JComboBoxEx();
	private JComboBoxEx yMaxCombo = new JComboBoxEx();

	/**
	 * The GraphExporter gets this panel and renders through paintComponent, so an export uses the
	 * same drawing code as the screen. Its reference is not kept.
	 */
	public PanelGraphScatter() {
		setDoubleBuffered(true);
		new GraphExporter(this) {
			public void paintG(Graphics g) { 
				PanelGraphScatter.this.paintComponent(g);
			}
		}; 
		initLayout();
	}
	
	/**
	 * Fields are set and the old property and table cleared before any check, so each early return
	 * leaves an empty plot, and finally always repaints. The NaN and infinite checks only show a
	 * dialog: the table and property are already set, so the plot is still drawn.
	 */
	public void refresh(DMField field, DMField targetField, Table data) {
		try{
			xField = field;
			yField = targetField;
			graphProperty = null;
			scatterTable = null;
			if(field == null) return;
			if(data == null) return;
			this.graphProperty = createGraphProperty(data);
			if(this.graphProperty == null) return;
			this.scatterTable = data;
			if (scatterTable == null || scatterTable.length() <= 0) {
				return;
			}			
			// Only the X column is checked for non-finite extremes.
			Sequence seq = scatterTable.fieldValues(0);
			double maxValue = ((Number)seq.max()).doubleValue();
			double minValue = ((Number)seq.min()).doubleValue();
			if(Double.isNaN(maxValue)) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("graph.maxnan"));
				return;
			}
			if(Double.isNaN(minValue)) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("graph.minnan"));
				return;
			}
			if(Double.isInfinite(maxValue)) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("graph.maxinf"));
				return;
			}
			if(Double.isInfinite(minValue)) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("graph.mininf"));
				return;
			}
		}finally{
			repaint();
		}
	}
	
	/**
	 * The plot gets 87% of each dimension and DrawBox gets the remaining 13% strips. For example,
	 * a 1000x600 panel gives an 870x522 graph area, a 78-pixel-high strip for the X box plot and a
	 * 130-pixel-wide strip for the Y box plot.
	 */
	public void paintComponent(Graphics g) {
		int width = this.getWidth();
		int height = this.getHeight();
		g.clearRect(0, 0, width, height);
		if(scatterTable == null || scatterTable.length() <= 0) {
			return;
		}
		if(graphProperty == null) {
			return;
		}
		try {
			graphProperty.setW((int)(width * 0.87f));
			graphProperty.setH((int)(height * 0.87f));
			// getRect returns null when any combo lacks a numeric selection, as before the combos
			// are filled. The Y axis then keeps the range set in createGraphProperty.
			double[] rect = getRect();//用户选择的刷选坐标边界
			if (rect != null) {
				graphProperty.setYStartValue(rect[2] + "");//根据用户选择的刷选坐标边界设置y轴的最小值/最大值和间距
				graphProperty.setYEndValue(rect[3] + "");
				int tickNum = 4;
				// With a user Y range of 0 to 100 the interval is 25, giving four steps.
				graphProperty.setYInterval(((rect[3] - rect[2])/tickNum) + ""); //设置y轴的最小值/最大值和间距
			}
			BoxConfig boxConfig = StatisticGraph.drawScatter((Graphics2D)g, scatterTable, graphProperty, true, 1.0f, 0, (int)-(height * 0.13f), xField, rect);//绘制散点图
			if(boxConfig != null) {
				DrawBox.drawBox((Graphics2D)g, xField, scatterTable.fieldValues(0), 0.0, 0.0, (int)(width * 0.87f), (int)(height * 0.13f), boxConfig);
				DrawBox.drawBoxV((Graphics2D)g, yField, scatterTable.fieldValues(1), (int)(width * 0.87f), (int)(height * 0.13f), (int)(width * 0.13f), (int)(height * 0.87f), boxConfig);
				AxisConfig xConfig = boxConfig.getXAxisConfig();
				AxisConfig yConfig = boxConfig.getYAxisConfig();
				// Only the first call after a reset counts, so the combos are filled from the
				// range of the unfiltered plot.
				setMinAndMax(new double[] { xConfig.getMinValue(), xConfig.getMaxValue(), yConfig.getMinValue(),yConfig.getMaxValue()});
			}
		} catch(Throwable t) {
			DMUtils.error(t);
		}
	}
	
	/**
	 * Fixed styling, with axis titles taken from the table's first two field names. When yField is
	 * set, the Y axis range comes from that field's recorded min and max instead of from the data.
	 */
	private GraphProperty createGraphProperty(Table data) {
		GraphProperty gp = new GraphProperty();
		gp.setGraphBackColor(Color.WHITE);//设置图形背景颜色
		gp.setIgnoreNull(true);//设置是否忽略空值
		gp.setDisplayDataFormat(ConfigOptions.sNumberFormat);//设置显示数据的格式
		gp.setDrawShade(false);//设置是否绘制阴影
		gp.setRaisedBorder(false);//设置是否绘制立体边框
		gp.setBorder((byte) 0, 1.0f, Color.BLACK, false);//设置边框类型，线类型，线宽，颜色
		gp.setGradientColor(false);//设置图形颜色是否渐变
		gp.setShowOverlapText(false);//设置项目/刻度显示是否为前后返回文本
		gp.setGraphTitle(null);//设置图形标题
		DataStruct ds = data.dataStruct();
		gp.setXTitle(ds.getFieldName(0));//设置自定义X轴说明
		gp.setYTitle(ds.getFieldName(1));
		GraphFonts gfs = GraphUtil.getGraphFonts();
		gp.setFonts(gfs);//设置整个图形中文本所用的字体
		gp.setCurveType((byte)1);//设置曲线类型，FC_NORMAL_XXX标准折线，FC_BEZIER_XXX一次贝塞尔折线
		gp.setDrawLineDot(false);//设置是否绘制节点
		gp.setLineThick((byte)2);//设置连线的粗细
		// Integer division: 25 rows give 2, and fewer than 10 rows give 0.
		gp.setXInterval(data.length() / 10);//设置组间距		
		gp.setTopMargin(0);
		gp.setRightMargin(0);
		if(yField != null) {
			Object min = yField.getMin();
			Object max = yField.getMax();
			String smin;
			String smax;
			// Type code 13 is the date type handled in redrawScatter. Its min and max go through
			// DMUtils.getDateLong so the strings parse as numbers, like the Date cells that
			// redrawScatter replaces with getTime() values.
			if(yField.getDataType() == 13) {
				smin = DMUtils.getDateLong(min) + "";
				smax = DMUtils.getDateLong(max) + "";
			} else {
				smin = String.valueOf(min);
				smax = String.valueOf(max);
			}
			gp.setYStartValue(smin);
			gp.setYEndValue(smax);
			double ymin = Variant.parseNumber(smin).doubleValue();
			double ymax = Variant.parseNumber(smax).doubleValue();
			int tickNum = 4;
			// For example, a min of 10 and a max of 50 give an interval of 10.
			double interval = (ymax - ymin) / tickNum;
			gp.setYInterval(interval + "");
		}
		return gp;
	}
	
	private void initLayout() {
		// Y label and combo pairs fill rows 0 to 3, an empty panel takes row 4, and X pairs fill
		// rows 5 to 8.
		panelPSX.add(new RQLabel("Y" + IdeMessage.get().getMessage("dialogmodelperformance.xstartval")), IDEUtils.getGBC(0, 0, false, false, 4));
		panelPSX.add(yMinCombo, IDEUtils.getGBC(0, 1,false, false,  4));
		panelPSX.add(new RQLabel("Y" + IdeMessage.get().getMessage("dialogmodelperformance.xendval")), IDEUtils.getGBC(0, 2,false, false, 4));
		panelPSX.add(yMaxCombo, IDEUtils.getGBC(0, 3,false, false,  4));
		panelPSX.add(new JPanel(), IDEUtils.getGBC(0, 4, true));
		
		panelPSX.add(new RQLabel("X" + IdeMessage.get().getMessage("dialogmodelperformance.xstartval")), IDEUtils.getGBC(0, 5, false, false, 4));
		panelPSX.add(xMinCombo, IDEUtils.getGBC(0, 6,false, false,  4));
		panelPSX.add(new RQLabel("X" + IdeMessage.get().getMessage("dialogmodelperformance.xendval")), IDEUtils.getGBC(0, 7,false, false, 4));
		panelPSX.add(xMaxCombo, IDEUtils.getGBC(0, 8,false, false,  4));
		
		// Editable so the user can type a bound that is not in the list. Each typed value goes
		// through the same validator as a list pick.
		xMinCombo.setEditable(true);
		xMaxCombo.setEditable(true);
		yMinCombo.setEditable(true);
		yMaxCombo.setEditable(true);
		xMinCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Skipped during programmatic changes so that filling or narrowing the lists does
				// not trigger another redraw.
				if(updating) return;
				if(!validateXMin(true)) return;
				redrawScatter();
			}
		});
		((JTextComponent) xMinCombo.getEditor().getEditorComponent()).setInputVerifier(new InputVerifier() {
			
			// A false result keeps focus in the editor, so an invalid bound cannot be left behind
			// by tabbing away.
			public boolean verify(JComponent input) {
				return validateXMin(true);
			}
		});
		xMaxCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(updating) return;
				if(!validateXMax(true)) return;
				redrawScatter();
			}
		});
		((JTextComponent) xMaxCombo.getEditor().getEditorComponent()).setInputVerifier(new InputVerifier() {
			
			public boolean verify(JComponent input) {
				return validateXMax(true);
			}
		});
		
		yMinCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(updating) return;
				if(!validateYMin(true)) return;
				redrawScatter();
			}
		});
		((JTextComponent) yMinCombo.getEditor().getEditorComponent()).setInputVerifier(new InputVerifier() {
			
			public boolean verify(JComponent input) {
				return validateYMin(true);
			}
		});
		yMaxCombo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(updating) return;
				if(!validateYMax(true)) return;
				redrawScatter();
			}
		});
		((JTextComponent) yMaxCombo.getEditor().getEditorComponent()).setInputVerifier(new InputVerifier() {
			
			public boolean verify(JComponent input) {
				return validateYMax(true);
			}
		});
	}
	
	/**
	 * Stores the first non-null bounds and fills both axis combos from them. Later calls are
	 * ignored until initComboBox sets minMaxValues back to null.
	 */
	public void setMinAndMax(double[] mm) {
		if (minMaxValues == null) {
			minMaxValues = mm;
			if (minMaxValues != null) {
				fillComboBoxes(minMaxValues[0], minMaxValues[1], xValues, xMinCombo, xMaxCombo);
				fillComboBoxes(minMaxValues[2], minMaxValues[3], yValues, yMinCombo, yMaxCombo);
			}
		}
	}
	
	/**
	 * Accepts any input when fewer than two candidates exist, meaning the combos are not filled
	 * yet. Otherwise the typed min must parse and not exceed the current max. For example, with a
	 * max of 80, typing 90 fails. The message shows the lowest candidate and the current max.
	 */
	private boolean validateXMin(boolean showMsg) {
		if(xValues == null || xValues.size() < 2) return true;
		double val = ControlUtils.getComboDoubleValue(xMinCombo);
		double max = ControlUtils.getComboDoubleValue(xMaxCombo);
		String smin = xValues.get(0);		
		double min = Variant.parseNumber(smin).doubleValue();
		if (!Double.isNaN(val) && (Variant.compare(Double.valueOf(val), Double.valueOf(max)) <= 0)) {
			return true;
		} else {
			if (showMsg) {
				String errorMsg = IdeMessage.get().getMessage("dialogmodelperformance.inputvalidval", Double.valueOf(min), Double.valueOf(max));
				IDEUtils.showMessageDialog(MINING.getInstance(), errorMsg);
			}
		}
		return false;
	}
	
	/**
	 * Mirror of validateXMin: the max must parse and be at least the current min. The message
	 * shows the current min and the highest candidate.
	 */
	private boolean validateXMax(boolean showMsg) {
		if(xValues == null || xValues.size() < 2) return true;
		double val = ControlUtils.getComboDoubleValue(xMaxCombo);
		double min = ControlUtils.getComboDoubleValue(xMinCombo);
		String smax = xValues.get(xValues.size() - 1);	
		double max = Variant.parseNumber(smax).doubleValue();
		if (!Double.isNaN(val) && (Variant.compare(Double.valueOf(val), Double.valueOf(min)) >= 0)) {
			return true;
		} else {
			if (showMsg) {
				String errorMsg = IdeMessage.get().getMessage("dialogmodelperformance.inputvalidval", Double.valueOf(min), Double.valueOf(max));
				IDEUtils.showMessageDialog(MINING.getInstance(), errorMsg);
			}
		}
		return false;
	}
	
	/**
	 * Same rule as validateXMin, applied to the Y combos and yValues.
	 */
	private boolean validateYMin(boolean showMsg) {
		if(yValues == null || yValues.size() < 2) return true;
		double val = ControlUtils.getComboDoubleValue(yMinCombo);
		double max = ControlUtils.getComboDoubleValue(yMaxCombo);
		String smin = yValues.get(0);		
		double min = Variant.parseNumber(smin).doubleValue();
		if (!Double.isNaN(val) && (Variant.compare(Double.valueOf(val), Double.valueOf(max)) <= 0)) {
			return true;
		} else {
			if (showMsg) {
				String errorMsg = IdeMessage.get().getMessage("dialogmodelperformance.inputvalidval", Double.valueOf(min), Double.valueOf(max));
				IDEUtils.showMessageDialog(MINING.getInstance(), errorMsg);
			}
		}
		return false;
	}
	
	/**
	 * Same rule as validateXMax, applied to the Y combos and yValues.
	 */
	private boolean validateYMax(boolean showMsg) {
		if(yValues == null || yValues.size() < 2) return true;
		double val = ControlUtils.getComboDoubleValue(yMaxCombo);
		double min = ControlUtils.getComboDoubleValue(yMinCombo);
		String smax = yValues.get(yValues.size() - 1);	
		double max = Variant.parseNumber(smax).doubleValue();
		if (!Double.isNaN(val) && (Variant.compare(Double.valueOf(val), Double.valueOf(min)) >= 0)) {
			return true;
		} else {
			if (showMsg) {
				String errorMsg = IdeMessage.get().getMessage("dialogmodelperformance.inputvalidval", Double.valueOf(min), Double.valueOf(max));
				IDEUtils.showMessageDialog(MINING.getInstance(), errorMsg);
			}
		}
		return false;
	}
	
	/**
	 * Splits the range into ten steps plus the exact max, giving 11 strings. For min 0 and max
	 * 100: 0, 10 … 90, 100. The min combo gets the first nine (0 to 80), the max combo gets the
	 * last ten (10 to 100), and the max combo selects 100. The min combo's selection is left unset
	 * here.
	 */
	private void fillComboBoxes(double min, double max, List<String> rtList, JComboBoxEx jCBMin, JComboBoxEx jCBMax) {
		try {
			this.updating = true;
			rtList.clear();
			jCBMin.setEnabled(true);
			jCBMax.setEnabled(true);
			
			int COUNT = 10;
			double gap = (max - min) / (double)COUNT;
			for(int i = 0; i < 10; i++) {
				double x = min + gap * i;
				// "#.###" rounds to at most three decimals, so a candidate can differ slightly
				// from the exact computed step.
				String sVal = Variant.format(x, "#.###");
				rtList.add(sVal);
			}
			// Appended separately so the true max appears even when gap * 10 would not land on it
			// exactly.
			rtList.add(Variant.format(Double.valueOf(max), "#.###"));
			List<String> minList = new ArrayList<String>();
			List<String> maxList = new ArrayList<String>();
			for (int i = 0; i < 11; i++) {
				if(i < 9) {
					minList.add(rtList.get(i));
				}
				if(i > 0) {
					maxList.add(rtList.get(i));
				}
			}
			jCBMin.setListData(minList);
			jCBMax.setListData(maxList);
			jCBMax.setSelectedIndex(maxList.size() - 1);//默认设置最后一位，即最大值
		}finally{
			this.updating = false;
		}
	}
	
	/**
	 * Each axis's min list keeps candidates strictly below the current max, and its max list keeps
	 * those strictly above the current min. For candidates 0 to 100 in steps of 10, with min 20
	 * and max 70, the min list is 0 to 60 and the max list is 30 to 100. The current selections
	 * are then restored.
	 */
	public void redrawScatter() {
		try {
			this.updating = true;
			if(!this.xValues.isEmpty()) {
				double xMin = ControlUtils.getComboDoubleValue(xMinCombo);
				double xMax = ControlUtils.getComboDoubleValue(xMaxCombo);
				List<String> xMinList = new ArrayList<String>();
				List<String> xMaxList = new ArrayList<String>();
				for (int i = 0; i < xValues.size(); i++) {
					String text = xValues.get(i);						
					double val = Variant.parseNumber(text).doubleValue();
					if (Variant.compare(Double.valueOf(val), Double.valueOf(xMax)) < 0) {
						xMinList.add(xValues.get(i));
					}
					if (Variant.compare(Double.valueOf(val), Double.valueOf(xMin)) > 0) {
						xMaxList.add(xValues.get(i));
					}
				}
				xMinCombo.setListData(xMinList);
				xMaxCombo.setListData(xMaxList);	
				// An empty or non-numeric combo value reads as NaN, so the selection falls back to
				// the first or last candidate.
				if(!Double.isNaN(xMin)) {
					xMinCombo.setSelectedItem(Variant.format(xMin, "#.###"));
				} else {
					xMinCombo.setSelectedItem(Variant.format(xValues.get(0), "#.###"));
				}
				if(!Double.isNaN(xMax)) {
					xMaxCombo.setSelectedItem(Variant.format(xMax, "#.###"));
				} else {
					xMaxCombo.setSelectedItem(Variant.format(xValues.get(xValues.size() - 1), "#.###"));
				}
			}
			if(!this.yValues.isEmpty()) {
				double yMin = ControlUtils.getComboDoubleValue(yMinCombo);
				double yMax = ControlUtils.getComboDoubleValue(yMaxCombo);
				List<String> yMinList = new ArrayList<String>();
				List<String> yMaxList = new ArrayList<String>();
				for (int i = 0; i < yValues.size(); i++) {
					String text = yValues.get(i);						
					double val = Variant.parseNumber(text).doubleValue();
					if (Variant.compare(Double.valueOf(val), Double.valueOf(yMax)) < 0) {
						yMinList.add(yValues.get(i));
					}
					if (Variant.compare(Double.valueOf(val), Double.valueOf(yMin)) > 0) {
						yMaxList.add(yValues.get(i));
					}
				}
				yMinCombo.setListData(yMinList);
				yMaxCombo.setListData(yMaxList);	
				if(!Double.isNaN(yMin)) {
					yMinCombo.setSelectedItem(Variant.format(yMin, "#.###"));
				} else {
					yMinCombo.setSelectedItem(Variant.format(yValues.get(0), "#.###"));
				}
				if(!Double.isNaN(yMax)) {
					yMaxCombo.setSelectedItem(Variant.format(yMax, "#.###"));
				} else {
					yMaxCombo.setSelectedItem(Variant.format(yValues.get(yValues.size() - 1), "#.###"));
				}
			}
			
			Table scatterTable;
			// Without both statistics flags, the table stays null and refresh clears the plot.
			if (!xField.isStatistics() || !xField.isGraphStatistics()) {
				scatterTable = null;
			} else {
				// Cached on the X field's statistics, so the columns are fetched and merged only
				// once per field.
				scatterTable = xField.getFieldStatistics().getScatterTable();	
				if(scatterTable == null) {
					Sequence xVals;
					Sequence yVals;	
					// Model type 0 reads columns from in-memory source data. Other types fetch
					// from the source file, capped at iMaxScatterCount values per column.
					if(modelConfig.getModelType() == 0) {
						xVals = DMUtils.getFixCol(modelConfig.getSrcData(), xField.getVarName());
						yVals = DMUtils.getFixCol(modelConfig.getSrcData(), yField.getVarName());
					} else {
						xVals = IDEClient.fetchColData(modelConfig.getSrcFilePath(), xField.getVarName(), null, ConfigOptions.iMaxScatterCount);
						yVals = IDEClient.fetchColData(modelConfig.getSrcFilePath(), yField.getVarName(), null, ConfigOptions.iMaxScatterCount);
					}
					scatterTable = FieldStatisticsImpl.mergeScatterTable(xVals, yVals, xField.getVarName(), yField.getVarName());
					//时间类型
					if(xField.getDataType() == 13 || yField.getDataType() == 13) {
						int len = scatterTable.length();
						// Records are numbered from 1. Date cells in either column are replaced
						// with their millisecond values so the bound filter and the numeric axes
						// can compare them.
						for(int i = 1; i <= len; i++) {
							BaseRecord record = scatterTable.getRecord(i);
							Object val = record.getFieldValue(0);
							if (val != null && (val instanceof Date)) {
								record.set(0, ((Date)val).getTime());
							}
							val = record.getFieldValue(1);
							if (val != null && (val instanceof Date)) {
								record.set(1, ((Date)val).getTime());
							}
						}
					}
					// Stored after the date conversion, so later redraws reuse numeric values.
					xField.getFieldStatistics().setScatterTable(scatterTable);					
				}	
			}
			
			// The filter runs on a copy so the cached table keeps every point for later bound
			// changes.
			if(scatterTable != null && (!(xValues.isEmpty() || yValues.isEmpty()))) {
				Table cloneData = DMUtils.cloneTable(scatterTable);
				String xMinValue = (String)xMinCombo.getSelectedItem();
				String xMaxValue = (String)xMaxCombo.getSelectedItem();
				String yMinValue = (String)yMinCombo.getSelectedItem();
				String yMaxValue = (String)yMaxCombo.getSelectedItem();
				// Builds a filter from the selected bound strings, with #1 as X and #2 as Y. Rows
				// strictly outside any bound are located and deleted, so points exactly on a bound
				// stay.
				Sequence delPos = (Sequence)cloneData.pselect(new Expression("#1<" + xMinValue + " || #1>" + xMaxValue + " || #2<" + yMinValue + " || #2>" + yMaxValue), "a",new Context());
				if(delPos != null && delPos.length() > 0) {
					cloneData.delete(delPos,null);
				}
				scatterTable = cloneData;
			}
			// Fields are passed back unchanged. refresh rebuilds the graph property for the
			// filtered table.
			refresh(xField, yField, scatterTable);
		} catch (Exception e) {
			IDEUtils.showException(e);
		}finally{
			this.updating = false;
		}
	}
	
	/**
	 * updating stays true while lists and selections are emptied so the listeners do nothing.
	 * Clearing minMaxValues lets the next paint refill the combos from the new data.
	 */
	public void initComboBox(ModelConfig mc, DMField field, DMField targetField) {
		this.modelConfig = mc;
		this.xField = field;
		this.yField = targetField;
		updating = true;
		minMaxValues = null;
		xMinCombo.setListData(new ArrayList());
		xMaxCombo.setListData(new ArrayList());
		yMinCombo.setListData(new ArrayList());
		yMaxCombo.setListData(new ArrayList());
		xMinCombo.setSelectedItem(null);
		xMaxCombo.setSelectedItem(null);
		yMinCombo.setSelectedItem(null);
		yMaxCombo.setSelectedItem(null);
		xValues.clear();			
		yValues.clear();
		updating = false;
	}
	
	/**
	 * Returns {xmin, xmax, ymin, ymax} from the four selections. Any null selection, non-String
	 * item or parse failure yields null, and paintComponent treats null as no user range.
	 */
	public double[] getRect() {
		try{
			Object selectXMin = xMinCombo.getSelectedItem();
			Object selectXMax = xMaxCombo.getSelectedItem();
			Object selectYMin = yMinCombo.getSelectedItem();
			Object selectYMax = yMaxCombo.getSelectedItem();
			double xmin = Variant.parseNumber((String)selectXMin).doubleValue();
			double xmax = Variant.parseNumber((String)selectXMax).doubleValue();
			double ymin = Variant.parseNumber((String)selectYMin).doubleValue();
			double ymax = Variant.parseNumber((String)selectYMax).doubleValue();
			return new double[]{xmin, xmax, ymin, ymax};
		} catch(Exception e) {			
		}
		return null;
	}

}
