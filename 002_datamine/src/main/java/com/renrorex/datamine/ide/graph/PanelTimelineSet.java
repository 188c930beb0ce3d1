/*
 * Builds a side panel for choosing the visible X range, zoom scale and null handling of a
 * time-series chart, and turns those choices into a TimelineSet handed to the subclass's redraw. A
 * setTimeSeriesConfig overload resets the panel, works out the timeline's value type and numeric
 * bounds, and passes them to setMinAndMax, which fills both range combos with eleven evenly spaced
 * labels. Edits to either combo are validated, then redrawGraph narrows each combo's list against
 * the other's selection and redraws. The shared updating flag silences every listener except the
 * null checkbox while the panel changes its own controls.
 */
package com.renrorex.datamine.ide.graph;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.TimeSeriesConfig;
import com.renrorex.datamine.metadata.TimeSeriesMetaData;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

public abstract class PanelTimelineSet extends JPanel {
	private static final long serialVersionUID = 1L;
	
	private byte dateType = -1;//仅针对日期类型 -1:数值型 0:日期型 1:时间型 2:日期时间型
	private DMField timelineField;// 唯一标识
	private List<String> timelineValues = new ArrayList<String>();// 每个放预览唯一标识的值
	/**
	 * Set once per configuration: setMinAndMax ignores new bounds until clearValues resets this to
	 * null.
	 */
	private double[] minAndMax = null;// 唯一标识序列的最大最小值
	
	private RQLabel xStartLabel = new RQLabel("X" + IdeMessage.get().getMessage("dialogmodelperformance.xstartval"));
	private RQLabel xEndLabel = new RQLabel("X" + IdeMessage.get().getMessage("dialogmodelperformance.xendval"));
	
	private JComboBoxEx xMinCombo = new JComboBoxEx();
	private JComboBoxEx xMaxCombo = new JComboBoxEx();

	private RQCheckBox keepNullCheck = new RQCheckBox(
			IdeMessage.get().getMessage("paneltimelineset.keepnull"));
	private RQLabel scaleLabel = new RQLabel(
			IdeMessage.get().getMessage("paneltimelineset.dispscale"));
	/**
	 * Range 10 to 100 with a start of 10; getTimelineSet divides by 10, so the scale runs from 1.0
	 * to 10.0 (shown as 100% to 1000%).
	 */
	private JSlider scaleSlider = new JSlider(10, 100, 10);

	public PanelTimelineSet() {
		super(new GridBagLayout());
		try {
			initComponents();
		} catch (Exception ex) {
			IDEUtils.showException(ex);
		}
	}

	/**
	 * 刷新图表
	 */
	public abstract void redraw(TimelineSet ts);

	public void setTimeSeriesConfig(TimeSeriesConfig mc) {
		// Raised first so that emptying and refilling the combos does not fire redraws through
		// their listeners.
		updating = true;
		clearValues();
		TimeSeriesMetaData tsmd = mc.getTimeSeriesMetaData();
		String timeline = tsmd.getTimeline();
		timelineField = timeline != null ? tsmd.getDMField(timeline) : null;
		dateType = tsmd.getDateType();
		try {
			DMCTable dmct = mc.getSrcData();
			if(dmct == null){
				// Without source data the range collapses to the single point 1.
				this.setMinAndMax(new double[]{1,1});
			}else{
				if(timeline == null){
					// With no timeline column the X axis is the row number, so the range is 1 to
					// the row count.
					this.setMinAndMax(new double[]{1,dmct.length()});
				}else{
					Object max = timelineField.getMax();
					Object min = timelineField.getMin();
					// Uses the bounds cached on the field when both exist; otherwise reads them
					// from the column and caches them below.
					if(min == null || max == null) {
						Sequence seq = dmct.getCol(timeline);
						if(seq != null && seq.length() > 0) {
							// Bounds are the first and last elements (index 1 and length), so they
							// are the true extremes only when the column is in timeline order.
							min = seq.get(1);
							max = seq.get(seq.length());
							// Classifies by the first value's runtime type; anything that is not a
							// Number, Date or Time counts as date-time.
							if(min instanceof Number) {
								dateType = -1;
							} else if(min instanceof Date) {
								dateType = 0;
							} else if(min instanceof Time) {
								dateType = 1;
							} else{
								dateType = 2;
							}
							// Writing the detected type and bounds back means later calls take the
							// cached path at the min/max check.
							tsmd.setDateType(dateType);
							timelineField.setMin(min);
							timelineField.setMax(max);
						}
					}
					double minVal = toDouble(min);
					double maxVal = toDouble(max);
					this.setMinAndMax(new double[]{minVal,maxVal});
				}
			}
		} catch (Exception ex) {
			IDEUtils.showException(ex);
		}
		updating = false;
	}
	
	/**
	 * Unlike the first overload, bounds always come from the first column of the given table, the
	 * type is always re-detected, and nothing is written back to the metadata.
	 */
	public void setTimeSeriesConfig(TimeSeriesConfig mc,Table data) {
		updating = true;
		clearValues();
		TimeSeriesMetaData tsmd = mc.getTimeSeriesMetaData();
		String timeline = tsmd.getTimeline();
		timelineField = timeline != null ? tsmd.getDMField(timeline) : null;
		dateType = tsmd.getDateType();
		try {
			DMCTable dmct = mc.getSrcData();
			if(timeline == null){
				this.setMinAndMax(new double[]{1,dmct == null ? 1 : dmct.length()});
			}else{
				// Assumes data is non-null and its first column is non-empty; any exception is
				// shown and the range stays unset.
				Sequence seq = data.fieldValues(0);
				Object max = seq.get(seq.length());
				Object min = seq.get(1);
				if(min instanceof Number) {
					dateType = -1;
				} else if(min instanceof Date) {
					dateType = 0;
				} else if(min instanceof Time) {
					dateType = 1;
				} else{
					dateType = 2;
				}
				double minVal = toDouble(min);
				double maxVal = toDouble(max);
				this.setMinAndMax(new double[]{minVal,maxVal});
			}
		} catch (Exception ex) {
			IDEUtils.showException(ex);
		}
		updating = false;
	}
	
	/**
	 * Nulling minAndMax here is what lets the following setMinAndMax call take effect.
	 */
	private void clearValues(){
		minAndMax = null;
		xMinCombo.setListData(new ArrayList());
		xMaxCombo.setListData(new ArrayList());
		xMinCombo.setSelectedItem(null);
		xMaxCombo.setSelectedItem(null);
		timelineValues.clear();
	}
	public TimelineSet getTimelineSet(){
		TimelineSet ts = new TimelineSet();
		ts.scale = scaleSlider.getValue() / 10f;
		
		double xMin;
		try{
			// An unparseable or empty combo entry becomes NaN instead of failing the whole read.
			xMin = ControlUtils.getComboDoubleValue(xMinCombo,timelineField);
		} catch (Exception e) {
			xMin = Double.NaN;
		}
		
		double xMax;
		try{
			xMax = ControlUtils.getComboDoubleValue(xMaxCombo,timelineField);
		} catch (Exception e) {
			xMax = Double.NaN;
		}
		ts.xMin = xMin;
		ts.xMax = xMax;
		ts.keepNull = keepNullCheck.isSelected();
		ts.idField = timelineField;// 唯一标识的字段
		ts.dateType = dateType;// 如果是日期类型的话，哪种类型的日期
		return ts;
	}

	private void initComponents() {
		// Null values are kept by default.
		keepNullCheck.setSelected(true);

		add(new JPanel(), IDEUtils.getGBC(0, 0, false, false, 1));
		add(xStartLabel, IDEUtils.getGBC(0, 1, false, false, 2));
		add(xMinCombo, IDEUtils.getGBC(0, 2, false, false, 2));
		add(new JPanel(), IDEUtils.getGBC(0, 3, false, false, 1));

		add(xEndLabel, IDEUtils.getGBC(0, 4, false, false, 2));
		add(xMaxCombo, IDEUtils.getGBC(0, 5, false, false, 2));
		add(new JPanel(), IDEUtils.getGBC(0, 6, false, false, 1));

		add(scaleLabel, IDEUtils.getGBC(0, 7, false, false, 2));
		add(scaleSlider, IDEUtils.getGBC(0, 8, false, false, 2));
		add(new JPanel(), IDEUtils.getGBC(0, 9, false, false, 1));
		add(keepNullCheck, IDEUtils.getGBC(0, 10, false, false, 2));

		// Last filler row with a true flag, presumably absorbing spare vertical space so the
		// controls stay packed at the top.
		add(new JPanel(), IDEUtils.getGBC(0, 11, true, false, 0));

		scaleSlider.setAlignmentX(0f);
		scaleSlider.setMajorTickSpacing(30);
		@SuppressWarnings("rawtypes")
		Hashtable ht = new Hashtable();
		ht.put(new Integer(10), new RQLabel("100%"));
		ht.put(new Integer(40), new RQLabel("400%"));
		ht.put(new Integer(70), new RQLabel("700%"));
		ht.put(new Integer(100), new RQLabel("1000%"));
		scaleSlider.setLabelTable(ht);
		scaleSlider.setPaintLabels(true);
		scaleSlider.setPaintTicks(true);
		Dimension d = new Dimension(300, 50);
		scaleSlider.setMinimumSize(d);
		scaleSlider.setPreferredSize(d);
		scaleSlider.setMinimumSize(new Dimension(1, 1));
		scaleSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (updating)
					return;

				if (e.getSource() == null
						|| !(e.getSource() instanceof JSlider))
					return;

				JSlider source = (JSlider) e.getSource();
				// Redraws only once the drag ends, not on every intermediate slider value.
				if (!source.getValueIsAdjusting()) {
					redraw(getTimelineSet());
				}
			}
		});

		xMinCombo.setEditable(true);
		xMaxCombo.setEditable(true);

		xMinCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (updating)
					return;

				// An invalid minimum has already shown its message, so the chart is left as it
				// was.
				if (!validateMin(true)) {
					return;
				}
				// 如果成功，重画
				redrawGraph();
			}
		});

		((JTextComponent) xMinCombo.getEditor().getEditorComponent())
				.setInputVerifier(new InputVerifier() {
					// Returning false keeps focus in the editor, so the user cannot leave the
					// field until the minimum is valid.
					public boolean verify(JComponent input) {
						// CONTROL动态
						return validateMin(true);
					}

				});
		xMaxCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (updating)
					return;
				if (!validateMax(true)) {
					return;
				}
				// 如果成功，重画
				redrawGraph();
			}
		});
		((JTextComponent) xMaxCombo.getEditor().getEditorComponent())
				.setInputVerifier(new InputVerifier() {
					public boolean verify(JComponent input) {
						// CONTROL动态
						return validateMax(true);
					}

				});

		keepNullCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Unlike the other listeners this does not check updating, though nothing in this
				// class toggles the checkbox while updating is set.
				redraw(getTimelineSet());
			}
		});
	}

	/**
	 * Only the first call after clearValues (or construction) has any effect; a null array leaves
	 * the combos untouched.
	 */
	public void setMinAndMax(double[] mm) {
		if (minAndMax == null) {
			minAndMax = mm;
			if (minAndMax != null) {
				fillRanges(minAndMax[0], minAndMax[1], timelineValues,
						xMinCombo, xMaxCombo);
			}
		}
	}

	/**
	 * Example: min 0, max 100 gives gap 10 and rtList "0","10",...,"90" plus "100", 11 entries;
	 * minList takes indices 0 to 8 ("0" to "80") and maxList 1 to 10 ("10" to "100"), with "100"
	 * selected.
	 */
	private void fillRanges(double min, double max, List<String> rtList,
			JComboBoxEx jCBMin, JComboBoxEx jCBMax) {
		try {
			// Set inside the try so that the finally block always clears it, even if formatting
			// throws.
			updating = true;
			rtList.clear();
			jCBMin.setEnabled(true);
			jCBMax.setEnabled(true);

			final int COUNT = 10;
			double gap = (max - min) / COUNT;
			for (int i = 0; i < COUNT; i++) {
				double x = min + i * gap;
				
				String sVal;
				// Date-like bounds are epoch milliseconds, so each step is rebuilt as the matching
				// date class and formatted with the field's format.
				if(dateType != -1){
					java.util.Date date;
					if(dateType == 0){
						date = new Date(new Double(x).longValue());
					} else if(dateType == 1){
						date = new Time(new Double(x).longValue());
					} else {
						date = new java.util.Date(new Double(x).longValue());
					}
					sVal = ControlUtils.format(timelineField, date);
				} else {
					// Numeric steps are cut to their integer part, so a narrow range such as 0 to
					// 1 yields repeated "0" labels.
					sVal = new Double(x).intValue() + "";
				}
				
				rtList.add(sVal);
			}
			// The upper bound is added separately so that it appears exactly instead of depending
			// on accumulated gap arithmetic.
			if(dateType != -1){
				java.util.Date date;
				if(dateType == 0){
					date = new Date(new Double(max).longValue());
				} else if(dateType == 1){
					date = new java.sql.Time(new Double(max).longValue());
				} else {
					date = new java.util.Date(new Double(max).longValue());
				}
				rtList.add(ControlUtils.format(timelineField, date));
			} else {
				rtList.add( new Double(max).intValue() + "");
			}

			List<String> minList = new ArrayList<String>();
			List<String> maxList = new ArrayList<String>();

			for (int i = 0; i < COUNT + 1; i++) {
				if(i<9)minList.add(rtList.get(i));
				if(i>0)maxList.add(rtList.get(i));
			}
			
			jCBMin.setListData(minList);
			jCBMax.setListData(maxList);
			jCBMax.setSelectedIndex(maxList.size() - 1);
		} finally {
			updating = false;
		}
	}
	
	/**
	 * Does nothing while the panel is disabled or before any range has been filled.
	 */
	public void redrawGraph() {
		if (!isEnabled()) {
			return;
		}
		try {
			updating = true;

			double xMin = Double.NaN, xMax = Double.NaN;

			// Each stored label is parsed back to a number; the min combo keeps labels strictly
			// below the current max and the max combo keeps labels strictly above the current min.
			if (!timelineValues.isEmpty()) {
				xMin = ControlUtils.getComboDoubleValue(xMinCombo,timelineField);
				xMax = ControlUtils.getComboDoubleValue(xMaxCombo,timelineField);

				List<String> xMinList = new ArrayList<String>();
				List<String> xMaxList = new ArrayList<String>();

				SimpleDateFormat sdf = null;
				if(dateType != -1){
					// Parsing uses the field's own format when set, otherwise the global default
					// date format.
					String format = timelineField.getDataFormat();
					if(!StringUtils.isValidString(format)){
						format = ConfigOptions.sDateFormat;
					}
					sdf = new SimpleDateFormat(format);
				}
				for (int i = 0; i < timelineValues.size(); i++) {
					String text = timelineValues.get(i);
					
					double val = Double.NaN;
					if(dateType != -1){
						java.util.Date date = sdf.parse(text);
						val = new Long(date.getTime()).doubleValue();
					} else {
						val = Variant.parseNumber(text).doubleValue();
					}
					
					if (Variant.compare(val, xMax) < 0) {
						xMinList.add(timelineValues.get(i));
					}

					if (Variant.compare(val, xMin) > 0) {
						xMaxList.add(timelineValues.get(i));
					}
					
				}

				xMinCombo.setListData(xMinList);
				xMaxCombo.setListData(xMaxList);

				// Restores the typed selection after the lists are replaced, formatting it the
				// same way the labels were built.
				if (!Double.isNaN(xMin)) {
					if(dateType != -1){
						java.util.Date date;
						if(dateType == 0){
							date = new Date(new Double(xMin).longValue());
						} else if(dateType == 1){
							date = new java.sql.Time(new Double(xMin).longValue());
						} else {
							date = new java.util.Date(new Double(xMin).longValue());
						}
						xMinCombo.setSelectedItem(ControlUtils.format(timelineField, date));
					}else {
						xMinCombo.setSelectedItem(Variant.format(xMin, "#.###"));
					}
				} else {
					// With no readable minimum, the selection falls back to the first label.
					xMinCombo.setSelectedItem(Variant.format(timelineValues.get(0), "#.###"));
				}

				if (!Double.isNaN(xMax)) {
					if(dateType != -1){
						java.util.Date date;
						if(dateType == 0){
							date = new Date(new Double(xMax).longValue());
						} else if(dateType == 1){
							date = new java.sql.Time(new Double(xMax).longValue());
						} else {
							date = new java.util.Date(new Double(xMax).longValue());
						}
						xMaxCombo.setSelectedItem(ControlUtils.format(timelineField, date));
					}else {
						xMaxCombo.setSelectedItem(Variant.format(xMax, "#.###"));
					}
				} else {
					xMaxCombo.setSelectedItem(Variant.format(
							timelineValues.get(timelineValues.size() - 1),
							"#.###"));
				}

				// Redraws only when labels exist; with an empty timelineValues nothing is drawn.
				redraw(getTimelineSet());
			}
		} catch (Exception x) {
			IDEUtils.showException(x);
		} finally {
			updating = false;
		}
	}
	
	/**
	 * Dates map to epoch milliseconds, numbers to their double value, and numeric strings are
	 * parsed; null, unparseable or other types become NaN.
	 */
	private double toDouble(Object val){
		if (val == null) {
			return Double.NaN;
		}
		if (val instanceof Number) {
			return ((Number)val).doubleValue();
		} else if(val instanceof java.util.Date) {
			return ((java.util.Date)val).getTime();
		} else if(val instanceof String) {
			try {
				return Double.parseDouble((String) val);
			} catch (Exception ex) {
				return Double.NaN;
			}
		} else {
			return Double.NaN;
		}
	}

	/**
	 * With fewer than two labels there is no range to check, so any input passes.
	 */
	private boolean validateMin(boolean showMsg) {
		if (timelineValues == null || timelineValues.size() < 2) {
			return true;
		}
		try {
			double val = ControlUtils.getComboDoubleValue(xMinCombo,timelineField);
			double max = ControlUtils.getComboDoubleValue(xMaxCombo,timelineField);

			// Rejects a NaN minimum or one above the current maximum; equal bounds are accepted.
			if (Double.isNaN(val) || Variant.compare(val, max) > 0) {
				if (showMsg) {
					String smin = ControlUtils.getComboValue(xMinCombo);
					String smax = ControlUtils.getComboValue(xMaxCombo);
					String errorMsg = IdeMessage.get().getMessage("dialogmodelperformance.minmorethanmax", smin, smax);
					// The dialog shows the raw combo texts, not their parsed values.
					IDEUtils.showMessageDialog(MINING.getInstance(), errorMsg);
				}

				return false;
			}
			return true;
		} catch (Exception x) {
			IDEUtils.showException(x);
			return false;
		}
	}

	private boolean validateMax(boolean showMsg) {
		if (timelineValues == null || timelineValues.size() < 2) {
			return true;
		}
		try {
			double val = ControlUtils.getComboDoubleValue(xMaxCombo,timelineField);
			double min = ControlUtils.getComboDoubleValue(xMinCombo,timelineField);

			// Mirror of validateMin: rejects a NaN maximum or one below the current minimum.
			if (Double.isNaN(val) || Variant.compare(val, min) < 0) {
				if (showMsg) {
					String smin = ControlUtils.getComboValue(xMinCombo);
					String smax = ControlUtils.getComboValue(xMaxCombo);
					String errorMsg = IdeMessage.get().getMessage("dialogmodelperformance.maxlessthanmin", smax, smin);
					IDEUtils.showMessageDialog(MINING.getInstance(), errorMsg);
				}

				return false;
			}
			return true;
		} catch (Exception x) {
			IDEUtils.showException(x);
			return false;
		}
	}

	/**
	 * Passes the enabled state to every child control, since disabling a JPanel alone leaves its
	 * children usable.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		xStartLabel.setEnabled(enabled);
		xEndLabel.setEnabled(enabled);
		xMinCombo.setEnabled(enabled);
		xMaxCombo.setEnabled(enabled);

		scaleLabel.setEnabled(enabled);
		scaleSlider.setEnabled(enabled);
		keepNullCheck.setEnabled(enabled);
	}

	// ===以下成员变量是用于界面控制的=====

	private boolean updating = false;
}
