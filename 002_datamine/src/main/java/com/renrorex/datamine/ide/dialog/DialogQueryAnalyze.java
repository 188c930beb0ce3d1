/*
 * Lets the user choose whether query data is analyzed now and, if so, whether all rows or only the
 * first N rows are fetched. Pressing OK writes these choices to static ConfigOptions fields. The
 * constructor sizes the window, builds the controls and their listeners, then loads the saved
 * choices over the layout defaults. Listeners keep the fetch controls enabled only while analyzing
 * is selected, and keep the row count enabled only when "top" is also selected. The static
 * analyzeNowSaved carries the last choice into later instances of the dialog.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.IDEConsts;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.RQRadioButton;
import com.renrorex.datamine.ide.control.base.VFlowLayout;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class DialogQueryAnalyze extends RQDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by all instances and starts true, so the first dialog preselects analyzing now.
	 * saveConfig updates it and initValues reads it.
	 */
	private static boolean analyzeNowSaved = true;

	private RQRadioButton radioAnalyzeNow = new RQRadioButton(
			IdeMessage.get().getMessage("dialogqueryanalyze.analyzenow"));
	private RQRadioButton radioNoAnalyze = new RQRadioButton(
			IdeMessage.get().getMessage("dialogqueryanalyze.noanalyze"));
	private RQCheckBox checkNoPrompt = new RQCheckBox(
			IdeMessage.get().getMessage("dialogqueryanalyze.noprompt"));

	private RQRadioButton radioFetchAll = new RQRadioButton(
			IdeMessage.get().getMessage("dialogoptions.analyzetotal"));
	private RQRadioButton radioFetchTop = new RQRadioButton(
			IdeMessage.get().getMessage("dialogoptions.analyzetop"));
	/**
	 * SpinnerNumberModel throws IllegalArgumentException if the saved fetch count is below the
	 * minimum of 1.
	 */
	private JSpinner spinnerFetchCount = new JSpinner(new SpinnerNumberModel(
			ConfigOptions.iFetchCount.intValue(), 1, Integer.MAX_VALUE, 1));
	private RQLabel labelRow = new RQLabel(
			IdeMessage.get().getMessage("dialogoptions.row"));

	public DialogQueryAnalyze() {
		super(IdeMessage.get().getMessage("dialogqueryanalyze.title"), 400,
				210);

		// The window is 500 wide when IDEConsts.LANGUAGE is 1 and 400 otherwise. The height stays
		// at 210.
		boolean isEN = IDEConsts.LANGUAGE == 1;
		int dwidth = isEN ? 500 : 400;
		setSize(dwidth, 210);
		IDEUtils.centerWindow(this);
		// layoutComponents must run first because it builds the button groups and sets defaults,
		// which initValues then overrides.
		layoutComponents();
		initValues();
		resetScaledSize();
	}

	/**
	 * Reads the live radio state, so callers get the user's pick even if it was not saved through
	 * OK.
	 */
	public boolean analyzeField() {
		return radioAnalyzeNow.isSelected();
	}

	private void initValues() {
		(analyzeNowSaved ? radioAnalyzeNow : radioNoAnalyze).setSelected(true);
		if (ConfigOptions.bFetchAll)
			radioFetchAll.setSelected(true);
		else
			radioFetchTop.setSelected(true);
		spinnerFetchCount.setValue(ConfigOptions.iFetchCount);
		// setSelected does not fire action events, so the enabled states are recomputed here
		// instead of by the listeners.
		updateEnabledState();
	}

	/**
	 * Encodes the prompt setting and the analyze choice into one byte. For example, with "no
	 * prompt" ticked and "no analyze" selected, the value is 2.
	 */
	private void saveConfig() {
		boolean isQuery = !checkNoPrompt.isSelected();
		boolean isAnalyze = radioAnalyzeNow.isSelected();
		// 0: ask again next time, 1: always analyze, 2: never analyze
		byte queryType;
		if (isQuery) {
			queryType = 0;
		} else if (isAnalyze) {
			queryType = 1;
		} else {
			queryType = 2;
		}
		analyzeNowSaved = isAnalyze;
		ConfigOptions.iQueryAnalyzeDataType = new Byte(queryType);
		ConfigOptions.bFetchAll = new Boolean(radioFetchAll.isSelected());
		ConfigOptions.iFetchCount = ((Number) spinnerFetchCount.getValue())
				.intValue();
	}

	@Override
	protected boolean okAction(ActionEvent e) {
		saveConfig();
		// Always accepts after saving, because no control can hold an invalid value.
		return true;
	}

	private void updateEnabledState() {
		boolean isAnalyze = radioAnalyzeNow.isSelected();
		radioFetchAll.setEnabled(isAnalyze);
		radioFetchTop.setEnabled(isAnalyze);
		spinnerFetchCount.setEnabled(isAnalyze);
		labelRow.setEnabled(isAnalyze);
		// This runs second and overrides the spinner and label states set above. For example,
		// analyzing with "all" selected leaves both disabled.
		updateFetchEnabled();
	}

	private void updateFetchEnabled() {
		boolean isTop = !radioFetchAll.isSelected()
				&& radioAnalyzeNow.isSelected();
		spinnerFetchCount.setEnabled(isTop);
		labelRow.setEnabled(isTop);
	}

	private void layoutComponents() {
		panelCenter.setLayout(new VFlowLayout(0, true, false));
		panelCenter.add(radioAnalyzeNow);

		JPanel panelFetch = new JPanel(new GridBagLayout());
		// The empty label in the first column sits to the left of the fetch options.
		panelFetch.add(new RQLabel(),
				IDEUtils.getGBC(0, 0, false, false, 20));
		panelFetch.add(radioFetchAll, IDEUtils.getGBC(0, 1));

		JPanel panelFetchTop = new JPanel(new GridBagLayout());
		panelFetchTop.add(radioFetchTop, IDEUtils.getGBC(0, 0, false, false, 0,
				0));
		panelFetchTop.add(spinnerFetchCount, IDEUtils.getGBC(0, 1, false, false,
				3, 0));
		panelFetchTop.add(labelRow, IDEUtils.getGBC(0, 2, false, false, 0, 0));
		panelFetchTop.add(new RQLabel(), IDEUtils.getGBC(0, 3, true, false, 0,
				0));
		panelFetch.add(panelFetchTop, IDEUtils.getGBC(1, 1, true));
		panelCenter.add(panelFetch);

		panelCenter.add(radioNoAnalyze);
		panelSouth.setLayout(new GridBagLayout());
		panelSouth.add(checkNoPrompt, IDEUtils.getGBC(0, 0));
		panelSouth.add(new RQLabel(), IDEUtils.getGBC(0, 1, true));
		panelSouth.add(jBOK, IDEUtils.getGBC(0, 2));
		panelSouth.add(jBCancel, IDEUtils.getGBC(0, 3));

		ButtonGroup bgAnalyze = new ButtonGroup();
		bgAnalyze.add(radioAnalyzeNow);
		bgAnalyze.add(radioNoAnalyze);
		ButtonGroup bgFetch = new ButtonGroup();
		bgFetch.add(radioFetchAll);
		bgFetch.add(radioFetchTop);
		// These are only defaults; initValues replaces them with the saved settings.
		radioAnalyzeNow.setSelected(true);
		radioFetchAll.setSelected(true);

		radioAnalyzeNow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnabledState();
			}
		});
		radioNoAnalyze.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnabledState();
			}
		});
		radioFetchAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateFetchEnabled();
			}
		});
		radioFetchTop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateFetchEnabled();
			}
		});
	}
}
