/*
 * Collects variable-selection settings for a model into a VarSelectParam: a method, best subset or
 * shrinkage; a feature count that is automatic or fixed; and a loss rate. The constructor builds
 * the controls using the ModelConfig's field list and target type. Listeners keep the loss-rate
 * controls enabled only for best subset, and the count spinner enabled only in fixed mode. A
 * caller reads the result with getParam, which reads the controls' current state.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.IDEConsts;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.RQRadioButton;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.param.VarSelectParam;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * 自变量筛选参数设置界面
 * 
 *
 */
public class DialogVarSelectParam extends RQDialog {
	private static final long serialVersionUID = 1L;

	private ModelConfig modelConfig;

	/**
	 * Method codes stored in the combo and handed out by getParam; the *_TEXT strings are only
	 * what the user sees.
	 */
	private final static String BEST_SUBSET = "best_subset";
	private final static String SHRINKAGE = "shrinkage";

	private final static String BEST_SUBSET_TEXT = IdeMessage.get().getMessage(
			"dialogvarselectparam.bestsubset");
	private final static String SHRINKAGE_TEXT = IdeMessage.get().getMessage(
			"dialogvarselectparam.shrinkage");

	private final static String AUTO_TIP = IdeMessage.get().getMessage(
			"dialogvarselectparam.autotip");
	private final static String FIX_TIP = IdeMessage.get().getMessage(
			"dialogvarselectparam.fixtip");
	private final static String LOSS_RATE_TIP = IdeMessage.get().getMessage(
			"dialogvarselectparam.lossratetip");

	private RQLabel methodLabel = new RQLabel(IdeMessage.get().getMessage(
			"dialogvarselectparam.method"));
	private JComboBoxEx methodCombo = new JComboBoxEx();

	private RQLabel featureNumberLabel = new RQLabel(IdeMessage.get()
			.getMessage("dialogvarselectparam.featurenumber"));
	private RQRadioButton featureNumberAutoRadio = new RQRadioButton(
			IdeMessage.get().getMessage("dialogvarselectparam.featurenumberauto"));
	private RQRadioButton featureNumberFixRadio = new RQRadioButton(
			IdeMessage.get().getMessage("dialogvarselectparam.featurenumberfix"));
	private JSpinner featureNumberSpinner;

	private RQLabel lossRateLabel = new RQLabel(IdeMessage.get().getMessage(
			"dialogvarselectparam.lossrate"));
	private JSpinner lossRateSpinner;

	public DialogVarSelectParam(ModelConfig mc) {
		super("", 520, 250);
		modelConfig = mc;
		try {
			// When IDEConsts.LANGUAGE is 1, the width grows from 520 to 620 and the height is
			// kept.
			if (1 == IDEConsts.LANGUAGE) {
				setSize(620, getHeight());
			}

			init();
			resetScaledSize();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * 返回参数设置值
	 * 
	 * @return VarSelectParam
	 */
	public VarSelectParam getParam() {
		VarSelectParam param = new VarSelectParam();
		param.setMethod((String) methodCombo.x_getSelectedItem());

		// Automatic mode is encoded as a feature count of 0; otherwise the spinner value, from 1
		// to the field count, is used.
		if (featureNumberAutoRadio.isSelected()) {
			param.setFeaturesNumber(0);
		} else {
			param.setFeaturesNumber(((Number) featureNumberSpinner.getValue())
					.intValue());
		}

		// Read even when the spinner is disabled for shrinkage, so it then carries the default or
		// last value.
		param.setLossRate(((Number) lossRateSpinner.getValue()).doubleValue());

		return param;
	}

	/**
	 * 初始化界面
	 * 
	 */
	private void init() {
		setTitle(IdeMessage.get().getMessage("dialogvarselectparam.title"));

		ModelMetaData mmd = modelConfig.getModelMetaData();
		int count = mmd.getFieldList().size();
		// The default count is half the field count rounded down, so 7 fields give 3. With fewer
		// than two fields the default 0 is below the minimum 1, and SpinnerNumberModel throws
		// IllegalArgumentException, which the constructor catches and shows.
		int number = count / 2;
		featureNumberSpinner = new JSpinner(new SpinnerNumberModel(number, 1,
				count, 1));

		// The default is 0.02, or 0.10 when DMUtils.isNumberType reports a numeric target type.
		double lossRate = 0.02;
		if (DMUtils.isNumberType(mmd.getTargetType())) {
			lossRate = 0.10;
		}
		// gap is 1e-10, so the loss rate stays strictly between 0 and 1, in steps of 0.01.
		double gap = Math.pow(0.1, 10.0);
		lossRateSpinner = new JSpinner(new SpinnerNumberModel(lossRate, gap,
				1 - gap, 0.01));

		panelCenter.setLayout(new GridBagLayout());
		panelCenter.add(methodLabel, IDEUtils.getGBC(0, 0));
		panelCenter.add(methodCombo, IDEUtils.getGBC(0, 1));
		panelCenter.add(featureNumberLabel, IDEUtils.getGBC(1, 0));
		panelCenter.add(featureNumberAutoRadio, IDEUtils.getGBC(1, 1));
		panelCenter.add(featureNumberFixRadio, IDEUtils.getGBC(1, 2));
		panelCenter.add(featureNumberSpinner, IDEUtils.getGBC(1, 3));
		panelCenter.add(new JPanel(), IDEUtils.getGBC(1, 4, true));
		panelCenter.add(lossRateLabel, IDEUtils.getGBC(2, 0));
		panelCenter.add(lossRateSpinner, IDEUtils.getGBC(2, 1));
		panelCenter.add(new JPanel(), IDEUtils.getGBC(3, 0, false, true));

		Vector<Object> codes = new Vector<Object>();
		codes.add(BEST_SUBSET);
		codes.add(SHRINKAGE);
		Vector<String> disps = new Vector<String>();
		disps.add(BEST_SUBSET_TEXT);
		disps.add(SHRINKAGE_TEXT);
		// Codes and display texts are paired by position; updateLossRateState and getParam compare
		// and return the selected code, not its text.
		methodCombo.x_setData(codes, disps);
		methodCombo.setSelectedIndex(0);

		featureNumberAutoRadio.setToolTipText(AUTO_TIP);
		featureNumberFixRadio.setToolTipText(FIX_TIP);
		featureNumberSpinner.setToolTipText(FIX_TIP);
		lossRateLabel.setToolTipText(LOSS_RATE_TIP);
		lossRateSpinner.setToolTipText(LOSS_RATE_TIP);

		ButtonGroup bg = new ButtonGroup();
		bg.add(featureNumberAutoRadio);
		bg.add(featureNumberFixRadio);
		// The button group keeps just one radio selected, and automatic is the default.
		featureNumberAutoRadio.setSelected(true);

		methodCombo.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				updateLossRateState();
			}

		});

		ActionListener al = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				updateFeatureNumberState();
			}

		};
		featureNumberAutoRadio.addActionListener(al);
		featureNumberFixRadio.addActionListener(al);

		// The listeners were attached after the default selections were set, so these calls bring
		// the enabled states in line once.
		updateLossRateState();
		updateFeatureNumberState();
	}

	private void updateLossRateState() {
		// Best subset enables the loss-rate label and spinner; shrinkage disables both.
		boolean isEnabled = BEST_SUBSET.equals(methodCombo.x_getSelectedItem());
		lossRateLabel.setEnabled(isEnabled);
		lossRateSpinner.setEnabled(isEnabled);
	}

	private void updateFeatureNumberState() {
		// The spinner is enabled only while the fixed radio is selected.
		featureNumberSpinner.setEnabled(!featureNumberAutoRadio.isSelected());
	}
}
