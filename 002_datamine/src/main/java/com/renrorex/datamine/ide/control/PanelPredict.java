package com.renrorex.datamine.ide.control;

import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.excel.ExcelUtils;
import com.quatafen.util.Variant;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.function.PrepRecord;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DataInfo;
import com.renrorex.datamine.ide.config.PredictResult;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.RQMenuItem;
import com.renrorex.datamine.ide.dialog.DialogLoadData;
import com.renrorex.datamine.ide.dialog.DialogModelPerformance;
import com.renrorex.datamine.ide.dialog.DialogModelPresent;
import com.renrorex.datamine.ide.dialog.DialogPredict;
import com.renrorex.datamine.ide.dialog.DialogPredictParam;
import com.renrorex.datamine.ide.dialog.DialogPredictRemote;
import com.renrorex.datamine.ide.dialog.DialogProgress;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ExportOpt;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.ModelPresent;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.impl.PredictImpl;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Body of a prediction sheet: the data to predict with its predicted values, page by page, under a
 * toolbar that loads the data (from a file, a database or a server), predicts it, sets the batch
 * options, exports or copies the results and turns the pages. Data on a server is predicted there.
 */
public abstract class PanelPredict extends JPanel {
	private static final long serialVersionUID = 1L;

	// Rows fetched at a time by an export
	private static final int EXPORT_BLOCK = 10000;

	// Rows of an xlsx sheet below its title row
	private static final int EXCEL_MAX_ROWS = 1048575;

	private PredictConfig predictConfig;

	// The model's own performance, which the file keeps; a prediction puts the performance on the
	// predicted data into the config, which is moved to predictPerformances.
	private ModelPerformance[] modelPerformances;

	private ModelPerformance[] predictPerformances = null;

	// Whether the data to predict is a data file of the server
	private boolean isRemote = false;

	private DataInfo remoteDataInfo = null;

	// Whether the shown data holds predicted values
	private boolean predicted = false;

	private TablePredict tablePredict;

	private RQButton firstButton = ControlUtils.getCommonIconButton(ControlUtils.B_ALLLEFT);
	private RQButton prevButton = ControlUtils.getCommonIconButton(ControlUtils.B_LEFT);
	private RQButton nextButton = ControlUtils.getCommonIconButton(ControlUtils.B_RIGHT);
	private RQButton lastButton = ControlUtils.getCommonIconButton(ControlUtils.B_ALLRIGHT);
	private JTextField pageField = new JTextField(4);
	private RQLabel pageLabel = new RQLabel();

	public PanelPredict(PredictConfig pc) {
		super(new BorderLayout());
		this.predictConfig = pc;
		this.modelPerformances = pc.getModelPerformance();
		tablePredict = new TablePredict(pc, DMUtils.getTargetNames(pc)) {
			private static final long serialVersionUID = 1L;

			public void predictRecord(Table t) {
				PanelPredict.this.predictRecord(t);
			}

			public void resetPage(final int page) {
				// A sort calls this from its worker thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// The panel's showPage, which also shows the page number.
						PanelPredict.this.showPage(page);
					}
				});
			}
		};
		tablePredict.setRowNumberPerPage(Math.max(1, ConfigOptions.iRowsPerPage.intValue()));
		// Shows the model's input fields until data is loaded.
		tablePredict.outputLabelChanged();
		add(createToolBar(), BorderLayout.NORTH);
		add(new JScrollPane(tablePredict), BorderLayout.CENTER);
		refreshPageInfo();
	}

	/**
	 * Notifies the sheet that the predict config changed.
	 */
	public abstract void dataChanged();

	/**
	 * The path of the sheet's predict config file.
	 */
	public abstract String getFilePath();

	private JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar(JToolBar.HORIZONTAL);
		toolBar.setFloatable(false);

		RQButton loadButton = ControlUtils.getIconButton(msg("panelpredict.loaddata"), "m_load.gif");
		loadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				predict(false);
			}
		});
		toolBar.add(loadButton);
		RQButton predictButton = ControlUtils.getIconButton(msg("public.predict"), "m_predict.gif");
		predictButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				predict(true);
			}
		});
		toolBar.add(predictButton);
		RQButton paramButton = ControlUtils.getIconButton(msg("panelpredictbatch.predictparam"), "m_option.gif");
		paramButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialogPredictParam();
			}
		});
		toolBar.add(paramButton);
		toolBar.addSeparator();

		final JPopupMenu exportMenu = new JPopupMenu();
		exportMenu.add(newExportItem("panelpredict.exporttxt", "txt"));
		exportMenu.add(newExportItem("panelpredict.exportcsv", "csv"));
		exportMenu.add(newExportItem("panelpredict.exportexcel", "xlsx"));
		final RQButton exportButton = ControlUtils.getIconButton(msg("public.export"), "m_export.gif");
		exportButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportMenu.show(exportButton, 0, exportButton.getHeight());
			}
		});
		toolBar.add(exportButton);
		RQButton copyButton = ControlUtils.getCommonIconButton(ControlUtils.B_COPY);
		copyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copy();
			}
		});
		toolBar.add(copyButton);
		toolBar.addSeparator();

		firstButton.setToolTipText(msg("panelpredict.firstpage"));
		prevButton.setToolTipText(msg("panelpredict.prevpage"));
		nextButton.setToolTipText(msg("panelpredict.nextpage"));
		lastButton.setToolTipText(msg("panelpredict.lastpage"));
		ActionListener pageListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int page = tablePredict.getCurrentPage();
				Object src = e.getSource();
				if (src == firstButton) {
					page = 1;
				} else if (src == prevButton) {
					page--;
				} else if (src == nextButton) {
					page++;
				} else if (src == lastButton) {
					page = tablePredict.getPageCount();
				} else {
					try {
						page = Integer.parseInt(pageField.getText().trim());
					} catch (NumberFormatException ex) {
						refreshPageInfo();
						return;
					}
				}
				showPage(page);
			}
		};
		firstButton.addActionListener(pageListener);
		prevButton.addActionListener(pageListener);
		nextButton.addActionListener(pageListener);
		lastButton.addActionListener(pageListener);
		pageField.addActionListener(pageListener);
		pageField.setMaximumSize(pageField.getPreferredSize());
		pageField.setHorizontalAlignment(JTextField.RIGHT);
		toolBar.add(firstButton);
		toolBar.add(prevButton);
		toolBar.add(pageField);
		toolBar.add(pageLabel);
		toolBar.add(nextButton);
		toolBar.add(lastButton);
		return toolBar;
	}

	private RQMenuItem newExportItem(String key, final String ext) {
		RQMenuItem item = new RQMenuItem(msg(key));
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exportResult(ext);
			}
		});
		return item;
	}

	/////////////////////////////// data and prediction ///////////////////////////////

	/**
	 * Predicts the loaded data with useLoadedData, otherwise (or when nothing is loaded) asks for
	 * the data to predict first. Data on a server is predicted on the server.
	 */
	public void predict(boolean useLoadedData) {
		if (!useLoadedData || !hasData()) {
			if (!loadData()) {
				return;
			}
		}
		if (isRemote) {
			predictRemote();
		} else {
			predictLocal();
		}
	}

	private boolean hasData() {
		return isRemote ? remoteDataInfo != null : tablePredict.getPredictData() != null;
	}

	/**
	 * Asks for the data to predict; false when none was loaded. A data file or a query is copied
	 * into the config's temporary data file by the dialog; a server data file stays there.
	 */
	private boolean loadData() {
		final AtomicReference<Object> loaded = new AtomicReference<Object>();
		DialogLoadData dld = new DialogLoadData(IDEUtils.getFileTypes("txt,csv,xlsx,xls,mtx"), predictConfig) {
			private static final long serialVersionUID = 1L;

			protected void dataFileOpened(String filePath, DMCTable srcTable) {
				loaded.set(srcTable);
			}

			protected void dbLoaded(String dsName, String sql, DMCTable srcData) {
				loaded.set(srcData);
			}

			protected void remoteFileOpened(DataInfo dataInfo) {
				loaded.set(dataInfo);
			}
		};
		dld.setVisible(true);
		Object data = loaded.get();
		if (data == null) {
			return false;
		}
		dataLoaded(data);
		return true;
	}

	/**
	 * Takes the data that the load dialog gave: a local table or a server data file.
	 */
	void dataLoaded(Object data) {
		closeRemotePredict();
		predicted = false;
		predictPerformances = null;
		predictConfig.setCanCalcModel(false);
		if (data instanceof DMCTable) {
			isRemote = false;
			remoteDataInfo = null;
			// Closes and deletes the data loaded before.
			tablePredict.setPredictData((DMCTable) data, false);
		} else {
			tablePredict.setPredictData(null, false);
			predictConfig.deleteTempDataFile();
			predictConfig.setPredictData(null);
			isRemote = true;
			remoteDataInfo = (DataInfo) data;
			tablePredict.setRemoteDataInfo(remoteDataInfo);
		}
		refreshPageInfo();
	}

	private void predictLocal() {
		try {
			// Also makes the label column when labels are output.
			tablePredict.resetPredictResult();
		} catch (Exception e) {
			IDEUtils.showException(e);
			return;
		}
		DialogPredict dp = new DialogPredict(tablePredict.getPredictData(), predictConfig) {
			private static final long serialVersionUID = 1L;

			public int getMPCount() {
				return DMUtils.getTargetCount(mmd());
			}

			public Table getMPTable(int index, byte type) {
				try {
					return getPredictPTable(index, type);
				} catch (Exception e) {
					DMUtils.error(e);
					return null;
				}
			}

			public void pcChanged() {
				dataChanged();
			}

			public Table getRTable(int targetIndex, String modelTarget, byte type) throws Exception {
				return getLocalResidualTable(targetIndex, modelTarget, type);
			}

			public void predictFinished() {
			}
		};
		dp.setVisible(true);
		predictDone();
	}

	private void predictRemote() {
		if (IDEClient.getDefaultServer() == null) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("sheetmodel.noserverconfig"));
			return;
		}
		closeRemotePredict();
		// The server predicts with the config as it is now, saved or not.
		File pcfFile = null;
		try {
			pcfFile = IDEUtils.createTempFile("predict", "pcf");
			DMUtils.writePredictConfig(pcfFile.getAbsolutePath(), predictConfig);
			DialogPredictRemote dpr = new DialogPredictRemote(predictConfig, pcfFile.getAbsolutePath(),
					remoteDataInfo.getDataName()) {
				private static final long serialVersionUID = 1L;

				public void predictRemoteFinished(PredictResult pr) {
					if (pr != null) {
						tablePredict.setPredictURL(pr.getPredictURL() != null ? pr.getPredictURL()
								: IDEClient.getDefaultServer());
						tablePredict.setPredictID(pr.getPredictID());
					}
				}

				public Table getRTable(int targetIndex, String fieldName, byte restoreType) throws Exception {
					return getRemoteResidualTable(targetIndex, fieldName, restoreType);
				}

				public void pcChanged() {
					dataChanged();
				}
			};
			dpr.setVisible(true);
		} catch (Exception e) {
			IDEUtils.showException(e);
		} finally {
			DMUtils.deleteFile(pcfFile);
		}
		predictDone();
	}

	/**
	 * After a prediction dialog: keeps the performance on the predicted data apart from the
	 * model's and shows the predicted values.
	 */
	void predictDone() {
		predictPerformances = predictConfig.isCanCalcModel() ? predictConfig.getModelPerformance() : null;
		predictConfig.setModelPerformance(modelPerformances);
		predicted = isRemote ? tablePredict.getPredictID() != null : tablePredict.isPredictSuccessLocal();
		showPage(tablePredict.getCurrentPage());
	}

	/**
	 * Ends the prediction session on the server, if there is one.
	 */
	private void closeRemotePredict() {
		try {
			tablePredict.close();
		} catch (Exception e) {
			DMUtils.error(e);
		}
		tablePredict.setPredictID(null);
	}

	/**
	 * Predicts the record t (a row of the table) with the model here and shows the predicted
	 * values.
	 */
	private void predictRecord(Table t) {
		final Table data = DMUtils.cloneTable(t);
		final AtomicReference<Table> result = new AtomicReference<Table>();
		DialogProgress dp = new DialogProgress(true, msg("tablepredict.predictfirst")) {
			private static final long serialVersionUID = 1L;

			public void execute() throws Exception {
				MessageHandler mh = new MessageHandler() {
					public void output(String message) {
						DMUtils.info(message);
					}
				};
				Table pd = DMUtils.repretreatPredictData(data, predictConfig, mh);
				// The model takes its input fields only, as with a data file (the predicted and
				// observed values are left out).
				String[] inputNames = mmd().getSelectedFieldNames(false);
				List<String> inputs = inputNames == null ? new ArrayList<String>() : Arrays.asList(inputNames);
				List<String> names = new ArrayList<String>();
				for (String name : pd.dataStruct().getFieldNames()) {
					if (inputs.contains(name)) {
						names.add(name);
					}
				}
				if (names.isEmpty()) {
					throw new RQException(msg("dialogpredict.predictdataerror"));
				}
				pd = pd.fieldsValues(names.toArray(new String[names.size()]));
				// The prediction deletes its temporary directory when done.
				File tmpDir = IDEUtils.createTempDir(IDEUtils.getTmpDir(), "predict_tmp");
				try {
					if (predictConfig.getClusterInfo() == null) {
						result.set(PredictImpl.predict(predictConfig, pd, mh, null, null, tmpDir.getAbsolutePath()));
					} else {
						result.set(PredictImpl.predictCluster(predictConfig, pd, mh, null, null, tmpDir.getAbsolutePath()));
					}
				} finally {
					DMUtils.deleteFile(tmpDir);
				}
				if (result.get() == null || result.get().length() == 0) {
					throw new RQException(msg("dialogpredict.noresult"));
				}
			}
		};
		dp.setVisible(true);
		Table r = result.get();
		if (r == null || r.length() == 0) {
			return;
		}
		BaseRecord rec = r.getRecord(1);
		String[] names = r.dataStruct().getFieldNames();
		StringBuffer buf = new StringBuffer(msg("panelpredict.recordresult"));
		for (int c = 0; c < names.length; c++) {
			Object val = rec.getFieldValue(c);
			buf.append('\n').append(names[c]).append(": ").append(formatPredictValue(val));
			if (c == 0 && predictConfig.isOutputLabel() && val instanceof Number) {
				buf.append('\n').append(DMUtils.getTargetLabelName(predictConfig)).append(": ")
						.append(predictConfig.getOutputLabel(((Number) val).doubleValue()));
			}
		}
		IDEUtils.showMessageDialog(MINING.getInstance(), buf.toString());
	}

	/**
	 * A predicted value as the table shows it: a value of a numeric target with the target's
	 * format, a probability in percent.
	 */
	private String formatPredictValue(Object val) {
		if (DMUtils.isNull(val)) {
			return "";
		}
		if (!(val instanceof Number)) {
			return val.toString();
		}
		if (DMUtils.isNumberType(mmd().getTargetType())) {
			return ControlUtils.format(mmd().getTargetFields().get(0), val);
		}
		return Variant.format(val, ConfigOptions.sPercentFormat);
	}

	/**
	 * Sets the batch options (chunk size, label output with its threshold, groups of several
	 * targets).
	 */
	public void dialogPredictParam() {
		DialogPredictParam dpp = new DialogPredictParam(predictConfig);
		dpp.setVisible(true);
		if (dpp.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		if (isRemote && remoteDataInfo != null) {
			tablePredict.setRemoteDataInfo(remoteDataInfo);
		} else {
			tablePredict.outputLabelChanged();
		}
		showPage(tablePredict.getCurrentPage());
		dataChanged();
	}

	/////////////////////////////// pages, copy and export ///////////////////////////////

	private void showPage(int page) {
		page = Math.max(1, Math.min(page, tablePredict.getPageCount()));
		tablePredict.showPage(page);
		refreshPageInfo();
	}

	private void refreshPageInfo() {
		int page = tablePredict.getCurrentPage();
		int pageCount = tablePredict.getPageCount();
		pageField.setText(String.valueOf(page));
		pageLabel.setText(msg("panelpredict.pageinfo", Integer.valueOf(pageCount),
				Integer.valueOf(tablePredict.getDataSize())));
		firstButton.setEnabled(page > 1);
		prevButton.setEnabled(page > 1);
		nextButton.setEnabled(page < pageCount);
		lastButton.setEnabled(page < pageCount);
	}

	/**
	 * Copies the selected rows of the page, all of them when none is selected.
	 */
	private void copy() {
		if (tablePredict.getRowCount() == 0) {
			return;
		}
		if (tablePredict.isSelectionEmpty()) {
			tablePredict.selectAll();
		}
		tablePredict.copy();
	}

	/**
	 * Writes all rows of the data with their predicted values to a txt, csv or xlsx file.
	 */
	private void exportResult(final String ext) {
		if (!hasData()) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("panelpredict.predictloaddata"));
			return;
		}
		final File f = PanelModel.selectExportFile(getFilePath(), ext);
		if (f == null) {
			return;
		}
		final ExportOpt opt = new ExportOpt();
		opt.setFieldNames(getExportFieldNames());
		DialogProgress dp = new DialogProgress(true, msg("public.export")) {
			private static final long serialVersionUID = 1L;

			public void execute() throws Exception {
				if ("xlsx".equals(ext)) {
					if (!writeExcel(f, opt)) {
						showMessage(msg("panelpredict.excelmaxrows", Integer.valueOf(EXCEL_MAX_ROWS)));
					}
				} else {
					writeText(f, "csv".equals(ext) ? "tcq" : "t", opt);
				}
			}
		};
		dp.showMessageWhenFinish();
		dp.setVisible(true);
		if (dp.getOption() == JOptionPane.OK_OPTION) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("sheetmodel.exportfile", f.getAbsolutePath()));
		}
	}

	/**
	 * The columns of the table. The server holds no labels, and no predicted values before it
	 * predicted; a local label column is made when missing, as the export reads it.
	 */
	String[] getExportFieldNames() {
		List<String> names = new ArrayList<String>(Arrays.asList(tablePredict.getColumnNames()));
		if (isRemote) {
			names.remove(DMUtils.getTargetLabelName(predictConfig));
			if (tablePredict.getPredictID() == null) {
				names.removeAll(Arrays.asList(tablePredict.getTargetNames()));
			}
		} else if (predictConfig.isOutputLabel()) {
			DMCTable data = tablePredict.getPredictData();
			String labelName = DMUtils.getTargetLabelName(predictConfig);
			if (data.getColumn(labelName) == null) {
				try {
					int len = data.length();
					Sequence seq = new Sequence(len);
					for (int i = 0; i < len; i++) {
						seq.add(null);
					}
					data.addCol(labelName, seq);
				} catch (Exception e) {
					DMUtils.error(e);
					names.remove(labelName);
				}
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * The next block of the export, null at the end. Remote blocks are counted, as the server
	 * answers past the end too.
	 */
	private Table fetchExportBlock(ExportOpt opt, int[] blockCount) throws Exception {
		if (isRemote && blockCount[0] * EXPORT_BLOCK >= tablePredict.getDataSize()) {
			return null;
		}
		blockCount[0]++;
		return tablePredict.fetchTable(opt, EXPORT_BLOCK);
	}

	void writeText(File f, String fileOpt, ExportOpt opt) throws Exception {
		FileObject fo = new FileObject(f.getAbsolutePath());
		tablePredict.initCursor(opt);
		int[] blockCount = new int[1];
		boolean append = false;
		Table t;
		while ((t = fetchExportBlock(opt, blockCount)) != null) {
			fo.exportSeries(t, append ? fileOpt + "a" : fileOpt, null);
			append = true;
		}
		if (!append) {
			fo.exportSeries(new Table(opt.getFieldNames()), fileOpt, null);
		}
	}

	/**
	 * False when the data had more rows than a sheet holds; those are left out.
	 */
	private boolean writeExcel(File f, ExportOpt opt) throws Exception {
		XSSFWorkbook wb = new XSSFWorkbook();
		try {
			XSSFSheet sheet = wb.createSheet();
			String[] names = opt.getFieldNames();
			XSSFRow row = sheet.createRow(0);
			for (int c = 0; c < names.length; c++) {
				ExcelUtils.setCellValue(row.createCell(c), names[c]);
			}
			tablePredict.initCursor(opt);
			int[] blockCount = new int[1];
			int r = 1;
			boolean complete = true;
			Table t;
			while (complete && (t = fetchExportBlock(opt, blockCount)) != null) {
				int len = t.length();
				for (int i = 1; i <= len; i++) {
					if (r > EXCEL_MAX_ROWS) {
						complete = false;
						break;
					}
					Object[] vals = t.getRecord(i).getFieldValues();
					row = sheet.createRow(r++);
					for (int c = 0; c < vals.length; c++) {
						ExcelUtils.setCellValue(row.createCell(c), vals[c]);
					}
				}
			}
			OutputStream out = new FileOutputStream(f);
			try {
				wb.write(out);
			} finally {
				out.close();
			}
			return complete;
		} finally {
			wb.close();
		}
	}

	/////////////////////////////// performance and model ///////////////////////////////

	/**
	 * The model's performance, from the predictions of its build that the file holds.
	 */
	public void dialogModelPerformance() {
		final PredictConfig pc = predictConfig;
		// Without those predictions the performance stored in the model is shown.
		boolean stored = !pc.isPTableExists();
		DialogModelPerformance dmp = new DialogModelPerformance(pc, mmd().getAccuracySetting(), false, stored, false) {
			private static final long serialVersionUID = 1L;

			public int getPCount() {
				return pc.getMPCount();
			}

			public Table getPTable(int targetIndex, byte restoreType) throws Exception {
				return pc.getPTable(targetIndex, restoreType);
			}

			public Table getResidualTable(int targetIndex, String varName, byte restoreType) throws Exception {
				// The data of the build is not here: the residuals stored with the performance.
				return null;
			}

			public void accuracySettingChanged() {
				dataChanged();
			}
		};
		dmp.setVisible(true);
	}

	/**
	 * The model's performance on the predicted data, which must hold the target values.
	 */
	public void dialogModelPerformancePredict() {
		if (!predicted || !predictConfig.isCanCalcModel()) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("panelpredict.noperformance"));
			return;
		}
		DialogModelPerformance dmp;
		if (isRemote) {
			// The server computed it; the config of the dialog holds that performance.
			PredictConfig pc = predictConfig.deepClone();
			pc.setModelPerformance(predictPerformances);
			dmp = new DialogModelPerformance(pc, mmd().getAccuracySetting(), true, true) {
				private static final long serialVersionUID = 1L;

				public int getPCount() {
					return 0;
				}

				public Table getPTable(int targetIndex, byte restoreType) throws Exception {
					return null;
				}

				public Table getResidualTable(int targetIndex, String varName, byte restoreType) throws Exception {
					return getRemoteResidualTable(targetIndex, varName, restoreType);
				}

				public void accuracySettingChanged() {
					dataChanged();
				}
			};
		} else {
			dmp = new DialogModelPerformance(predictConfig, mmd().getAccuracySetting(), true, false) {
				private static final long serialVersionUID = 1L;

				public int getPCount() {
					return DMUtils.getTargetCount(mmd());
				}

				public Table getPTable(int targetIndex, byte restoreType) throws Exception {
					return getPredictPTable(targetIndex, restoreType);
				}

				public Table getResidualTable(int targetIndex, String varName, byte restoreType) throws Exception {
					return getLocalResidualTable(targetIndex, varName, restoreType);
				}

				public void accuracySettingChanged() {
					dataChanged();
				}
			};
		}
		dmp.setVisible(true);
	}

	/**
	 * [ID, predicted, observed] of the local predicted data for one target (or class).
	 */
	Table getPredictPTable(int targetIndex, byte restoreType) throws Exception {
		DMField idField = DMUtils.getIDField(mmd().getFieldList(), tablePredict.getPredictData());
		return tablePredict.getModelPerformanceTable(targetIndex, idField == null ? null : idField.getVarName(),
				restoreType);
	}

	/**
	 * Observed and predicted column names of a target for the residuals.
	 */
	private String[] getResidualNames(int targetIndex) {
		ModelMetaData mmd = mmd();
		List<DMField> targetFields = mmd.getTargetFields();
		String[] targetNames = tablePredict.getTargetNames();
		if (mmd.isMultiTarget()) {
			return new String[] { targetFields.get(targetIndex).getVarName(), targetNames[1] };
		}
		int index = mmd.getTargetType() == 3 ? targetIndex : 0;
		return new String[] { targetFields.get(0).getVarName(), targetNames[index] };
	}

	/**
	 * Residuals (observed minus predicted) of a sample of the local predicted data against the
	 * variable varName; null for a target, whose residuals come with the performance.
	 */
	private Table getLocalResidualTable(int targetIndex, String varName, byte restoreType) throws Exception {
		DMCTable data = tablePredict.getPredictData();
		if (data == null || mmd().isTargetField(varName) || data.getColumn(varName) == null) {
			return null;
		}
		String[] yNames = getResidualNames(targetIndex);
		Table t = DMUtils.getSampleTable(data, new String[] { varName, yNames[0], yNames[1] },
				ConfigOptions.iMaxScatterCount.intValue());
		PrepRecord pr = predictConfig.getRestorePrepRecord();
		if (pr != null) {
			DMUtils.unrestore(t, pr, restoreType, 0);
		}
		Table result = new Table(new String[] { varName, "Residual" });
		int len = t.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord r = t.getRecord(i);
			Object oy = r.getFieldValue(1);
			Object py = r.getFieldValue(2);
			if (!DMUtils.isNull(oy) && !DMUtils.isNull(py)) {
				result.newLast(new Object[] { r.getFieldValue(0), Variant.subtract(oy, py) });
			}
		}
		return result;
	}

	/**
	 * Residuals of the data predicted on the server against varName; null for a target.
	 */
	private Table getRemoteResidualTable(int targetIndex, String varName, byte restoreType) throws Exception {
		if (tablePredict.getPredictID() == null || mmd().isTargetField(varName)) {
			return null;
		}
		String[] yNames = getResidualNames(targetIndex);
		return IDEClient.getResidualTable(tablePredict.getPredictURL(), tablePredict.getPredictID(), varName,
				yNames[0], yNames[1], ConfigOptions.iMaxScatterCount.intValue(), restoreType);
	}

	public void dialogModelPresent() {
		ModelPresent[] mps = predictConfig.getModelPresents();
		if (mps == null || mps.length == 0) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("panelpredict.nopresent"));
			return;
		}
		new DialogModelPresent(predictConfig).setVisible(true);
	}

	public void exportModelPdf() {
		exportModelReport("pdf");
	}

	public void exportModelHtml() {
		exportModelReport("html");
	}

	private void exportModelReport(String ext) {
		try {
			PanelModel.exportReport(predictConfig, getFilePath(), ext);
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/////////////////////////////// save and close ///////////////////////////////

	/**
	 * Puts what the panel holds into the config before the sheet writes it: the table's edits,
	 * and the model's own performance rather than that of the predicted data.
	 */
	public void savePredictConfig() {
		tablePredict.acceptText();
		predictConfig.setModelPerformance(modelPerformances);
	}

	/**
	 * Ends the server's prediction session and closes and deletes the local data.
	 */
	public void close() throws Exception {
		try {
			tablePredict.close();
		} finally {
			tablePredict.setPredictData(null, false);
		}
	}

	TablePredict getTablePredict() {
		return tablePredict;
	}

	private ModelMetaData mmd() {
		return predictConfig.getModelMetaData();
	}

	private static String msg(String key, Object... args) {
		return IdeMessage.get().getMessage(key, args);
	}
}
