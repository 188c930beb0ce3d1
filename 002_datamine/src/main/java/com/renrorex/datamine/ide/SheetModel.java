/*
 * Hosts a model-configuration editor as an IDE sheet: a PanelModel fills the content pane, and the
 * sheet turns menu command ids into panel calls, dialogs, saves and exports. All of them share one
 * ModelConfig; panel edits are copied back into it with panel.saveModelConfig before it is saved,
 * used for modelling or variable selection, or exported. sheetOpened must run applyModelConfig
 * before the target-editing dialog that sheetActivated schedules may appear; the volatile opened
 * flag links the two. close() deletes the temporary data file and drops the config, so nothing on
 * this sheet should run after it.
 */
package com.renrorex.datamine.ide;

import com.quatafen.common.StringUtils;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.dictionary.Dict;
import com.renrorex.datamine.dictionary.DictField;
import com.renrorex.datamine.dictionary.DictUtil;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.PanelModel;
import com.renrorex.datamine.ide.dialog.DialogModeling;
import com.renrorex.datamine.ide.dialog.DialogProgress;
import com.renrorex.datamine.ide.dialog.DialogVarSelect;
import com.renrorex.datamine.ide.dialog.DialogVarSelectParam;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.DSConfig;
import com.renrorex.datamine.metadata.DataQuality;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.metadata.param.VarSelectParam;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.impl.DataQualityImpl;

import java.awt.BorderLayout;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SheetModel extends ISheet {
	private static final long serialVersionUID = 1L;

	private ModelConfig modelConfig;
	/**
	 * Callbacks from the panel back into the sheet: edits set the dirty flag, and
	 * setMenuEnabled(false) greys out the items that refresh gates on menuDisabled.
	 */
	private PanelModel panel = new PanelModel() {
		private static final long serialVersionUID = 1L;

		public void isDataChanged() {
			SheetModel.this.setDataChanged(true);
		}

		public void setMenuEnabled(boolean b) {
			menuDisabled = !b;
			SheetModel.this.refresh();
		}

		public void resetModelMenu() {
			refreshPcfItems();
		}
	};

	/**
	 * isRemote is copied from the config at construction; checkTarget is cleared only by the
	 * two-argument constructor, which turns off the target dialog on first activation.
	 */
	boolean isRemote = false, isMtx = false, checkTarget = true;
	DSConfig dsConfig;
	private boolean menuDisabled = false, firstActivation = true;
	/**
	 * Set by sheetOpened and polled by the background thread started in sheetActivated.
	 */
	private volatile Boolean opened = false;

	public SheetModel(String filePath, ModelConfig mc) {
		this(filePath, mc, null);
		// Runs after the chained constructors have finished, so a sheet built without a DSConfig
		// never prompts for a target.
		checkTarget = false;
	}

	public SheetModel(String filePath, ModelConfig mc, DSConfig dsc) {
		this(filePath, mc, dsc, false);
	}

	public SheetModel(String filePath, ModelConfig mc, DSConfig dsc, boolean isMtx) {
		super(filePath);
		modelConfig = mc;
		this.isMtx = isMtx;
		isRemote = mc.isRemote();
		this.dsConfig = dsc;
		// Guarantees non-null metadata, because saveMtx, exportDict, varSelect and others call
		// getModelMetaData() without a null check.
		if (mc.getModelMetaData() == null) {
			mc.setModelMetaData(new ModelMetaData());
		}
		panel.setRemote(isRemote);
		initLayout();
	}

	/**
	 * Recomputes every menu item state from the dirty flag, the selected table row, the remote
	 * flag and the model type; save (item 20) is enabled only while there are unsaved changes.
	 */
	public void refresh() {
		setItemEnabled((short) 20, !menuDisabled && isDataChanged);
		setItemEnabled((short) 205, !menuDisabled);
		setItemEnabled((short) 210, !menuDisabled);

		int row = panel.getSelectedRow();
		int rowCount = panel.getRowCount();
		// getSelectedRow returns -1 when no row is selected, which disables the row commands.
		boolean isRowSelected = row > -1;

		setItemEnabled((short) 105, isRowSelected && panel.isSupporttedTargetType(row));
		setItemEnabled((short) 115, isRowSelected);
		// Move-up (120) needs a row above and move-down (125) a row below: with 3 rows and row 2
		// selected, 120 is on and 125 is off.
		setItemEnabled((short) 120, isRowSelected && row != 0);
		setItemEnabled((short) 125, isRowSelected && row < rowCount - 1);
		setItemEnabled((short) 213, isRowSelected);
		setItemEnabled((short) 150, !isRemote);
		setItemEnabled((short) 223, !isRemote);

		setItemEnabled((short) 56, modelConfig.getModelType() != 2);
		setItemEnabled((short) 58, modelConfig.getModelType() != 2);
		setItemEnabled((short) 52, modelConfig.getModelType() != 2);
		setItemEnabled((short) 53, modelConfig.getModelType() != 2);

		refreshPcfItems();
	}

	/**
	 * The report and performance items are usable only while the panel reports an existing pcf
	 * file, and the panel is then told the same state.
	 */
	private void refreshPcfItems() {
		boolean isPcfExists = panel.isPcfFileExists();
		setItemEnabled((short) 163, isPcfExists);
		setItemEnabled((short) 165, isPcfExists);
		setItemEnabled((short) 171, isPcfExists);
		setItemEnabled((short) 173, isPcfExists);
		setItemEnabled((short) 175, isPcfExists);

		panel.pcfChanged(isPcfExists);
	}

	/**
	 * A panel failure is reported but does not stop the rest, so the metadata sync and menu
	 * refresh still run.
	 */
	private void applyModelConfig() {
		try {
			panel.setModelConfig(modelConfig, dsConfig, isMtx);
		}
		catch (Exception ex) {
			DMUtils.error(ex);
		}
		if (modelConfig.getModelType() == 0) {
			saveMtx(true);
		}
		refresh();
	}

	/**
	 * Copies each field's data type onto the matching column of the local source table and
	 * persists the table's file info. With isCreate, the field's source flag also becomes the
	 * column's choose flag; a save passes false, so the choose flags set at creation are kept.
	 */
	public void saveMtx(boolean isCreate) {
		// Nothing is done for remote models, for a closed sheet (null config) or when no source
		// table is loaded.
		if (isRemote) {
			return;
		}
		if (modelConfig == null) {
			return;
		}
		DMCTable data = modelConfig.getSrcData();
		if (data == null) {
			return;
		}
		List<DMField> fieldList = modelConfig.getModelMetaData().getFieldList();
		for (DMField f:fieldList) {
			if (f == null || f.getVarName() == null) {
				continue;
			}
			// Fields are matched to columns by variable name; a field with no matching column is
			// skipped.
			DMCColumn dmc = data.getColumn(f.getVarName());
			if (dmc == null) {
				continue;
			}
			dmc.setDataType(f.getDataType());
			if (isCreate) {
				dmc.setChoose(f.isSource());
			}
		}
		// A failure while writing the file info is ignored, so it never blocks the save that
		// called this.
		try {
			data.saveFileInfo();
		}
		catch (Exception e) {
		}
	}

	public int getDividerLocation() {
		return panel.getDividerLocation();
	}

	private void initLayout() {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
	}

	/**
	 * Returns false to keep the sheet open. Yes saves, and a failed save also keeps it open; No
	 * discards; Cancel or any other answer aborts.
	 */
	public boolean close() {
		if (isDataChanged) {
			int option = IDEUtils.showConfirmDialog(MINING.getInstance(), IdeMessage.get().getMessage("file.querysave", filePath),
					IdeMessage.get().getMessage("public.save"), JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:
				if (!save()) {
					return false;
				}
				break;
			case JOptionPane.NO_OPTION:
				break;
			default:
				return false;
			}
		}
		if (modelConfig != null) {
			try {
				modelConfig.deleteTempDataFile();
			}
			catch (Exception ex) {
			}
		}
		// After this the sheet holds no config; saveMtx checks for null for this reason.
		modelConfig = null;
		return true;
	}

	public void saveModel() {
		panel.saveModelConfig();
	}

	/**
	 * The order matters: panel edits go into the config first, then column types are synced, and
	 * only then is the file written. A name not ending in mcf goes to saveAs, which comes back
	 * here with a proper name.
	 */
	public boolean save() {
		if (!checkValid()) {
			return false;
		}
		// 保存配置项属性
		panel.saveModelConfig();

		// 保存二值化
		saveMtx(false);

		if (isNewFile()) {
			return saveAs();
		}
		File f = new File(filePath);
		if (f.exists() && !f.canWrite()) {
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("public.readonly", filePath));
			return false;
		}
		try {
			// With auto-backup on, the existing file is renamed to name.bak, replacing any older
			// backup, before the new content is written.
			if (ConfigOptions.bAutoBackup) {
				String saveFile = filePath + ".bak";
				File fb = new File(saveFile);
				fb.delete();
				f.renameTo(fb);
			}

			DialogProgress dp = new DialogProgress(true, IdeMessage.get().getMessage("public.save"), false) {
				private static final long serialVersionUID = 1L;

				public void execute() throws Exception {
					DMUtils.info(IdeMessage.get().getMessage("sheetmodel.saving"));
					// The model config is written inside the progress dialog, which also refreshes
					// the menus and recent files and clears the dirty flag once the write is done.
					DMUtils.writeModelConfig(SheetModel.this.filePath, modelConfig);
					MINING.getInstance().getActiveMenu().refreshLiveMenus();
					MINING.getInstance().getActiveMenu().refreshRecentFile(SheetModel.this.filePath);
					SheetModel.this.setDataChanged(false);
				}
			};
			dp.setVisible(true);
			return true;
		}
		catch (Throwable e) {
			IDEUtils.showException(e);
		}
		return false;
	}

	/**
	 * Returns false if the user cancels or the target cannot be used. Otherwise the sheet is
	 * renamed and saved.
	 */
	public boolean saveAs() {
		String fileExt = "mcf";
		File saveFile = IDEUtils.dialogSelectFile(fileExt, ConfigOptions.sLastDirectory,
				IdeMessage.get().getMessage("public.saveas"), filePath);
		if (saveFile == null) {
			return false;
		}
		String sfile = saveFile.getAbsolutePath();
		// Adds the extension when it is missing, so "report" becomes "report.mcf" and the later
		// save() does not route back into saveAs.
		if (!sfile.toLowerCase().endsWith(fileExt)) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() + "." + fileExt);
			sfile = saveFile.getAbsolutePath();
		}
		if (!IDEUtils.canSaveAsFile(sfile)) {
			return false;
		}
		changeFileName(sfile);
		return save();
	}

	public boolean checkValid() {
		return true;
	}

	public void changeFileName(String newName) {
		filePath = newName;
		setTitle(newName);
		MINING.getInstance().getActiveMenu().refreshLiveMenus();
		MINING.getInstance().getToolbarWindow().changeFileName(this, newName);
	}

	/**
	 * Item 205 is disabled while the modelling dialog runs and re-enabled by refresh on every path
	 * out of this method.
	 */
	private void showModeling() {
		setItemsEnabled(new short[] { 205 }, false);
		if (!checkModeling()) {
			refresh();
			return;
		}

		if (isRemote) {
			// For a remote model, the default server's session is marked active before the dialog
			// contacts it.
			IDEClient.sessionActive(IDEClient.getDefaultServer(), true);
		}
		// The dialog reports back through these overrides: variable importances go to the panel,
		// changes mark the sheet dirty, and report exports are passed to the panel.
		DialogModeling drm = new DialogModeling(modelConfig, this.filePath) {
			private static final long serialVersionUID = 1L;

			public void modelingFinished(HashMap<String, Double> imp) {
				panel.modelingFinished(imp);
			}

			public void setChanged() {
				SheetModel.this.setDataChanged(true);
			}

			public void exportReportPdf(PredictConfig pc) {
				panel.exportPdf(pc);
			}

			public void exportReportHtml(PredictConfig pc) {
				panel.exportHtml(pc);
			}
		};
		drm.setVisible(true);

		// Modelling always marks the sheet changed, even if the dialog was closed without running.
		isDataChanged = true;
		refresh();
	}

	/**
	 * The finally block calls refresh on every path, which re-enables item 210 after it is
	 * disabled here.
	 */
	private void varSelect() {
		try {
			setItemsEnabled(new short[] { 210 }, false);
	
			// Model types other than 0 can use variable selection only when DMUtils reports a
			// server.
			if (modelConfig.getModelType() != 0 && !DMUtils.isServer()) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("configutil.noserver"));
				return;
			}
	
			if (modelConfig.getModelMetaData().isMultiTarget()) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("sheetmodel.notsupmultivarselect"));
				return;
			}
	
			if (modelConfig.getModelMetaData().isMultiTarget() && !DMUtils.isMultiTargetEnabled()) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("lic.nomultivarselect"));
				return;
			}
	
			// 变量选择
			panel.saveModelConfig();
	
			if (!checkCanVarSelect()) {
				return;
			}
	
			// Two dialogs run in turn: parameters first, then the selection itself. Cancelling
			// either leaves the field selection unchanged, and only an OK from the second applies
			// the chosen names and marks the sheet dirty.
			DialogVarSelectParam dvsp = new DialogVarSelectParam(modelConfig);
			dvsp.setVisible(true);
			if (dvsp.getOption() != JOptionPane.OK_OPTION) {
				return;
			}
			VarSelectParam param = dvsp.getParam();
	
			DialogVarSelect dp = new DialogVarSelect(modelConfig, param);
			dp.setVisible(true);
			if (dp.getOption() == JOptionPane.OK_OPTION) {
				panel.setSelectedFields(dp.getFieldNames());
				isDataChanged = true;
			}
		} finally {
			refresh();
		}
	}

	public void resetGraphData() {
		panel.resetGraphData();
	}

	/**
	 * Any path not ending in mcf counts as unsaved, including the path a sheet is created with.
	 */
	private boolean isNewFile() {
		return !filePath.toLowerCase().endsWith("mcf");
	}

	/**
	 * Checks the multi-target licence, syncs panel edits into the config, then asks the panel
	 * whether modelling can start.
	 */
	private boolean checkModeling() {
		if (modelConfig.getModelMetaData().isMultiTarget() && !DMUtils.isMultiTargetEnabled()) {
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("lic.nomultimodel"));
			return false;
		}
		panel.saveModelConfig();
		if (!checkCanModeling()) {
			return false;
		}
		return true;
	}

	/**
	 * A remote model also needs a default server to be configured; the panel makes the final
	 * check.
	 */
	private boolean checkCanModeling() {
		if (isRemote) {
			String server = IDEClient.getDefaultServer();
			if (server == null) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("sheetmodel.noserverconfig"));
				return false;
			}
		}
		return panel.canModeling();
	}

	/**
	 * Same server check as checkCanModeling, followed by the panel's own check for variable
	 * selection.
	 */
	private boolean checkCanVarSelect() {
		if (isRemote) {
			String server = IDEClient.getDefaultServer();
			if (server == null) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("sheetmodel.noserverconfig"));
				return false;
			}
		}
		return panel.canVarSelect();
	}

	/**
	 * Ids that match no case are ignored, and any exception from a command is shown to the user,
	 * not thrown.
	 */
	public void executeCmd(short cmdId) {
		try {
			switch (cmdId) {
			case 20:
				save();
				break;
			case 25:
				saveAs();
				break;
			case 52:
				importDict();
				break;
			case 53:
				exportDict();
				break;
			case 56:
				exportPdfReport();
				break;
			case 58:
				exportDataExploration();
				break;
			case 110:
				panel.addRow();
				break;
			case 115:
				panel.deleteRow();
				break;
			case 150:
				panel.analyzeFieldList();
				break;
			case 105:
				panel.setTargetRow();
				break;
			case 120:
				panel.moveRowUp();
				break;
			case 125:
				panel.moveRowDown();
				break;
			case 140:
				panel.fieldFilter();
				break;
			case 213:
				panel.varStatistics();
				break;
			case 215:
				panel.fullStatistics();
				break;
			case 225:
				panel.advise(true);
				break;
			case 227:
				panel.advise(false);
				break;
			case 160:
				panel.dialogModelParam();
				break;
			case 163:
				panel.dialogModelPerformance();
				break;
			case 165:
				panel.dialogModelPresent();
				break;
			case 175:
				panel.exportHtml();
				break;
			case 173:
				panel.exportPdf();
				break;
			case 205:
				showModeling();
				break;
			case 210:
				varSelect();
				break;
			case 223:
				panel.reloadData();
				break;
			case 221:
				// Remotely, the source data is loaded inside a progress dialog that passes its
				// remote message thread to the panel; for model type 2 the dialog is also given
				// the source file path. Locally the panel loads it directly with no thread.
				if (isRemote) {
					DialogProgress dp = new DialogProgress(true, IdeMessage.get().getMessage("sheetmodel.importdata"), true, IDEClient.getDefaultServer()) {
						private static final long serialVersionUID = 1L;

						public void execute() throws Exception {
							DMUtils.info(IdeMessage.get().getMessage("sheetmodel.importingdata"));
							panel.showSrcData(getRemoteMessageThread());
						}
					};
					if (modelConfig.getModelType() == 2) {
						dp.setClusterFile(modelConfig.getSrcFilePath());
					}
					dp.setVisible(true);
				}
				else {
					panel.showSrcData(null);
				}
				break;
			}
		}
		catch (Exception ex) {
			IDEUtils.showException(ex);
		}
	}

	/**
	 * A dictionary is accepted only if it can be read and has a field list; it is then stored in
	 * the metadata and shown in the panel.
	 */
	private void importDict() {
		File f = IDEUtils.dialogSelectFile("csv,txt,xlsx,xls");
		if (f == null) {
			return;
		}
		try {
			Dict dict = DictUtil.read(f.getAbsolutePath());
			if (dict == null) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("dialogdsopt.emptyconfig"));
				return;
			}
			List<DictField> fieldList = dict.getFieldList();
			if (fieldList == null) {
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("dialogdsopt.emptyconfig"));
				return;
			}
			modelConfig.getModelMetaData().setDictionary(dict);
			panel.setDictionary(dict);
		}
		catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	private void exportDict() {
		File f = IDEUtils.dialogSelectFile("csv,txt,xlsx,xls");
		if (f == null) {
			return;
		}
		// An existing target must be writable, and the user must confirm overwriting it.
		if (f.exists()) {
			if (!f.canWrite()) {
				JOptionPane.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("file.readonly", f.getAbsolutePath()));
				return;
			}
			int option = IDEUtils.showOptionDialog(MINING.getInstance(), IdeMessage.get().getMessage("file.coverexistfile", f.getAbsolutePath()),
					IdeMessage.get().getMessage("public.prompt"));
			if (option != JOptionPane.OK_OPTION) {
				return;
			}
		}
		ModelMetaData mmd = modelConfig.getModelMetaData();
		Dict dict = mmd.getDictionary();
		// An existing dictionary is updated in place from the current metadata and row count, so
		// it stays attached to the metadata; otherwise a new one is built for this export only.
		if (dict == null) {
			dict = new Dict(mmd, modelConfig.getRowCount());
		}
		else {
			dict.set(mmd, modelConfig.getRowCount());
		}
		DictUtil.write(f.getAbsolutePath(), dict);
		IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("sheetmodel.exportdictsucc"));
	}

	/**
	 * Computes data quality on the server or locally, limited to ConfigOptions.iMaxRowCount rows,
	 * syncs the model config, then writes the PDF, all inside a progress dialog.
	 */
	private void exportPdfReport() throws Exception {
		String sheetName = new File(filePath).getName();
		if (sheetName.endsWith(".mcf")) {
			// Removes ".mcf" (4 characters): "sales.mcf" has length 9, so substring(0, 5) gives
			// "sales" for the default file name.
			sheetName = sheetName.substring(0, sheetName.length() - 1 - "mcf".length());
		}
		File f = IDEUtils.dialogSelectFile("pdf", ConfigOptions.sLastDirectory, IdeMessage.get().getMessage("public.export"),
				IdeMessage.get().getMessage("dataqualityexporter.title") + "_" + sheetName + "." + "pdf");
		if (f == null) {
			return;
		}
		if (f.exists()) {
			if (!f.canWrite()) {
				JOptionPane.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("file.readonly", f.getAbsolutePath()));
				return;
			}
			int option = IDEUtils.showOptionDialog(MINING.getInstance(), IdeMessage.get().getMessage("file.coverexistfile", f.getAbsolutePath()),
					IdeMessage.get().getMessage("public.prompt"));
			if (option != JOptionPane.OK_OPTION) {
				return;
			}
		}

		DialogProgress dp = new DialogProgress(true, IdeMessage.get().getMessage("sheetmodel.exportreport")) {
			private static final long serialVersionUID = 1L;

			public void execute() throws Exception {
				DMUtils.info(IdeMessage.get().getMessage("sheetmodel.exportingreport"));
				DataQuality dq;
				if (isRemote) {
					dq = IDEClient.calcDataQuality(modelConfig, ConfigOptions.iMaxRowCount.intValue(), this.getRemoteMessageThread());
				}
				else {
					dq = DataQualityImpl.calcDataQuality(modelConfig, ConfigOptions.iMaxRowCount);
				}
				DataQualityExporter exporter = new DataQualityExporter();
				saveModel();
				exporter.export(f.getAbsolutePath(), dq);
				DMUtils.info(IdeMessage.get().getMessage("sheetmodel.exportfile", f.getAbsolutePath()));
			}
		};
		dp.setVisible(true);
	}

	public void exportDataExploration() throws Exception {
		List<DMField> fieldList = modelConfig.getModelMetaData().getFieldList();
		boolean notStatistics = false;
		// Stops at the first non-null field whose data type is not 20 and that lacks full
		// statistics; one such field is enough to ask the user.
		for (DMField field : fieldList) {
			if (field != null && field.getDataType() != 20 && !field.isAllStatistics()) {
				notStatistics = true;
			}
			else {
				continue;
			}
			break;
		}
		if (notStatistics) {
			int option = IDEUtils.showOptionDialog(MINING.getInstance(),
					IdeMessage.get().getMessage("sheetmodel.confirmstatis"),
					IdeMessage.get().getMessage("sheetmodel.confirmstatistitle"));
			// Any answer other than No computes full statistics first, and the export stops if
			// that computation reports failure.
			if (option == JOptionPane.NO_OPTION) {
				return;
			}
			else {
				if (!panel.fullStatistics(true)) {
					return;
				}
			}
		}

		String sheetName = new File(filePath).getName();
		if (sheetName.endsWith(".mcf")) {
			sheetName = sheetName.substring(0, sheetName.length() - 1 - "mcf".length());
		}
		File f = IDEUtils.dialogSelectFile("xlsx", ConfigOptions.sLastDirectory, IdeMessage.get().getMessage("public.export"),
				IdeMessage.get().getMessage("dataexplorationexporter.title") + "_" + sheetName + "." + "xlsx");
		if (f == null) {
			return;
		}
		if (f.exists()) {
			if (!f.canWrite()) {
				JOptionPane.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("file.readonly", f.getAbsolutePath()));
				return;
			}
			int option = IDEUtils.showOptionDialog(MINING.getInstance(), IdeMessage.get().getMessage("file.coverexistfile", f.getAbsolutePath()),
					IdeMessage.get().getMessage("public.prompt"));
			if (option != JOptionPane.OK_OPTION) {
				return;
			}
		}

		DialogProgress dp = new DialogProgress(true, IdeMessage.get().getMessage("sheetmodel.exportde")) {
			private static final long serialVersionUID = 1L;

			public void execute() throws Exception {
				DMUtils.info(IdeMessage.get().getMessage("sheetmodel.exportingreport"));
				String message = new DataExplorationExporter().export(f.getAbsolutePath(), modelConfig.getModelMetaData(), panel.getCurrentTargetName());
				DMUtils.info(IdeMessage.get().getMessage("sheetmodel.exportfile", f.getAbsolutePath()));

				// A non-blank message from the exporter is shown to the user when the progress
				// dialog finishes.
				if (StringUtils.isValidString(message)) {
					showMessageWhenFinish();
					showMessage(message);
				}
			}
		};
		dp.setVisible(true);
	}

	public void sheetActivated() {
		MINING.getInstance().switchMenu((byte) 1);
		refresh();
		// Runs only once per sheet, and only when checkTarget is set. The background thread polls
		// the opened flag every 10 ms so that the target dialog appears only after sheetOpened has
		// loaded the config into the panel. If the user does not accept the dialog, the target is
		// reset.
		if (checkTarget && firstActivation) {
			firstActivation = false;
			// waits until sheetOpened has applied the model config
			Thread t = new Thread() {
				public void run() {
					while (true) {
						synchronized (opened) {
							if (opened) {
								break;
							}
						}
						try {
							Thread.sleep(10);
						}
						catch (Exception e) {
						}
					}
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (!panel.dialogEditTarget()) {
								panel.resetTarget();
							}
						}
					});
				}
			};
			t.start();
		}
	}

	/**
	 * The finally blocks set opened even if applyModelConfig throws, so the thread started by
	 * sheetActivated does not wait forever.
	 */
	public void sheetOpened() {
		if (dsConfig != null) {
			try {
				applyModelConfig();
			}
			finally {
				opened = true;
			}
		}
		else {
			try {
				applyModelConfig();
			}
			finally {
				opened = true;
			}
		}
	}
}
