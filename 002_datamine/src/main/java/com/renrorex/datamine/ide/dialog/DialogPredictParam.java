/*
 * A dialog that edits the batch prediction settings held in a PredictConfig and in its
 * ModelMetaData: chunk size, the target group count for multi-target models, and label output with
 * a probability threshold for single-target models of target type 1. The constructor runs
 * initLayout, which adds only the controls that fit the model and loads their values from the
 * config. okAction validates the input and writes the values back when the dialog is confirmed.
 * The initializing flag is cleared in a finally block, so the chunk-size listener ignores events
 * fired while the dialog is being built.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.StringUtils;
import com.renrorex.datamine.ide.IDEConsts;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPresent;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * 定义批量预测的参数
 */
public class DialogPredictParam extends RQDialog {
	
	private static final long serialVersionUID = 1L;

	private PredictConfig predictConfig;

	/**
	 * Stays true until the constructor finishes, even if initLayout throws, so the chunk-size
	 * checkbox listener skips events raised during setup.
	 */
	private boolean initializing = true;

	private RQCheckBox chunkSizeCheck = new RQCheckBox(IdeMessage.get().getMessage("dialogmodelparam.chunksize"));

	/**
	 * Default 10000, minimum 1, step 10; its value is saved only while chunkSizeCheck is selected.
	 */
	private JSpinner chunkSizeSpinner = new JSpinner(new SpinnerNumberModel(10000, 1, Integer.MAX_VALUE, 10));

	private RQLabel multiTargetLabel = new RQLabel(IdeMessage.get().getMessage("dialogoptions.multitargetcount"));

	/**
	 * Range 2 to 100; initLayout later overwrites the initial ConfigOptions value with the
	 * config's target group number.
	 */
	private JSpinner targetGroupSpinner = new JSpinner(new SpinnerNumberModel(ConfigOptions.iTargetGroupNumber.intValue(), 2, 100, 1));

	private RQCheckBox outputLabelCheck = new RQCheckBox(IdeMessage.get().getMessage("panelpredictbatch.outputlabel")); //标签输出

	private RQLabel thresholdLabel = new RQLabel(IdeMessage.get().getMessage("panelpredictparam.tpt"));

	private JTextField thresholdField = new JTextField();
	
	private RQButton suggestButton = new RQButton(IdeMessage.get().getMessage("panelpredictparam.usest")); //推荐阈值
	
	private RQLabel suggestLabel = new RQLabel();
	
	/**
	 * Layout errors are shown to the user rather than thrown, so the dialog object still exists
	 * but may be only partly built.
	 */
	public DialogPredictParam(PredictConfig pc) {
		super(IdeMessage.get().getMessage("panelpredictbatch.predictparam"), 400, 180);
		this.predictConfig = pc;
		try {
			initLayout();
			resetScaledSize(true, false);
		} catch (Exception e) {
			IDEUtils.showException(e);
			return;
		} finally {
			initializing = false;
		}
	}

	@Override
	protected boolean okAction(ActionEvent e) {
		// With label output off, the threshold is saved as -1, which initLayout reads back as an
		// empty field because it shows only positive thresholds.
		if (outputLabelCheck.isSelected()) {
			String sThreshold = thresholdField.getText();
			if (!StringUtils.isValidString(sThreshold)) {
				IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelpredictparam.inputtppt"));
				return false;
			}
			try {
				double threshold = Double.parseDouble(sThreshold);
				// The bounds are exclusive: "0.5" is accepted, while "0" and "1" are rejected;
				// text that cannot be parsed falls through to the catch below.
				if (threshold <= 0 || threshold >= 1) {
					IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelpredictparam.inputtppttype"));
					return false;
				}

				predictConfig.setThreshold(threshold);
			} catch (Exception ex) {
				IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelpredictparam.inputtppttype"));
				return false;
			}
		} else
			predictConfig.setThreshold(-1);

		ModelMetaData mmd = predictConfig.getModelMetaData();
		// An unchecked box saves 0, which initLayout treats as "no chunking" the next time the
		// dialog opens.
		if (chunkSizeCheck.isSelected()) {
			int n = ((Number) chunkSizeSpinner.getValue()).intValue();
			mmd.setChunkSize(n);
		} else {
			mmd.setChunkSize(0);
		}
		// Saved even for single-target models, whose layout has no spinner, so the value loaded
		// from the config is written back unchanged.
		int n = ((Number) targetGroupSpinner.getValue()).intValue();
		predictConfig.setTargetGroupNumber(n);
		return true;
	}

	private void updateChunkSizeEnabled() {
		chunkSizeSpinner.setEnabled(chunkSizeCheck.isSelected());
	}

	private void updateThresholdEnabled() {
		boolean isOutputLabel = outputLabelCheck.isSelected();
		thresholdLabel.setEnabled(isOutputLabel);
		thresholdField.setEnabled(isOutputLabel);
		suggestButton.setEnabled(isOutputLabel);
	}

	private void initLayout() {
		panelCenter.setLayout(new GridBagLayout());

		panelCenter.add(chunkSizeCheck, IDEUtils.getGBC(0, 0));
		panelCenter.add(chunkSizeSpinner, IDEUtils.getGBC(0, 1));
		panelCenter.add(new RQLabel(), IDEUtils.getGBC(0, 2, true));

		ModelMetaData mmd = predictConfig.getModelMetaData();
		if (mmd.isMultiTarget()) {
			panelCenter.add(multiTargetLabel, IDEUtils.getGBC(1, 0));
			panelCenter.add(targetGroupSpinner, IDEUtils.getGBC(1, 1));
		} else {
			// Single-target models get a larger dialog, wider when LANGUAGE is 1.
			if (IDEConsts.LANGUAGE == 1) {
				setSize(650, 250);
			} else {
				setSize(550, 250);
			}
			// Threshold options only apply to the target type 1
			if (mmd.getTargetType() == 1) {
				panelCenter.add(outputLabelCheck, IDEUtils.getGBC(1, 0));
				panelCenter.add(thresholdLabel, IDEUtils.getGBC(2, 0));
				panelCenter.add(thresholdField, IDEUtils.getGBC(2, 1));
				panelCenter.add(suggestButton, IDEUtils.getGBC(2, 2));
				panelCenter.add(new JPanel(), IDEUtils.getGBC(2, 3, true));
				GridBagConstraints gbc = IDEUtils.getGBC(3, 0, true);
				gbc.gridwidth = 3;
				panelCenter.add(suggestLabel, gbc);
					// The suggested threshold is cut to 8 characters, so "0.123456789" shows as
					// "0.123456"; when there is none, the suggest button is hidden and disabled.
					String st = predictConfig.getModelPresents()[0].getSuggestThreshold();
					if(StringUtils.isValidString(st)){
						if(st.length()>8){
							st = st.substring(0, 8);
						}
						suggestLabel.setText(IdeMessage.get().getMessage("panelpredictbatch.st") + st);
					}
					else{
						suggestButton.setVisible(false);
						suggestButton.setEnabled(false);
					}
				double threshold = predictConfig.getThreshold();
				outputLabelCheck.setSelected(predictConfig.isOutputLabel());
				// A non-positive threshold, such as the -1 written by okAction, leaves the field
				// empty.
				thresholdField.setText(threshold>0?""+threshold:null);
				outputLabelCheck.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						updateThresholdEnabled();
					}
				});
				suggestButton.addActionListener(new ActionListener(){
					 
					public void actionPerformed(ActionEvent e) {
						ModelPresent[] mps = predictConfig.getModelPresents();
						if (mps != null && mps.length > 0 && mps[0] != null) {
							String st = mps[0].getSuggestThreshold();
							if(StringUtils.isValidString(st)){
								if(st.length()>8){
									st = st.substring(0, 8);
								}
								thresholdField.setText(st);
							}
						}
					}
					
				});
				// Brings the threshold controls in line with the checkbox state just loaded,
				// because setSelected does not fire the action listener.
				updateThresholdEnabled();
			}
		}
		

		// A chunk size of zero or less unchecks the box and leaves the spinner at its default of
		// 10000.
		if (mmd.getChunkSize() <= 0) {
			chunkSizeCheck.setSelected(false);
		} else {
			chunkSizeCheck.setSelected(true);
			chunkSizeSpinner.setValue(mmd.getChunkSize());
		}
		updateChunkSizeEnabled();
		targetGroupSpinner.setValue(predictConfig.getTargetGroupNumber());

		chunkSizeCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (initializing)
					return;
				updateChunkSizeEnabled();
			}
		});
	}
	
	
}
