/*
 * Hosts a PanelTimeSeries that edits a TimeSeriesConfig, saves that config to a .tcf file and
 * starts prediction. The constructor only lays out the panel; the config is loaded into the panel
 * in sheetOpened, which SheetFrameListener calls when the frame opens. On activation the sheet
 * switches the menu and runs refresh, which enables command items from the panel's selection, the
 * dirty flag and menuDisabled. executeCmd sends each command id to the panel or to save, saveAs or
 * predict. close deletes the temporary data file and clears config, so no later call may rely on
 * it.
 */
package com.renrorex.datamine.ide;

import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.PanelTimeSeries;
import com.renrorex.datamine.ide.dialog.DialogProgress;
import com.renrorex.datamine.ide.dialog.DialogTimeSeriesPredict;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.DSConfig;
import com.renrorex.datamine.metadata.TimeSeriesConfig;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * 时间序列预测窗口
 */
public class SheetTimeSeries extends ISheet {
	private static final long serialVersionUID = 1L;

	private TimeSeriesConfig config;
	/**
	 * Panel callbacks write back into this sheet: edits mark it dirty, and menu toggling sets
	 * menuDisabled and then re-runs refresh.
	 */
	private PanelTimeSeries panel = new PanelTimeSeries() { 
		private static final long serialVersionUID = 1L;
		public void isDataChanged() { SheetTimeSeries.this.setDataChanged(true); }
		public void setMenuEnabled(boolean enabled) {
			menuDisabled = !enabled;
			SheetTimeSeries.this.refresh();
		}
	};
	
	//用于模型窗口中直接从mtx建立模型
	boolean isMtx = false;
	
	/**
	 * Stays true unless the two-argument constructor is used, which sets it false after
	 * delegating.
	 */
	boolean isNew = true;
	
	DSConfig dsConfig;
	
	public SheetTimeSeries(String filePath, TimeSeriesConfig mc) {
		this(filePath, mc, null);
		isNew = false;
	}
	
	public SheetTimeSeries(String filePath, TimeSeriesConfig mc, DSConfig dsc) {
		this(filePath, mc, dsc, false);
	}
	
	//mtx
	public SheetTimeSeries(String filePath, TimeSeriesConfig tsc, DSConfig dsc, boolean isMtx) {
		super(filePath);
		config = tsc;
		this.isMtx = isMtx;
		dsConfig = dsc;
		initLayout();
	}
	
	/**
	 * Set only through the panel's setMenuEnabled callback; while true, refresh disables items 20
	 * (save) and 231 (predict).
	 */
	private boolean menuDisabled = false;
	
	public void refresh() {
		setItemEnabled((short) 20, !menuDisabled && isDataChanged);
		setItemEnabled((short) 231, !menuDisabled);
		int row = panel.getSelectedRow();
		int rowCount = panel.getRowCount();
		boolean isRowSelected = row > -1;
		// row is -1 when nothing is selected, and it is still passed to the panel here.
		boolean isTargetTypeRow = panel.isSupporttedTimeSeriesTargetType(row);
		setItemEnabled((short) 105, isRowSelected && isTargetTypeRow);
		setItemEnabled((short) 115,    isRowSelected);
		// Move up is off on the first row and move down is off on the last: with 5 rows and row 4
		// selected, 4 < 4 is false, so 125 is disabled.
		setItemEnabled((short) 120,   isRowSelected && row != 0);
		setItemEnabled((short) 125, isRowSelected && row < rowCount - 1);		
		setItemEnabled((short) 213, isRowSelected && isTargetTypeRow);
		setItemEnabled((short) 150, true);
		setItemEnabled((short) 223, true);

	}
	
	private void initPanel() {
		try {
			panel.setConfig(config, dsConfig, isMtx);
		} catch (Exception ex) {
			DMUtils.error(ex);
		}
		// Only model type 0 calls saveMtx with isCreate, which also copies each field's source
		// flag into the column's choose flag.
		if(config.getModelType() == 0){
			saveMtx(true);
		}
		refresh();		
	}
	
	/**
	 * Matches each model field to a source-table column by var name and copies the field's data
	 * type onto it; fields without a name or a matching column are skipped, and saveFileInfo then
	 * persists the table.
	 */
	public void saveMtx(boolean isCreate) {
		if (config == null) return;
		DMCTable data = config.getSrcData();
		if (data == null) return;
		List<DMField> fieldList = config.getModelMetaData().getFieldList();
		for (DMField f : fieldList) {
			if (f == null || f.getVarName() == null) continue;
			DMCColumn dmc = data.getColumn(f.getVarName());
			if (dmc != null) {
				dmc.setDataType(f.getDataType());
				if(isCreate) dmc.setChoose(f.isSource());		
			}		
		}
		try {
			data.saveFileInfo();
		} catch (Exception e) {			
		}
	}
	
	public int getDividerLocation() {
		return panel.getDividerLocation();
	}

	private void initLayout() {
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
	}
	
	@Override
	public boolean close() {
		// The prompt appears only when there are unsaved changes; a failed save or a cancelled or
		// dismissed dialog keeps the sheet open.
		if (isDataChanged) {
			int option = IDEUtils.showConfirmDialog(MINING.getInstance(), IdeMessage.get().getMessage("file.querysave", filePath), 
					IdeMessage.get().getMessage("public.save"), JOptionPane.YES_NO_CANCEL_OPTION);
			switch (option) {
			case JOptionPane.YES_OPTION:  //yes
				if (save()) {
					break;
				}
				return false;    //error happened
			case JOptionPane.NO_OPTION:   //no
				////////keep going
				break;
			case JOptionPane.CANCEL_OPTION:
			case JOptionPane.CLOSED_OPTION:
			default:
				return false;
			}
		}	
		// The cleanup runs only once the close is certain to go ahead.
		if (config != null) {
			try {
				config.deleteTempDataFile();
			} catch (Exception ex) {}
		}
		config = null;
		return true;
	}
	
	@Override
	public boolean save() {
		// Order: validate, commit the panel's edits into config, sync the column types, then send
		// non-tcf paths through saveAs, which renames the sheet and calls save again.
		if (!checkValid()) return false;
		panel.saveTimeSeriesConfig();  
		saveMtx(false);
		
		if (isNotTcf()) {
			return saveAs();
		}
		File f = new File(filePath);
		if (f.exists() && !f.canWrite()) {
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("public.readonly", filePath));
			return false;
		}
		try {
			// The current file is renamed to path + ".bak" after any older backup has been
			// deleted.
			if(ConfigOptions.bAutoBackup){//备份设置里选中‘自动备份’
				String saveFile = filePath + ".bak";
				File fb = new File(saveFile);
				fb.delete();
				f.renameTo(fb);
			}
			// The write runs in execute, and the dirty flag is cleared only there, after
			// writeTimeSeriesConfig returns.
			DialogProgress dp = new DialogProgress(true, IdeMessage.get().getMessage("public.save"), false) {
				private static final long serialVersionUID = 1L;
				public void execute() throws Exception {
					DMUtils.info(IdeMessage.get().getMessage("sheetmodel.saving"));
					DMUtils.writeTimeSeriesConfig(SheetTimeSeries.this.filePath, config);
					MINING.getInstance().getActiveMenu().refreshLiveMenus();
					MINING.getInstance().getActiveMenu().refreshRecentFile(SheetTimeSeries.this.filePath);
					SheetTimeSeries.this.setDataChanged(false);
				}
			};
			dp.setVisible(true);
			return true;
		} catch (Throwable e) {
			IDEUtils.showException(e);
			return false;
		}
	}
	
	@Override
	public boolean saveAs() {
		String fileExt = "tcf";
		String oldFileName = filePath;
		if (!oldFileName.endsWith(".tcf"))
			oldFileName += ".tcf";
		File saveFile = IDEUtils.dialogSelectFile(fileExt, ConfigOptions.sLastDirectory, IdeMessage.get().getMessage("public.saveas"), oldFileName);
		if (saveFile == null) return false;
		String sfile = saveFile.getAbsolutePath();
		// A chosen name without a trailing "tcf" gets ".tcf" appended, e.g. "model" becomes
		// "model.tcf".
		if (!sfile.toLowerCase().endsWith(fileExt)) {
			saveFile = new File(saveFile.getParent(), saveFile.getName() + "." + fileExt);
			sfile = saveFile.getAbsolutePath();
		}
		if (!IDEUtils.canSaveAsFile(sfile)) return false;
		// Renaming first makes isNotTcf false, so the save call below does not return into saveAs.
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
	
	private void predict() {
		// Predict is disabled while the dialog runs; refresh afterwards re-enables it unless
		// menuDisabled is set.
		setItemsEnabled(new short[] {231}, false);
		if (!checkPredictReady()) {
			refresh();
			return;
		}
		// Old results are cleared first; the dialog's predictFinished callback hands the new
		// results back to the panel.
		panel.cleanPredictResult();
		String modelPath = IDEUtils.getDataFilePath(config.getModelMetaData().getModelFile());
		DialogTimeSeriesPredict drm = new DialogTimeSeriesPredict(this.config, modelPath) {
			private static final long serialVersionUID = 1L;
			public void predictFinished() {
				SheetTimeSeries.this.panel.predictFinished();
			}
		};
		drm.setVisible(true);
		refresh();
	}
	
	public void resetGraphData() {
		panel.resetGraphData();
	}
	
	private boolean isNotTcf() {
		return !filePath.toLowerCase().endsWith("tcf");
	}

	private boolean checkPredictReady() {
		// Panel edits are committed into config before the panel decides whether prediction can
		// run.
		panel.saveTimeSeriesConfig();        
		if (!canPredict()) return false;
		return true;
	}

	private boolean canPredict() {
		return panel.canPredict();
	}
	
	/**
	 * Ids not listed are ignored, and any exception from a command is shown in a dialog.
	 */
	public void executeCmd(short cmdId) {
		try {
			switch(cmdId) {
			case 20:
				save(); return;
			case 25:
				saveAs(); return;
			case 105: 
				panel.setTargetRow(); return;
			case 110:
				panel.addRow(); return;
			case 115:
				panel.deleteRow(); return;
			case 120:
				panel.moveRowUp(); return;
			case 125:
				panel.moveRowDown(); return;	
			case 213:
				panel.varStatistics(); return;
			case 221:
				panel.showSrcData(); return;
			case 231:
				predict(); return;
			case 150:
				panel.analyzeFieldList(); return;
			case 223:
				panel.reloadData(); return;
			case 160:
				panel.dialogTimeSeriesParam(); return;
			}
		} catch (Exception ex) {
			IDEUtils.showException(ex);
		}
	}

	@Override
	public void sheetActivated() {
		// Called from SheetFrameListener's deferred activation handler, before it refreshes the
		// live menus and the toolbar.
		MINING.getInstance().switchMenu((byte) 3);
		refresh();
	}
	
	@Override
	public void sheetOpened() {
		// The panel is loaded only after the frame has opened, not in the constructor.
		initPanel();		
	}

}
