/*
 * Runs a data-import dialog with three sources, chosen by radio buttons over a card layout: a
 * local file chooser, a remote data-server list, and a SQL query against a database. okAction
 * handles OK and is also reached when the chooser approves a file. Data files first pass through a
 * DialogDSOpt options step. openSelectedFile then picks a background thread by file suffix; the
 * thread reads a model, time-series, predict or data file, turns the data into a DMCTable, and
 * opens a sheet in the MINING frame. Database queries run on the calling thread through db2Model,
 * or for prediction into the predict config's temporary data file. The options step fills
 * dsConfig, dataFileName, timeline, fieldNames and missingFormat, which the threads later read. A
 * load normally ends in finishLoad, which disposes the dialog, or in resetLoadState, which
 * re-enables OK and the chooser.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.DBCursor;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.expression.Expression;
import com.quatafen.ide.common.DataSource;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMCTableReader;
import com.renrorex.datamine.DMCTableWriter;
import com.renrorex.datamine.dictionary.Dict;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.ISheet;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.SheetModel;
import com.renrorex.datamine.ide.SheetPredict;
import com.renrorex.datamine.ide.SheetTimeSeries;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DSConfigExcel;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.ide.config.DataInfo;
import com.renrorex.datamine.ide.control.PanelSQLEditor;
import com.renrorex.datamine.ide.control.PanelServer;
import com.renrorex.datamine.ide.control.base.EmbeddedFileChooser;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.RQRadioButton;
import com.renrorex.datamine.metadata.DMConsts;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.DSConfig;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.metadata.TimeSeriesConfig;
import com.renrorex.datamine.metadata.TimeSeriesMetaData;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMServer;
import com.renrorex.datamine.server.DMService;
import com.renrorex.datamine.server.MessageHandler;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Subclasses change the outcome by overriding the empty protected hooks (dataFileOpened,
 * remoteFileOpened, reloadFile, dbLoaded, beforeOpenFile); without overrides, loads only open or
 * update sheets.
 */
public class DialogLoadData extends RQDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Created in initComponents; nearly every step reads its selected file, so it must exist
	 * before any OK action runs.
	 */
	private JFileChooser fileChooser;

	/**
	 * Lists remote data; in prediction it supplies a DataInfo, otherwise it builds a whole
	 * ModelConfig.
	 */
	private PanelServer serverPanel;

	/**
	 * Parsing options for text or Excel sources. prepareDSConfig replaces it only when the
	 * selected file's type differs, and an accepted DialogDSOpt supplies an edited one.
	 */
	private DSConfig dsConfig;

	/**
	 * Name of the mtx file written into the data directory. It is set only from the options dialog
	 * and only when showMtxName is true, and it then always ends in .mtx.
	 */
	private String dataFileName;

	/**
	 * Shown as indeterminate while a background load runs; finishLoad sets it to 100 and the
	 * threads' finally blocks hide it.
	 */
	private JProgressBar progressBar;

	/**
	 * Non-null while a background load is running; finishLoad and resetLoadState clear it, and
	 * confirmCancelThread checks it before closing.
	 */
	private Thread loadThread;

	/**
	 * Only finishLoad sets it, to TRUE; after that confirmCancelThread no longer asks before
	 * closing.
	 */
	private Boolean threadStopped = Boolean.FALSE;

	/**
	 * Extension patterns for the chooser; isSupportedType accepts a suffix contained in any entry.
	 */
	private String[] supportTypes;

	/**
	 * Fields of the model a prediction runs against; while it is null, checkFieldNames accepts any
	 * columns.
	 */
	private List<DMField> modelFieldList;

	/**
	 * Passed to DMUtils.setMissingFormat before each table build and stored in the new model's
	 * metadata.
	 */
	private String missingFormat = ConfigOptions.sMissingFormat;

	/**
	 * Query editor over MINING.dsModel. Its overrides supply columns for public tables and, in
	 * time-series mode, turn the selected columns into timeline choices.
	 */
	private PanelSQLEditor sqlEditor = new PanelSQLEditor(this, MINING.dsModel){
		public ArrayList<String> getTableColumns(String tableName) {
			// A public table with no known columns yields an empty list, so callers of
			// getTableColumns never receive null.
			if (DMUtils.isPublicTable(tableName)) {
				ArrayList<String> cols = DMUtils.getPublicTableColumn(tableName);
				if (cols == null) {
					return new ArrayList<String>();
				}
				return cols;
			}
			return super.getTableColumns(tableName);
		}

		/**
		 * A time series lists the query's columns as timelines, after the automatic one.
		 */
		protected void selectChanged(List<Object> selects) {
			if (isTimeSeries) {
				// The previous choice is restored only when it is still among the new columns;
				// otherwise the selection is cleared.
				Object oldName = timelineCombo.getSelectedItem();
				// Slot 0 holds the automatic timeline, which getSelectedTimeline reports as null.
				selects.add(0, DMConsts.AUTO_TIMELINE);
				timelineCombo.setListData(selects);
				if (oldName != null && selects.contains(oldName)) {
					timelineCombo.setSelectedItem(oldName);
				} else {
					timelineCombo.setSelectedItem("");
				}
			}
		}
	};
	
	/**
	 * Keys for the three cards in cardPanel; showSelectedCard maps each radio button to one of
	 * them.
	 */
	private static final String CARD_FILE = "CARD_FILE";
	private static final String CARD_SERVER = "CARD_SERVER";
	private static final String CARD_DB = "CARD_DB";
	/**
	 * Taken from the options dialog whether it was accepted or cancelled, and stored in the new
	 * model's metadata.
	 */
	private Dict dictionary;

	/**
	 * Shows why the file's columns do not fit the model in prediction mode; checkFieldNames clears
	 * it on success.
	 */
	private RQLabel messageLabel = new RQLabel();
	private RQRadioButton fileRadio = new RQRadioButton(IdeMessage.get()
			.getMessage("dialogloaddata.fromfile"));
	private RQRadioButton serverRadio = new RQRadioButton(IdeMessage.get()
			.getMessage("dialogloaddata.fromremote"));;
	private RQRadioButton dbRadio = new RQRadioButton(IdeMessage.get()
			.getMessage("dialogloaddata.fromdb"));;
	private RQLabel mtxNameLabel = new RQLabel(IdeMessage.get()
			.getMessage("dialogdsopt.mtxname"));;
	private JTextField mtxNameField = new JTextField();
	private RQLabel timelineLabel = new RQLabel(IdeMessage.get()
			.getMessage("paneltimeseries.timeline"));;
	private JComboBoxEx timelineCombo = new JComboBoxEx();

	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel(cardLayout);

	private JPanel radioPanel;

	/**
	 * Non-null when predicting into an existing predict config; file and database loads then fill
	 * its predict data instead of building a model.
	 */
	private PredictConfig predictConfig = null;

	private ModelConfig modelConfig = null;
	
	/**
	 * True when an existing model config was passed in; loads then update that config and call
	 * reloadFile instead of opening a new sheet.
	 */
	private boolean hasModelConfig = false;

	private boolean isPredict;

	/**
	 * False in prediction mode; the database card then hides the mtx name row and dataFileName
	 * stays unset.
	 */
	private boolean showMtxName = true;

	/**
	 * When set, dialogOpened approves this file as soon as the window shows, so the load starts
	 * without further input.
	 */
	private File openFile = null;
	
	private boolean isTimeSeries = false;
	
	/**
	 * Timeline column chosen in the options dialog for time series; the mtx and text loaders sort
	 * or fill by it.
	 */
	private String timeline = null;
	
	//TimeSeries - 获取时间轴的时间间隔
	private long timelineStep = -1;
	
	//TimeSeries
	private String[] fieldNames = null;
	
	/**
	 * Per-column types from the options dialog, applied by position when time-series fields are
	 * built.
	 */
	private byte[] fieldTypes = null;

	/**
	 * Each shorter constructor delegates down to the seven-argument one, passing null or false for
	 * the parts it does not take.
	 */
	public DialogLoadData(String[] suportTypes, boolean isPredict) {
		this(suportTypes, isPredict, false);
	}
	
	public DialogLoadData(String[] suportTypes, boolean isPredict, boolean isTimeSeries) {
		this(suportTypes, null, isPredict, null, null, isTimeSeries);
	}

	/**
	 * Prediction into a known config: isPredict is true, and the model's field list becomes the
	 * set of required columns.
	 */
	public DialogLoadData(String[] suportTypes, PredictConfig pc) {
		this(suportTypes, pc, true, null, null);
	}

	/**
	 * Edits the data of an already open model, so hasModelConfig becomes true and no new sheet is
	 * opened.
	 */
	public DialogLoadData(ModelConfig mc, String[] suportTypes) {
		this(mc, suportTypes, false, null);
	}
	
	public DialogLoadData(ModelConfig mc, String[] suportTypes, boolean isTimeSeries, String timeline) {
		this(suportTypes, null, false, mc, null, isTimeSeries, timeline);
	}

	/**
	 * Opens with a file preselected; dialogOpened approves it once the window is visible.
	 */
	public DialogLoadData(String[] suportTypes, File openFile, boolean isPredict) {
		this(suportTypes, null, isPredict, null, openFile);
	}

	public DialogLoadData(String[] suportTypes, PredictConfig pc, boolean isPredict,
			ModelConfig mc, File openFile) {
		this(suportTypes, pc, isPredict, mc, openFile, false);
	}
	
	public DialogLoadData(String[] suportTypes, PredictConfig pc, boolean isPredict,
			ModelConfig mc, File openFile, boolean isTimeSeries) {
		this(suportTypes, pc, isPredict, mc, openFile, isTimeSeries, null);
	}
	
	public DialogLoadData(String[] suportTypes, PredictConfig pc, boolean isPredict,
			ModelConfig mc, File openFile, boolean isTimeSeries, String timeline) {
		// The title given here is replaced by a localized one through setTitle further down.
		super("导入数据", 600, 500);
		try {
			// Fields are assigned before initComponents, because the layout reads isTimeSeries,
			// showMtxName, isPredict and predictConfig.
			this.supportTypes = suportTypes;
			this.isPredict = isPredict;
			this.predictConfig = pc;
			this.modelConfig = mc;
			this.hasModelConfig = mc != null;
			this.openFile = openFile;
			this.isTimeSeries = isTimeSeries;
			this.timeline = timeline;
			
			if(isTimeSeries){
				sqlEditor.setTimeSeries(isTimeSeries);
				timelineCombo.setSelectedItem(timeline);
			}

			showMtxName = !isPredict;

			if (pc != null) {
				modelFieldList = pc.getModelMetaData().getFieldList();
			}

			// iLoadDataType lives in the shared ConfigOptions, so forcing the file source also
			// makes it the default for the next dialog.
			if (openFile != null) {
				ConfigOptions.iLoadDataType = (byte) 0; // 直接打开文件，选中从文件导入数据
			}

			initComponents();
			
			// This must follow initComponents, which is where fileChooser is created.
			if (openFile != null) {
				fileChooser.setSelectedFile(openFile);
			}
			if (hasModelConfig) {
				setTitle(IdeMessage.get().getMessage("dialogopenfile.title"));
			} else {
				setTitle(IdeMessage.get().getMessage("dialogloaddata.title"));
			}
			// A prediction without model fields has no radio row (see initComponents), so a
			// smaller window is enough.
			if (isPredict && modelFieldList == null) {
				setSize(500, 400);
			}
			IDEUtils.initDialog(this, jBOK, jBCancel);
			resetScaledSize();
		} catch (Exception e) {
			// Construction errors are shown rather than thrown, so the caller still receives a
			// dialog, possibly only partly built.
			IDEUtils.showException(e);
		}
	}

	protected void dialogOpened() {
		super.dialogOpened();

		if (openFile != null) {
			// Approving the preselected file after the window is shown runs the same path as a
			// double click: approveSelection, then okAction.
			fileChooser.approveSelection();
		}
	}

	public void setDSConfig(DSConfig dsc) {
		this.dsConfig = dsc;
	}

	public DSConfig getDSConfig() {
		return dsConfig;
	}

	public void setMissingFormat(String missingFormat) {
		this.missingFormat = missingFormat;
	}

	public String getMissingFormat() {
		return missingFormat;
	}

	/**
	 * Null until an options dialog has run.
	 */
	public Dict getDictionary() {
		return dictionary;
	}

	/**
	 * 数据文件打开后
	 * 
	 * @param filePath
	 * @param srcTable
	 */
	protected void dataFileOpened(String filePath, DMCTable srcTable) {
	}

	/**
	 * 参数配置文件打开后
	 */
	protected void dataFileOpened(DSConfig dsc) {
	}

	/**
	 * 从远程数据文件打开后
	 * 
	 * @param dataInfo
	 */
	protected void remoteFileOpened(DataInfo dataInfo) {
	}

	/**
	 * 开始打开文件前
	 */
	protected void beforeOpenFile() {
	}

	/**
	 * 更新ModelConfig的数据文件
	 */
	protected void reloadFile() {
	}

	/**
	 * 数据文件转换成模型文件
	 * 
	 * @param cursor
	 * @throws Exception
	 */
	protected void dataFile2Model(ICursor cursor) throws Exception {
		// Builds a fresh config from the parsed cursor: a TimeSeriesConfig in time-series mode, a
		// plain ModelConfig otherwise.
		ModelConfig mc;
		if(isTimeSeries){
			mc = new TimeSeriesConfig();
		}else{
			mc = new ModelConfig();
		}
		File selectedFile = fileChooser.getSelectedFile();
		long fileLen = selectedFile.length();
		String fileName = selectedFile.getName();
		// The base name is taken before the last dot, so sales.csv gives sales; a name with no dot
		// makes substring(0, -1) throw.
		int index = fileName.lastIndexOf(".");
		String preName = fileName.substring(0, index);
		DMUtils.setMissingFormat(missingFormat);

		// mtx文件名可以由用户重新定义
		String newPath = new File(IDEUtils.getDataDir(), dataFileName)
				.getAbsolutePath();
		long t1 = System.currentTimeMillis();
		DMCTable srcTable = new DMCTable(newPath, cursor);
		// Only the file name is stored, so the path is resolved against the data directory later.
		mc.setSrcFilePath(new File(newPath).getName());
		mc.setSrcData(srcTable);
		
		//TimeSeries
		if(isTimeSeries){
			// fillTimeline uses the step reported by DialogDSOpt; it stays -1 if that dialog never
			// ran.
			TimeSeriesMetaData tsmd = (TimeSeriesMetaData)mc.getModelMetaData();
			tsmd.setTimeline(timeline);
			DMUtils.fillTimeline((TimeSeriesConfig)mc, timelineStep);
		}

		DMUtils.info(IdeMessage
				.get()
				.getMessage("dialogopenfile.importfiletime",
						selectedFile.getAbsolutePath(),
						System.currentTimeMillis() - t1));

		MINING frame = MINING.getInstance();
		// 新建sheet文件名由导入文件的名称决定
		fileName = frame.getNewSheetName(preName);
		ModelMetaData mmd = mc.getModelMetaData();
		mmd.setDSConfig(dsConfig);
		//TimeSeries
		if(isTimeSeries){
			// Time-series models are named with tsm and other models with pcf, both on the
			// source's base name.
			mmd.setModelFile(preName + "." + "tsm");
		}else{
			mmd.setModelFile(preName + "." + "pcf");
		}
		
		mmd.setMissingFormat(missingFormat);
		if (dsConfig != null && dsConfig.getOpt() != null) {
			// Escaping is on only when q appears after the first character of the option string:
			// "tq" gives index 1 and true, while "q" gives 0 and false.
			mmd.setEscape(dsConfig.getOpt().indexOf("q") > 0);
		}
		mmd.setDictionary(dictionary);

		mmd.setIntelligenceImpute(DMUtils.canImpute(fileLen, false));

		if (DMUtils.useBigGroup(srcTable)) {
			mmd.setBigDataGroup(true);
		}
		// The dialog is disposed before the sheet opens, so the new sheet is not shown behind a
		// modal window.
		disposeDialog();
		if(isTimeSeries){
			SheetTimeSeries sheet = new SheetTimeSeries(fileName, (TimeSeriesConfig)mc, dsConfig);
			frame.openSheet(null, sheet);
		}else{
			SheetModel sheet = new SheetModel(fileName, mc, dsConfig);
			frame.openSheet(null, sheet);
		}
	}
	
	/**
	 * Returns null for the automatic timeline at index 0, so no column is set as the timeline; any
	 * other choice is returned as the column name.
	 */
	private String getSelectedTimeline() {
		if (timelineCombo.getSelectedIndex() == 0) {
			return null;
		} else {
			return (String) timelineCombo.getSelectedItem();
		}
	}
	
	/**
	 * 数据库数据集转换成模型文件
	 * 
	 * @param cursorOrResultSet
	 * @throws Exception
	 */
	protected boolean db2Model(Object cursorOrResultSet) throws Exception {
		// Runs on the caller's thread, not a load thread. The text in the mtx name field names the
		// output file in the data directory.
		DMUtils.setMissingFormat(missingFormat);
		long t1 = System.currentTimeMillis();
		String mtxName = mtxNameField.getText();
		String newPath = new File(IDEUtils.getDataDir(), mtxName)
				.getAbsolutePath();
		DMCTable srcTable = null;
		// A JDBC ResultSet and a cursor each have their own DMCTable constructor; any other
		// argument leaves srcTable null.
		if (cursorOrResultSet instanceof ResultSet) {
			srcTable = new DMCTable(newPath, (ResultSet) cursorOrResultSet);
		} else if (cursorOrResultSet instanceof ICursor) {
			srcTable = new DMCTable(newPath, (ICursor) cursorOrResultSet);
		}
		DMUtils.info("Import data: " + (System.currentTimeMillis() - t1) + "ms");

		if (hasModelConfig) {
			// Unlike dataFile2Model, the absolute path is stored here.
			modelConfig.setSrcFilePath(new File(newPath).getAbsolutePath());
			modelConfig.setSrcData(srcTable);
			if (isTimeSeries) {
				TimeSeriesConfig tsc = (TimeSeriesConfig) modelConfig;
				String timeline = getSelectedTimeline();
				tsc.getTimeSeriesMetaData().setTimeline(timeline);
				// With the automatic timeline (null), the step is neither computed nor applied, so
				// the table is not filled.
				if(timeline != null){
					// The step is measured from the timeline column of the freshly built table,
					// then used to fill the config.
					Sequence seq = srcTable.getCol(timeline);
					timelineStep = DMUtils.getTimelineStep(seq, timeline);
					DMUtils.fillTimeline(tsc, timelineStep);
				}
			}
			// An existing config is updated in place; reloadFile lets subclasses refresh whatever
			// shows it.
			reloadFile();
		} else {
			ModelConfig mc;
			if (isTimeSeries) {
				mc = new TimeSeriesConfig();
				if(isTimeSeries){
					TimeSeriesConfig tsc = (TimeSeriesConfig)mc;
					tsc.getTimeSeriesMetaData().setTimeline(getSelectedTimeline());
				}
			} else {
				mc = new ModelConfig();
			}
			mc.setSrcFilePath(new File(newPath).getAbsolutePath());
			mc.setSrcData(srcTable);
			
			//TimeSeries
			if(isTimeSeries){
				String timeline = ((TimeSeriesConfig)mc).getTimeSeriesMetaData().getTimeline();
				if(timeline != null){
					Sequence seq = srcTable.getCol(timeline);
					timelineStep = DMUtils.getTimelineStep(seq, timeline);
					DMUtils.fillTimeline((TimeSeriesConfig)mc, timelineStep);
				}
			}
			
			MINING frame = MINING.getInstance();
			ModelMetaData mmd = mc.getModelMetaData();
			mmd.setDSConfig(dsConfig);
			mmd.setMissingFormat(missingFormat);
			// Time-series configs keep their default impute setting; other configs decide it from
			// the row and column counts.
			if (!isTimeSeries) {
				mmd.setIntelligenceImpute(DMUtils.canImpute(
						srcTable.length(), srcTable.getColumnCount()));
			}

			if (DMUtils.useBigGroup(srcTable)) {
				mmd.setBigDataGroup(true);
			}
			// The sheet name comes from MINING.getNewMCFName, not from the query or the mtx name.
			String fileName = MINING.getNewMCFName();

			if(isTimeSeries){
				SheetTimeSeries sheet = new SheetTimeSeries(fileName,
						(TimeSeriesConfig)mc, dsConfig);
				frame.openSheet(null, sheet);
			}else{
				SheetModel sheet = new SheetModel(fileName, mc, dsConfig);
				frame.openSheet(null, sheet);
			}
		}
		// Every path returns true; failures surface as exceptions in okAction's catch.
		return true;
	}

	/**
	 * Parent folder of the last selection that was read; finishLoad saves it as the next starting
	 * directory.
	 */
	private String selectedDir = null;

	/**
	 * Reading the path also records selectedDir, so this call has a side effect; it throws when
	 * nothing is selected.
	 */
	private String getSelectedFilePath() {
		selectedDir = fileChooser.getSelectedFile().getParent();
		return fileChooser.getSelectedFile().getAbsolutePath();
	}

	/**
	 * 使用选择的文件打开
	 * 
	 * @return
	 */
	private boolean openSelectedFile() {
		ConfigOptions.iLoadDataType = (byte) 0; // 选择导入文件，直接点确定默认为导入方式
		if (!checkSelectedFile()) {
			return false;
		}
		String filePath = getSelectedFilePath();
		MINING frame = MINING.getInstance();
		// A sheet already open for this path is shown instead of being loaded again, and the
		// dialog closes.
		ISheet sheet = (ISheet) frame.getSheet(filePath);
		if (sheet != null) {
			disposeDialog();
			try {
				if(!frame.showSheet(sheet)){
					return false;
				}
			} catch (Exception e) {
				IDEUtils.showException(e);
			}
			frame.getToolbarWindow().refresh();
			return true;
		}
		// OK and the chooser are disabled so a second approval cannot start another thread;
		// resetLoadState re-enables them.
		jBOK.setEnabled(false);
		fileChooser.setEnabled(false);
		progressBar.setIndeterminate(true);
		progressBar.setVisible(true);
		beforeOpenFile();
		// The suffix, lower-cased, picks the loader in order: mcf, tcf, json (rejected), pcf, mtx
		// when not predicting, and then plain data files. An mtx opened for prediction therefore
		// reaches the last branch and is loaded as data into the predict config.
		if (filePath.toLowerCase().endsWith("mcf")) { // 打开模型文件
			loadThread = new OpenModelThread_2();
			loadThread.start();
		} else if (filePath.toLowerCase().endsWith("tcf")) {
			loadThread = new OpenTimeSeriesThread_2();
			loadThread.start();
		} else if (filePath.toLowerCase().endsWith("json")) { // 不支持json文件
			resetLoadState();
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get()
					.getMessage("dialogopenfile.nojson"));
			return false;
		} else if (filePath.toLowerCase().endsWith("pcf")) {// 打开预测文件
			loadThread = new OpenPredictThread_2();
			loadThread.start();
		} else if (filePath.toLowerCase().endsWith("mtx") && !isPredict) {
			
			//检查时间序列文件变量名称
			if(isTimeSeries){
				// When the output path equals the selected mtx, the import would rewrite its own
				// source, so the user is asked before unchosen columns are dropped.
				File selectedFile = fileChooser.getSelectedFile();
				File newFile = new File(IDEUtils.getDataFilePath(dataFileName));
				if(selectedFile.getAbsolutePath().equals(newFile.getAbsolutePath())){
					if(fieldNames != null && fieldNames.length > 0){
						List<String> fieldNameList = new ArrayList<String>();
						for(String fn : fieldNames){
							if(fn != null){
								fieldNameList.add(fn);
							}
						}
						// fieldChanged turns true at the first non-null column of the file that is
						// not among the chosen names.
						boolean fieldChanged = false;
						DMCTable srcData = null;
						try {
							srcData = new DMCTable();
							srcData.load(selectedFile.getAbsolutePath());
							String[] oldFieldNames = srcData.getColNames();
							for(String oldFieldName : oldFieldNames){
								if(oldFieldName != null){
									if(!fieldNameList.contains(oldFieldName)){
										fieldChanged = true;
										break;
									}
								}
							}
							if(fieldChanged){
								String fileName = newFile.getName();
										int option = IDEUtils.showOptionDialog(
												MINING.getInstance(),
												IdeMessage
														.get()
														.getMessage(
																"file.coverexistfile",
																fileName),
												IdeMessage
														.get()
														.getMessage(
																"public.replacefile"));
								// Option 1 declines the overwrite; finishLoad then closes the
								// dialog without starting a thread.
								if (option == 1) {
									finishLoad();
									return false;
								}
							}
						} catch (Throwable e) {
							// Any error while reading the existing file closes the dialog through
							// finishLoad and shows the error.
							finishLoad();
							IDEUtils.showException(e);
							return false;
						}finally{
    						// The probe table is closed on every path, and close errors are
    						// ignored.
    						try {
    							if(srcData != null){
    								srcData.close();
    							}
    						} catch (Exception e2) {
    						}
    					}
					}
				}
			}
			
			loadThread = new LoadMtx2ModelThread_2();
			loadThread.start();
		} else {
			if (filePath.toLowerCase().endsWith("csv")
					|| filePath.toLowerCase().endsWith("txt")
					|| filePath.toLowerCase().endsWith("xlsx")
					|| filePath.toLowerCase().endsWith("xls")
					|| filePath.toLowerCase().endsWith("mtx")) {
				loadThread = new LoadDataFileThread_2();
				loadThread.start();
			} else {
				resetLoadState();
				IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage
						.get().getMessage("dialogopenfile.notype",
								new File(filePath).getName()));
				return false;
			}
		}
		// It also returns false after a thread starts; that thread disposes the dialog itself
		// through finishLoad.
		return false;
	}

	protected boolean okAction(ActionEvent e) {
		// The selected radio button decides the source: file, database, or otherwise the server.
		if (fileRadio.isSelected()) {
			// Text, csv and Excel files (getDataFileType not -1) go through the options dialog,
			// which calls openSelectedFile itself once it is accepted.
			if (isDataFileType()) {
				editFileDataSource();
				return false;
			} else if(isMtxFile() && isTimeSeries){
				String fileName = fileChooser.getSelectedFile().getName();
				int index = fileName.lastIndexOf(".");
				String pre = fileName.substring(0, index);
				DialogDSOpt ddo = new DialogDSOpt(this,
						fileChooser.getSelectedFile(), dsConfig, 
						hasModelConfig ? modelConfig.getModelMetaData().getFieldList() : null, missingFormat,
						isPredict, true, showMtxName, isTimeSeries, timeline);
				// The proposed name is the source's own name, e.g. a.mtx stays a.mtx. When the
				// source already lies in the data directory, the output path then equals it, which
				// is the case openSelectedFile checks.
				ddo.setMtxName(pre + "." + "mtx");
				ddo.setVisible(true);
				// The dictionary is taken before the option is checked, so a cancelled dialog
				// still replaces it.
				dictionary = ddo.getDictionay();
				if (ddo.getOption() == JOptionPane.OK_OPTION) {
					if(isTimeSeries){
						timeline = ddo.getTimeline();
						timelineStep = ddo.getTimelineStep();
						fieldNames = ddo.getFieldNames();
					}
					if (showMtxName) {
						dataFileName = ddo.getMtxName();
						if (!dataFileName.toLowerCase().endsWith(".mtx")) {
							dataFileName = dataFileName + ".mtx";
						}
					}
					fieldTypes = ddo.getFieldTypes();
				}else{
					disposeDialog();
					return true;
				}
			}
			return openSelectedFile();
		} else if (dbRadio.isSelected()) {
			try {
				String mtxName = mtxNameField.getText();
				if (!StringUtils.isValidString(mtxName)) {
					IDEUtils.showMessageDialog(this, IdeMessage.get()
							.getMessage("dialogloaddata.emptymtxname"));
					return false;
				}
				
				if(isTimeSeries){
					Object tmp = timelineCombo.getSelectedItem();
					// A null selection means no timeline was picked; an empty string passes this
					// check.
					if(tmp == null){
						JOptionPane.showMessageDialog(this, IdeMessage.get().getMessage("dialogdsopt.emptyta"));
						return false;
					}
				}
				
				ConfigOptions.iLoadDataType = (byte) 2; // 选择db数据库，直接点确定默认为from
														// db方式
				sqlEditor.submit();
				String sql = sqlEditor.getSQL();
				DataSource ds = sqlEditor.getDataSource();
				Context ctx = IDEUtils.prepareContext(MINING.dsModel);
				// The cursor runs the editor's SQL on the chosen data source's session, inside a
				// context prepared from MINING.dsModel.
				ICursor cursor = new DBCursor(sql, null, null, new DBObject(
						ds.getDBSession()), null, ctx);
				// For prediction, the rows go into the config's temp data file and are checked
				// against the model fields. Otherwise db2Model builds a new model or updates the
				// existing one.
				if (predictConfig != null) {
					File tmpDataFile = predictConfig.createTempDataFile();
					DMCTable dmct = new DMCTable(tmpDataFile.getAbsolutePath(),
							cursor);
					predictConfig.setPredictData(dmct);
					if (!checkTableAndOpen(null, dmct, true)) {
						resetLoadState();
						return false;
					}
				} else if (!db2Model(cursor)) {
					resetLoadState();
					return false;
				}
				finishLoad();
			} catch (Throwable ex) {
				// Any failure re-enables the dialog and shows the error before returning true.
				resetLoadState();
				IDEUtils.showException(ex);
				return true; // 表格创建失败，不处理
			} finally {
				// The progress bar is hidden on every path, including failures.
				progressBar.setVisible(false);
			}
			return true;
		} else {
			return openServerData();
		}
	}

	/**
	 * Set by checkFieldNames; true once at least one required model field was found, which lets
	 * checkTableAndOpen go on despite a false result.
	 */
	private boolean fieldsMatched = false;

	/**
	 * Only source fields that are neither computed nor the target are required. Each file column
	 * name is normalized by DMUtils.validFieldName before comparing, and null names are skipped.
	 */
	private boolean checkFieldNames(String[] openFieldNames) {
		fieldsMatched = false;
		if (modelFieldList == null) {
			return true;
		}
		List<String> missingFields = new ArrayList<String>();
		for (DMField field : modelFieldList) {
			if (field.isComputeCol()) {
				continue; // 计算列不用检查
			} else if (!field.isSource()) {
				continue;
			} else if (field.isTarget()) {
				continue;
			} else {
				boolean existName = false;
				String modelFieldName = field.getVarName();
				if (openFieldNames != null) {
					for (String fileFieldName : openFieldNames) {
						if (fileFieldName == null) {
							continue;
						}
						fileFieldName = DMUtils.validFieldName(fileFieldName);
						if (fileFieldName.equals(modelFieldName)) {
							existName = true;
							break;
						}
					}
				}
				if (existName) {
					fieldsMatched = true;
				} else {
					missingFields.add(modelFieldName);
				}
				// The first required field absent from the file ends the check with false and a
				// message naming it, so fieldsMatched reflects only the fields checked before it.
				if (!existName) {
					messageLabel.setText(IdeMessage.get().getMessage(
							"dialogdsopt.missmodelvar", modelFieldName));
					return false;
				}
			}
		}
		// Reached with fieldsMatched false only when the model required no field at all, since any
		// miss returned above; the table is then rejected.
		if (!fieldsMatched) {
			messageLabel.setText(IdeMessage.get().getMessage(
					"dialogdsopt.missallmodelvars"));
			return false;
		}
		if (missingFields.size() > 0) {
			StringBuffer buf = new StringBuffer();
			int size = Math.min(missingFields.size(), 3);
			for (int i = 0; i < size; i++) {
				if (i > 0) {
					buf.append(", ");
				}
				buf.append(missingFields.get(i));
			}
			if (missingFields.size() > 3) {
				buf.append(", ...");
			}
			if (missingFields.size() == 1) {
				messageLabel.setText(IdeMessage.get().getMessage(
						"dialogdsopt.missmodelvar", buf.toString()));
			} else {
				messageLabel.setText(IdeMessage.get().getMessage(
						"dialogdsopt.missingmodelvars", buf.toString()));
			}
			fieldsMatched = true;
			jBOK.setEnabled(true);
			return false;
		}
		fieldsMatched = true;
		messageLabel.setText(null);
		return true;
	}

	private boolean openServerData() {
		try {
			// Prediction only validates the chosen remote data and hands it to remoteFileOpened;
			// an empty data name keeps the dialog open.
			if (isPredict) {
				DataInfo dataInfo = serverPanel.getDataInfo();
				if (dataInfo == null || !StringUtils.isValidString(dataInfo.getDataName())) {
					return false;
				}
				if (predictConfig != null) {
					ModelMetaData mmd = predictConfig.getModelMetaData();
					if (mmd != null) {
						String surl = serverPanel.getURL();
						surl = IDEClient.getAvailableServer(surl, null);
					}
				}
				remoteFileOpened(dataInfo);
				return true;
			} else {
				// Without prediction, the server panel builds a complete ModelConfig; null means
				// nothing usable was chosen.
				if(hasModelConfig){
					ModelConfig tmp = serverPanel.newModelConfig();
					if(tmp == null){
						return false;
					}else{
						// The new config is applied to the existing object through set, so holders
						// of modelConfig keep the same reference.
						modelConfig.set(tmp);
					}
					return true;
				}else{
					ModelConfig mc = serverPanel.newModelConfig();
					if (mc != null) {
						ModelMetaData mmd = mc.getModelMetaData();
						if (mmd == null) {
							mmd = new ModelMetaData();
						}
						String fileName = mc.getSrcFilePath();
						// The model file takes the source's base name with pcf, e.g. data.mtx
						// gives data.pcf; a path with no dot makes substring throw, which the
						// catch shows.
						int index = fileName.lastIndexOf(".");
						fileName = fileName.substring(0, index);
						mmd.setModelFile(fileName + "." + "pcf");
						fileName = MINING.getInstance().getNewSheetName(fileName);
						finishLoad();
						// Server data opens with no DSConfig, since no local parsing options
						// apply.
						ISheet sheet = new SheetModel(fileName, mc, null, true);
						MINING.getInstance().openSheet(null, sheet);
						return true;
					}
					return false;
				}
			}
		} catch (Exception ex) {
			IDEUtils.showException(ex);
		}
		// Exceptions are shown and the dialog stays open.
		return false;
	}

	protected void cancelAction() {
		// The dialog closes only when no load is running or the user agrees to stop it.
		if (confirmCancelThread()) {
			closeDialog(JOptionPane.CANCEL_OPTION);
		}
	}

	/**
	 * The checks run in order: a selection, a non-empty path, an existing file, and a supported
	 * suffix; the first failure shows its message and returns false.
	 */
	private boolean checkSelectedFile() {
		if (fileChooser.getSelectedFile() == null) {
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get()
					.getMessage("dialogopenfile.selectfile"));
			return false;
		}
		String filePath = getSelectedFilePath();
		if (!StringUtils.isValidString(filePath)) {
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get()
					.getMessage("dialogopenfile.selectfile"));
			return false;
		}
		FileObject fo = new FileObject(filePath);
		if (!fo.isExists()) {
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get()
					.getMessage("file.notexist", filePath));
			return false;
		}
		if (!isSupportedType(filePath)) {
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get()
					.getMessage("dialogopenfile.notype",
							new File(filePath).getName()));
			return false;
		}
		return true;
	}

	/**
	 * Matches by substring, e.g. the suffix xls is found in an entry containing xlsx. The suffix
	 * is lower-cased but the entries are not, and a path without a dot uses the whole path as its
	 * suffix.
	 */
	private boolean isSupportedType(String filePath) {
		int index = filePath.lastIndexOf(".");
		String suffix = filePath.substring(index + 1);
		if(StringUtils.isValidString(suffix)){
			for(String str : supportTypes){
				if(str.indexOf(suffix.toLowerCase()) > -1){
					return true;
				}
			}
		}
		return false;
	}

	private void initComponents() {
		// The chooser starts in the main path, but time-series mode, or a main path that does not
		// exist, starts it in the last directory used.
		String sdir = IDEUtils.getAbsolutePath(ConfigOptions.sMainPath);
		File dir = new File(sdir);
		if(isTimeSeries || !dir.exists()){
			sdir = ConfigOptions.sLastDirectory;
		}

		// Enter in the timeline combo is consumed, and focus moves to OK and back to the combo;
		// any exception during that is ignored.
		KeyAdapter ka = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					try {
						e.consume();
						jBOK.requestFocusInWindow();
						((JComponent) e.getSource()).requestFocusInWindow();
					} catch (Exception ex) {
					}
				}
			}
		};
		timelineCombo.addKeyListener(ka);

		// Approving a file, e.g. by double click, runs okAction straight away. It is ignored while
		// the chooser is disabled during a load, so one selection cannot start two loads.
		fileChooser = new EmbeddedFileChooser(sdir, supportTypes) {
			private static final long serialVersionUID = 1L;

			public void approveSelection() {
				if (!fileChooser.isEnabled()) {
					return;
				}
				super.approveSelection();
				okAction(null);
			}
		};
		// Model creation is allowed except in prediction. Each listing picks servers by mode and
		// clears isModel and modelFiles, and no file is treated as a model file.
		serverPanel = new PanelServer(!isPredict) {
			private static final long serialVersionUID = 1L;

			public DMServer[] getAvailableDMServers() {
				DMServer[] ds = null;
				if (isPredict) {
					ds = DMServer.getAvailableDMServerOfTask();
				} else {
					ds = DMServer.getAvailableDMServer();
				}
				isModel = false;
				modelFiles = null;
				return ds;
			}

			public boolean isModelFile(String fileName) {
				return false;
			}
		};
		cardPanel.add(CARD_FILE, fileChooser);
		cardPanel.add(CARD_SERVER, serverPanel);

		JPanel panelDBName = new JPanel();
		// In time-series mode the database card puts the timeline combo beside the mtx name.
		if (isTimeSeries) {
			panelDBName.setLayout(new GridLayout(1, 2));
			JPanel panelMtx = new JPanel(new GridBagLayout());
			panelMtx.add(mtxNameLabel, IDEUtils.getGBC(0, 0));
			panelMtx.add(mtxNameField, IDEUtils.getGBC(0, 1, true));
			JPanel panelTimeline = new JPanel(new GridBagLayout());
			panelTimeline.add(timelineLabel, IDEUtils.getGBC(0, 0));
			panelTimeline.add(timelineCombo, IDEUtils.getGBC(0, 1, true));
			panelDBName.add(panelMtx);
			panelDBName.add(panelTimeline);
		} else {
			panelDBName.setLayout(new GridBagLayout());
			panelDBName.add(mtxNameLabel, IDEUtils.getGBC(0, 0));
			panelDBName.add(mtxNameField, IDEUtils.getGBC(0, 1, true));
		}
		JPanel panelDBAll = new JPanel(new BorderLayout());
		// The mtx name row appears only when showMtxName is true, i.e. not in prediction.
		if (showMtxName) {
			panelDBAll.add(panelDBName, BorderLayout.NORTH);
		}
		panelDBAll.add(sqlEditor, BorderLayout.CENTER);
		cardPanel.add(CARD_DB, panelDBAll);
		panelCenter.add(cardPanel, BorderLayout.CENTER);
		radioPanel = new JPanel(new GridLayout(1, 2, 10, 5));
		radioPanel.add(fileRadio);
		radioPanel.add(dbRadio);

		// The server source is offered only on a server build, and not for a prediction that lacks
		// a predict config.
		boolean isServerVisible = DMUtils.isServer()
				&& (!isPredict || predictConfig != null);
		ButtonGroup bg = new ButtonGroup();
		bg.add(fileRadio);
		if (isServerVisible) {
			bg.add(serverRadio);
		}
		bg.add(dbRadio);

		if (isServerVisible) {
			isServerVisible = DMUtils.isServer();
		}
		if (isServerVisible) {
			radioPanel.add(serverRadio);
		}
		// The initial source comes from the shared iLoadDataType: 0 selects file, 2 selects
		// database, and any other value selects server when it is shown, or file when it is not.
		if (ConfigOptions.iLoadDataType == (byte) 0) {
			fileRadio.setSelected(true);
		} else if (ConfigOptions.iLoadDataType == (byte) 2) {
			dbRadio.setSelected(true);
		} else if (isServerVisible) {
			serverRadio.setSelected(true);
		} else {
			fileRadio.setSelected(true);
		}
		radioPanel.setBorder(BorderFactory.createTitledBorder(null, IdeMessage
				.get().getMessage("dialogloaddata.dsfromtype"),
				TitledBorder.LEADING,
				TitledBorder.DEFAULT_POSITION, ConfigOptions.getFont()));
		// A prediction without model fields offers only the file source: the radio row is not
		// added and file is forced.
		if (isPredict && modelFieldList == null) {
			fileRadio.setSelected(true);
		} else {
			panelCenter.add(radioPanel, BorderLayout.NORTH);
		}

		// A horizontal bar from 0 to 100, hidden until a load starts.
		progressBar = new JProgressBar(0, 0, 100);
		progressBar.setMinimumSize(new Dimension(1, 20));
		panelCenter.add(progressBar, BorderLayout.SOUTH);
		progressBar.setVisible(false);

		panelSouth.setLayout(new GridBagLayout());
		panelSouth.add(messageLabel, IDEUtils.getGBC(0, 0, true));
		panelSouth.add(jBOK, IDEUtils.getGBC(0, 1));
		panelSouth.add(jBCancel, IDEUtils.getGBC(0, 2));
		// Closing the window follows the same rule as Cancel: a running load needs confirmation
		// first.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (confirmCancelThread()) {
					disposeDialog();
				}
			}
		});

		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showSelectedCard();
			}
		};
		fileRadio.addActionListener(al);
		dbRadio.addActionListener(al);
		serverRadio.addActionListener(al);

		// Shows the card for the radio button chosen above before the dialog is displayed.
		showSelectedCard();

		// The default mtx name is the file-name part of a new data path from IDEUtils.
		String dataPath = IDEUtils.newDataPath();
		String dataName = new File(dataPath).getName();
		mtxNameField.setText(dataName);
	}

	/**
	 * The remote file list is fetched only the first time the server card is shown.
	 */
	private boolean firstServerLoad = true;

	private void showSelectedCard() {
		if (fileRadio.isSelected()) {
			cardLayout.show(cardPanel, CARD_FILE);
		} else if (dbRadio.isSelected()) {
			cardLayout.show(cardPanel, CARD_DB);
		} else {
			cardLayout.show(cardPanel, CARD_SERVER);
			if (firstServerLoad) {
				firstServerLoad = false;
				// The Thread object serves only as a Runnable; invokeLater runs it on the event
				// thread, and no separate thread is started.
				SwingUtilities.invokeLater(new Thread() {
					public void run() {
						serverPanel.showListFiles();
					}
				});
			}
		}
	}

	private void editFileDataSource() {
		if (!checkSelectedFile()) {
			return;
		}
		// prepareDSConfig runs first so the options dialog starts from a config that matches the
		// file's type and path.
		prepareDSConfig();
		String fileName = fileChooser.getSelectedFile().getName();
		int index = fileName.lastIndexOf(".");
		String pre = fileName.substring(0, index);
		DialogDSOpt ddo = new DialogDSOpt(this, fileChooser.getSelectedFile(),
				dsConfig, modelFieldList, missingFormat, isPredict, false,
				showMtxName, isTimeSeries, timeline);
		ddo.setMtxName(pre + "." + "mtx");
		ddo.setVisible(true);
		// The missing format and dictionary are taken even when the options dialog is cancelled.
		missingFormat = ddo.getMissingFormat();
		dictionary = ddo.getDictionay();

		if (ddo.getOption() == JOptionPane.OK_OPTION) {
			dsConfig = ddo.getDSConfig();
			
			//TimeSeries
			if(isTimeSeries){
				timeline = ddo.getTimeline();
				timelineStep = ddo.getTimelineStep();
			}
			
			if (showMtxName) {
				dataFileName = ddo.getMtxName();
				if (!dataFileName.toLowerCase().endsWith(".mtx")) {
					dataFileName = dataFileName + ".mtx";
				}
			}
			// The load continues on a thread; the return value is not needed here.
			openSelectedFile();
		} else {
			disposeDialog();
		}
	}

	private boolean confirmCancelThread() {
		// It asks only while a load thread exists and finishLoad has not run; declining keeps the
		// dialog open.
		if (loadThread != null && !threadStopped) {
			synchronized (threadStopped) {
				if (!threadStopped) {
					int option = IDEUtils.showConfirmDialog(this, IdeMessage
							.get().getMessage(
									"dialogadvise.querybreakthread"));
					if (option != JOptionPane.OK_OPTION) {
						return false;
					}
					// stop and destroy are both tried, and any Throwable from either is ignored;
					// the reference is dropped afterwards.
					try {
						loadThread.stop();
					} catch (Throwable t) {
					}
					try {
						loadThread.destroy();
					} catch (Throwable t) {
					}
					loadThread = null;
				}
			}
		}
		try {
			// Any running query in the SQL editor is stopped before every close, and failures are
			// ignored.
			sqlEditor.stopThread();
		} catch (Throwable t) {
		}
		return true;
	}

	private void disposeDialog() {
		dispose();
	}

	private void prepareDSConfig() {
		String filePath = getSelectedFilePath();
		byte fileType = IDEUtils.getDataFileType(fileChooser.getSelectedFile());
		// The current config is kept while its type matches, so options edited in DialogDSOpt
		// survive. Type 0 builds a text config with a comma separator for csv, type 1 builds an
		// Excel config, and any other type keeps the old config, which may be null.
		if (dsConfig == null || dsConfig.getConfigType() != fileType) {
			switch (fileType) {
			case 0:
				dsConfig = new DSConfigTxt();
				if (filePath.toLowerCase().endsWith("csv")) {
					((DSConfigTxt) dsConfig).setSep(",");
				}
				break;
			case 1:
				dsConfig = new DSConfigExcel();
				break;
			}
		}
		// The source path is refreshed even when the config was kept.
		if (dsConfig != null) {
			dsConfig.setSrcFilePath(filePath);
		}
	}

	private void loadFileData() throws Exception {
		// A null cursor means the file had no content; the dialog is reset and a message is shown
		// instead of building a model.
		ICursor cursor = dsConfig.calcCursor();
		if (cursor == null) {
			resetLoadState();
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get()
					.getMessage("dialogopenfile.nocontent"));
			return;
		}
		dataFile2Model(cursor);
	}

	/**
	 * 根据dsConfig对修改后的modelConfig的数据文件重新更新
	 * 
	 * @throws Exception
	 */
	private void reloadFileData() throws Exception {
		// The old temporary data file is deleted before the model's data is rebuilt from the
		// selected file.
		modelConfig.deleteTempDataFile();
		prepareDSConfig();
		DMUtils.setMissingFormat(missingFormat);
		// Text sources set the global date, time and datetime formats; the calling thread's
		// finally block restores the defaults.
		if (dsConfig instanceof DSConfigTxt) {
			DSConfigTxt dscTxt = (DSConfigTxt) dsConfig;
			Env.setDateFormat(dscTxt.getDateFormat());
			Env.setTimeFormat(dscTxt.getTimeFormat());
			Env.setDateTimeFormat(dscTxt.getDateTimeFormat());
		}

		ICursor cursor = dsConfig.calcCursor();
		if (cursor == null) {
			resetLoadState();
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get()
					.getMessage("dialogopenfile.nocontent"));
			return;
		}

		// The rebuilt mtx goes into the data directory under dataFileName, and only that name is
		// stored in the config.
		String newPath = new File(IDEUtils.getDataDir(), dataFileName)
				.getAbsolutePath();
		DMCTable srcTable = new DMCTable(newPath, cursor);
		modelConfig.setSrcData(srcTable);
		modelConfig.setSrcFilePath(dataFileName);
		
		//TimeSeries
		if(isTimeSeries){
			TimeSeriesConfig tsc = (TimeSeriesConfig)modelConfig;
			tsc.getTimeSeriesMetaData().setTimeline(timeline);
			DMUtils.fillTimeline((TimeSeriesConfig)modelConfig, timelineStep);
		}

		// dataFileOpened receives the new DSConfig, then reloadFile lets subclasses refresh the
		// edited model.
		dataFileOpened(dsConfig);
		reloadFile();
	}

	/**
	 * Returns true after notifying the hook. A null table or failed field check returns false, and
	 * only the null case resets the dialog itself.
	 */
	private boolean checkTableAndOpen(String filePath, DMCTable srcTable, boolean checkFieldNames) throws Exception {
		if (srcTable == null) {
			resetLoadState();
			IDEUtils.showMessageDialog(MINING.getInstance(), IdeMessage.get().getMessage("dialogopenfile.nocontent"));
			return false;
		}
		// The table is rejected only when the check fails and no field matched. Example: required
		// fields a and b with a file holding only a gives a false check but fieldsMatched true, so
		// loading goes on with a warning.
		if (checkFieldNames && !checkFieldNames(srcTable.getColNames())
				&& !this.fieldsMatched) {
			return false;
		}
		// In prediction, the model's computed columns are prepared on the new table; messages are
		// collected into one dialog, but loading still goes on.
		if (predictConfig != null) {
			final StringBuffer buf = new StringBuffer();
			MessageHandler mh = new MessageHandler() {
				public void output(String message) {
					buf.append(message);
				}
			};
			DMService.prepareComputeCol(predictConfig.getModelMetaData(), srcTable, mh);
			String error = buf.toString();
			if (StringUtils.isValidString(error)) {
				IDEUtils.showMessageDialog(MINING.getInstance(), error);
			}
		}

		DMUtils.setMissingFormat(missingFormat);

		// A file path means a file load; null means a database load, reported with the data source
		// name and SQL.
		if (filePath != null) {
			dataFileOpened(filePath, srcTable);
		} else {
			dbLoaded(sqlEditor.getDataSource().getName(),
					sqlEditor.getSQL(), srcTable);
		}
		return true;
	}

	protected void dbLoaded(String dsName, String sql, DMCTable srcData) {
	}

	/**
	 * Strips the main-path prefix and any leading separators, e.g. main /w and file /w/data/a.mtx
	 * give data/a.mtx; other files keep their absolute path.
	 */
	private String getRelativePath(File f) {
		String dataDir = IDEUtils.getAbsolutePath(ConfigOptions.sMainPath);
		dataDir = new File(dataDir).getAbsolutePath();

		String filePath = f.getAbsolutePath();
		if (filePath.startsWith(dataDir)) {
			filePath = filePath.substring(dataDir.length());
			while (filePath.startsWith(File.separator)) {
				filePath = filePath.substring(1);
			}
		}
		return filePath;
	}

	private void finishLoad() {
		// Marks the load done so closing no longer asks, and remembers the directory and extension
		// for the next dialog before disposing.
		threadStopped = Boolean.TRUE;
		loadThread = null;
		progressBar.setIndeterminate(false);
		if (selectedDir != null) {
			ConfigOptions.sLastDirectory = selectedDir;
		}
		if (fileRadio.isSelected()) {
			String filePath = getSelectedFilePath();
			if (StringUtils.isValidString(filePath)) {
				int index = filePath.lastIndexOf(".");
				// index > 0 skips names that begin with their only dot.
				if (index > 0) {
					IDEUtils.lastExt = filePath.substring(index + 1);
				}
			}
		}
		progressBar.setValue(100);
		disposeDialog();
	}

	/**
	 * Returns the dialog to an editable state after a failure or rejection. It does not hide the
	 * bar; the callers' finally blocks do that.
	 */
	private void resetLoadState() {
		progressBar.setIndeterminate(false);
		progressBar.setValue(0);
		progressBar.revalidate();
		progressBar.repaint();
		loadThread = null;
		jBOK.setEnabled(true);
		fileChooser.setEnabled(true);
	}

	/**
	 * True for the types that need parsing options; getDataFileType returns -1 for any other file.
	 */
	private boolean isDataFileType() {
		File f = fileChooser.getSelectedFile();
		if (f == null) {
			return false;
		}
		return IDEUtils.getDataFileType(f) != -1;
	}
	
	private boolean isMtxFile() {
		File f = fileChooser.getSelectedFile();
		if (f == null) {
			return false;
		}
		// The check is case-insensitive.
		return f.getName().toLowerCase().endsWith("mtx");
	}

	/**
	 * Reads an mcf model config off the event thread and opens it as a sheet keyed by its path;
	 * owner names the dialog explicitly.
	 */
	class OpenModelThread_2 extends Thread{
		final DialogLoadData owner;
		public OpenModelThread_2(){
			owner = DialogLoadData.this;
		}
		public void run() {
			try {
				String filePath = owner.getSelectedFilePath();
				long t1 = System.currentTimeMillis();
				ModelConfig dm = null;
				try {
					// A read failure resets the dialog and returns early; finally still hides the
					// bar.
					dm = DMUtils.readModelConfig(filePath);
				} catch (Exception ex) {
					owner.resetLoadState();
					IDEUtils.showException(ex);
					return;
				}
				DMUtils.info(IdeMessage
						.get()
						.getMessage("dialogopenfile.importfiletime", filePath,
								System.currentTimeMillis() - t1));
				// finishLoad runs before the sheet is opened, so the dialog is gone first.
				owner.finishLoad();
				ISheet sheet = new SheetModel(filePath, dm);
				MINING.getInstance().openSheet(filePath, sheet);
			} catch (Exception ex) {
				owner.resetLoadState();
				IDEUtils.showException(ex);
			} finally {
				owner.progressBar.setIndeterminate(false);
				owner.progressBar.setVisible(false);
			}
		}
	}
	
	/**
	 * Follows the same steps as OpenModelThread_2, reaching the dialog through the implicit outer
	 * instance.
	 */
	class OpenModelThread extends Thread {
		public void run() {
			try {
				String filePath = getSelectedFilePath();
				long t1 = System.currentTimeMillis(); // 获取开始时间
				ModelConfig dm = null;
				try {
					dm = DMUtils.readModelConfig(filePath);
				} catch (Exception ex) {
					resetLoadState();
					IDEUtils.showException(ex);
					return;
				}
				DMUtils.info(IdeMessage
						.get()
						.getMessage("dialogopenfile.importfiletime", filePath,
								System.currentTimeMillis() - t1));
				finishLoad();
				ISheet sheet = new SheetModel(filePath, dm);
				MINING.getInstance().openSheet(filePath, sheet);
			} catch (Exception ex) {
				resetLoadState();
				IDEUtils.showException(ex);
			} finally {
				progressBar.setIndeterminate(false);
				progressBar.setVisible(false);
			}
		}
	}
	
	/**
	 * Reads a tcf file with readTimeSeriesConfig and opens it as a SheetTimeSeries keyed by its
	 * path.
	 */
	class OpenTimeSeriesThread_2 extends Thread{
		final DialogLoadData owner;
		public OpenTimeSeriesThread_2(){
			owner = DialogLoadData.this;
		}
		public void run() {
			try {
				String filePath = owner.getSelectedFilePath();
				long t1 = System.currentTimeMillis(); // 获取开始时间
				TimeSeriesConfig dm = null;
				try {
					dm = DMUtils.readTimeSeriesConfig(filePath);
				} catch (Exception ex) {
					owner.resetLoadState();
					IDEUtils.showException(ex);
					return;
				}
				DMUtils.info(IdeMessage
						.get()
						.getMessage("dialogopenfile.importfiletime", filePath,
								System.currentTimeMillis() - t1));
				owner.finishLoad();
				ISheet sheet = new SheetTimeSeries(filePath, dm);
				MINING.getInstance().openSheet(filePath, sheet);
			} catch (Exception ex) {
				owner.resetLoadState();
				IDEUtils.showException(ex);
			} finally {
				owner.progressBar.setIndeterminate(false);
				owner.progressBar.setVisible(false);
			}
		}
	}
	
	/**
	 * Follows the same steps as OpenTimeSeriesThread_2 through the implicit outer instance.
	 */
	class OpenTimeSeriesThread extends Thread {
		public void run() {
			try {
				String filePath = getSelectedFilePath();
				long t1 = System.currentTimeMillis(); // 获取开始时间
				TimeSeriesConfig dm = null;
				try {
					dm = DMUtils.readTimeSeriesConfig(filePath);
				} catch (Exception ex) {
					resetLoadState();
					IDEUtils.showException(ex);
					return;
				}
				DMUtils.info(IdeMessage
						.get()
						.getMessage("dialogopenfile.importfiletime", filePath,
								System.currentTimeMillis() - t1));
				finishLoad();
				ISheet sheet = new SheetTimeSeries(filePath, dm);
				MINING.getInstance().openSheet(filePath, sheet);
			} catch (Exception ex) {
				resetLoadState();
				IDEUtils.showException(ex);
			} finally {
				progressBar.setIndeterminate(false);
				progressBar.setVisible(false);
			}
		}
	}
	
	/**
	 * Reads a pcf predict config and opens it as a SheetPredict keyed by its path.
	 */
	class OpenPredictThread_2 extends Thread{
		final DialogLoadData owner;
		public OpenPredictThread_2(){
			owner = DialogLoadData.this;
		}
		public void run() {
			try {
				String filePath = owner.getSelectedFilePath();
				PredictConfig pc = null;
				try {
					pc = DMUtils.readPredictConfig(filePath);
				} catch (Exception ex) {
					owner.resetLoadState();
					IDEUtils.showException(ex);
					return;
				}
				// A config that checkPredictConfig rejects resets the dialog without another
				// message here.
				if (!IDEUtils.checkPredictConfig(pc)) {
					owner.resetLoadState();
					return;
				}
				// Unlike the model threads, the sheet is built before finishLoad, so a failure in
				// its constructor leaves the dialog open and reset.
				ISheet sheet = new SheetPredict(filePath, pc);
				owner.finishLoad();
				MINING.getInstance().openSheet(filePath, sheet);
			} catch (Exception ex) {
				owner.resetLoadState();
				IDEUtils.showException(ex);
			} finally {
				owner.progressBar.setIndeterminate(false);
				owner.progressBar.setVisible(false);
			}
		}
	}
	
	/**
	 * Follows the same steps as OpenPredictThread_2 through the implicit outer instance.
	 */
	class OpenPredictThread extends Thread {
		public void run() {
			try {
				String filePath = getSelectedFilePath();
				PredictConfig pc = null;
				try {
					pc = DMUtils.readPredictConfig(filePath);
				} catch (Exception ex) {
					resetLoadState();
					IDEUtils.showException(ex);
					return;
				}
				if (!IDEUtils.checkPredictConfig(pc)) {
					resetLoadState();
					return;
				}
				ISheet sheet = new SheetPredict(filePath, pc);
				finishLoad();
				MINING.getInstance().openSheet(filePath, sheet);
			} catch (Exception ex) {
				resetLoadState();
				IDEUtils.showException(ex);
			} finally {
				progressBar.setIndeterminate(false);
				progressBar.setVisible(false);
			}
		}
	}
	
	/**
	 * Loads an existing mtx directly. In time-series mode the columns are first reduced to the
	 * chosen ones, then the data either updates the open config or becomes a new model sheet.
	 */
	class LoadMtx2ModelThread_2 extends Thread {
		final DialogLoadData owner;
		public LoadMtx2ModelThread_2(){
			owner = DialogLoadData.this;
		}
    	public void run() {
    		DMCTable srcData = null;
    		DMCTableReader reader = null;
    		DMCTable dmct2 = null;
    		DMCTableWriter writer = null;
            try {
            	File selectedFile = owner.fileChooser.getSelectedFile();
        		long fileLen = selectedFile.length();
        		String fileName = selectedFile.getName();
        		int index = fileName.lastIndexOf(".");
        		String preName = fileName.substring(0, index);
        		DMUtils.setMissingFormat(owner.missingFormat);
        		
                long t1 = System.currentTimeMillis();

                // By default the config points at the source, relative to the main path when it
                // lies inside it.
                String dataFile = owner.getRelativePath(selectedFile);
                srcData = new DMCTable();
                srcData.load(selectedFile.getAbsolutePath());
                
                //TimeSeries
                if(owner.isTimeSeries){
                	// When the output differs from the source, only the chosen columns are copied
                	// into a new mtx; otherwise the unchosen columns are deleted from the source
                	// in place.
                	File newFile = new File(IDEUtils.getDataFilePath(owner.dataFileName));
                	if(!selectedFile.getAbsolutePath().equals(newFile.getAbsolutePath())){
                		reader = new DMCTableReader(srcData, null);
                		dmct2 = new DMCTable(newFile.getAbsolutePath());
                		// Each chosen name gets a column, which takes the type and choose flag of
                		// the source column of the same name when one exists. fieldNames comes
                		// from DialogDSOpt and must be set here.
                		for(String fieldName : owner.fieldNames){
                			DMCColumn colNew = dmct2.addColumn(fieldName);
                			DMCColumn colSrc = srcData.getColumn(fieldName);
                			if(colSrc != null && colNew != null){
                				colNew.setDataType(colSrc.getType());
                				colNew.setChoose(colSrc.isChoose());
                			}
                		}
                		writer = new DMCTableWriter(dmct2);
                		// Rows are copied in batches of 1000, e.g. 2500 rows give 1000, 1000 and
                		// 500, and then fetch returns null and the loop ends.
                		final int FETCH_COUNT = 1000;
                		Table table = reader.fetch(FETCH_COUNT);
                		while (table != null) {
                			// The batch is narrowed to the chosen columns, in their order, before
                			// its records are written one by one.
                			table = table.fieldsValues(owner.fieldNames);
                			int len = table.length();
                			// Records are numbered from 1.
                			for(int i = 1; i <= len; i++){
                				writer.add(table.getRecord(i).getFieldValues());
                			}
                			table = reader.fetch(FETCH_COUNT);
                		}
                		// The new table's info is saved and the copy is finished; the source is
                		// closed and replaced by the copy.
                		dmct2.saveFileInfo();
                		try {
                			reader.finish();
                		} catch (Exception ex) {
                		}
                		try {
                			writer.finish();
                		} catch (Exception ex) {
                		}
                		try {
                			srcData.close();
                		} catch (Exception ex) {
                		}
                		srcData = dmct2;
                	}else{
                        if(owner.fieldNames != null && owner.fieldNames.length > 0){
    						List<String> fieldNameList = new ArrayList<String>();
    						for(String fn : owner.fieldNames){
    							if(fn != null){
    								fieldNameList.add(fn);
    							}
    						}
    						boolean fieldChanged = false;
    						String[] oldFieldNames = srcData.getColNames();
    						for(String oldFieldName : oldFieldNames){
    							if(oldFieldName != null){
    								if(!fieldNameList.contains(oldFieldName)){
    									fieldChanged = true;
    									break;
    								}
    							}
    						}
    						// This deletes every non-null column not in the chosen list; the file
    						// info is saved only when one was removed.
    						for(String oldFieldName : oldFieldNames){
    							if(oldFieldName != null){
    								if(!fieldNameList.contains(oldFieldName)){
    									srcData.deleteCol(oldFieldName);
    								}
    							}
    						}
    						if(fieldChanged){
    							srcData.saveFileInfo();
    						}
                        }
					}
                	
                	// Time-series configs refer to the output mtx by its name.
                	dataFile = owner.dataFileName;
                }

                DMUtils.info(IdeMessage
                        .get()
                        .getMessage("dialogopenfile.importfiletime", selectedFile.getAbsolutePath(),
                                System.currentTimeMillis() - t1));
                if (owner.hasModelConfig) {
                	owner.modelConfig.setSrcFilePath(dataFile);
                	owner.modelConfig.setSrcData(srcData);
					// A non-empty timeline means the config is a TimeSeriesConfig; the table is
					// sorted by the timeline expression before fillTimeline runs.
					if(StringUtils.isValidString(owner.timeline)){
						srcData = srcData.sort(new Expression[]{new Expression(owner.timeline)}, "o", null);
						owner.modelConfig.setSrcData(srcData);
						DMUtils.fillTimeline((TimeSeriesConfig)owner.modelConfig, owner.timelineStep);
					}
                	owner.reloadFile();
                } else {
                	ModelConfig mc;
                	if(owner.isTimeSeries){
                		mc = new TimeSeriesConfig();
                		TimeSeriesMetaData tsmd = (TimeSeriesMetaData)mc.getModelMetaData();
                		tsmd.setTimeline(owner.timeline);
                	}else{
                		mc = new ModelConfig();
                	}
                	mc.setSrcFilePath(dataFile);
                	mc.setSrcData(srcData);
                	// srcData is re-read from mc afterwards, so the field list is built from
                	// whatever table fillTimeline left in the config.
                	if(StringUtils.isValidString(owner.timeline)){
                		srcData = srcData.sort(new Expression[]{new Expression(owner.timeline)}, "o", null);
                		mc.setSrcData(srcData);
                		DMUtils.fillTimeline((TimeSeriesConfig)mc, owner.timelineStep);
                		srcData = mc.getSrcData();
                	}
                    MINING frame = MINING.getInstance();
                    fileName = frame.getNewSheetName(preName);
                    ModelMetaData mmd = mc.getModelMetaData();
                    //TimeSeries
                    if(owner.isTimeSeries){
                    	mmd.setModelFile(preName + "." + "tsm");
                    }else{
                    	mmd.setModelFile(preName + "." + "pcf");
                    }

                    // Each column becomes a field with its name, type and choose flag as source.
                    // In time-series mode every field is a source and takes its type from
                    // fieldTypes by position, e.g. with two types and three columns the third
                    // keeps its column type.
                    ArrayList<DMField> fieldList = new ArrayList<DMField>();
                    int cc = srcData.getColumnCount();
                    for (int i = 0; i < cc; i++) {
                        DMCColumn col = srcData.getColumn(i + 1);
                        DMField field = new DMField();
                        field.setVarName(col.getName());
                        field.setDataType((byte)col.getType());
                        field.setSource(col.isChoose());
                        if(owner.isTimeSeries){
                        	if(owner.fieldTypes != null && owner.fieldTypes.length > i){
                        		field.setDataType(owner.fieldTypes[i]);
                        	}
                    		field.setSource(true);
                    	}
                        fieldList.add(field);
                    }
                    DMUtils.initTargetAndIDField(fieldList, srcData);

                    mmd.setFieldList(fieldList);
                    // Here impute is decided from the source file's length, with the flag set to
                    // true.
                    mmd.setIntelligenceImpute(DMUtils.canImpute(fileLen, true));
                    if (DMUtils.useBigGroup(srcData)) {
                        mmd.setBigDataGroup(true);
                    }
                    if(owner.isTimeSeries){
                    	SheetTimeSeries sheet = new SheetTimeSeries(fileName, (TimeSeriesConfig)mc, null, true);
                    	frame.openSheet(null, sheet);
                    }else{
                    	SheetModel sheet = new SheetModel(fileName, mc, null, true);
                    	frame.openSheet(null, sheet);
                    }
				}
                // finishLoad runs only after the sheet is opened or the config reloaded.
                owner.finishLoad();
            } catch (Exception e1) {
            	// On failure the current table is closed before the dialog is reset and the error
            	// shown.
            	try {
					if(srcData != null){
						srcData.close();
					}
				} catch (Exception e2) {
				}
            	owner.resetLoadState();
                IDEUtils.showException(e1);
            } finally {
            	// The copy's writer, reader and table are released again whatever happened, with
            	// errors ignored.
            	try {
					if(writer != null){
						writer.finish();
					}
				} catch (Exception e) {
				}
				try {
					if(reader != null){
						reader.finish();
					}
				} catch (Exception e) {
				}
				try {
					if(dmct2 != null){
						dmct2.close();
					}
				} catch (Exception e) {
				}
            	owner.progressBar.setVisible(false);
                // The global formats and locale are restored to the configured defaults, since the
                // text loaders change them for the whole process.
                Env.setDateFormat(ConfigOptions.sDateFormat);
                Env.setTimeFormat(ConfigOptions.sTimeFormat);
                Env.setDateTimeFormat(ConfigOptions.sDateTimeFormat);
                Locale.setDefault(IDEUtils.defaultLocale);
            }
        }
	}
	
	/**
	 * Follows the same steps as LoadMtx2ModelThread_2 through the implicit outer instance,
	 * handling the new-model case first and the open-model case second.
	 */
	class LoadMtx2ModelThread extends Thread {
    	public void run() {
    		DMCTable srcData = null;
    		DMCTableReader reader = null;
    		DMCTable dmct2 = null;
    		DMCTableWriter writer = null;
            try {
            	File selectedFile = fileChooser.getSelectedFile();
        		long fileLen = selectedFile.length();
        		String fileName = selectedFile.getName();
        		int index = fileName.lastIndexOf(".");
        		String preName = fileName.substring(0, index);
        		DMUtils.setMissingFormat(missingFormat);
        		
                long t1 = System.currentTimeMillis();

                String dataFile = getRelativePath(selectedFile);
                srcData = new DMCTable();
                srcData.load(selectedFile.getAbsolutePath());
                
                //TimeSeries
                if(isTimeSeries){
                	File newFile = new File(IDEUtils.getDataFilePath(dataFileName));
                	if(!selectedFile.getAbsolutePath().equals(newFile.getAbsolutePath())){
                		reader = new DMCTableReader(srcData, null);
                		dmct2 = new DMCTable(newFile.getAbsolutePath());
                		// fieldNames must be set by the options dialog before this loop runs.
                		for(String fieldName : fieldNames){
                			DMCColumn colNew = dmct2.addColumn(fieldName);
                			DMCColumn colSrc = srcData.getColumn(fieldName);
                			if(colSrc != null && colNew != null){
                				colNew.setDataType(colSrc.getType());
                				colNew.setChoose(colSrc.isChoose());
                			}
                		}
                		writer = new DMCTableWriter(dmct2);
                		// Rows are copied in batches of 1000 until fetch returns null.
                		final int FETCH_COUNT = 1000;
                		Table table = reader.fetch(FETCH_COUNT);
                		while (table != null) {
                			table = table.fieldsValues(fieldNames);
                			int len = table.length();
                			for(int i = 1; i <= len; i++){
                				writer.add(table.getRecord(i).getFieldValues());
                			}
                			table = reader.fetch(FETCH_COUNT);
                		}
                		dmct2.saveFileInfo();
                		try {
                			reader.finish();
                		} catch (Exception ex) {
                		}
                		try {
                			writer.finish();
                		} catch (Exception ex) {
                		}
                		try {
                			srcData.close();
                		} catch (Exception ex) {
                		}
                		srcData = dmct2;
                	}else{
                        if(fieldNames != null && fieldNames.length > 0){
    						List<String> fieldNameList = new ArrayList<String>();
    						for(String fn : fieldNames){
    							if(fn != null){
    								fieldNameList.add(fn);
    							}
    						}
    						boolean fieldChanged = false;
    						String[] oldFieldNames = srcData.getColNames();
    						for(String oldFieldName : oldFieldNames){
    							if(oldFieldName != null){
    								if(!fieldNameList.contains(oldFieldName)){
    									fieldChanged = true;
    									break;
    								}
    							}
    						}
    						for(String oldFieldName : oldFieldNames){
    							if(oldFieldName != null){
    								if(!fieldNameList.contains(oldFieldName)){
    									srcData.deleteCol(oldFieldName);
    								}
    							}
    						}
    						if(fieldChanged){
    							srcData.saveFileInfo();
    						}
                        }
					}
                	
                	dataFile = dataFileName;
                }

                DMUtils.info(IdeMessage
                        .get()
                        .getMessage("dialogopenfile.importfiletime", selectedFile.getAbsolutePath(),
                                System.currentTimeMillis() - t1));
                // Without an existing config a new model sheet is built; otherwise the open one is
                // updated further down.
                if (!hasModelConfig) {
                	ModelConfig mc;
                	if(isTimeSeries){
                		mc = new TimeSeriesConfig();
                		TimeSeriesMetaData tsmd = (TimeSeriesMetaData)mc.getModelMetaData();
                		tsmd.setTimeline(timeline);
                	}else{
                		mc = new ModelConfig();
                	}
                	mc.setSrcFilePath(dataFile);
                	mc.setSrcData(srcData);
                	if(StringUtils.isValidString(timeline)){
                		srcData = srcData.sort(new Expression[]{new Expression(timeline)}, "o", null);
                		mc.setSrcData(srcData);
                		DMUtils.fillTimeline((TimeSeriesConfig)mc, timelineStep);
                		srcData = mc.getSrcData();
                	}
                    MINING frame = MINING.getInstance();
                    fileName = frame.getNewSheetName(preName);
                    ModelMetaData mmd = mc.getModelMetaData();
                    //TimeSeries
                    if(isTimeSeries){
                    	mmd.setModelFile(preName + "." + "tsm");
                    }else{
                    	mmd.setModelFile(preName + "." + "pcf");
                    }

                    ArrayList<DMField> fieldList = new ArrayList<DMField>();
                    int cc = srcData.getColumnCount();
                    for (int i = 0; i < cc; i++) {
                        DMCColumn col = srcData.getColumn(i + 1);
                        DMField field = new DMField();
                        field.setVarName(col.getName());
                        field.setDataType((byte)col.getType());
                        field.setSource(col.isChoose());
                        if(isTimeSeries){
                        	if(fieldTypes != null && fieldTypes.length > i){
                        		field.setDataType(fieldTypes[i]);
                        	}
                    		field.setSource(true);
                    	}
                        fieldList.add(field);
                    }
                    DMUtils.initTargetAndIDField(fieldList, srcData);

                    mmd.setFieldList(fieldList);
                    mmd.setIntelligenceImpute(DMUtils.canImpute(fileLen, true));
                    if (DMUtils.useBigGroup(srcData)) {
                        mmd.setBigDataGroup(true);
                    }
                    if(isTimeSeries){
                    	SheetTimeSeries sheet = new SheetTimeSeries(fileName, (TimeSeriesConfig)mc, null, true);
                    	frame.openSheet(null, sheet);
                    }else{
                    	SheetModel sheet = new SheetModel(fileName, mc, null, true);
                    	frame.openSheet(null, sheet);
                    }
				} else {// 模型已打开，修改文件
					modelConfig.setSrcFilePath(dataFile);
					modelConfig.setSrcData(srcData);
					if(StringUtils.isValidString(timeline)){
						srcData = srcData.sort(new Expression[]{new Expression(timeline)}, "o", null);
						modelConfig.setSrcData(srcData);
						DMUtils.fillTimeline((TimeSeriesConfig)modelConfig, timelineStep);
					}
                    reloadFile();
                }
                finishLoad();
            } catch (Exception e1) {
            	try {
					if(srcData != null){
						srcData.close();
					}
				} catch (Exception e2) {
				}
            	resetLoadState();
                IDEUtils.showException(e1);
            } finally {
            	try {
					if(writer != null){
						writer.finish();
					}
				} catch (Exception e) {
				}
				try {
					if(reader != null){
						reader.finish();
					}
				} catch (Exception e) {
				}
				try {
					if(dmct2 != null){
						dmct2.close();
					}
				} catch (Exception e) {
				}
            	progressBar.setVisible(false);
                Env.setDateFormat(ConfigOptions.sDateFormat);
                Env.setTimeFormat(ConfigOptions.sTimeFormat);
                Env.setDateTimeFormat(ConfigOptions.sDateTimeFormat);
                Locale.setDefault(IDEUtils.defaultLocale);
            }
        }
	}

	// 处理打开txt类文件(包括excel转换后的txt类文件)
	class LoadDataFileThread_2 extends Thread {
		/**
		 * The enclosing dialog, held explicitly so the thread's steps read its fields and helpers
		 * through it.
		 */
		final DialogLoadData owner;
		public LoadDataFileThread_2(){
			owner = DialogLoadData.this;
		}
		public void run() {
			try {
				// prepareDSConfig runs on this thread, so a config left from the options dialog is
				// kept when its type still matches.
				owner.prepareDSConfig();

				// The text config's formats and locale are made global for parsing; finally
				// restores the defaults.
				if (owner.dsConfig != null && owner.dsConfig instanceof DSConfigTxt) {
					DSConfigTxt dscTxt = (DSConfigTxt) owner.dsConfig;
					Env.setDateFormat(dscTxt.getDateFormat());
					Env.setTimeFormat(dscTxt.getTimeFormat());
					Env.setDateTimeFormat(dscTxt.getDateTimeFormat());
					Locale.setDefault(dscTxt.getLocale());
					DMUtils.setMissingFormat(owner.missingFormat);
				}

				// In prediction, an mtx is copied into the config's temp file and loaded from
				// there, while other types are parsed by cursor into that file. Field names are
				// checked only for mtx input.
				if (owner.predictConfig != null) {
					File selectedFile = owner.fileChooser.getSelectedFile();
					String fileName = selectedFile.getName();
					boolean isMtx = false;
					File tmpDataFile = owner.predictConfig.createTempDataFile();
					final DMCTable srcTable;
					if (fileName.endsWith("mtx")) {
						isMtx = true;
						int index = fileName.lastIndexOf(".");
						fileName = fileName.substring(0, index);
						DMUtils.setMissingFormat(owner.missingFormat);
						DMUtils.copyFile(selectedFile, tmpDataFile);
						srcTable = new DMCTable();
						srcTable.load(tmpDataFile.getAbsolutePath());
					}else{
						ICursor cursor = owner.dsConfig.calcCursor();
						srcTable = new DMCTable(tmpDataFile.getAbsolutePath(),
								cursor);
					}

					// The predict data is attached before the check, and the dialog is reset when
					// the check rejects it.
					owner.predictConfig.setPredictData(srcTable);
					if (!owner.checkTableAndOpen(selectedFile.getAbsolutePath(), srcTable,
							isMtx)) {
						owner.resetLoadState();
						return;
					}
				} else if (owner.hasModelConfig) {
					owner.reloadFileData();
				} else {
					owner.loadFileData();
				}
				owner.finishLoad();

			} catch (Exception e1) {
				owner.resetLoadState();
				IDEUtils.showException(e1);
			} finally {
				// The bar is hidden and the global formats and locale are restored on every path.
				owner.progressBar.setVisible(false);
				Env.setDateFormat(ConfigOptions.sDateFormat);
				Env.setTimeFormat(ConfigOptions.sTimeFormat);
				Env.setDateTimeFormat(ConfigOptions.sDateTimeFormat);
				Locale.setDefault(IDEUtils.defaultLocale);
			}
		}
	}
	
	// 处理打开txt类文件(包括excel转换后的txt类文件)
	class LoadDataFileThread extends Thread {
		public void run() {
			try {
				prepareDSConfig();

				if (dsConfig != null && dsConfig instanceof DSConfigTxt) {
					DSConfigTxt dscTxt = (DSConfigTxt) dsConfig;
					Env.setDateFormat(dscTxt.getDateFormat());
					Env.setTimeFormat(dscTxt.getTimeFormat());
					Env.setDateTimeFormat(dscTxt.getDateTimeFormat());
					Locale.setDefault(dscTxt.getLocale());
					DMUtils.setMissingFormat(missingFormat);
				}

				if (predictConfig != null) {
					File selectedFile = fileChooser.getSelectedFile();
					String fileName = selectedFile.getName();
					boolean isMtx = false;
					File tmpDataFile = predictConfig.createTempDataFile();
					final DMCTable srcTable;
					if (fileName.endsWith("mtx")) {
						isMtx = true;
						int index = fileName.lastIndexOf(".");
						fileName = fileName.substring(0, index);
						DMUtils.setMissingFormat(missingFormat);
						DMUtils.copyFile(selectedFile, tmpDataFile);
						srcTable = new DMCTable();
						srcTable.load(tmpDataFile.getAbsolutePath());
					}else{
						ICursor cursor = dsConfig.calcCursor();
						srcTable = new DMCTable(tmpDataFile.getAbsolutePath(),
								cursor);
					}

					predictConfig.setPredictData(srcTable);
					if (!checkTableAndOpen(selectedFile.getAbsolutePath(), srcTable,
							isMtx)) {
						resetLoadState();
						return;
					}
				} else if (hasModelConfig) {
					reloadFileData();
				} else {
					loadFileData();
				}
				finishLoad();

			} catch (Exception e1) {
				resetLoadState();
				IDEUtils.showException(e1);
			} finally {
				progressBar.setVisible(false);
				Env.setDateFormat(ConfigOptions.sDateFormat);
				Env.setTimeFormat(ConfigOptions.sTimeFormat);
				Env.setDateTimeFormat(ConfigOptions.sDateTimeFormat);
				Locale.setDefault(IDEUtils.defaultLocale);
			}
		}
	}
}
