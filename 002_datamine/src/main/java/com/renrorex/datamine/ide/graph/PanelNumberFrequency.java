package com.renrorex.datamine.ide.graph;

import com.quatafen.cellset.graph.GraphProperty;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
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

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Histogram of a number field (its graph data) with the normal curve, and the field's box plot
 * above it. panelPSX holds the x range of the histogram and the chart type, panelSlider the number
 * of bins: a new number is stored in ConfigOptions.iNumberCategoryCount and then restatistics()
 * is called, whose owner computes the graph data of the number fields again. A new range is kept
 * as the field's graph data area and the graph data of the field is computed again here.
 */
public abstract class PanelNumberFrequency extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final int MIN_COUNT = 2;
	private static final int MAX_COUNT = 50;
	/** Share of the height taken by the box plot above the histogram. */
	private static final float BOX_SCALE = GraphConsts.BOX_SCALE;
	private static final int RANGE_STEPS = 10;

	public JPanel panelPSX = new JPanel(new GridBagLayout());
	public JPanel panelSlider = new JPanel(new BorderLayout());
	public JSlider slider = new JSlider(MIN_COUNT, MAX_COUNT,
			Math.max(MIN_COUNT, Math.min(MAX_COUNT, ConfigOptions.iNumberCategoryCount.intValue())));

	protected ModelConfig modelConfig;
	protected DMField field;
	protected DMField targetField;

	private boolean updating = false;
	/** Values offered in the range combos, the full range of the field in RANGE_STEPS steps. */
	private List<String> valueList = new ArrayList<String>();
	private JComboBoxEx comboMin = new JComboBoxEx();
	private JComboBoxEx comboMax = new JComboBoxEx();
	private JComboBoxEx comboType = new JComboBoxEx();

	public PanelNumberFrequency() {
		setDoubleBuffered(true);
		new GraphExporter(this) {
			public void paintG(Graphics g) {
				PanelNumberFrequency.this.paintComponent(g);
			}
		};
		initLayout();
	}

	/**
	 * Computes the statistics again after the number of bins changed.
	 */
	public abstract void restatistics();

	/**
	 * A new field (and target) of the model: the range combos are filled again by the next refresh.
	 */
	public void initComboBox(ModelConfig mc, DMField field, DMField targetField) {
		this.modelConfig = mc;
		this.field = field;
		this.targetField = targetField;
		updating = true;
		try {
			valueList.clear();
			comboMin.setListData(new ArrayList<String>());
			comboMax.setListData(new ArrayList<String>());
			comboMin.setSelectedItem(null);
			comboMax.setSelectedItem(null);
		} finally {
			updating = false;
		}
	}

	public void refresh(DMField field) {
		this.field = field;
		if (valueList.isEmpty()) {
			fillComboBoxes();
		}
		repaint();
	}

	/** The table drawn: field 0 the bin edges, field 1 the counts (see StatisticGraph.drawHistogram). */
	protected Table getGraphTable() {
		return field.getGraphData();
	}

	/** Values of the field outside the whiskers of its box plot. */
	protected Sequence getOuterValues() {
		return field.getFieldStatistics().getOuterValues();
	}

	protected double[] getArea() {
		return field.getFieldStatistics().getGraphDataArea();
	}

	protected void setArea(double[] area) {
		field.getFieldStatistics().setGraphDataArea(area);
	}

	protected byte getGraphType() {
		return ConfigOptions.iNumberFreqGraphType.byteValue();
	}

	protected void setGraphType(byte type) {
		ConfigOptions.iNumberFreqGraphType = Byte.valueOf(type);
	}

	/**
	 * The number of bins changed: the owner computes the statistics again.
	 */
	protected void countChanged() {
		restatistics();
	}

	/**
	 * Computes the graph table of the field again (after its area changed), here or on the server
	 * of the model.
	 */
	protected void recalcGraph() throws Exception {
		int count = ConfigOptions.iMaxRowCount.intValue();
		if (modelConfig.getModelType() == 0) {
			Sequence seq = DMUtils.getFixCol(modelConfig.getSrcData(), field.getVarName(), count);
			DMUtils.checkFieldSequence(seq, field);
			GraphUtil.calcGraph(field, seq, null);
		} else {
			String targetName = targetField == null ? null : targetField.getVarName();
			field.setGraphData(IDEClient.getGraphData(modelConfig, field.getVarName(), targetName, count));
		}
	}

	public void paintComponent(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		g.clearRect(0, 0, w, h);
		if (!isEnabled() || field == null || !DMUtils.isNumberType(field.getDataType())) {
			return;
		}
		Table data = getGraphTable();
		if (data == null || data.length() < 2) {
			return;
		}
		try {
			int boxHeight = (int) (h * BOX_SCALE);
			GraphProperty gp = createGraphProperty(data);
			gp.setW(w);
			gp.setH(h - boxHeight);
			Graphics2D g2 = (Graphics2D) g;
			BoxConfig bc = StatisticGraph.drawHistogram(g2, data, gp, true, 1.0f, 0, -boxHeight, field, getGraphType());
			double[] range = getRange(true);
			if (bc != null && range != null && field.isStatistics()) {
				AxisConfig axis = new AxisConfig();
				axis.setMinValue(range[0]);
				axis.setMaxValue(range[1]);
				bc.setXAxisConfig(axis);
				DrawBox.drawBox(g2, field, getOuterValues(), 0, 0, w, boxHeight, bc);
			}
		} catch (Throwable t) {
			DMUtils.error(t);
		}
	}

	private GraphProperty createGraphProperty(Table data) {
		GraphProperty gp = new GraphProperty();
		gp.setGraphBackColor(Color.WHITE);
		gp.setIgnoreNull(true);
		gp.setDisplayDataFormat(ConfigOptions.sNumberFormat);
		gp.setDrawShade(false);
		gp.setRaisedBorder(false);
		gp.setBorder((byte) 0, 1.0f, Color.BLACK, false);
		gp.setGradientColor(false);
		gp.setShowOverlapText(false);
		gp.setGraphTitle("");
		gp.setXTitle(field.getVarName());
		gp.setYTitle(GraphConsts.COUNT);
		gp.setFonts(GraphUtil.getGraphFonts());
		// a smooth normal curve
		gp.setCurveType((byte) 2);
		gp.setDrawLineDot(false);
		gp.setLineThick((byte) 2);
		gp.setXInterval(data.length() / 10);
		gp.setRightMargin(IDEUtils.getScaledSize(10));
		// room for the legend of the target values above the bars
		gp.setTopMargin(data.dataStruct().getFieldCount() > 2 ? IDEUtils.getScaledSize(40) : 10);
		return gp;
	}

	/**
	 * The range of the field's values: its minimum and maximum (dates as milliseconds), narrowed to
	 * the area when withArea; null when the field has none.
	 */
	private double[] getRange(boolean withArea) {
		double min = DMUtils.isNull(field.getMin()) ? Double.NaN : DMUtils.getDoubleValue(field.getMin());
		double max = DMUtils.isNull(field.getMax()) ? Double.NaN : DMUtils.getDoubleValue(field.getMax());
		if (Double.isNaN(min) || Double.isNaN(max) || max < min) {
			return null;
		}
		double[] area = getArea();
		if (withArea && area != null && area.length == 2) {
			min = Math.max(min, area[0]);
			max = Math.min(max, area[1]);
		}
		return new double[] { min, max };
	}

	private void initLayout() {
		panelPSX.add(new RQLabel("X" + IdeMessage.get().getMessage("dialogmodelperformance.xstartval")),
				IDEUtils.getGBC(0, 0, false, false, 4));
		panelPSX.add(comboMin, IDEUtils.getGBC(0, 1, false, false, 4));
		panelPSX.add(new RQLabel("X" + IdeMessage.get().getMessage("dialogmodelperformance.xendval")),
				IDEUtils.getGBC(0, 2, false, false, 4));
		panelPSX.add(comboMax, IDEUtils.getGBC(0, 3, false, false, 4));
		panelPSX.add(new JPanel(), IDEUtils.getGBC(0, 4, true));
		panelPSX.add(new RQLabel(IdeMessage.get().getMessage("panelnumberfrequency.graphtype")),
				IDEUtils.getGBC(0, 5, false, false, 4));
		panelPSX.add(comboType, IDEUtils.getGBC(0, 6, false, false, 4));

		comboMin.setEditable(true);
		comboMax.setEditable(true);
		comboType.setListData(new String[] { IdeMessage.get().getMessage("panelnumberfrequency.showall"),
				IdeMessage.get().getMessage("panelnumberfrequency.showbar"),
				IdeMessage.get().getMessage("panelnumberfrequency.showcurve") });
		byte type = getGraphType();
		comboType.setSelectedIndex(type >= 0 && type <= 2 ? type : 0);
		comboType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int index = comboType.getSelectedIndex();
				if (index >= 0) {
					setGraphType((byte) index);
					repaint();
				}
			}
		});
		ActionListener rangeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (updating) {
					return;
				}
				rangeChanged();
			}
		};
		comboMin.addActionListener(rangeListener);
		comboMax.addActionListener(rangeListener);

		slider.setMajorTickSpacing(8);
		slider.setMinorTickSpacing(1);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (slider.getValueIsAdjusting() || slider.getValue() == ConfigOptions.iNumberCategoryCount.intValue()) {
					return;
				}
				ConfigOptions.iNumberCategoryCount = Integer.valueOf(slider.getValue());
				countChanged();
			}
		});
		panelSlider.add(new RQLabel(IdeMessage.get().getMessage("panelnumberfrequency.groupcount")), BorderLayout.WEST);
		panelSlider.add(slider, BorderLayout.CENTER);
	}

	/**
	 * Offers the full range of the field in RANGE_STEPS steps, the minima in the first combo and
	 * the maxima in the second, with the current area selected.
	 */
	private void fillComboBoxes() {
		double[] range = field == null ? null : getRange(false);
		if (range == null) {
			return;
		}
		updating = true;
		try {
			valueList.clear();
			double gap = (range[1] - range[0]) / RANGE_STEPS;
			for (int i = 0; i < RANGE_STEPS; i++) {
				valueList.add(formatValue(range[0] + gap * i));
			}
			valueList.add(formatValue(range[1]));
			comboMin.setListData(valueList.subList(0, RANGE_STEPS));
			comboMax.setListData(valueList.subList(1, RANGE_STEPS + 1));
			double[] area = getRange(true);
			comboMin.setSelectedItem(formatValue(area[0]));
			comboMax.setSelectedItem(formatValue(area[1]));
		} finally {
			updating = false;
		}
	}

	/** A value of the range as shown in the combos: a date in the field's format, else a number. */
	private String formatValue(double value) {
		if (field.getDataType() == 13) {
			return new SimpleDateFormat(getDateFormat()).format(new Date((long) value));
		}
		return Variant.format(Double.valueOf(value), "#.###");
	}

	/** The format in which ControlUtils.getComboDoubleValue reads a date of the field. */
	private String getDateFormat() {
		String format = field.getDataFormat();
		return StringUtils.isValidString(format) ? format : ConfigOptions.sDateFormat;
	}

	/**
	 * Takes the range chosen in the combos as the field's area and draws the histogram of it.
	 */
	private void rangeChanged() {
		if (field == null || valueList.isEmpty()) {
			return;
		}
		double min, max;
		try {
			min = ControlUtils.getComboDoubleValue(comboMin, field);
			max = ControlUtils.getComboDoubleValue(comboMax, field);
		} catch (Exception e) {
			min = Double.NaN;
			max = Double.NaN;
		}
		if (Double.isNaN(min) || Double.isNaN(max) || min >= max) {
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage(
					"dialogmodelperformance.inputvalidval", valueList.get(0), valueList.get(valueList.size() - 1)));
			return;
		}
		try {
			double[] full = getRange(false);
			if (full != null && min <= full[0] && max >= full[1]) {
				setArea(null);
			} else {
				setArea(new double[] { min, max });
			}
			recalcGraph();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
		repaint();
	}
}
