/*
 * Abstract Swing dialog that computes per-target model performance and shows it as metric tables,
 * ROC, lift, recall and accuracy charts for enum targets, or as regression metrics, a
 * standardized-residual scatter and a result-control chart for numeric targets. Subclasses supply
 * the prediction and residual tables through the abstract getters. Opening the dialog starts a
 * thread that runs calcPerformance, which fills the modelPerformances array, one entry per target
 * index, and then calls showPerformance to push the selected entry into the views. Residual X/Y
 * range combos are filled from the residual panel's first reported data range and narrowed by
 * updateResidualChart, with the preventEvents flag muting their listeners while their lists are
 * rewritten.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.RQTabbedPane;
import com.renrorex.datamine.ide.control.base.VFlowLayout;
import com.renrorex.datamine.ide.graph.GraphConsts;
import com.renrorex.datamine.ide.graph.PanelGraphLift;
import com.renrorex.datamine.ide.graph.PanelGraphROC;
import com.renrorex.datamine.ide.graph.PanelGraphRecall;
import com.renrorex.datamine.ide.graph.PanelGraphResidual;
import com.renrorex.datamine.ide.graph.PanelGraphResultControl;
import com.renrorex.datamine.metadata.AccuracySetting;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.ModelPresent;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.impl.ModelPerformanceImpl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.JTextComponent;

public abstract class DialogModelPerformance extends RQDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Source of the model metadata, model presents and cached performance arrays; initSize and
	 * initUI both read it, so it must be set before they run.
	 */
	private PredictConfig predictConfig;
	private JProgressBar progressBar;
	/**
	 * In predict mode results are computed fresh and never written back to the model metadata;
	 * otherwise they are stored on it after calculation.
	 */
	private boolean predictMode;
	/**
	 * One entry per target index; initUI sizes it and replaces null slots so the views can read an
	 * entry before any calculation finishes.
	 */
	private ModelPerformance[] modelPerformances;
	/**
	 * When true, calcPerformance computes nothing and only shows arrays already held by the config
	 * or its metadata.
	 */
	private boolean remoteMode = false;
	private boolean varVisible = true;
	private AccuracySetting accuracySetting;
	/**
	 * Set while combo lists are rewritten programmatically so the range and type combo listeners
	 * return early instead of redrawing or validating half-built lists.
	 */
	private boolean preventEvents = false;
	/**
	 * Shared with fillRangeLists, which fills them with the eleven formatted tick values;
	 * validators read the first and last entries as the full range.
	 */
	private List<String> xValues = new ArrayList<String>();
	private List<String> yValues = new ArrayList<String>();
	/**
	 * Null means the range lists still need filling; the residual panel's setMinAndMax override
	 * fills them only while this is null.
	 */
	private double[] minAndMax = null;

	/**
	 * Owner-dialog variant; varVisible keeps its default true, so the X-variable controls are
	 * always shown.
	 */
	public DialogModelPerformance(Dialog owner, PredictConfig pc, AccuracySetting as, boolean isPredict,
			boolean isRemote) {
		super(owner, IdeMessage.get().getMessage("public.modelperformance"));
		this.predictConfig = pc;
		this.accuracySetting = as;
		this.predictMode = isPredict;
		this.remoteMode = isRemote;
		// initSize and initUI run after the fields are assigned because both read predictConfig,
		// and initUI also reads predictMode and accuracySetting.
		initSize();
		initUI();
	}

	public DialogModelPerformance(PredictConfig pc, AccuracySetting as, boolean isPredict, boolean isRemote) {
		// Delegates with isVarVisible true, so the X-variable panel under the residual chart is
		// shown.
		this(pc, as, isPredict, isRemote, true);
	}

	public DialogModelPerformance(PredictConfig pc, AccuracySetting as, boolean isPredict, boolean isRemote,
			boolean isVarVisible) {
		super(IdeMessage.get().getMessage("public.modelperformance"));
		this.predictConfig = pc;
		this.predictMode = isPredict;
		this.remoteMode = isRemote;
		this.varVisible = isVarVisible;
		this.accuracySetting = as;
		initSize();
		initUI();
	}

	private void initSize() {
		// Target types 1 and 3 get a taller, narrower window than every other type; the size is
		// then rescaled for the display.
		byte targetType = predictConfig.getModelMetaData().getTargetType();
		if (targetType == 1) {
			setSize(620, 720);
		} else if (targetType == 3) {
			setSize(620, 720);
		} else {
			setSize(720, 600);
		}
		resetScaledSize();
		setResizable(true);
	}

	/**
	 * Number of targets calcPerformance loops over; it must not exceed the length initUI gives
	 * modelPerformances.
	 */
	public abstract int getPCount();

	/**
	 * calcPerformance passes 0 for the real performance table and 1 for the prepared one; a null
	 * result for type 0 ends the calculation and closes the dialog.
	 */
	public abstract Table getPTable(int targetIndex, byte residualType) throws Exception;

	/**
	 * May return null, in which case showPerformance falls back to the residual table stored on
	 * the current ModelPerformance.
	 */
	public abstract Table getResidualTable(int targetIndex, String varName, byte residualType) throws Exception;

	/**
	 * Called from the set button after the new spinner values are copied into the accuracy setting
	 * and before the performance is recalculated.
	 */
	public abstract void accuracySettingChanged();

	@Override
	protected void dialogOpened() {
		super.dialogOpened();
		// Calculation runs on its own thread so the dialog can appear with the indeterminate
		// progress bar while performance tables are built.
		Thread t = new Thread() {
			public void run() {
				calcPerformance();
			}
		};
		t.start();
	}

	/**
	 * True only when the variable chosen in xCombo is a known field marked as target; an unknown
	 * name counts as not a target.
	 */
	private boolean isXTarget() {
		String xName = (String) xCombo.getSelectedItem();
		DMField xField = predictConfig.getModelMetaData().getDMField(xName);
		if (xField == null)
			return false;
		else
			return xField.isTarget();
	}

	private boolean isRealPerformance() {
		// Index 0 of mpTypeCombo is the real-performance entry and index 1 the prepared one, in
		// the order initUI lists them.
		return mpTypeCombo.getSelectedIndex() == 0;
	}

	private byte getCurrentResidualType() {
		return residualTypeOf(isRealPerformance());
	}

	// 0 = real performance, 1 = prepared with target as X, 2 = prepared with another variable as X
	private byte residualTypeOf(boolean isReal) {
		// Evaluated before the isReal check, so xCombo is read even when the answer is 0.
		boolean xIsTarget = isXTarget();

		if (isReal) {
			return 0;
		}

		if (!xIsTarget) {
			return 2;
		} else {
			return 1;
		}
	}

	private void calcPerformance() {
		// A ThreadDeath raised while the thread is stopped is swallowed silently; any other
		// exception is shown to the user, and the finally block always stops the indeterminate
		// animation.
		try {
			if (!progressBar.isVisible()) {
				progressBar.setVisible(true);
			}
			// The bar stays visible until the final step, so a failure leaves it shown but no
			// longer animating.
			progressBar.setIndeterminate(true);
			if (!remoteMode) {
				int count = getPCount();
				ModelMetaData mmd = predictConfig.getModelMetaData();
				List<DMField> targetFields = mmd.getTargetFields();
				for (int targetIndex = 0; targetIndex < count; targetIndex++) {
					Table pTable;
					try {
						// A failing table fetch shows the error and closes the dialog with result
						// -1, ending the whole loop rather than skipping this target.
						pTable = getPTable(targetIndex, (byte) 0);
					} catch (Exception e) {
						IDEUtils.showException(e);
						super.closeDialog(-1);
						return;
					}
					// No prediction table means nothing can be measured; the message is shown only
					// outside predict mode, but the dialog closes in both modes.
					if (pTable == null) {
						if (!predictMode) {
							IDEUtils.showMessageDialog(MINING.getInstance(),
									IdeMessage.get().getMessage("panelpredict.nopinmodel"));
						}
						super.closeDialog(-1);
						return;
					}

					// A single-target model uses its only target field for every index; for target
					// type 3 each index is a value of that one field.
					DMField targetField;
					if (mmd.isMultiTarget()) {
						targetField = targetFields.get(targetIndex);
					} else {
						targetField = targetFields.get(0);
					}
					if (predictMode) {
						// Prediction tables are prepared by initPredictPTable before metrics are
						// computed; tables from the model itself are used as they are.
						ModelPerformanceImpl.initPredictPTable(pTable, targetField, targetIndex);
					}
					modelPerformances[targetIndex] = ModelPerformanceImpl.calcModelPerformance(pTable, targetField,
							accuracySetting);
					// The prepared table is fetched outside the inner try, so a failure here
					// reaches the outer catch and is shown without closing the dialog.
					Table p2 = getPTable(targetIndex, (byte) 1);
					ModelPerformance mp2 = ModelPerformanceImpl.calcPreparedModelPerformance(p2, targetField);
					// Only the metrics ending in 1 and the second residual table are taken from
					// the prepared result; the real metrics computed just above stay untouched.
					if (mp2 != null) {
						modelPerformances[targetIndex].setMSE1(mp2.getMSE1());
						modelPerformances[targetIndex].setRMSE1(mp2.getRMSE1());
						modelPerformances[targetIndex].setSquareR1(mp2.getSquareR1());
						modelPerformances[targetIndex].setGINI1(mp2.getGINI1());
						modelPerformances[targetIndex].setMAE1(mp2.getMAE1());
						modelPerformances[targetIndex].setMAPE1(mp2.getMAPE1());
						modelPerformances[targetIndex].setResidualTable1(mp2.getResidualTable1());
					}
				}

				if (!predictMode && !remoteMode) {
					// Saves the fresh results on the metadata so a later non-predict opening can
					// reuse them through initUI when the target count matches.
					predictConfig.getModelMetaData().setModelPerformance(modelPerformances);
				}
			} else {
				if (predictMode) {
					// Remote mode reads precomputed arrays: predict mode from the config itself,
					// model mode from its metadata.
					modelPerformances = predictConfig.getModelPerformance();
				} else {
					modelPerformances = predictConfig.getModelMetaData().getModelPerformance();
				}
			}
			// Shown before the bar is hidden so the user sees the views update while progress is
			// still indicated.
			showPerformance();
			progressBar.setVisible(false);
		} catch (ThreadDeath td) {
		} catch (Exception ex) {
			IDEUtils.showException(ex);
		} finally {
			progressBar.setIndeterminate(false);
		}
	}

	public ModelPerformance[] getModelPerformances() {
		return modelPerformances;
	}

	/**
	 * Pushes the selected target's metrics into the tables and charts; it is called after each
	 * calculation, on target change and on performance-type change.
	 */
	private void showPerformance() {
		ModelMetaData mmd = predictConfig.getModelMetaData();

		int targetIndex;
		// Only a single-target model whose target type is not 3 ignores targetCombo; multi-target
		// models and type 3 use its selected index.
		if (!mmd.isMultiTarget() && mmd.getTargetType() != 3) {
			targetIndex = 0;
		} else {
			targetIndex = targetCombo.getSelectedIndex();
		}

		ModelPerformance mp = modelPerformances[targetIndex];

		try {
			if (mmd.getTargetType() != 1 && mmd.getTargetType() != 3) {
				// Row 0 of the regression table shows either the real metrics or the prepared ones
				// ending in 1, never both at once.
				if (isRealPerformance()) {
					regressionView.data.setValueAt(mp.getSquareR(), 0, 0);
					regressionView.data.setValueAt(mp.getMSE(), 0, 1);
					regressionView.data.setValueAt(mp.getRMSE(), 0, 2);
					regressionView.data.setValueAt(mp.getGINI(), 0, 3);
					regressionView.data.setValueAt(mp.getMAE(), 0, 4);
					regressionView.data.setValueAt(mp.getMAPE(), 0, 5);
				} else {
					final int TRANS_ROW = 0;
					regressionView.data.setValueAt(mp.getSquareR1(), TRANS_ROW, 0);
					regressionView.data.setValueAt(mp.getMSE1(), TRANS_ROW, 1);
					regressionView.data.setValueAt(mp.getRMSE1(), TRANS_ROW, 2);
					regressionView.data.setValueAt(mp.getGINI1(), TRANS_ROW, 3);
					regressionView.data.setValueAt(mp.getMAE1(), TRANS_ROW, 4);
					regressionView.data.setValueAt(mp.getMAPE1(), TRANS_ROW, 5);
				}

				String xName = (String) xCombo.getSelectedItem();
				// The residual type follows both the mpTypeCombo choice and whether the X variable
				// is a target, per residualTypeOf.
				Table residualTable = getResidualTable(targetIndex, xName, getCurrentResidualType());

				if (residualTable == null) {
					if (isRealPerformance()) {
						residualTable = modelPerformances[targetIndex].getResidualTable();
					} else {
						residualTable = modelPerformances[targetIndex].getResidualTable1();
					}
				}
				// The RMSE is read back from column 2 of the regression table, so the metric row
				// must be written before this call.
				residualPanel.setData(residualTable, getRegressionRmse());
				resultControlPanel.setData(mp.getResultControlTable());
			} else {
				// Enum targets: accuracy rows, ROC, lift and recall curves and the GINI, AUC and
				// KS cells all come from the one ModelPerformance.
				showAccuracyTable(mp.getAccuTable());
				rocPanel.setData(mp.getRocTable());
				liftPanel.setData(mp.getLiftAndRecallTable());
				recallPanel.setData(mp.getLiftAndRecallTable());
				binaryView.data.setValueAt(mp.getGINI(), 0, 0);
				binaryView.data.setValueAt(mp.getAUC(), 0, 1);
				binaryView.data.setValueAt(mp.getKS(), 0, 2);

				// Target type 1 also shows the suggested threshold and quantile from the matching
				// model present; a missing present or a null value hides the whole panel.
				if (mmd.getTargetType() == 1) {
					ModelPresent[] mts = predictConfig.getModelPresents();
					if (mts != null && mts.length > targetIndex) {
						ModelPresent mt = mts[targetIndex];
						if (mt != null) {
							String st = mt.getSuggestThreshold();
							String sq = mt.getSuggestQuantile();
							if (st == null || sq == null) {
								classOptionPanel.setVisible(false);
							} else {
								// Each value is cut to its first eight characters, for example
								// "0.123456789" becomes "0.123456".
								if (st.length() > 8) {
									st = st.substring(0, 8);
								}
								if (sq.length() > 8) {
									sq = sq.substring(0, 8);
								}
								stLabel.setText(IdeMessage.get().getMessage("dialogmodelperformance.st") + st);
								sqLabel.setText(IdeMessage.get().getMessage("dialogmodelperformance.sq") + sq);
							}
						} else {
							classOptionPanel.setVisible(false);
						}
					}
				}
			}
			this.repaint();
		} catch (Throwable t) {
			// Any Throwable during display, including an out-of-range target index, is logged
			// through DMUtils.error rather than shown.
			DMUtils.error(t);
		}
	}

	private double getRegressionRmse() {
		// Returns 0 while the cell still holds the "-" placeholder added in initUI or any other
		// non-number.
		Object tmp = regressionView.data.getValueAt(0, 2);
		if (tmp != null && tmp instanceof Number) {
			return ((Number) tmp).doubleValue();
		}
		return 0d;
	}

	/**
	 * Resets the residual range controls so the next data range reported by the residual panel
	 * refills them.
	 */
	private void clearXYLists() {
		// Clearing minAndMax re-arms the residual panel's setMinAndMax override, which fills the
		// lists only while it is null.
		minAndMax = null;
		xMinCombo.setEnabled(false);
		xMaxCombo.setEnabled(false);
		yMinCombo.setEnabled(false);
		yMaxCombo.setEnabled(false);

		// The previous flag is restored rather than cleared so a caller that already muted events
		// stays muted.
		final boolean oldPreventState = preventEvents;
		try {
			preventEvents = true;

			xMinCombo.setListData(new ArrayList<String>());
			xMaxCombo.setListData(new ArrayList<String>());

			yMinCombo.setListData(new ArrayList<String>());
			yMaxCombo.setListData(new ArrayList<String>());
		} finally {
			preventEvents = oldPreventState;
		}
	}

	/**
	 * Splits min..max into COUNT equal steps, keeps all eleven formatted ticks in rtList and fills
	 * the min combo with the lower ticks and the max combo with the upper ones. For min 0 and max
	 * 10 the gap is 1, rtList is 0,1,...,10, the min combo gets 0 to 8 and the max combo gets 1 to
	 * 10 with 10 selected.
	 */
	private void fillRangeLists(final double min, final double max, List<String> rtList, JComboBoxEx jCBMin,
			JComboBoxEx jCBMax) {
		try {
			preventEvents = true;
			rtList.clear();
			jCBMin.setEnabled(true);
			jCBMax.setEnabled(true);
			// Ticks are formatted with "#.###", so values such as 0.33333 appear as 0.333 in both
			// the lists and any later filter expression.
			final int COUNT = 10;
			final double gap = (max - min) / COUNT;
			for (int i = 0; i < COUNT; i++) {
				double x = min + (i) * gap;
				String sVal = Variant.format(Double.valueOf(x), "#.###");
				rtList.add(sVal);
			}
			rtList.add(Variant.format(Double.valueOf(max), "#.###"));
			List<String> minList = new ArrayList<String>();
			List<String> maxList = new ArrayList<String>();
			for (int i = 0; i < COUNT + 1; i++) {
				if (i < COUNT - 1) {
					minList.add(rtList.get(i));
				}
				if (i > 0) {
					maxList.add(rtList.get(i));
				}
			}
			jCBMin.setListData(minList);
			jCBMax.setListData(maxList);
			jCBMax.setSelectedIndex(maxList.size() - 1);
		} finally {
			// Unlike clearXYLists, this always clears the flag afterwards instead of restoring its
			// earlier value.
			preventEvents = false;
		}
	}

	/**
	 * Narrows the range lists around the current selections and redraws the residual scatter
	 * limited to the chosen X and Y window.
	 */
	private void updateResidualChart() {
		try {
			// Muting events keeps the setListData and setSelectedItem calls below from triggering
			// this method again through the combo listeners.
			preventEvents = true;
			if (!xValues.isEmpty()) {
				double xMin = ControlUtils.getComboDoubleValue(xMinCombo);
				double xMax = ControlUtils.getComboDoubleValue(xMaxCombo);

				List<String> xMinList = new ArrayList<String>();
				List<String> xMaxList = new ArrayList<String>();

				// Min choices keep ticks below the current max and max choices keep ticks above
				// the current min; with ticks 0..10, min 2 and max 7 the min list becomes 0 to 6
				// and the max list 3 to 10.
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

				// The current values are reselected in the same "#.###" form the lists use so they
				// match an existing entry.
				xMinCombo.setSelectedItem(Variant.format(Double.valueOf(xMin), "#.###"));
				xMaxCombo.setSelectedItem(Variant.format(Double.valueOf(xMax), "#.###"));
			}

			if (!yValues.isEmpty()) {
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

				yMinCombo.setSelectedItem(Variant.format(Double.valueOf(yMin), "#.###"));
				yMaxCombo.setSelectedItem(Variant.format(Double.valueOf(yMax), "#.###"));
			}

			String xName = (String) xCombo.getSelectedItem();
			int targetIndex = targetCombo.getSelectedIndex();
			if (targetIndex < 0) {
				targetIndex = 0;
			}
			Table data;
			// Index 0 of xCombo, or no selection, uses the residual table stored on the
			// ModelPerformance; any later variable asks the subclass for its residual table.
			if (xCombo.getSelectedIndex() <= 0) {
				if (isRealPerformance()) {
					data = modelPerformances[targetIndex].getResidualTable();
				} else {
					data = modelPerformances[targetIndex].getResidualTable1();
				}
			} else {
				try {
					data = getResidualTable(targetIndex, xName, getCurrentResidualType());
				} catch (Exception e) {
					IDEUtils.showException(e);
					// The finally block still clears preventEvents on this early return.
					return;
				}
			}

			// Filtering is skipped until both range lists hold values, so an empty range never
			// deletes points.
			if (data != null && !xValues.isEmpty() && !yValues.isEmpty()) {
				// The stored table is cloned so deleting out-of-range rows never changes the table
				// kept on the ModelPerformance.
				Table cloneData = DMUtils.cloneTable(data);
				String xMinValue = (String) xMinCombo.getSelectedItem();
				String xMaxValue = (String) xMaxCombo.getSelectedItem();
				String yMinValue = (String) yMinCombo.getSelectedItem();
				String yMaxValue = (String) yMaxCombo.getSelectedItem();

				// drop the points that lie outside the selected X/Y range
				Sequence delPos = (Sequence) cloneData.pselect(new Expression(
						"#1<" + xMinValue + " || #1>" + xMaxValue + " || #2<" + yMinValue + " || #2>" + yMaxValue),
						"a", new Context());
				// Rows are deleted only when the selection found at least one position outside the
				// window.
				if (delPos != null && delPos.length() > 0) {
					cloneData.delete(delPos, null);
				}
				data = cloneData;
			}
			// The chart always gets the current RMSE from the regression table alongside the data.
			residualPanel.setData(data, getRegressionRmse());
			residualPanel.repaint();
		} catch (Exception e) {
			IDEUtils.showException(e);
		} finally {
			preventEvents = false;
		}
	}

	private void showAccuracyTable(Table accuracyTable) {
		// Rows and selection are cleared first, so a null or empty table leaves an empty accuracy
		// view.
		accuracyView.removeAllRows();
		accuracyView.clearSelection();
		if (accuracyTable == null || accuracyTable.length() == 0) {
			return;
		}
		int len = accuracyTable.length();
		// Table records are numbered from 1, so the loop runs 1..len while the view rows are added
		// in the same order.
		for (int i = 1; i <= len; i++) {
			BaseRecord r = accuracyTable.getRecord(i);
			accuracyView.addRow(r.getFieldValues());
		}
		int cc = accuracyView.getColumnCount();
		for (int col = 0; col < cc; col++) {
			// Columns become read-only and use the unformatted number renderer, which formats
			// through ControlUtils.
			accuracyView.setColumnEditable(col, false);
			accuracyView.getColumn(col).setCellRenderer(new OwnedNumberCellRenderer());
		}
	}

	/**
	 * Builds the layout for the target type, sizes the performance array and wires every listener;
	 * it runs once from a constructor before the dialog opens.
	 */
	private void initUI() {
		ModelMetaData mmd = predictConfig.getModelMetaData();
		byte targetType = mmd.getTargetType();
		List<DMField> targetFields = mmd.getTargetFields();
		// Stays 1 for a single-target model whose type is not 3.
		int targetCount = 1;

		// More than one target field makes the dialog multi-target and adds the target selector.
		boolean isMultiTarget = targetFields.size() > 1;
		// Type 3 lists the distinct values of the first target field as the choices, with the
		// count taken from DMUtils.getTargetCount.
		if (targetType == 3) {
			DMField targetField = targetFields.get(0);
			Sequence vals = DMUtils.getFieldValues(targetField);
			targetCount = DMUtils.getTargetCount(mmd);
			String[] targetNames = new String[vals.length()];
			for (int i = 1; i <= targetNames.length; i++) {
				targetNames[i - 1] = String.valueOf(vals.get(i));
			}
			targetCombo.setListData(targetNames);
		} else if (isMultiTarget) {
			// The label text is switched to the target-variable message because the choices here
			// are field names, not values.
			targetLabel.setText(IdeMessage.get().getMessage("public.targetvar"));
			targetCount = targetFields.size();
			List<String> targetNames = new ArrayList<String>();
			for (DMField field : targetFields) {
				targetNames.add(field.getVarName());
			}
			targetCombo.setListData(targetNames);
		}

		// Predict mode always starts from an empty array; otherwise the metadata's saved array is
		// reused only when its length equals targetCount.
		if (predictMode) {
			modelPerformances = new ModelPerformance[targetCount];
		} else {
			modelPerformances = predictConfig.getModelMetaData().getModelPerformance();
			if (modelPerformances == null || modelPerformances.length != targetCount) {
				modelPerformances = new ModelPerformance[targetCount];
			}
		}
		// Null slots get an empty ModelPerformance so showPerformance and the listeners can read
		// every index before the calculation ends.
		for (int i = 0; i < modelPerformances.length; i++) {
			if (modelPerformances[i] == null) {
				modelPerformances[i] = new ModelPerformance();
			}
		}

		// Without an accuracy setting the spinners keep their configured defaults.
		if (accuracySetting != null) {
			accuracyMinSpinner.setValue(Double.valueOf(accuracySetting.getAccuracyMin().doubleValue()));
			accuracyMaxSpinner.setValue(Double.valueOf(accuracySetting.getAccuracyMax().doubleValue()));
			accuracyCountSpinner.setValue(accuracySetting.getAccuracyCount());
		}
		// The bar stays idle until calcPerformance makes it indeterminate.
		progressBar = new JProgressBar(0, 0, 100);
		progressBar.setStringPainted(false);
		progressBar.setValue(0);
		progressBar.setMinimumSize(new Dimension(1, 20));
		// The dialog only displays results, so the OK button is hidden and disabled and Cancel is
		// relabelled as Close.
		jBOK.setVisible(false);
		jBOK.setEnabled(false);
		jBCancel.setText(IdeMessage.get().getMessage("button.close"));
		JPanel panelNorth = new JPanel(new BorderLayout());
		panelCenter.add(panelNorth, BorderLayout.NORTH);
		panelCenter.add(progressBar, BorderLayout.SOUTH);

		RQTabbedPane tab = new RQTabbedPane();

		// Target type 1 wraps the tabs in a panel with the threshold and quantile labels above
		// them.
		if (targetType == 1) {
			JPanel panelBin = new JPanel(new BorderLayout());
			classOptionPanel.add(stLabel);
			classOptionPanel.add(sqLabel);
			classOptionPanel.setBorder(BorderFactory
					.createTitledBorder(IdeMessage.get().getMessage("dialogmodelperformance.class1option")));
			panelBin.add(classOptionPanel, BorderLayout.NORTH);
			panelBin.add(tab, BorderLayout.CENTER);
			classOptionPanel.setBackground(Color.WHITE);
			panelCenter.add(panelBin, BorderLayout.CENTER);
		} else {
			panelCenter.add(tab, BorderLayout.CENTER);
		}

		JPanel panelAccuracy = new JPanel(new GridBagLayout());
		panelAccuracy.add(minLabel, IDEUtils.getGBC(0, 0));
		panelAccuracy.add(accuracyMinSpinner, IDEUtils.getGBC(0, 1, false, false, 0));
		panelAccuracy.add(maxLabel, IDEUtils.getGBC(0, 2));
		panelAccuracy.add(accuracyMaxSpinner, IDEUtils.getGBC(0, 3, false, false, 0));
		panelAccuracy.add(countLabel, IDEUtils.getGBC(0, 4));
		panelAccuracy.add(accuracyCountSpinner,
				IDEUtils.getGBC(0, 5, false, false, 0));
		panelAccuracy.add(setButton, IDEUtils.getGBC(0, 6));
		panelAccuracy.add(new JPanel(), IDEUtils.getGBC(0, 7, true));
		GridBagConstraints gbc = IDEUtils.getGBC(1, 0, true, true);
		gbc.gridwidth = 8;
		panelAccuracy.add(new JScrollPane(accuracyView), gbc);

		JPanel panelTop = new JPanel(new FlowLayout(FlowLayout.LEFT));
		boolean topVisible = false;
		// The target selector appears only for type 3 or multi-target models; each change redraws
		// from the already computed array without recalculating.
		if (targetType == 3 || isMultiTarget) {
			panelTop.add(targetLabel);
			panelTop.add(targetCombo);
			targetCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					showPerformance();
				}
			});
			topVisible = true;
		}

		// The performance-type combo is shown only when the target was transformed, since only
		// then do real and prepared metrics differ.
		if (DMUtils.isTargetTransfered(predictConfig)) {
			topVisible = true;
			panelTop.add(new RQLabel(IdeMessage.get().getMessage("dialogmodelperformance.mptype")));
			panelTop.add(mpTypeCombo);
		}
		if (topVisible) {
			panelNorth.add(panelTop, BorderLayout.NORTH);
		}

		// The metric table area is 55 scaled pixels high, 93 with several targets, or 95 for a
		// numeric single target that also shows the top selector row.
		int height = 55;
		if (targetCount > 1) {
			height = 93;
		} else if (DMUtils.isNumberType(targetType)) {
			if (topVisible) {
				height = 95;
			} else {
				height = 55;
			}
		}

		panelNorth.setPreferredSize(new Dimension(9999, IDEUtils.getScaledSize(height)));

		// Enum targets get the ROC, lift, recall and accuracy tabs and the GINI, AUC and KS table;
		// other types get the regression table and residual charts.
		if (DMUtils.isEnumType(targetType)) {
			tab.add(GraphConsts.ROC_CURVE, rocPanel);
			tab.add(GraphConsts.LIFT, liftPanel);
			tab.add(GraphConsts.RECALL, recallPanel);
			tab.add(GraphConsts.ACCURACY, panelAccuracy);

			panelNorth.add(new JScrollPane(binaryView), BorderLayout.CENTER);
			for (int i = 0; i < binaryView.getColumnCount(); i++) {
				binaryView.setColumnEditable(i, false);
				binaryView.getColumn(i).setCellRenderer(new OwnedNumberCellRenderer("#.######"));
			}
			// The placeholder row gives showPerformance a row 0 to overwrite.
			binaryView.addRow(new Object[] { "-", "-", "-", "-" });
		} else {
			// Numeric targets: row 0 of the regression table is filled later by showPerformance.
			panelNorth.add(new JScrollPane(regressionView), BorderLayout.CENTER);
			regressionView.addRow(new Object[] { "-", "-", "-", "-" });
			for (int i = 0; i < regressionView.getColumnCount(); i++) {
				regressionView.setColumnEditable(i, false);
				regressionView.getColumn(i).setCellRenderer(new OwnedNumberCellRenderer("#.######"));
			}

			JPanel panelResidual = new JPanel(new BorderLayout());
			panelResidual.add(residualPanel, BorderLayout.CENTER);
			JPanel panelResidualX = new JPanel(new GridBagLayout());
			panelResidualX.add(xLabel, IDEUtils.getGBC(0, 0));
			panelResidualX.add(xCombo, IDEUtils.getGBC(0, 1, false, false, 0));
			panelResidualX.add(new JPanel(), IDEUtils.getGBC(0, 2, true, false, 0));
			panelResidualX.add(
					new RQLabel(IdeMessage.get().getMessage("dialogmodelperformance.xstartval")),
					IDEUtils.getGBC(0, 8, false, false, 3));
			panelResidualX.add(xMinCombo, IDEUtils.getGBC(0, 9, false, false, 3));
			panelResidualX.add(
					new RQLabel(IdeMessage.get().getMessage("dialogmodelperformance.xendval")),
					IDEUtils.getGBC(0, 10, false, false, 3));
			panelResidualX.add(xMaxCombo, IDEUtils.getGBC(0, 11, false, false, 3));
			panelResidualX.add(new JPanel(), IDEUtils.getGBC(0, 15, true, false, 0));

			JPanel panelY = new JPanel(new VFlowLayout());
			panelY.add(new RQLabel(IdeMessage.get().getMessage("dialogmodelperformance.xendval")));
			panelY.add(yMaxCombo);
			panelY.add(new RQLabel(IdeMessage.get().getMessage("dialogmodelperformance.xstartval")));
			panelY.add(yMinCombo);
			panelResidual.add(panelY, BorderLayout.WEST);

			// Entry order sets what isRealPerformance reads: index 0 is real and index 1 is
			// prepared.
			List<String> disps = new ArrayList<String>();
			disps.add(realMpName);
			disps.add(preparedMpName);

			mpTypeCombo.setListData(disps);
			xMinCombo.setEditable(true);
			xMaxCombo.setEditable(true);
			yMinCombo.setEditable(true);
			yMaxCombo.setEditable(true);
			// Each range combo skips its listener while preventEvents is set, rejects values its
			// validator refuses, and otherwise redraws the filtered scatter; the matching input
			// verifier checks typed text the same way.
			xMinCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (preventEvents) {
						return;
					}
					if (!isXMinValid(true)) {
						return;
					}
					updateResidualChart();
				}
			});
			((JTextComponent) xMinCombo.getEditor().getEditorComponent()).setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent input) {
					return isXMinValid(true);
				}
			});
			xMaxCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (preventEvents) {
						return;
					}
					if (!isXMaxValid(true)) {
						return;
					}
					updateResidualChart();
				}
			});
			((JTextComponent) xMaxCombo.getEditor().getEditorComponent()).setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent input) {
					return isXMaxValid(true);
				}
			});
			yMinCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (preventEvents) {
						return;
					}

					if (!isYMinValid(true)) {
						return;
					}

					updateResidualChart();
				}
			});
			((JTextComponent) yMinCombo.getEditor().getEditorComponent()).setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent input) {
					return isYMinValid(true);
				}
			});
			yMaxCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (preventEvents) {
						return;
					}
					if (!isYMaxValid(true)) {
						return;
					}
					updateResidualChart();
				}
			});
			((JTextComponent) yMaxCombo.getEditor().getEditorComponent()).setInputVerifier(new InputVerifier() {
				public boolean verify(JComponent input) {
					return isYMaxValid(true);
				}
			});
			// Switching between real and prepared performance drops the old ranges so the new data
			// range refills them, then redraws.
			mpTypeCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (preventEvents) {
						return;
					}

					clearXYLists();

					showPerformance();
					residualPanel.repaint();
				}
			});

			List<DMField> fieldList = mmd.getFieldList();

			// X choices start with every target field name, so index 0 is the first target,
			// followed by usable non-target fields.
			List<String> fields = new ArrayList<String>();
			for (DMField targetField : targetFields) {
				fields.add(targetField.getVarName());
			}
			ArrayList<String> modelFieldNames = mmd.getModelFieldNames();
			for (DMField field : fieldList) {
				if (field != null && !field.isTarget()) {
					byte dataType = field.getDataType();
					// Only non-target fields with data type 11 or 12 are offered, and only those
					// among the model field names when that list exists.
					if (dataType == 11 || dataType == 12) {
						if (modelFieldNames == null || modelFieldNames.contains(field.getVarName())) {
							fields.add(field.getVarName());
						}
					}
				}
			}
			xCombo.setListData(fields);
			// Changing the X variable loads the matching residual data, clears the ranges so they
			// refill from the new data, and passes the variable name only when it is not the first
			// entry.
			xCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String xName = (String) xCombo.getSelectedItem();
					int targetIndex = targetCombo.getSelectedIndex();
					if (targetIndex < 0) {
						targetIndex = 0;
					}
					Table pData;
					if (xCombo.getSelectedIndex() <= 0) {
						if (isRealPerformance()) {
							pData = modelPerformances[targetIndex].getResidualTable();
						} else {
							pData = modelPerformances[targetIndex].getResidualTable1();
						}
						// The stored table is cloned before handing it to the chart.
						pData = DMUtils.cloneTable(pData);
					} else {
						try {
							pData = getResidualTable(targetIndex, xName, getCurrentResidualType());
						} catch (Exception e1) {
							IDEUtils.showException(e1);
							return;
						}
					}
					String xVar = null;
					if (xCombo.getSelectedIndex() > 0) {
						xVar = xName;
					}

					clearXYLists();
					residualPanel.setData(pData, xVar, getRegressionRmse());
					residualPanel.repaint();
				}
			});
			// With varVisible false the X-variable and X-range controls are built but never added.
			if (varVisible) {
				panelResidual.add(panelResidualX, BorderLayout.SOUTH);
			}
			tab.add(GraphConsts.STANDARDIZED_RESIDUAL, panelResidual);
			tab.add(GraphConsts.RESULT_CONTROL, resultControlPanel);
		}

		// The set button starts disabled and is enabled by any spinner change that differs from
		// the accuracy setting.
		setButton.setEnabled(false);
		ChangeListener pcl = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateSetButtonState();
			}
		};
		accuracyMaxSpinner.addChangeListener(pcl);
		accuracyMinSpinner.addChangeListener(pcl);
		accuracyCountSpinner.addChangeListener(pcl);
		// Applying copies the spinner values into the setting, lets the subclass react, then
		// recalculates directly in this listener before disabling the button again.
		setButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (accuracySetting != null) {
					accuracySetting.setAccuracyMin(getAccuracyMinValue());
					accuracySetting.setAccuracyMax(getAccuracyMaxValue());
					accuracySetting.setAccuracyCount(getAccuracyCountValue());
				}
				accuracySettingChanged();
				calcPerformance();
				setButton.setEnabled(false);
			}
		});
		// All three spinners get the same fixed scaled size of 65 by 28 so the accuracy row does
		// not stretch.
		int w = IDEUtils.getScaledSize(65);
		int h = IDEUtils.getScaledSize(28);
		final Dimension dim = new Dimension(w, h);
		accuracyMinSpinner.setMinimumSize(dim);
		accuracyMinSpinner.setMaximumSize(dim);
		accuracyMinSpinner.setPreferredSize(dim);

		accuracyMaxSpinner.setMinimumSize(dim);
		accuracyMaxSpinner.setMaximumSize(dim);
		accuracyMaxSpinner.setPreferredSize(dim);

		accuracyCountSpinner.setMinimumSize(dim);
		accuracyCountSpinner.setMaximumSize(dim);
		accuracyCountSpinner.setPreferredSize(dim);

		// Enter moves the focus away and back so the spinner commits its text
		KeyAdapter ka = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					try {
						e.consume();
						jBCancel.requestFocusInWindow();
						((JComponent) e.getSource()).requestFocusInWindow();
					} catch (Exception e1) {
					}
				}
			}
		};
		// Failures while reaching the spinner text fields are ignored, leaving those spinners
		// without the Enter handling.
		try {
			accuracyMinSpinner.getEditor().getComponent(0).addKeyListener(ka);
			accuracyMaxSpinner.getEditor().getComponent(0).addKeyListener(ka);
			accuracyCountSpinner.getEditor().getComponent(0).addKeyListener(ka);
		} catch (Exception e) {
		}
		// Starts with the range combos disabled and empty until the residual panel reports its
		// first data range.
		clearXYLists();
	}

	/**
	 * With fewer than two tick values the ranges are not set up yet, so every value is accepted.
	 * Otherwise a non-number or a minimum above the current maximum is rejected, and the message
	 * shows the lowest tick and the current maximum.
	 */
	private boolean isXMinValid(boolean showMsg) {
		if (xValues == null || xValues.size() < 2) {
			return true;
		}
		double val = ControlUtils.getComboDoubleValue(xMinCombo);
		double max = ControlUtils.getComboDoubleValue(xMaxCombo);
		String smin = xValues.get(0);
		double min = Variant.parseNumber(smin).doubleValue();
		if (Double.isNaN(val) || Variant.compare(Double.valueOf(val), Double.valueOf(max)) > 0) {
			if (showMsg) {
				String errorMsg = IdeMessage.get().getMessage("dialogmodelperformance.inputvalidval",
						Double.valueOf(min), Double.valueOf(max));
				IDEUtils.showMessageDialog(this, errorMsg);
			}
			return false;
		}
		return true;
	}

	/**
	 * A non-number or a maximum below the current minimum is rejected; the message shows the
	 * current minimum and the highest tick.
	 */
	private boolean isXMaxValid(boolean showMsg) {
		if (xValues == null || xValues.size() < 2) {
			return true;
		}
		double val = ControlUtils.getComboDoubleValue(xMaxCombo);
		double min = ControlUtils.getComboDoubleValue(xMinCombo);
		String smax = xValues.get(xValues.size() - 1);
		double max = Variant.parseNumber(smax).doubleValue();
		if (Double.isNaN(val) || Variant.compare(Double.valueOf(val), Double.valueOf(min)) < 0) {
			if (showMsg) {
				String errorMsg = IdeMessage.get().getMessage("dialogmodelperformance.inputvalidval",
						Double.valueOf(min), Double.valueOf(max));
				IDEUtils.showMessageDialog(this, errorMsg);
			}
			return false;
		}
		return true;
	}

	/**
	 * Same rule as isXMinValid applied to the Y range combos and yValues.
	 */
	private boolean isYMinValid(boolean showMsg) {
		if (yValues == null || yValues.size() < 2) {
			return true;
		}
		double val = ControlUtils.getComboDoubleValue(yMinCombo);
		double max = ControlUtils.getComboDoubleValue(yMaxCombo);
		String smin = yValues.get(0);
		double min = Variant.parseNumber(smin).doubleValue();
		if (Double.isNaN(val) || Variant.compare(Double.valueOf(val), Double.valueOf(max)) > 0) {
			if (showMsg) {
				String errorMsg = IdeMessage.get().getMessage("dialogmodelperformance.inputvalidval",
						Double.valueOf(min), Double.valueOf(max));
				IDEUtils.showMessageDialog(this, errorMsg);
			}
			return false;
		}
		return true;
	}

	/**
	 * Same rule as isXMaxValid applied to the Y range combos and yValues.
	 */
	private boolean isYMaxValid(boolean showMsg) {
		if (yValues == null || yValues.size() < 2) {
			return true;
		}
		double val = ControlUtils.getComboDoubleValue(yMaxCombo);
		double min = ControlUtils.getComboDoubleValue(yMinCombo);
		String smax = yValues.get(yValues.size() - 1);
		double max = Variant.parseNumber(smax).doubleValue();
		if (Double.isNaN(val) || Variant.compare(Double.valueOf(val), Double.valueOf(min)) < 0) {
			if (showMsg) {
				String errorMsg = IdeMessage.get().getMessage("dialogmodelperformance.inputvalidval",
						Double.valueOf(min), Double.valueOf(max));
				IDEUtils.showMessageDialog(this, errorMsg);
			}
			return false;
		}
		return true;
	}

	/**
	 * Only ever enables the button; it is disabled again by the set action, so reverting a spinner
	 * to its old value leaves it enabled.
	 */
	private void updateSetButtonState() {
		if (!setButton.isEnabled() && (getAccuracyMinValue() != accuracySetting.getAccuracyMin().floatValue()
				|| getAccuracyMaxValue() != accuracySetting.getAccuracyMax().floatValue()
				|| getAccuracyCountValue() != accuracySetting.getAccuracyCount().intValue())) {
			setButton.setEnabled(true);
		}
	}

	/**
	 * Spinner values are compared as floats against the setting's float values, so the set
	 * button's change check uses the same precision.
	 */
	private float getAccuracyMinValue() {
		return ((Number) accuracyMinSpinner.getValue()).floatValue();
	}

	private float getAccuracyMaxValue() {
		return ((Number) accuracyMaxSpinner.getValue()).floatValue();
	}

	private int getAccuracyCountValue() {
		return ((Integer) accuracyCountSpinner.getValue()).intValue();
	}

	/**
	 * Centers the cell text and formats it with the given pattern, or through ControlUtils when no
	 * pattern is set.
	 */
	class NumberCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		private String format = null;

		public NumberCellRenderer() {
		}

		public NumberCellRenderer(String format) {
			this.format = format;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel) {
				((JLabel) c).setHorizontalAlignment(JLabel.CENTER);
				if (StringUtils.isValidString(format)) {
					((JLabel) c).setText(Variant.format(value, format));
				} else {
					((JLabel) c).setText(ControlUtils.format(null, value));
				}
			}
			// Colors are fixed black on white, so selected or focused cells look the same as the
			// rest.
			c.setForeground(Color.BLACK);
			c.setBackground(Color.WHITE);
			return c;
		}
	}

	/**
	 * Same rendering as NumberCellRenderer; it also keeps a reference to the enclosing dialog in
	 * owner.
	 */
	class OwnedNumberCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;
		private String format = null;
		final DialogModelPerformance owner;

		public OwnedNumberCellRenderer() {
			super();
			this.owner = DialogModelPerformance.this;
		}

		public OwnedNumberCellRenderer(String format) {
			super();
			this.owner = DialogModelPerformance.this;
			this.format = format;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (c instanceof JLabel) {
				((JLabel) c).setHorizontalAlignment(JLabel.CENTER);
				if (StringUtils.isValidString(format)) {
					((JLabel) c).setText(Variant.format(value, format));
				} else {
					((JLabel) c).setText(ControlUtils.format(null, value));
				}
			}
			c.setForeground(Color.BLACK);
			c.setBackground(Color.WHITE);
			return c;
		}
	}

	private PanelGraphROC rocPanel = new PanelGraphROC();
	private PanelGraphLift liftPanel = new PanelGraphLift();
	private PanelGraphRecall recallPanel = new PanelGraphRecall();
	/**
	 * Residual scatter whose overrides tie it to the dialog's range combos: it reports its data
	 * range into them and reads its visible window back from them.
	 */
	private PanelGraphResidual residualPanel = new PanelGraphResidual() {
		private static final long serialVersionUID = 1L;

		// the range lists are filled only once, from the first data range reported
		@Override
		protected void setMinAndMax(double[] mm) {
			if (minAndMax == null) {
				minAndMax = mm;
				if (minAndMax != null) {
					fillRangeLists(minAndMax[0], minAndMax[1], xValues, xMinCombo, xMaxCombo);
					fillRangeLists(minAndMax[2], minAndMax[3], yValues, yMinCombo, yMaxCombo);
				}
			}
		}

		// Returns the window as xmin, xmax, ymin, ymax from the four selected combo texts, or null
		// if any of them fails to parse.
		@Override
		public double[] getRect() {
			try {
				Object selectXMin = xMinCombo.getSelectedItem();
				Object selectXMax = xMaxCombo.getSelectedItem();
				Object selectYMin = yMinCombo.getSelectedItem();
				Object selectYMax = yMaxCombo.getSelectedItem();

				double xmin = Variant.parseNumber((String) selectXMin).doubleValue();
				double xmax = Variant.parseNumber((String) selectXMax).doubleValue();
				double ymin = Variant.parseNumber((String) selectYMin).doubleValue();
				double ymax = Variant.parseNumber((String) selectYMax).doubleValue();
				return new double[] { xmin, xmax, ymin, ymax };
			} catch (Exception e) {
			}
			return null;
		}
	};
	private final String realMpName = IdeMessage.get().getMessage("dialogmodelperformance.realmp");
	private final String preparedMpName = IdeMessage.get().getMessage("dialogmodelperformance.preparedmp");
	private RQLabel xLabel = new RQLabel(IdeMessage.get().getMessage("dialogmodelperformance.xlabel"));
	private JComboBoxEx xCombo = new JComboBoxEx();
	private PanelGraphResultControl resultControlPanel = new PanelGraphResultControl();
	/**
	 * Cell coordinates in the GINI, AUC and KS table, matching the header order of binaryView.
	 */
	private static final int BIN_ROW = 0;
	private static final int BIN_GINI_COL = 0;
	private static final int BIN_AUC_COL = BIN_GINI_COL + 1;
	private static final int BIN_KS_COL = BIN_AUC_COL + 1;
	private JTableEx binaryView = new JTableEx(new String[] { "GINI", "AUC", "KS" });
	/**
	 * Column indexes matching the header order of regressionView; column 2 holds the RMSE that
	 * getRegressionRmse reads.
	 */
	private static final int SQUARE_R_COL = 0;
	private static final int MSE_COL = SQUARE_R_COL + 1;
	private static final int RMSE_COL = MSE_COL + 1;
	private static final int GINI_COL = RMSE_COL + 1;
	private static final int MAE_COL = GINI_COL + 1;
	private static final int MAPE_COL = MAE_COL + 1;
	private JTableEx regressionView = new JTableEx(new String[] { IdeMessage.get().getMessage("dialogmodelview.r2"), "MSE",
			"RMSE", "GINI", "MAE", "MAPE" });
	private JTableEx accuracyView = new JTableEx(
			new String[] { GraphConsts.THRESHOLD, GraphConsts.ACCURACY, GraphConsts.PRECISION, GraphConsts.RECALL });
	private RQLabel targetLabel = new RQLabel(IdeMessage.get().getMessage("public.targetvalue"));
	private JComboBoxEx targetCombo = new JComboBoxEx();
	private RQLabel minLabel = new RQLabel(IdeMessage.get().getMessage("dialogmodelperformance.labelmin"));
	/**
	 * Accuracy bounds range from 0 to 1 in steps of 0.01, starting from the configured defaults.
	 */
	private JSpinner accuracyMinSpinner = new JSpinner(
			new SpinnerNumberModel(ConfigOptions.fAccuracyMin.floatValue(), 0.0D, 1.0D, 0.01F));
	private RQLabel maxLabel = new RQLabel(IdeMessage.get().getMessage("dialogmodelperformance.labelmax"));
	private JSpinner accuracyMaxSpinner = new JSpinner(
			new SpinnerNumberModel(ConfigOptions.fAccuracyMax.floatValue(), 0.0D, 1.0D, 0.01F));
	private RQLabel countLabel = new RQLabel(IdeMessage.get().getMessage("dialogmodelperformance.labelcount"));
	/**
	 * The accuracy count ranges from 1 to 100 in steps of 1.
	 */
	private JSpinner accuracyCountSpinner = new JSpinner(
			new SpinnerNumberModel(ConfigOptions.iAccuracyCount.intValue(), 1, 100, 1));
	private RQButton setButton = new RQButton(IdeMessage.get().getMessage("dialogmodelperformance.labelset"));
	/**
	 * Editable range combos for the residual scatter; their lists come from fillRangeLists and
	 * their selections drive both the filter and getRect.
	 */
	private JComboBoxEx xMinCombo = new JComboBoxEx();
	private JComboBoxEx xMaxCombo = new JComboBoxEx();
	private JComboBoxEx yMinCombo = new JComboBoxEx();
	private JComboBoxEx yMaxCombo = new JComboBoxEx();
	/**
	 * Chooses real or prepared performance; it is filled only for numeric targets.
	 */
	private JComboBoxEx mpTypeCombo = new JComboBoxEx();
	private final int defaultIndex = 0;
	/**
	 * Holds the suggested threshold and quantile labels side by side; shown only for target type
	 * 1.
	 */
	private JPanel classOptionPanel = new JPanel(new GridLayout(1, 2, 8, 5));
	private RQLabel stLabel = new RQLabel();
	private RQLabel sqLabel = new RQLabel();
}
