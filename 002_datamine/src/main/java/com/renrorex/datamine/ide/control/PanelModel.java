package com.renrorex.datamine.ide.control;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.dictionary.Dict;
import com.renrorex.datamine.function.PrepRecord;
import com.renrorex.datamine.function.ReportInfo;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.RemoteMessageThread;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.JListEx;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.RQRadioButton;
import com.renrorex.datamine.ide.dialog.DialogLoadData;
import com.renrorex.datamine.ide.dialog.DialogModelParam;
import com.renrorex.datamine.ide.dialog.DialogModelPerformance;
import com.renrorex.datamine.ide.dialog.DialogModelPresent;
import com.renrorex.datamine.ide.dialog.DialogProgress;
import com.renrorex.datamine.ide.dialog.DialogQueryAnalyze;
import com.renrorex.datamine.ide.dialog.RQDialog;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.DSConfig;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMService;
import com.renrorex.datamine.server.ServerVariables;
import com.renrorex.datamine.server.impl.FieldStatisticsImpl;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Body of a model sheet: the variable table on the left and the statistics, source-data and
 * advice tabs on the right. The field objects in the table are those of the model metadata;
 * saveModelConfig writes the table's cells and order back into them.
 */
public abstract class PanelModel extends JPanel {
	private static final long serialVersionUID = 1L;

	private ModelConfig modelConfig = null;
	private DSConfig dsConfig = null;
	private boolean isMtx = false;
	private boolean isRemote = false;

	private TableDMField fieldTable = new TableDMField() {
		private static final long serialVersionUID = 1L;

		public void rowSelectedChanged(DMField field) {
			// getDMField has already written the check into the field's source flag.
		}

		public void rowTypeChanged(int rowIndex, byte oldType, byte newType) {
			DMField field = getDMField(rowIndex);
			field.setTypeDefined(true);
			clearStatistics(field);
			if (field.isTarget()) {
				clearTargetStatistics();
				refreshPreviewTarget();
			}
			showFieldGraph(field);
		}

		public void rowFormatChanged(int rowIndex, String newFormat) {
			showFieldGraph(getDMField(rowIndex));
		}

		public void showField(DMField field) {
			showFieldGraph(field);
		}

		public void fieldOrderChanged() {
			saveModelConfig();
		}

		public void setDataChanged() {
			isDataChanged();
		}
	};

	private PanelModelPreview preview = new PanelModelPreview() {
		private static final long serialVersionUID = 1L;

		public void reloadSrcData() {
			refreshSrcData();
		}

		public void setDataChanged() {
			isDataChanged();
		}

		public void restatistics(boolean isEnum) {
			DMField field = fieldTable.getSelectedField();
			if (field == null) {
				return;
			}
			// The graph is drawn again with the current category settings.
			field.setGraphStatistics(false);
			field.setGraphData(null);
			if (isEnum) {
				field.getFieldStatistics().clearFieldStatisticsWithTarget();
			}
			statistics(Collections.singletonList(field.getVarName()), ConfigOptions.iMaxRowCount.intValue(), false);
		}

		public void graphTargetChanged() {
			// Statistics against a target hold for that target only.
			clearTargetStatistics();
			DMField field = fieldTable.getSelectedField();
			if (field != null && field.isStatistics()) {
				statistics(Collections.singletonList(field.getVarName()), ConfigOptions.iMaxRowCount.intValue(), false);
			} else {
				showFieldGraph(field);
			}
		}
	};

	private JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(fieldTable), preview);

	public PanelModel() {
		super(new BorderLayout());
		splitPane.setDividerSize(ControlConsts.DIVIDER_SIZE);
		splitPane.setDividerLocation(IDEUtils.getScaledSize(500));
		splitPane.setResizeWeight(0.4);
		add(splitPane, BorderLayout.CENTER);
	}

	/**
	 * Notifies the sheet that the model changed.
	 */
	public abstract void isDataChanged();

	/**
	 * Enables the sheet's menu items again (true) or disables them, and refreshes them.
	 */
	public abstract void setMenuEnabled(boolean b);

	/**
	 * Refreshes the sheet's items that depend on the model file.
	 */
	public abstract void resetModelMenu();

	public void setRemote(boolean isRemote) {
		this.isRemote = isRemote;
	}

	public void setModelConfig(ModelConfig mc, DSConfig dsc, boolean isMtx) {
		this.modelConfig = mc;
		this.dsConfig = dsc;
		this.isMtx = isMtx;
		if (mmd().getFieldList() == null) {
			mmd().setFieldList(createFieldList(mc.getSrcData(), dsc, false));
			DMUtils.initTargetAndIDField(mmd().getFieldList(), mc.getSrcData());
		}
		// The preview needs the config before the table shows its first field.
		refreshPreviewTarget();
		fieldTable.setFieldList(mmd().getFieldList());
		pcfChanged(isPcfFileExists());
	}

	/**
	 * A new model from a data file has no variables yet: one is made of each column of the source
	 * data, as the mtx loading does (setModelConfig gives it the default target). The columns of a
	 * table just made from a file have no types yet: those chosen for the file, else those the data
	 * read as. With allSource every variable is a source one (the time-series sheet), else those of
	 * the chosen columns.
	 */
	static ArrayList<DMField> createFieldList(DMCTable data, DSConfig dsc, boolean allSource) {
		ArrayList<DMField> fields = new ArrayList<DMField>();
		if (data == null) {
			return fields;
		}
		try {
			DMService.detectDataType(data, dsc);
		} catch (Exception e) {
			DMUtils.error(e);
		}
		int count = data.getColumnCount();
		for (int i = 1; i <= count; i++) {
			DMCColumn col = data.getColumn(i);
			DMField field = new DMField();
			field.setVarName(col.getName());
			field.setDataType(col.getType());
			field.setSource(allSource || col.isChoose());
			fields.add(field);
		}
		return fields;
	}

	/**
	 * Writes the table's cells and row order into the field list of the metadata.
	 */
	public void saveModelConfig() {
		if (modelConfig == null) {
			return;
		}
		ArrayList<DMField> fields = fieldTable.getFieldList();
		mmd().setFieldList(fields == null ? new ArrayList<DMField>() : fields);
	}

	public int getSelectedRow() {
		return fieldTable.getSelectedRow();
	}

	public int getRowCount() {
		return fieldTable.getRowCount();
	}

	public boolean isSupporttedTargetType(int row) {
		return DMUtils.isSupporttedTargetType(fieldTable.getDataType(row));
	}

	public int getDividerLocation() {
		return splitPane.getDividerLocation();
	}

	public String getCurrentTargetName() {
		return preview.getCurrentTargetName();
	}

	/**
	 * A model needs a target and another checked variable.
	 */
	public boolean canModeling() {
		if (!hasTarget()) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("panelmodel.settarget"));
			return false;
		}
		return fieldTable.canModeling();
	}

	public boolean canVarSelect() {
		if (!hasTarget()) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("panelmodel.settarget"));
			return false;
		}
		return fieldTable.canVarSelect();
	}

	/////////////////////////////// model file ///////////////////////////////

	private String getPcfPath() {
		return IDEUtils.getDataFilePath(mmd().getModelFile());
	}

	public boolean isPcfFileExists() {
		return modelConfig != null && StringUtils.isValidString(mmd().getModelFile())
				&& new File(getPcfPath()).exists();
	}

	/**
	 * Importance is shown once a model was built or a dictionary gave it.
	 */
	public void pcfChanged(boolean isPcfExists) {
		boolean showImp = isPcfExists || (modelConfig != null && mmd().isModeling());
		fieldTable.setColumnVisible(TableDMField.LABEL_IMP, showImp);
	}

	/**
	 * Called by the modeling dialog's thread with the importance of each variable.
	 */
	public void modelingFinished(final HashMap<String, Double> imp) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fieldTable.setImp(imp);
				saveModelConfig();
				resetModelMenu();
			}
		});
	}

	public void dialogModelPerformance() {
		showPcfDialog(new PcfDialog() {
			RQDialog create(final PredictConfig pc) {
				return new DialogModelPerformance(pc, mmd().getAccuracySetting(), false, isRemote) {
					private static final long serialVersionUID = 1L;

					public int getPCount() {
						return pc.getMPCount();
					}

					public Table getPTable(int targetIndex, byte restoreType) throws Exception {
						return pc.getPTable(targetIndex, restoreType);
					}

					public Table getResidualTable(int targetIndex, String varName, byte restoreType) throws Exception {
						return PanelModel.this.getResidualTable(pc, targetIndex, varName, restoreType);
					}

					public void accuracySettingChanged() {
						PanelModel.this.isDataChanged();
					}
				};
			}
		});
	}

	/** Makes the dialog shown for the predict config of the model file, or null for none. */
	private abstract static class PcfDialog {
		abstract RQDialog create(PredictConfig pc);
	}

	/**
	 * Shows the dialog that dialog makes of the predict config of the model file, if it makes one;
	 * the config's model folder is deleted afterwards.
	 */
	private void showPcfDialog(PcfDialog dialog) {
		PredictConfig pc = null;
		try {
			pc = DMUtils.readPredictConfig(getPcfPath());
			RQDialog d = dialog.create(pc);
			if (d != null) {
				d.setVisible(true);
			}
		} catch (Exception e) {
			IDEUtils.showException(e);
		} finally {
			if (pc != null) {
				pc.deleteModelDir();
			}
		}
	}

	/**
	 * Residuals of the sampled predictions against the variable varName (the prediction itself
	 * for a target).
	 */
	private Table getResidualTable(PredictConfig pc, int targetIndex, String varName, byte restoreType) throws Exception {
		Table pTable = pc.getPTable(targetIndex, restoreType);
		if (pTable.length() > ConfigOptions.iMaxScatterCount) {
			pTable = DMUtils.getSampleTable(pTable, ConfigOptions.iMaxScatterCount);
		}
		boolean xIsTarget = pc.getModelMetaData().isTargetField(varName);
		Table colData = null;
		if (!xIsTarget) {
			Sequence ids = pTable.fieldValues(0);
			if (isRemote) {
				colData = IDEClient.fetchColDataByID(IDEClient.getDefaultServer(), modelConfig.getSrcFilePath(), varName,
						mmd().getFieldList(), ids);
			} else {
				DMField idField = DMUtils.getIDField(mmd().getFieldList(), modelConfig.getSrcData());
				colData = DMUtils.getColByIDs(modelConfig.getSrcData(), varName,
						idField != null ? idField.getVarName() : null, ids);
			}
			if (restoreType == 1) {
				DMUtils.unrestoreCol(colData, pc.getRestorePrepRecord(), 1);
			}
		}
		Table rTable = new Table(new String[] { varName, "Residual" });
		int len = pTable.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord r = pTable.getRecord(i);
			Object py = r.getFieldValue(1);
			Object oy = r.getFieldValue(2);
			Object xVal = xIsTarget ? py : colData.getRecord(i).getFieldValue(1);
			rTable.newLast(new Object[] { xVal, Variant.subtract(oy, py) });
		}
		return rTable;
	}

	public void dialogModelPresent() {
		showPcfDialog(new PcfDialog() {
			RQDialog create(PredictConfig pc) {
				if (pc.getModelPresents() == null || pc.getModelPresents().length == 0) {
					return null;
				}
				return new DialogModelPresent(pc, modelConfig) {
					private static final long serialVersionUID = 1L;

					protected void dataChanged() {
						PanelModel.this.isDataChanged();
					}
				};
			}
		});
	}

	public void exportPdf() {
		exportReport(null, "pdf");
	}

	public void exportPdf(PredictConfig pc) {
		exportReport(pc, "pdf");
	}

	public void exportHtml() {
		exportReport(null, "html");
	}

	public void exportHtml(PredictConfig pc) {
		exportReport(pc, "html");
	}

	/**
	 * Writes the model report of pc, or of the model file when pc is null, as pdf or html.
	 */
	private void exportReport(PredictConfig pc, String ext) {
		boolean readPcf = pc == null;
		try {
			if (readPcf) {
				pc = DMUtils.readPredictConfig(getPcfPath());
			}
			exportReport(pc, getPcfPath(), ext);
		} catch (Exception e) {
			IDEUtils.showException(e);
		} finally {
			if (readPcf && pc != null) {
				pc.deleteModelDir();
			}
		}
	}

	/**
	 * Writes the model report of pc as pdf or html (ext) to a file the user chooses, proposing the
	 * name of filePath with that extension. The prediction sheet uses it too.
	 */
	public static void exportReport(PredictConfig pc, String filePath, String ext) throws Exception {
		PrepRecord pr = pc.getRestorePrepRecord();
		if (pr == null && pc.getTransTables() != null && !pc.getTransTables().isEmpty()) {
			pr = pc.getTransTables().get(0);
		}
		ReportInfo ri = null;
		if (pr != null) {
			ModelMetaData pmmd = pc.getModelMetaData();
			Dict dict = pmmd.getDictionary();
			ri = pr.createReportInfo(dict != null ? dict : new Dict(pmmd, pr.getRecLength()));
		}
		if (ri == null) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("panelmodel.noreport"));
			return;
		}
		File f = selectExportFile(filePath, ext);
		if (f == null) {
			return;
		}
		if ("pdf".equals(ext)) {
			ri.exportPDF(f.getAbsolutePath());
		} else {
			ri.exportHtml(f.getAbsolutePath());
		}
		IDEUtils.showMessageDialog(MINING.getInstance(), msg("sheetmodel.exportfile", f.getAbsolutePath()));
	}

	/**
	 * Asks for the file to export to, proposing the name of filePath with the extension ext; the
	 * extension is added when missing and an existing file is replaced only when confirmed. Null
	 * when cancelled.
	 */
	static File selectExportFile(String filePath, String ext) {
		String name = new File(filePath).getName();
		int index = name.lastIndexOf('.');
		name = (index > 0 ? name.substring(0, index) : name) + "." + ext;
		File f = IDEUtils.dialogSelectFile(ext, ConfigOptions.sLastDirectory, msg("public.export"), name);
		if (f == null) {
			return null;
		}
		if (!f.getName().toLowerCase().endsWith("." + ext)) {
			f = new File(f.getParentFile(), f.getName() + "." + ext);
		}
		if (f.exists() && IDEUtils.showOptionDialog(MINING.getInstance(),
				msg("file.coverexistfile", f.getAbsolutePath()), msg("public.prompt")) != JOptionPane.OK_OPTION) {
			return null;
		}
		return f;
	}

	/////////////////////////////// target ///////////////////////////////

	/**
	 * Asks for the target variables of a new model. False when cancelled or nothing can be a
	 * target.
	 */
	public boolean dialogEditTarget() {
		List<String> names = fieldTable.getSupportTargetNames();
		if (names.isEmpty()) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("panelmodel.notargettype"));
			return false;
		}
		final JListEx list = new JListEx(names.toArray(new String[names.size()]));
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		List<DMField> targets = mmd().getTargetFields();
		if (targets != null) {
			for (DMField target : targets) {
				int index = names.indexOf(target.getVarName());
				if (index > -1) {
					list.addSelectionInterval(index, index);
				}
			}
		}
		RQDialog dialog = new RQDialog(msg("panelmodel.targettitle"), 320, 400) {
			private static final long serialVersionUID = 1L;

			{
				panelCenter.add(new RQLabel(msg("panelmodel.targetprompt")), BorderLayout.NORTH);
				panelCenter.add(new JScrollPane(list), BorderLayout.CENTER);
				resetScaledSize();
			}

			protected boolean okAction(ActionEvent e) {
				List<String> targetNames = new ArrayList<String>();
				for (Object name : list.getSelectedValuesList()) {
					targetNames.add((String) name);
				}
				if (targetNames.isEmpty()) {
					IDEUtils.showMessageDialog(this, msg("panelmodel.settarget"));
					return false;
				}
				return setTargets(targetNames);
			}
		};
		dialog.setVisible(true);
		return dialog.getOption() == JOptionPane.OK_OPTION;
	}

	/**
	 * Shows the targets of the metadata again; without any, the default target is chosen.
	 */
	public void resetTarget() {
		List<DMField> fields = mmd().getFieldList();
		if (fields == null || fields.isEmpty()) {
			return;
		}
		if (!hasTarget()) {
			DMUtils.initTargetAndIDField(fields, modelConfig.getSrcData());
		}
		List<String> names = new ArrayList<String>();
		for (DMField target : mmd().getTargetFields()) {
			names.add(target.getVarName());
		}
		applyTargets(names);
	}

	public void setTargetRow() {
		int row = fieldTable.getSelectedRow();
		if (row < 0 || !isSupporttedTargetType(row)) {
			return;
		}
		setTargets(Collections.singletonList(fieldTable.getDMField(row).getVarName()));
	}

	/**
	 * Makes the named variables the targets. Several targets are refused unless the edition
	 * supports them.
	 */
	private boolean setTargets(List<String> names) {
		if (names.size() > 1 && !DMUtils.isMultiTargetEnabled()) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("lic.nomultimodel"));
			return false;
		}
		applyTargets(names);
		clearTargetStatistics();
		isDataChanged();
		return true;
	}

	private void applyTargets(List<String> names) {
		fieldTable.setTarget(names);
		// A target is always used, so its row is checked.
		for (String name : names) {
			fieldTable.selectTarget(name);
		}
		saveModelConfig();
		refreshPreviewTarget();
		fieldTable.repaint();
		showFieldGraph(fieldTable.getSelectedField());
	}

	private boolean hasTarget() {
		List<DMField> targets = mmd().getTargetFields();
		return targets != null && !targets.isEmpty();
	}

	/**
	 * The target the statistics are computed against: the one chosen in the preview for several
	 * targets, else the first. Null without a target.
	 */
	private DMField getTargetField() {
		if (!hasTarget()) {
			return null;
		}
		DMField field = mmd().getDMField(preview.getCurrentTargetName());
		return field != null && field.isTarget() ? field : mmd().getTargetFields().get(0);
	}

	private void refreshPreviewTarget() {
		boolean hasTarget = hasTarget();
		try {
			preview.setModelConfig(modelConfig, hasTarget ? mmd().getTargetFields().get(0) : null);
		} catch (RuntimeException e) {
			// Without a target the preview's target chooser has nothing to select; the preview
			// keeps the config all the same.
			if (hasTarget) {
				throw e;
			}
		}
	}

	/**
	 * The graphs are drawn against a target, so without one nothing is shown.
	 */
	private void showFieldGraph(DMField field) {
		if (modelConfig == null) {
			return;
		}
		preview.showGraph(hasTarget() ? field : null);
		setMenuEnabled(true);
	}

	/////////////////////////////// variables ///////////////////////////////

	/**
	 * Adds a variable computed by an expression over the other variables.
	 */
	public void addRow() {
		showAddRowDialog(mmd(), new FieldAdder() {
			public boolean add(String name, String exp) throws Exception {
				return addComputeField(name, exp);
			}
		});
	}

	/**
	 * Adds the variable that showAddRowDialog asked for; false keeps the dialog open.
	 */
	interface FieldAdder {
		boolean add(String name, String exp) throws Exception;
	}

	/**
	 * Asks for the name and expression of a new variable of md, which adder adds.
	 */
	static void showAddRowDialog(final ModelMetaData md, final FieldAdder adder) {
		final JTextField nameField = new JTextField();
		final JTextField expField = new JTextField();
		RQDialog dialog = new RQDialog(msg("menu.edit.addrow"), 450, 160) {
			private static final long serialVersionUID = 1L;

			{
				panelCenter.setLayout(new GridBagLayout());
				panelCenter.add(new RQLabel(msg("public.varname")), IDEUtils.getGBC(0, 0));
				panelCenter.add(nameField, IDEUtils.getGBC(0, 1, true));
				panelCenter.add(new RQLabel(msg("panelmodel.expression")), IDEUtils.getGBC(1, 0));
				panelCenter.add(expField, IDEUtils.getGBC(1, 1, true));
				panelCenter.add(new JPanel(), IDEUtils.getGBC(2, 0, false, true));
				resetScaledSize();
			}

			protected boolean okAction(ActionEvent e) {
				String name = nameField.getText().trim();
				String exp = expField.getText().trim();
				if (name.length() == 0 || exp.length() == 0) {
					IDEUtils.showMessageDialog(this, msg("panelmodel.inputvar"));
					return false;
				}
				if (md.getDMField(name) != null) {
					IDEUtils.showMessageDialog(this, msg("panelmodel.varexists", name));
					return false;
				}
				try {
					return adder.add(name, exp);
				} catch (Exception ex) {
					IDEUtils.showException(ex);
					return false;
				}
			}
		};
		dialog.setVisible(true);
	}

	private boolean addComputeField(String name, String exp) throws Exception {
		saveModelConfig();
		DMField field;
		if (isRemote) {
			if (IDEClient.getDefaultServer() == null) {
				IDEUtils.showMessageDialog(MINING.getInstance(), msg("sheetmodel.noserverconfig"));
				return false;
			}
			field = IDEClient.addComputeCol(modelConfig, name, exp, null);
		} else {
			// The derived column is computed in a temporary table; the IDE has no server temp
			// path of its own, so its temp directory serves.
			if (ServerVariables.tempPath == null) {
				ServerVariables.tempPath = IDEUtils.getTmpDir().getAbsolutePath();
			}
			field = DMService.getComputeCol(modelConfig, name, exp, null, null, modelConfig.getMessageHandler());
		}
		if (field == null) {
			return false;
		}
		mmd().getFieldList().add(field);
		if (!isRemote) {
			// A local build reads the added variables from the source data; the column of a
			// deleted variable of that name goes first.
			modelConfig.getSrcData().deleteCol(name);
			DMService.prepareComputeCol(mmd(), modelConfig.getSrcData(), Collections.singletonList(name), null);
		}
		fieldTable.addDMField(field);
		isDataChanged();
		return true;
	}

	/**
	 * Deletes the selected variable; only added (computed) variables that no other one uses can
	 * be deleted.
	 */
	public void deleteRow() throws Exception {
		DMField field = getDeletableField(fieldTable);
		if (field == null) {
			return;
		}
		String name = field.getVarName();
		if (!field.isComputeCol()) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("panelmodel.delsrcvar"));
			return;
		}
		saveModelConfig();
		List<DMField> fields = mmd().getFieldList();
		for (DMField f : fields) {
			if (f != field && f.isComputeCol()
					&& DMService.getUsedCols(fields, Collections.singletonList(f.getVarName())).contains(name)) {
				IDEUtils.showMessageDialog(MINING.getInstance(), msg("panelmodel.varused", name, f.getVarName()));
				return;
			}
		}
		if (IDEUtils.showConfirmDialog(MINING.getInstance(), msg("panelmodel.querydelvar", name),
				msg("menu.edit.removerow"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		fieldTable.deleteSelectedRows();
		if (!isRemote) modelConfig.getSrcData().deleteCol(name);
		saveModelConfig();
		isDataChanged();
	}

	/**
	 * The selected variable of table, for deleteRow; null when none is selected or it is the
	 * target, which cannot be deleted.
	 */
	static DMField getDeletableField(TableDMField table) {
		DMField field = table.getSelectedField();
		if (field != null && field.isTarget()) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("panelmodel.deltarget"));
			return null;
		}
		return field;
	}

	public void moveRowUp() {
		fieldTable.shiftUp();
		saveModelConfig();
		isDataChanged();
	}

	public void moveRowDown() {
		fieldTable.shiftDown();
		saveModelConfig();
		isDataChanged();
	}

	/**
	 * Checks variables by type (the checked types are left out) or by importance.
	 */
	public void fieldFilter() {
		final RQRadioButton typeRadio = new RQRadioButton(msg("panelmodel.filterbytype"));
		final RQRadioButton impRadio = new RQRadioButton(msg("panelmodel.filterbyimp"));
		final RQCheckBox inSelectedCheck = new RQCheckBox(msg("panelmodel.filterinselected"));
		final JSpinner impSpinner = new JSpinner(new SpinnerNumberModel(0.04, 0.0, Double.MAX_VALUE, 0.01));
		final Vector<Object> codes = IDEUtils.getTypeCodes();
		Vector<String> disps = IDEUtils.getTypeDisps();
		final RQCheckBox[] typeChecks = new RQCheckBox[codes.size()];
		final JPanel typePanel = new JPanel(new GridLayout(0, 3));
		// Unary, identity and text variables carry no pattern a model can use.
		List<Byte> defaultTypes = Arrays.asList(Byte.valueOf((byte) 2), Byte.valueOf((byte) 20), Byte.valueOf((byte) 21));
		for (int i = 0; i < typeChecks.length; i++) {
			typeChecks[i] = new RQCheckBox(disps.get(i));
			typeChecks[i].setSelected(defaultTypes.contains(codes.get(i)));
			typePanel.add(typeChecks[i]);
		}
		ButtonGroup bg = new ButtonGroup();
		bg.add(typeRadio);
		bg.add(impRadio);
		typeRadio.setSelected(true);
		// Importance exists only once a model was built or a dictionary gave it.
		impRadio.setEnabled(fieldTable.isColumnVisible(TableDMField.LABEL_IMP));
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (RQCheckBox check : typeChecks) {
					check.setEnabled(typeRadio.isSelected());
				}
				impSpinner.setEnabled(impRadio.isSelected());
			}
		};
		typeRadio.addActionListener(al);
		impRadio.addActionListener(al);
		al.actionPerformed(null);

		RQDialog dialog = new RQDialog(msg("menu.edit.filter"), 450, 300) {
			private static final long serialVersionUID = 1L;

			{
				panelCenter.setLayout(new GridBagLayout());
				panelCenter.add(typeRadio, IDEUtils.getGBC(0, 0, true));
				panelCenter.add(typePanel, IDEUtils.getGBC(1, 0, true, false, 20));
				JPanel impPanel = new JPanel(new GridBagLayout());
				impPanel.add(impRadio, IDEUtils.getGBC(0, 0, false, false, 0));
				impPanel.add(impSpinner, IDEUtils.getGBC(0, 1, true, false, 4));
				panelCenter.add(impPanel, IDEUtils.getGBC(2, 0, true));
				panelCenter.add(inSelectedCheck, IDEUtils.getGBC(3, 0, true));
				panelCenter.add(new JPanel(), IDEUtils.getGBC(4, 0, false, true));
				resetScaledSize();
			}

			protected boolean okAction(ActionEvent e) {
				if (typeRadio.isSelected()) {
					List<Byte> types = new ArrayList<Byte>();
					for (int i = 0; i < typeChecks.length; i++) {
						if (typeChecks[i].isSelected()) {
							types.add((Byte) codes.get(i));
						}
					}
					fieldTable.selectFieldByType(types, inSelectedCheck.isSelected());
				} else {
					fieldTable.selectFieldByImp(((Number) impSpinner.getValue()).doubleValue(), inSelectedCheck.isSelected());
				}
				return true;
			}
		};
		dialog.setVisible(true);
		if (dialog.getOption() == JOptionPane.OK_OPTION) {
			saveModelConfig();
			isDataChanged();
		}
	}

	/**
	 * Checks exactly the named variables (the targets stay), listing them first.
	 */
	public void setSelectedFields(List<String> fieldNames) {
		saveModelConfig();
		try {
			mmd().selectModelFields(new ArrayList<String>(fieldNames));
		} catch (Exception e) {
			IDEUtils.showException(e);
			return;
		}
		fieldTable.setFieldList(mmd().getFieldList());
		isDataChanged();
	}

	/**
	 * Takes the types, formats, use and importance of the dictionary's variables. Changed types
	 * make their statistics invalid.
	 */
	public void setDictionary(Dict dict) {
		saveModelConfig();
		HashMap<String, Byte> oldTypes = new HashMap<String, Byte>();
		for (DMField field : mmd().getFieldList()) {
			oldTypes.put(field.getVarName(), field.getDataType());
		}
		fieldTable.setDictionary(dict);
		saveModelConfig();
		for (DMField field : mmd().getFieldList()) {
			if (field.getDataType() != oldTypes.get(field.getVarName()).byteValue()) {
				field.setTypeDefined(true);
				clearStatistics(field);
				if (field.isTarget()) {
					clearTargetStatistics();
				}
			}
		}
		refreshPreviewTarget();
		showFieldGraph(fieldTable.getSelectedField());
		isDataChanged();
	}

	/////////////////////////////// statistics ///////////////////////////////

	/**
	 * Analyzes all variables on the rows chosen in DialogQueryAnalyze (asked unless the options
	 * say always), then leaves out those with a single value or only distinct values.
	 */
	public void analyzeFieldList() {
		if (ConfigOptions.iQueryAnalyzeDataType.byteValue() != ConfigOptions.TYPE_QUERY_ALWAYS) {
			DialogQueryAnalyze dqa = new DialogQueryAnalyze();
			dqa.setVisible(true);
			if (dqa.getOption() != JOptionPane.OK_OPTION || !dqa.analyzeField()) {
				return;
			}
		}
		int count = ConfigOptions.bFetchAll.booleanValue() ? modelConfig.getRowCount() : ConfigOptions.iFetchCount.intValue();
		if (!statistics(getFieldNames(), count, true)) {
			return;
		}
		fieldTable.selectFieldByType(Arrays.asList(Byte.valueOf((byte) 2), Byte.valueOf((byte) 20)), true);
		saveModelConfig();
		isDataChanged();
	}

	/**
	 * Computes the statistics of the selected variable again.
	 */
	public void varStatistics() {
		DMField field = fieldTable.getSelectedField();
		if (field != null) {
			statistics(Collections.singletonList(field.getVarName()), ConfigOptions.iMaxRowCount.intValue(), true);
		}
	}

	/**
	 * Computes the statistics of all variables again.
	 */
	public void fullStatistics() {
		fullStatistics(false);
	}

	/**
	 * Computes the statistics of all variables; with missingOnly those computed before are kept.
	 * True when it ended without error.
	 */
	public boolean fullStatistics(boolean missingOnly) {
		return statistics(getFieldNames(), ConfigOptions.iMaxRowCount.intValue(), !missingOnly);
	}

	/**
	 * Drops the graph data, e.g. after the graph options changed; it is computed again with the
	 * next statistics.
	 */
	public void resetGraphData() {
		if (modelConfig == null) {
			return;
		}
		for (DMField field : mmd().getFieldList()) {
			field.setGraphStatistics(false);
			field.setGraphData(null);
		}
		showFieldGraph(fieldTable.getSelectedField());
	}

	/**
	 * Computes the statistics of the named variables and the target in a progress dialog, on the
	 * server for a remote model; with clear, earlier results of the named variables are dropped
	 * first. True when it ended without error.
	 */
	private boolean statistics(List<String> names, final int fixCount, boolean clear) {
		DMField target = getTargetField();
		if (target == null) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("panelmodel.settarget"));
			return false;
		}
		if (isRemote && IDEClient.getDefaultServer() == null) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("sheetmodel.noserverconfig"));
			return false;
		}
		saveModelConfig();
		final String targetName = target.getVarName();
		final List<String> cols = new ArrayList<String>();
		cols.add(targetName);
		for (String name : names) {
			if (!cols.contains(name)) {
				cols.add(name);
			}
			if (clear) {
				clearStatistics(mmd().getDMField(name));
			}
		}
		// The computation works on copies of the fields: the table writes its cells into the
		// fields while it paints, which would undo types the statistics find meanwhile.
		final ModelConfig mc = new ModelConfig();
		mc.set(modelConfig);
		mc.setModelMetaData(mmd().deepClone());
		mc.setSrcData(modelConfig.getSrcData());
		final List<List<DMField>> result = new ArrayList<List<DMField>>();
		DialogProgress dp = new DialogProgress(true, msg("public.statistic")) {
			private static final long serialVersionUID = 1L;

			public void execute() throws Exception {
				result.add(calcStatistics(mc, cols, fixCount, targetName, isRemote ? getRemoteMessageThread() : null));
			}
		};
		if (modelConfig.getModelType() == ModelConfig.TYPE_CLUSTER) {
			dp.setClusterFile(modelConfig.getSrcFilePath());
		}
		dp.setVisible(true);
		if (!result.isEmpty() && result.get(0) != null) {
			for (DMField f : result.get(0)) {
				DMField field = mmd().getDMField(f.getVarName());
				if (field != null) {
					field.setDataType(f.getDataType());
					field.setListValues(f.getListValues());
					field.setFieldStatistics(f.getFieldStatistics());
					field.setTableRTColNames(f.getTableRTColNames());
					fieldTable.updateFieldType(field);
				}
			}
		}
		showFieldGraph(fieldTable.getSelectedField());
		isDataChanged();
		return dp.getOption() == JOptionPane.OK_OPTION;
	}

	/**
	 * The fields of mc with their statistics.
	 */
	private List<DMField> calcStatistics(ModelConfig mc, List<String> cols, int fixCount, String targetName,
			RemoteMessageThread rmt) throws Exception {
		if (isRemote) {
			return IDEClient.fieldStatistics(mc, cols, targetName, rmt);
		}
		ModelMetaData cmmd = mc.getModelMetaData();
		boolean hasComputeCol = false;
		for (String name : cols) {
			hasComputeCol |= cmmd.getDMField(name).isComputeCol();
		}
		if (hasComputeCol) {
			// Computed columns are derived into a temporary copy of the used columns, so the
			// source data stays as it is.
			File tmpFile = IDEUtils.createTempFile("fs", "mtx");
			mc.setTempDataFile(tmpFile);
			mc.setSrcData(modelConfig.getSrcData().createDMCTable(tmpFile.getAbsolutePath(),
					DMService.getUsedCols(cmmd.getFieldList(), cols), false));
		}
		try {
			if (hasComputeCol) {
				DMService.prepareComputeCol(cmmd, mc.getSrcData(), cols, null);
			}
			return FieldStatisticsImpl.fieldStatistics(mc, cols, fixCount, mc.getMessageHandler(),
					cmmd.getDMField(targetName));
		} finally {
			if (hasComputeCol) {
				mc.deleteTempDataFile();
			}
		}
	}

	private static void clearStatistics(DMField field) {
		field.setStatistics(false);
		field.setGraphStatistics(false);
		field.setGraphData(null);
		field.getFieldStatistics().clearFieldStatisticsWithTarget();
	}

	private void clearTargetStatistics() {
		for (DMField field : mmd().getFieldList()) {
			field.getFieldStatistics().clearFieldStatisticsWithTarget();
		}
	}

	public void advise(boolean isSupport) {
		saveModelConfig();
		fieldTable.showActionableColumn();
		preview.advise(isSupport);
	}

	/////////////////////////////// options and data ///////////////////////////////

	public void dialogModelParam() {
		saveModelConfig();
		DialogModelParam dmp = new DialogModelParam(modelConfig);
		dmp.setVisible(true);
		if (dmp.getOption() == JOptionPane.OK_OPTION) {
			isDataChanged();
		}
	}

	/**
	 * Loads the source data again, from the same or another file; the variables follow the new
	 * columns.
	 */
	public void reloadData() {
		saveModelConfig();
		DialogLoadData dld = new DialogLoadData(modelConfig, IDEUtils.getFileTypes("txt,csv,xlsx,xls,mtx")) {
			private static final long serialVersionUID = 1L;

			protected void dataFileOpened(DSConfig dsc) {
				PanelModel.this.dsConfig = dsc;
				mmd().setDSConfig(dsc);
			}

			protected void reloadFile() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dataReloaded();
					}
				});
			}
		};
		dld.setDSConfig(dsConfig != null ? dsConfig : mmd().getDSConfig());
		dld.setVisible(true);
	}

	/**
	 * Variables of columns still in the data are kept, with their statistics dropped; new columns
	 * get new variables, computed variables stay.
	 */
	private void dataReloaded() {
		try {
			DMCTable data = modelConfig.getSrcData();
			ArrayList<DMField> fields = new ArrayList<DMField>();
			int count = data.getColumnCount();
			for (int i = 1; i <= count; i++) {
				DMCColumn col = data.getColumn(i);
				DMField field = mmd().getDMField(col.getName());
				if (field == null) {
					field = new DMField();
					field.setVarName(col.getName());
					field.setDataType(col.getType());
					field.setSource(col.isChoose());
				}
				fields.add(field);
			}
			for (DMField field : mmd().getFieldList()) {
				if (field.isComputeCol() && !fields.contains(field)) {
					fields.add(field);
				}
			}
			for (DMField field : fields) {
				clearStatistics(field);
			}
			mmd().setFieldList(fields);
			DMUtils.initTargetAndIDField(fields, data);
			setModelConfig(modelConfig, dsConfig, isMtx);
			if (preview.isSrcDataTabVisible()) {
				loadSrcData(null, true);
			}
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
		isDataChanged();
		resetModelMenu();
	}

	/**
	 * Shows the first rows of the source data in its tab.
	 */
	public void showSrcData(RemoteMessageThread rmt) throws Exception {
		loadSrcData(rmt, false);
	}

	/**
	 * The reload button of the source-data tab.
	 */
	private void refreshSrcData() {
		try {
			if (!isRemote) {
				loadSrcData(null, true);
				return;
			}
			DialogProgress dp = new DialogProgress(true, msg("sheetmodel.importdata"), true, IDEClient.getDefaultServer()) {
				private static final long serialVersionUID = 1L;

				public void execute() throws Exception {
					loadSrcData(getRemoteMessageThread(), true);
				}
			};
			if (modelConfig.getModelType() == ModelConfig.TYPE_CLUSTER) {
				dp.setClusterFile(modelConfig.getSrcFilePath());
			}
			dp.setVisible(true);
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	private void loadSrcData(RemoteMessageThread rmt, final boolean isRefresh) throws Exception {
		saveModelConfig();
		String[] colNames = getFieldNames().toArray(new String[0]);
		int count = preview.getEndRow();
		if (count < 0 || count > modelConfig.getRowCount()) {
			count = modelConfig.getRowCount();
		}
		final Table data = isRemote ? IDEClient.fetchData(modelConfig, count, colNames, rmt)
				: DMService.fetchData(mmd(), modelConfig.getSrcData(), 0, count, colNames, null);
		final Exception[] error = new Exception[1];
		Runnable show = new Runnable() {
			public void run() {
				try {
					preview.previewSrcData(data, isRefresh);
				} catch (Exception e) {
					error[0] = e;
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeAndWait(show);
		}
		if (error[0] != null) {
			throw error[0];
		}
	}

	/////////////////////////////// helpers ///////////////////////////////

	private ModelMetaData mmd() {
		return modelConfig.getModelMetaData();
	}

	private List<String> getFieldNames() {
		List<String> names = new ArrayList<String>();
		for (DMField field : mmd().getFieldList()) {
			names.add(field.getVarName());
		}
		return names;
	}

	private static String msg(String key, Object... args) {
		return IdeMessage.get().getMessage(key, args);
	}
}
