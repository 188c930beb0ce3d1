/*
 * Shows the model-ensemble results held in a PredictConfig and lets the user copy stored model
 * parameters into a ModelConfig. Each ModelPresent, one per target, feeds two TableSelect tables:
 * models named in its selected list go to the used table, and the rest go to the not-used table. A
 * third table lists candidate models for the target type that the metadata has not chosen.
 * Selecting a row in the used or not-used table fills paramTable through showParams. OK passes the
 * selected names through applyModelParams into the config's ModelParam objects. The updating flag
 * silences row-focus and combo listeners while the code changes tables itself.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.ide.IDEConsts;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.TableSelect;
import com.renrorex.datamine.metadata.DMConsts;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPresent;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.metadata.param.ModelParam;
import com.renrorex.datamine.metadata.param.ModelParamMap;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class DialogModelPresent extends RQDialog {
	private static final long serialVersionUID = 1L;
	private ModelPresent[] modelPresents;
	/**
	 * Starts true so listeners fired while the constructors build the tables do nothing; each
	 * constructor resets it in a finally block, and showPresent and the focus handlers raise it
	 * around their own table changes.
	 */
	private boolean updating = true;
	/**
	 * Set in initUI when there is more than one target field; then the combo's selected index
	 * chooses the ModelPresent, otherwise index 0 is used.
	 */
	private boolean multiTarget = false;
	private static final int DEFAULT_WIDTH = 700;
	private static final int DEFAULT_HEIGHT = 650;

	/**
	 * A null config makes the dialog view-only: the select column is hidden, check values are not
	 * written and applyModelParams returns at once.
	 */
	private ModelConfig modelConfig = null;

	private RQLabel targetLabel = new RQLabel(IdeMessage.get().getMessage("public.targetvalue"));
	private JComboBoxEx targetCombo = new JComboBoxEx();
	private final String usedModelTitle = IdeMessage.get().getMessage("dialogmodelpresent.usedmodel");
	private final String notUsedModelTitle = IdeMessage.get().getMessage("dialogmodelpresent.notusedmodel");
	private final String unselectedModelTitle = IdeMessage.get().getMessage("dialogmodelpresent.unselectedmodel");

	private final String selectTitle = IdeMessage.get().getMessage("public.select");

	/**
	 * Column indices shared by all the tables; CHECK_COLUMN exists only in the two TableSelect
	 * tables, and unselectedModelTable has just column 0.
	 */
	private final int NAME_COLUMN = 0;
	private final int VALUE_COLUMN = 1;
	private final int CHECK_COLUMN = 2;

	/**
	 * 使用了模型集成
	 */
	private TableSelect usedModelTable;
	/**
	 * 未在集成中使用的子模型
	 */
	private TableSelect notUsedModelTable;
	/** 未使用的子模型 */
	private JTableEx unselectedModelTable = new JTableEx(new String[] { unselectedModelTitle });
	/**
	 * The table whose selected row showParams reads; it must be non-null before showPresent runs,
	 * so initUI sets it to usedModelTable before calling showPresent(0).
	 */
	private JTableEx currentTable;
	private JTableEx paramTable = new JTableEx(
			new String[] { IdeMessage.get().getMessage("public.paramname"), IdeMessage.get().getMessage("public.paramvalue") });

	private RQLabel ePerformanceLabel = new RQLabel();
	private JTextField ePerformanceField = new JTextField();
	private final String modelNoteText = IdeMessage.get().getMessage("dialogoptions.modelnote");
	private RQLabel modelNoteLabel = new RQLabel(modelNoteText);

	public DialogModelPresent(Dialog owner, PredictConfig pc) {
		this(owner, pc, null);
	}

	public DialogModelPresent(Dialog owner, PredictConfig pc, ModelConfig mc) {
		super(owner, IdeMessage.get().getMessage("public.modelpresent"), DEFAULT_WIDTH, DEFAULT_HEIGHT);
		try {
			if (IDEConsts.LANGUAGE == 1) {
				setSize(830, DEFAULT_HEIGHT);
				IDEUtils.centerWindow(this);
			}
			this.modelConfig = mc;
			// loadPresents must come before initUI, because initUI ends in showPresent(0), which
			// reads modelPresents.
			loadPresents(pc);
			initUI(pc);
			resetScaledSize();
		} finally {
			updating = false;
		}
	}

	public DialogModelPresent(PredictConfig pc) {
		this(pc, null);
	}

	public DialogModelPresent(PredictConfig pc, ModelConfig mc) {
		// The width grows per case; for example LANGUAGE 1 with target type 3 gives 700 + 100 + 60
		// = 860, and the window is only resized and re-centred when it differs from the default.
		super(IdeMessage.get().getMessage("public.modelpresent"), DEFAULT_WIDTH, DEFAULT_HEIGHT);
		try {
			int width = DEFAULT_WIDTH;
			if (IDEConsts.LANGUAGE == 1) {
				width += 100;
			}

			// 目标类型3：多分类
			if (pc.getModelMetaData().getTargetType() == 3) {
				width += 60;
			}

			if (width != DEFAULT_WIDTH) {
				setSize(width, DEFAULT_HEIGHT);
				IDEUtils.centerWindow(this);
			}

			this.modelConfig = mc;
			loadPresents(pc);
			initUI(pc);

			// OK is usable only when a ModelConfig exists and at least one result row was loaded,
			// and it is hidden when there is no config.
			jBOK.setEnabled((usedModelTable.getRowCount() > 0 || notUsedModelTable.getRowCount() > 0) && mc != null);
			jBOK.setVisible(mc != null);
		} finally {
			updating = false;
		}
	}

	/**
	 * Empty hook that okAction calls after parameters were applied; because it is protected, a
	 * subclass can override it to react.
	 */
	protected void dataChanged() {
	}

	@Override
	protected boolean okAction(ActionEvent e) {
		// Names selected in the used and in the not-used table are both applied. A message is
		// shown only if neither table yields a name, and the method returns false on every path.
		String[] modelNames = usedModelTable.getSelectedNames();
		boolean isSelected = false;
		if (modelNames != null && modelNames.length > 0) {
			for (String modelName : modelNames) {
				applyModelParams(modelName);
			}
			isSelected = true;
		}

		modelNames = notUsedModelTable.getSelectedNames();
		if (modelNames != null && modelNames.length > 0) {
			for (String modelName : modelNames) {
				applyModelParams(modelName);
			}
			isSelected = true;
		}

		if (!isSelected) {
			IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("dialogmodelpresent.selectmodel"));
		} else {
			dataChanged();
		}

		return false;
	}

	/**
	 * Applies the stored parameters of one displayed model to the matching ModelParam of the
	 * config, using the present for the current target.
	 */
	private void applyModelParams(String modelName) {
		if (modelPresents == null || modelPresents.length == 0 || modelConfig == null) {
			return;
		}

		int index = 0;
		if (multiTarget) {
			index = targetCombo.getSelectedIndex();
		}
		ModelPresent mp = modelPresents[index];
		ModelMetaData mmd = modelConfig.getModelMetaData();
		ModelParam[] mps = mmd.getClassModels();
		ModelParam[] regs = mmd.getRegressionModels();
		ModelParam[] multis = mmd.getMultiClassModels();
		List<String> modelNames = mp.getModelNames();
		// The row text maps back to an index in the present's names; if nothing matches, found is
		// -1 and the loop applies nothing.
		int found = findModelIndex(modelNames, modelName);
		for (int i = 0; i < modelNames.size(); i++) {
			// The row text is matched as the stored name would be shown; only the class,
			// regression and multi-class lookups below use the base name, compared case-insensitively.
			if (i == found && StringUtils.isValidString(modelName)) {
				// Only one index can match, so the name is rewritten once. The stripped name, for
				// example "* Abc_2" becoming "Abc", is compared case-insensitively, and within
				// each of the three arrays only the first match is applied.
				modelName = getBaseModelName(modelName);
				for (ModelParam mpClass : mps) {
					if (modelName.equalsIgnoreCase(mpClass.getModelName())) {
						applyParams(mpClass, (Properties) mp.getModelParams().get(i));
						break;
					}
				}

				for (ModelParam mpReg : regs) {
					if (modelName.equalsIgnoreCase(mpReg.getModelName())) {
						applyParams(mpReg, (Properties) mp.getModelParams().get(i));
						break;
					}
				}

				for (ModelParam mpMultiClass : multis) {
					if (modelName.equalsIgnoreCase(mpMultiClass.getModelName())) {
						applyParams(mpMultiClass, (Properties) mp.getModelParams().get(i));
						break;
					}
				}
			}
		}
	}

	/**
	 * Copies only the keys that also appear in field 0 of the model's parameter table.
	 * firstIndexOf below 1 is taken as absent, and a null or empty table copies nothing.
	 */
	private void applyParams(ModelParam mp, Properties setParams) {
		String name;
		Iterator it = setParams.keySet().iterator();
		Table params = ModelParamMap.getModelParamTable(getBaseModelName(mp.getModelName()));
		Sequence seq;
		if (params == null || params.length() == 0) {
			seq = null;
		} else {
			seq = params.fieldValues(0);
		}
		while (it.hasNext()) {
			name = (String) it.next();
			if (seq == null || seq.firstIndexOf(name) < 1) {
				continue;
			}
			String value = (String) setParams.get(name);
			mp.setParam(name, value);
		}

		// After copying, a LassoRegression with a non-empty alpha has cv and max_n_alphas cleared
		// to null.
		if ("LassoRegression".equals(mp.getModelName()) && StringUtils.isValidString(mp.getParam("alpha"))) {
			if (mp.getParam("cv") != null) {
				mp.setParam("cv", null);
			}
			if (mp.getParam("max_n_alphas") != null) {
				mp.setParam("max_n_alphas", null);
			}
		}

		// For ENRegression, a set alpha clears n_alphas, and cv is cleared as well when l1_ratio
		// is also set.
		if ("ENRegression".equals(mp.getModelName()) && StringUtils.isValidString(mp.getParam("alpha"))) {
			if (mp.getParam("n_alphas") != null) {
				mp.setParam("n_alphas", null);
			}
			if (StringUtils.isValidString(mp.getParam("l1_ratio"))) {
				if (mp.getParam("cv") != null) {
					mp.setParam("cv", null);
				}
			}
		}
	}

	private void initUI(PredictConfig pc) {
		ModelMetaData mmd = pc.getModelMetaData();
		byte targetType = mmd.getTargetType();
		String criterion = mmd.getCriterion();
		List<String> cs = DMUtils.getModelCriterions(targetType);
		// A missing criterion, or one not offered for this target type, falls back to the first
		// offered one, which becomes the second column's header; this needs that list to be
		// non-empty.
		if (!StringUtils.isValidString(criterion) || !cs.contains(criterion)) {
			criterion = cs.get(0);
		}

		usedModelTable = new TableSelect(new String[] { usedModelTitle, criterion, selectTitle }, NAME_COLUMN, CHECK_COLUMN, false) {
			private static final long serialVersionUID = 1L;

			// Returns while updating so that refilling or clearing rows does not rebuild the
			// parameter table row by row.
			public void rowfocusChanged(int oldRow, int newRow) {
				if (updating) {
					return;
				}

				showParams();
			}
		};

		notUsedModelTable = new TableSelect(new String[] { notUsedModelTitle, criterion, selectTitle }, NAME_COLUMN, CHECK_COLUMN, false) {
			private static final long serialVersionUID = 1L;

			public void rowfocusChanged(int oldRow, int newRow) {
				if (updating) {
					return;
				}

				showParams();
			}
		};
		unselectedModelTable.setColumnEditable(NAME_COLUMN, false);

		// Each focus handler clears the other tables' selections under updating, so that only one
		// table shows a selection and the cleared tables' listeners stay quiet.
		usedModelTable.addFocusListener(new java.awt.event.FocusListener() {
			public void focusGained(FocusEvent e) {
				try {
					updating = true;
					notUsedModelTable.clearSelection();
					notUsedModelTable.repaint();
					unselectedModelTable.clearSelection();
					unselectedModelTable.repaint();
				} finally {
					updating = false;
				}

				currentTable = usedModelTable;
				showParams();
			}

			public void focusLost(FocusEvent e) {
			}
		});

		notUsedModelTable.addFocusListener(new java.awt.event.FocusListener() {
			public void focusGained(FocusEvent e) {
				try {
					updating = true;
					usedModelTable.clearSelection();
					usedModelTable.repaint();
					unselectedModelTable.clearSelection();
					unselectedModelTable.repaint();
				} finally {
					updating = false;
				}

				currentTable = notUsedModelTable;
				showParams();
			}

			public void focusLost(FocusEvent e) {
			}
		});

		// Unselected models carry no stored parameters, so focusing this table empties paramTable.
		// currentTable keeps its old value, but its selection is now cleared, so a later
		// showParams stops at row < 0.
		unselectedModelTable.addFocusListener(new java.awt.event.FocusListener() {
			public void focusGained(FocusEvent e) {
				try {
					updating = true;
					usedModelTable.clearSelection();
					usedModelTable.repaint();
					notUsedModelTable.clearSelection();
					notUsedModelTable.repaint();
					paramTable.removeAllRows();
					paramTable.clearSelection();
				} finally {
					updating = false;
				}
			}

			public void focusLost(FocusEvent e) {
			}
		});

		if (modelConfig == null) {
			usedModelTable.setColumnVisible(selectTitle, false);
			notUsedModelTable.setColumnVisible(selectTitle, false);
		}

		modelNoteLabel.setForeground(Color.BLUE);
		panelSouth.removeAll();
		panelSouth.setLayout(new GridBagLayout());
		panelSouth.add(modelNoteLabel, IDEUtils.getGBC(0, 0, true));
		panelSouth.add(jBOK, IDEUtils.getGBC(0, 1));
		panelSouth.add(jBCancel, IDEUtils.getGBC(0, 2));

		List<DMField> targetFields = pc.getModelMetaData().getTargetFields();

		JPanel panelUsed = new JPanel(new BorderLayout());
		JPanel panelUsedNorth = new JPanel(new GridBagLayout());
		// Only with several targets is the combo shown; otherwise applyModelParams and showParams
		// always use present 0.
		multiTarget = targetFields.size() > 1;

		if (multiTarget) {
			String[] targetNames = null;
			targetLabel.setText(IdeMessage.get().getMessage("public.targetvar"));
			targetNames = new String[targetFields.size()];
			for (int i = 0; i < targetNames.length; i++) {
				targetNames[i] = targetFields.get(i).getVarName();
			}

			targetCombo.setListData(targetNames);
			if (targetNames.length > 0) {
				targetCombo.setSelectedIndex(0);
			}

			panelUsedNorth.add(targetLabel, IDEUtils.getGBC(0, 0));
			panelUsedNorth.add(targetCombo, IDEUtils.getGBC(0, 1, true));

			// Changing the target rebuilds both result tables from that target's present; any
			// exception is reported in a dialog and not rethrown.
			targetCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (updating) {
						return;
					}

					try {
						showPresent(targetCombo.getSelectedIndex());
					} catch (Exception e1) {
						IDEUtils.showException(e1);
					}
				}
			});
		}

		ePerformanceField.setEditable(false);
		JSplitPane jSPModel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		panelUsedNorth.add(ePerformanceLabel, IDEUtils.getGBC(1, 0));
		panelUsedNorth.add(ePerformanceField, IDEUtils.getGBC(1, 1, true));

		JSplitPane jSPOtherModel = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		jSPOtherModel.setTopComponent(new JScrollPane(notUsedModelTable));
		jSPOtherModel.setBottomComponent(new JScrollPane(unselectedModelTable));
		jSPOtherModel.setDividerLocation(180);
		jSPOtherModel.setOneTouchExpandable(true);

		panelUsed.add(panelUsedNorth, BorderLayout.NORTH);
		panelUsed.add(new JScrollPane(usedModelTable), BorderLayout.CENTER);

		jSPModel.setTopComponent(panelUsed);
		jSPModel.setBottomComponent(jSPOtherModel);
		jSPModel.setDividerLocation(250);
		jSPModel.setOneTouchExpandable(true);

		JSplitPane jSPMain = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		jSPMain.setLeftComponent(jSPModel);
		jSPMain.setRightComponent(new JScrollPane(paramTable));
		// The left pane width starts at 300, gains 100 for LANGUAGE 1 and 60 for target type 3,
		// for example 460, and is then scaled.
		int hl = 300;
		if (IDEConsts.LANGUAGE == 1) {
			hl += 100;
		}

		if (targetType == 3) {
			hl += 60;
		}

		hl = IDEUtils.getScaledSize(hl);
		jSPMain.setDividerLocation(hl);
		jSPMain.setOneTouchExpandable(true);

		panelCenter.add(jSPMain);
		ModelParam[] selectedModels;
		String[] totalModels;
		// The numeric check runs first, so a numeric target always takes the regression lists;
		// type 3 takes the multi-class lists and anything else takes classification.
		if (DMUtils.isNumberType(targetType)) {
			selectedModels = mmd.getRegressionModels();
			totalModels = DMConsts.REG_MODELS;
		} else if (targetType == 3) {
			selectedModels = mmd.getMultiClassModels();
			totalModels = DMConsts.MULTI_CLASS_MODELS;
		} else {
			selectedModels = mmd.getClassModels();
			totalModels = DMConsts.CLASS_MODELS;
		}

		Set<String> selectedModelNames = new HashSet<String>();
		for (ModelParam mp : selectedModels) {
			selectedModelNames.add(mp.getModelName());
		}

		// Membership is tested on the raw name before the "* " marker is added, so additional
		// models are compared correctly.
		for (String name : totalModels) {
			if (!selectedModelNames.contains(name)) {
				int row = unselectedModelTable.addRow();
				if (DMUtils.isAdditionalModel(name)) {
					name = "* " + name;
				}
				unselectedModelTable.data.setValueAt(name, row, 0);
			}
		}

		unselectedModelTable.clearSelection();

		jBOK.setText(IdeMessage.get().getMessage("dialogmodelpresent.pastemodel"));
		jBOK.setMnemonic('P');
		jBCancel.setText(IdeMessage.get().getMessage("button.close"));
		usedModelTable.setColumnEditable(NAME_COLUMN, false);
		usedModelTable.setColumnEditable(VALUE_COLUMN, false);
		notUsedModelTable.setColumnEditable(NAME_COLUMN, false);
		notUsedModelTable.setColumnEditable(VALUE_COLUMN, false);
		usedModelTable.getColumn(NAME_COLUMN).setPreferredWidth(IDEUtils.getScaledSize(140));
		notUsedModelTable.getColumn(NAME_COLUMN).setPreferredWidth(IDEUtils.getScaledSize(140));
		usedModelTable.getColumn(VALUE_COLUMN).setPreferredWidth(IDEUtils.getScaledSize(70));
		notUsedModelTable.getColumn(VALUE_COLUMN).setPreferredWidth(IDEUtils.getScaledSize(70));
		paramTable.setColumnEditable(NAME_COLUMN, false);
		paramTable.setColumnEditable(VALUE_COLUMN, false);
		// This runs while updating is still true from the constructor, so the selection triggers
		// no listener; showPresent then rebuilds the rows.
		usedModelTable.selectRow(0);
		currentTable = usedModelTable;
		showPresent(0);
		notUsedModelTable.clearSelection();
	}

	private void loadPresents(PredictConfig pc) {
		modelPresents = pc.getModelPresents();
		ePerformanceLabel.setText(IdeMessage.get().getMessage("dialogmodelpresent.labelep"));
	}

	/**
	 * Clears both result tables first, so an out-of-range index or a null present leaves them
	 * empty.
	 */
	private void showPresent(int index) {
		usedModelTable.removeAllRows();
		usedModelTable.clearSelection();
		notUsedModelTable.removeAllRows();
		notUsedModelTable.clearSelection();
		if (modelPresents == null || modelPresents.length <= index) {
			return;
		}

		ModelPresent mp = modelPresents[index];
		if (mp == null) {
			return;
		}

		String ensemblePerformance = mp.getEnsemblePerformance();
		// Keeps at most six digits after the last point, for example "0.123456789" becomes
		// "0.123456"; shorter strings are left unchanged.
		int pointIndex = ensemblePerformance.lastIndexOf(".");
		if (pointIndex > -1 && ensemblePerformance.length() > pointIndex + 7) {
			ensemblePerformance = ensemblePerformance.substring(0, pointIndex + 7);
		}
		ePerformanceField.setText(ensemblePerformance);
		List<String> selectedModels = mp.getSelectedModels();
		List<String> modelNames = mp.getModelNames();
		List<String> modelIndicators = mp.getModelIndicators();

		try {
			updating = true;
			if (modelNames != null) {
				String modelName, indicator, dispName;
				for (int i = 0; i < modelNames.size(); i++) {
					modelName = modelNames.get(i);
					dispName = DMUtils.getDispModelName(modelName);
					indicator = "";
					// A missing indicator for position i shows as an empty string and is trimmed
					// the same way.
					if (modelIndicators != null && modelIndicators.size() > i) {
						indicator = modelIndicators.get(i);
					}

					pointIndex = indicator.lastIndexOf(".");
					if (pointIndex > -1 && indicator.length() > pointIndex + 7) {
						indicator = indicator.substring(0, pointIndex + 7);
					}

					if (selectedModels.contains(modelName)) {
						addModelRow(usedModelTable, dispName, indicator, true);
					} else {
						addModelRow(notUsedModelTable, dispName, indicator, false);
					}
				}
			}

			// With a config, every row of the current table is selected before row 0 is picked.
			// showParams then runs once, after updating is cleared.
			if (modelConfig != null) {
				currentTable.selectAll();
			}
			if (currentTable.getRowCount() > 0) {
				currentTable.selectRow(0);
			}
		} finally {
			updating = false;
		}

		showParams();
	}

	/**
	 * The "* " marker added here must be the same one that findModelIndex rebuilds and
	 * getBaseModelName strips, or rows stop mapping back to stored names.
	 */
	private void addModelRow(JTableEx jTable, String dispName, String indicator, boolean selected) {
		int row = jTable.addRow();
		if (DMUtils.isAdditionalModel(dispName)) {
			dispName = "* " + dispName;
		}
		jTable.data.setValueAt(dispName, row, NAME_COLUMN);
		jTable.data.setValueAt(indicator, row, VALUE_COLUMN);
		// Check values are only written when a config exists, matching the select column that is
		// hidden otherwise.
		if (modelConfig != null) {
			jTable.data.setValueAt(selected, row, CHECK_COLUMN);
		}
	}

	/**
	 * Lists every parameter name from field 0 of the model's parameter table, for records 1 to
	 * length, with the stored property value or null when the key is not stored. It stops early
	 * when there is no selected row, no present, no table, no stored list or no matching name.
	 */
	private void showParams() {
		paramTable.removeAllRows();
		paramTable.clearSelection();
		int row = currentTable.getSelectedRow();
		if (row < 0) {
			return;
		}

		int index = 0;
		if (multiTarget) {
			index = targetCombo.getSelectedIndex();
		}
		if (modelPresents == null || modelPresents.length <= index) {
			return;
		}

		ModelPresent mp = modelPresents[index];
		if (mp == null) {
			return;
		}

		String modelName = (String) currentTable.data.getValueAt(row, NAME_COLUMN);
		Table params = ModelParamMap.getModelParamTable(getBaseModelName(modelName));
		if (params == null || params.length() == 0) {
			return;
		}
		List<Properties> propList = mp.getModelParams();
		if (propList == null) {
			return;
		}
		// The row text is matched against each of the present's model names as it would be shown.
		int modelIndex = findModelIndex(mp.getModelNames(), modelName);
		if (modelIndex < 0) {
			return;
		}
		// Properties are taken by the same index as the model name, so getModelParams and
		// getModelNames must run parallel.
		Properties props = propList.get(modelIndex);
		Object paramName, paramValue;
		int len = params.length();
		for (int i = 1; i <= len; i++) {
			paramName = params.getRecord(i).getFieldValue(0);
			paramValue = null;
			if (StringUtils.isValidString(paramName)) {
				paramValue = props.getProperty((String) paramName);
			}
			paramTable.addRow(new Object[] { paramName, paramValue });
		}

		if (paramTable.getRowCount() > 0) {
			paramTable.selectRow(0);
		}
	}

	/**
	 * Returns the index of the stored model name whose displayed text equals rowText, or -1.
	 */
	private int findModelIndex(List<String> modelNames, String rowText) {
		if (modelNames == null) {
			return -1;
		}
		for (int i = 0; i < modelNames.size(); i++) {
			String dispName = DMUtils.getDispModelName(modelNames.get(i));
			if (DMUtils.isAdditionalModel(dispName)) {
				dispName = "* " + dispName;
			}
			if (dispName.equals(rowText)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Drops a leading "* " and everything from the last underscore. For example "* Abc_2" gives
	 * "Abc", "Abc" is unchanged, and an invalid string is returned as given.
	 */
	private String getBaseModelName(String modelName) {
		if (!StringUtils.isValidString(modelName)) {
			return modelName;
		}

		if (modelName.substring(0, "* ".length()).equals("* ")) {
			modelName = modelName.substring("* ".length());
		}
		int index = modelName.lastIndexOf("_");
		if (index < 0) {
			return modelName;
		}

		return modelName.substring(0, index);
	}

}
