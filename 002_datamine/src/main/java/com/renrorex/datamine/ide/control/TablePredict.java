package com.renrorex.datamine.ide.control;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.util.Variant;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMCTableReader;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.RemoteMessageThread;
import com.renrorex.datamine.ide.ServerDownException;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DataInfo;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQMenuItem;
import com.renrorex.datamine.ide.dialog.DialogProgress;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ExportOpt;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.table.DMDataColWriter;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Summary table for predict result records
 */

public abstract class TablePredict extends JTableEx {
	private static final long serialVersionUID = 1L;

	private DMCTable predictTable = null; // For predict

	private List<DMField> targetFields; // Target fields of current model

	private String[] targetNames; // Titles of target data

	private int rowsPerPage = 30; // Default page size

	private boolean remote = false; // Whether retrieve remotely

	private PredictConfig predictConfig; // Predict config information

	private String remoteDataName;

	private HashMap<Integer, Boolean> sortStates = new HashMap<Integer, Boolean>();; // (index,false)=DESC || (index,true)=ASC

	private DMCTableReader tableReader = null; // Table reader for scene of export

	private int remoteStartRow = 1; // Start row of current predict data
									// remotely.

	private int dataSize = 0; // Local table or remote table row count

	private int currentPage = 1;

	private String predictID = null;

	private String predictURL = null;

	private static final int FIRST_PAGE = 1;

	/**
	 * Constructor
	 *
	 * @param pc
	 *            Predict Configure
	 * @param colNames
	 *            Column names(Non-filter)
	 */
	public TablePredict(PredictConfig pc, String[] colNames) {
		super(colNames);
		this.predictConfig = pc;
		targetFields = pc.getModelMetaData().getTargetFields();
		targetNames = DMUtils.getTargetNames(pc);
		initSortStates();
		setupColumns();
	}

	/**
	 * Set remote predict data info
	 *
	 * @param dataInfo
	 *            Data information link to current table
	 */
	public void setRemoteDataInfo(DataInfo dataInfo) {
		remote = true;
		remoteDataName = dataInfo == null ? null : dataInfo.getDataName();
		// A null dataInfo gives size 0, which shows a single empty page.
		dataSize = dataInfo == null ? 0 : dataInfo.getDataSize();

		String[] colNames = dataInfo == null ? null : dataInfo.getColNames();

		// Add titles of target columns before colNames
		if (colNames != null) {
			ArrayList<Object> allColNames = buildAllColNames(colNames);

			resetColumns(allColNames);
			setupColumns();
		}
		showPage(FIRST_PAGE);
	}

	/**
	 * Close remote predict data
	 *
	 * @throws Exception
	 */
	public void close() throws Exception {
		// Only a remote predict session that has an ID is closed on the server.
		if (remote && predictID != null) {
			IDEClient.predictClose(predictURL, predictID);
		}
	}

	/**
	 * Update title of predict labels when user change "Output Tag" option
	 */
	public void outputLabelChanged() {
		String[] colNames;
		if (predictTable != null) {
			colNames = predictTable.getColNames();
		} else {
			colNames = predictConfig.getModelMetaData()
					.getSelectedFieldNames(false);
		}
		ArrayList<Object> allColNames = buildAllColNames(colNames);
		resetColumns(allColNames);
		setupColumns();
	}

	private ArrayList<Object> buildAllColNames(String[] colNames) {
		ArrayList<Object> allColNames = new ArrayList<Object>();
		HashSet<String> hs = new HashSet<String>();

		// Add predict columns firstly
		if (targetNames != null) {
			for (String name : targetNames) {
				allColNames.add(name);
				hs.add(name);
			}
		}
		String targetLabelName = getTargetLabelName();
		// The label name is always excluded from the data columns, even when the label itself is
		// not shown. A source column with that name is therefore never listed.
		hs.add(targetLabelName);
		if (predictConfig.isOutputLabel()) {
			allColNames.add(targetLabelName);
		}

		if (colNames != null) {
			for (String name : colNames) {
				// Except titles of predict columns
				if (!hs.contains(name)) {
					allColNames.add(name);
				}
			}
		}

		return allColNames;
	}

	/**
	 * Reset data to this table with predict columns added.
	 *
	 * @param data
	 *            Predict data
	 * @param isRemote
	 *            Whether table get data remotely
	 */
	public void setPredictData(DMCTable data, boolean isRemote) {
		remote = isRemote;
		if (data != null) {
			dataSize = data.length();
		}
		if (data != null) {

			// Column names are taken before the empty target columns are added. buildAllColNames
			// then puts the target names first.
			String[] colNames = data.getColNames();
			for (String name : targetNames) { // Predict columns
				try {
					// Each target column gets dataSize nulls, so it is as long as the table.
					data.addCol(name, createEmptySequence(dataSize));
				} catch (Exception e) {
					DMUtils.error(e);
				}
			}
			ArrayList<Object> newColNames = buildAllColNames(colNames);
			resetColumns(newColNames);

			setupColumns(); // Setup predict column style
		}
		// For a local table, the old table is closed and its block file deleted before it is
		// replaced. A failure to close is ignored so the deletion still runs.
		if (!isRemote && predictTable != null) {
			try {
				predictTable.close();
			} catch (Throwable t) {
			}
			DMUtils.deleteFile(new File(predictTable.getBlockFile().pathName));
		}
		this.predictTable = data; // Replace locally or remotely

		showPage(FIRST_PAGE); // Display first page immediately
	}

	/**
	 * Get current predict data
	 *
	 * @return Local predict data
	 */
	public DMCTable getPredictData() {
		return predictTable;
	}

	/**
	 * Set row number per page
	 *
	 * @param rowNumber
	 *            Row number
	 */
	public void setRowNumberPerPage(int rowNumber) {
		this.rowsPerPage = rowNumber;
	}

	/**
	 * Calculate predict result of the given records
	 *
	 * @param t
	 *            Predict Table
	 */
	public abstract void predictRecord(Table t);

	/**
	 * Reset page to show records
	 *
	 * @param page
	 *            New starting page.
	 */
	public abstract void resetPage(int page);

	/**
	 * Make columns non-editable and set renderer of predict columns
	 */
	private void setupColumns() {
		int colCount = this.getColumnCount();
		try {
			for (int c = 0; c < colCount; c++) {
				this.setColumnEditable(c, false);
			}
		} catch (Exception ex) {
		}

		// Every call resets the sort state of the data columns, so after the columns change the
		// next sort starts ascending again.
		for (int i = targetNames.length; i < colCount; i++) {// Exclude predict
																// labels;
			sortStates.put(new Integer(i), Boolean.FALSE);
		}

		fitTableColumns();

		// Predict columns
		for (int c = 0; c < targetNames.length; c++) {
			this.getColumn(c).setCellRenderer(new DefaultTableCellRenderer() {
				private static final long serialVersionUID = 1L;

				@Override
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus,
						int row, int column) {
					Component c = super.getTableCellRendererComponent(table,
							value, isSelected, hasFocus, row, column);
					c.setForeground(ControlConsts.TARGET_COLOR);
					if (c instanceof JLabel) {
						((JLabel) c).setHorizontalAlignment(JLabel.CENTER);

						String text;
						// A numeric target type is formatted with the first target field. Any
						// other type is shown in percent format.
						if (DMUtils.isNull(value)) {
							text = "";
						} else if (DMUtils.isNumberType(predictConfig
								.getModelMetaData().getTargetType()))
							text = ControlUtils.format(predictConfig
									.getModelMetaData().getTargetFields()
									.get(0), value);
						else
							text = Variant.format(value,
									ConfigOptions.sPercentFormat);
						((JLabel) c).setText(text);
					}
					return c;
				}
			});
		}
	}

	/**
	 * Reset value of target fields and targetLabel field to null
	 *
	 * @throws Exception
	 */
	public void resetPredictResult() throws Exception {
		if (!remote && predictTable != null) {
			for (int i = 0; i < targetNames.length; i++) {
				String name = targetNames[i];
				clearPredictColumn(name);
			}
			// deal targetLabelName
			if (predictConfig.isOutputLabel()) {
				String name = getTargetLabelName();
				clearPredictColumn(name);
			}
		}

		// The GUI clears only the target columns, for every row that is currently shown.
		for (int c = 0; c < targetNames.length; c++) { // Clear column in GUI
			// table
			int rc = getRowCount();
			for (int r = 0; r < rc; r++) {
				data.setValueAt(null, r, c);
			}
		}
	}

	private String getTargetLabelName() {
		return DMUtils.getTargetLabelName(predictConfig);
	}

	private void clearPredictColumn(String name) throws Exception {
		DMCColumn col = predictTable.getColumn(name);
		if (col != null) {
			predictTable.deleteCol(name);
		}
		// The column is dropped and recreated, then filled with one null per row, so its length
		// matches the table.
		col = predictTable.addColumn(name);
		DMDataColWriter writer = null;
		int len = predictTable.length();
		try {
			writer = new DMDataColWriter(col);
			for (int r = 0; r < len; r++) {
				writer.addObject(null);
			}
		} finally {
			if (writer != null) {
				try {
					// Finishing the writer in finally flushes and closes the column file even if a
					// write fails.
					writer.finish(); // Always close file
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Whether any record has been successfully predicted
	 *
	 * @return Whether predicted
	 */
	public boolean isPredictSuccessLocal() {
		if (predictTable != null) {
			try {
				for (String col : targetNames) {
					Sequence seq = DMUtils.getFixCol(predictTable, col);
					// Sequence indexes are 1-based and run up to dataSize. The scan stops at the
					// first non-null value in any target column.
					for (int i = 1; i <= dataSize; i++) {
						Object val = seq.get(i);
						if (val != null) {
							return true; // Return true while find first non-null
							// value without check all rows
						}
					}
				}
				return false;
			} catch (Exception e) {
				DMUtils.error(e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Whether table contains target columns
	 *
	 * @return Whether table contains target columns
	 */
	public boolean containsTargetLocal() {
		if (predictTable == null || targetFields == null
				|| targetFields.isEmpty()) {
			return false;
		}
		String[] cols = predictTable.getColNames();
		if (cols == null) {
			return false;
		}
		// Every target variable name must appear among the table columns. A single missing one
		// gives false.
		for (DMField targetField : targetFields) {
			boolean containsTarget = false; // Whether exist target column for
			// one of target list
			for (String col : cols) {
				if (col != null && col.equals(targetField.getVarName())) {
					containsTarget = true;
					break;
				}
			}
			if (!containsTarget) {
				// Return false immediately while one of target list can't
				// find corresponding column
				return false;
			}
		}
		return true;
	}

	/**
	 * Get target names
	 *
	 * @return the targetNames
	 */
	public String[] getTargetNames() {
		return targetNames;
	}

	/**
	 * Get target count
	 *
	 * @return Target number
	 */
	public int getTargetCount() {
		return targetNames.length;
	}

	/**
	 * getModelPerformanceTable
	 *
	 * @param targetIndex
	 *            Index of current target
	 * @param idName
	 *            ID Field name while create Model
	 * @param restoreType
	 *            Restore type
	 * @return Model perform table
	 * @throws Exception
	 */
	public Table getModelPerformanceTable(int targetIndex, String idName,
			byte restoreType) throws Exception {
		if (predictTable == null || targetFields == null
				|| targetFields.isEmpty()) {
			return null;
		}
		DMField targetField;
		String predictName;
		// With multiple targets, the prediction column is always targetNames[1], whatever the
		// value of targetIndex.
		if (predictConfig.getModelMetaData().isMultiTarget()) {
			targetField = targetFields.get(targetIndex);
			predictName = targetNames[1];
		} else {
			// With target type 3, targetIndex chooses the prediction column and the first target
			// field is the actual value.
			if (predictConfig.getModelMetaData().getTargetType() == 3) {
				targetField = targetFields.get(0);
				predictName = targetNames[targetIndex];
			} else {
				targetField = targetFields.get(0);
				predictName = targetNames[0];
			}
		}
		String[] colNames;
		// The column order is ID, prediction, actual value. Without an ID field, "ID_AUTO" is used
		// and fetchMPTable is told to generate it.
		if (idName != null) {
			colNames = new String[] { idName, predictName,
					targetField.getVarName() };
		} else {
			colNames = new String[] { "ID_AUTO", predictName,
					targetField.getVarName() };
		}

		Table p = DMUtils.fetchMPTable(predictTable, colNames, idName == null);
		// Values are restored with the prepare record only when the model needed preparation.
		if (predictConfig.getModelMetaData().isNeedPrepare()) {
			DMUtils.unrestore(p, predictConfig.getRestorePrepRecord(),
					restoreType, 1);
		}
		return p;
	}

	/**
	 * Reset table position for export
	 *
	 * @param exportOpt
	 *            Export option
	 */
	public void initCursor(ExportOpt exportOpt) {
		if (remote) {
			remoteStartRow = 1;
		} else if (predictTable != null) {
			String[] filterNames = exportOpt.getFieldNames();
			if (filterNames != null && filterNames.length > 0) {
				ArrayList<String> cols = new ArrayList<String>();
				for (String name : filterNames) {
					cols.add(name);
				}
				tableReader = new DMCTableReader(predictTable, cols);
			}
		}
	}

	/**
	 * Fetch next block of records for export
	 *
	 * @param exportOpt
	 *            Export options
	 * @param blockCount
	 *            Row number
	 * @return Table of records, or null when nothing left
	 * @throws Exception
	 */
	public synchronized Table fetchTable(ExportOpt exportOpt, int blockCount)
			throws Exception {
		Table t = null;

		if (remote) {
			// Fetch predict data if predictID id saved, otherwise fetch original
			// data
			if (predictID != null) {
				t = IDEClient.getPredictData(predictURL, predictID,
						remoteStartRow, blockCount,
						exportOpt == null ? null : exportOpt.getFieldNames(),
						exportOpt);
			} else {
				t = IDEClient.fetchData(predictConfig.getModelMetaData(),
						remoteDataName, remoteStartRow, blockCount,
						exportOpt.getFieldNames(), exportOpt, null);
			}
			// The cursor advances by the requested block size, not by the number of rows returned,
			// so blocks are requested back to back.
			remoteStartRow += blockCount;
		} else {
			// This is null when initCursor gave no field names or when the reader was already
			// exhausted, so the export gets null at once.
			if (tableReader == null) {
				return null;
			}
			boolean isOutputLabel = predictConfig.isOutputLabel();
			t = new Table(exportOpt.getFieldNames());

			try {
				for (int count = 0; count < blockCount
						&& tableReader.hasNext(); count++) {
					Object[] rowData = tableReader.next();
					if (rowData == null) {
						break;
					}

					// This assumes the export field order puts the target value at index 0 and the
					// label at index 1. The label is recomputed from the target for each row
					// rather than read from the table.
					if (isOutputLabel) { // Dynamic set label in iterator
						Object targetValue = rowData[0];
						if (targetValue != null
								&& targetValue instanceof Number) {
							rowData[1] = predictConfig
									.getOutputLabel(((Number) targetValue)
											.doubleValue());
						}
					}
					t.newLast(rowData);
				}
			} catch (Exception e) {
				DMUtils.error(e);
			}

			// Return null if nothing readable from tableReader
			if (t.length() == 0) {
				tableReader.finish(); // Ensure stream is closed
				tableReader = null;
				return null;
			}

			t = DMUtils.getExportTable(t, exportOpt);
		}
		return t;
	}

	private Sequence createEmptySequence(int len) {
		Sequence seq = new Sequence();
		for (int i = 0; i < len; i++) {
			seq.add(null);
		}
		return seq;
	}

	/**
	 * Get current JTable as Table
	 *
	 * @param caseSelect
	 *            Only selected rows
	 * @return Copy Table
	 */
	public Table getCopyTable(boolean caseSelect) {
		if (this.getRowCount() == 0) {
			return null;
		}

		String[] colNames = getColumnNames();
		Table t = new Table(colNames);

		if (caseSelect) {
			int[] rows = getSelectedRows();
			if (rows == null || rows.length == 0) {
				return null;
			}
			int count = rows.length;
			for (int i = 0; i < count; i++) {
				t.newLast(getRowDataArray(rows[i]));
			}
		} else {
			int count = this.getRowCount();
			for (int i = 0; i < count; i++) {
				t.newLast(getRowDataArray(i));
			}
		}

		return t;
	}

	/**
	 * If selected row is -1
	 *
	 * @return whether no row is selected
	 */
	public boolean isSelectionEmpty() {
		return getSelectedRow() < 0;
	}

	/**
	 * Get page count
	 *
	 * @return page count
	 */
	public int getPageCount() {
		// An empty table still has one page, so showPage(FIRST_PAGE) passes the range check and
		// shows an empty grid.
		if (dataSize == 0) {
			return 1;
		} else {
			// Pages are the ceiling of dataSize over rowsPerPage: 60 rows give 2 pages and 61 rows
			// give 3. rowsPerPage must be positive.
			if (dataSize % rowsPerPage == 0) {
				return dataSize / rowsPerPage;
			} else {
				return dataSize / rowsPerPage + 1;
			}
		}
	}

	/**
	 * Set data size
	 *
	 * @param dataSize
	 *            The data size to set.
	 */
	public void setDataSize(int dataSize) {
		this.dataSize = dataSize;
	}

	/**
	 * Return predict data size
	 *
	 * @return The data size
	 */
	public int getDataSize() {
		return dataSize;
	}

	/**
	 * @return Current page number
	 */
	public int getCurrentPage() {
		return currentPage;
	}

	/**
	 * @param predictID
	 *            The predictID to set.
	 */
	public void setPredictID(String predictID) {
		this.predictID = predictID;
	}

	/**
	 * @return The predictID.
	 */
	public String getPredictID() {
		return predictID;
	}

	/**
	 * @param predictURL
	 *            The predictURL to set.
	 */
	public void setPredictURL(String predictURL) {
		this.predictURL = predictURL;
	}

	/**
	 * @return The predictURL.
	 */
	public String getPredictURL() {
		return predictURL;
	}

	/**
	 * Show page
	 *
	 * @param page
	 *            ordinal starts with 1
	 */
	public synchronized void showPage(int page) {
		if (page < FIRST_PAGE) {
			IDEUtils.showMessageDialog(MINING.getInstance(),
					"The page number can't be less than 1.");
			return;
		}

		int pageCount = getPageCount();
		if (page > pageCount) {
			IDEUtils.showMessageDialog(MINING.getInstance(),
					"The page number can't be more than " + pageCount + ".");
			return;
		}
		currentPage = page;
		Table data = null;
		// Rows are 1-based. For example, page 3 with 30 rows per page starts at row 61.
		int startRow = (page - 1) * rowsPerPage + 1;

		if (remote) {
			if (predictID != null) {
				try {
					data = IDEClient.getPredictData(predictURL, predictID,
							startRow, rowsPerPage, null, null);
				} catch (ServerDownException e) { // Connection broken
					// Without a predictID, later calls fall back to fetchData, which shows the
					// original data instead of predict results.
					predictID = null;
					IDEUtils.showException(e);
				} catch (Exception e) { // Other exception
					IDEUtils.showException(e);
				}
			} else {
				try {
					data = IDEClient.fetchData(
							predictConfig.getModelMetaData(), remoteDataName,
							startRow, rowsPerPage, null, null, null);
				} catch (Exception e) {
					IDEUtils.showException(e);
				}
			}
		} else {
			if (predictTable == null) { // Empty predict table initially
				loadPageData((Table) null);
				return;
			} else {
				try {
					String[] colNames = getPredictColumnNames();
					data = predictTable.fetch(colNames, startRow, rowsPerPage);
				} catch (Exception e) {
					IDEUtils.showException(e);
				}
			}
		}

		// If a fetch failed, data is still null here, and the grid is cleared.
		try {
			loadPageData(data);
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * When the output label is shown, the label sits at index 1 and is dropped from the column
	 * list, because it is derived rather than stored. For example, {P, L, a, b} becomes {P, a, b}:
	 * the length goes from 4 to 3, index 0 is kept and the rest is copied from index 2.
	 */
	private String[] getPredictColumnNames() { // Exclude the output label
		// column
		String[] colNames = getColumnNames();
		if (predictConfig.isOutputLabel()) {
			String[] newColNames = new String[colNames.length - 1];
			newColNames[0] = colNames[0];
			System.arraycopy(colNames, 2, newColNames, 1, colNames.length - 2);
			return newColNames;
		} else {
			return colNames;
		}
	}

	/**
	 * Add data to GUI table row by row
	 *
	 * @param data
	 *            Table of predict data
	 */
	private void loadPageData(Table data) {
		removeAllRows(); // Clear data in GUI table
		clearSelection();

		if (data == null) { // Return directly if no data
			return;
		}

		// Show predict labels in second column
		boolean isOutputLabel = predictConfig.isOutputLabel();

		String[] colNames = getColumnNames();
		DataStruct ds = data.dataStruct();
		int len = data.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord record = data.getRecord(i);
			int row = addRow(false);
			for (int c = 0; c < colNames.length; c++) {
				// Cells are filled by matching names. Columns absent from the page data stay
				// empty, including the label column, because it was excluded from the fetch.
				int index = ds.getFieldIndex(colNames[c]);
				if (index > -1) {
					this.data.setValueAt(record.getFieldValue(index), row, c);
				}
			}

			// Show label in GUI
			if (isOutputLabel) {
				// The label is derived from the first target's value and written into column 1 in
				// the grid.
				int index = ds.getFieldIndex(targetNames[0]);
				Object targetValue = record.getFieldValue(index);
				if (targetValue != null && targetValue instanceof Number) {
					int label = predictConfig.getOutputLabel(((Number) targetValue)
							.doubleValue());
					this.data.setValueAt(label, row, 1);
				}

			}
		}
		fitTableColumns(getCopyTable(false));

		if (this.getRowCount() > 0) {
			selectRow(0);
		}
	}

	/**
	 * Show popup menu
	 *
	 * @param xpos
	 *            x-axis Position
	 * @param ypos
	 *            y-axis Position
	 * @param row
	 *            Row position relative to JTable
	 * @param col
	 *            Column position relative to JTable
	 * @param e
	 *            Mouse Event
	 */
	@Override
	public void rightClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
		if (row < 0 || getRowCount() <= 0) {
			return;
		}

		JPopupMenu pm = new JPopupMenu();

		// Predict record Menuitem
		RQMenuItem mItem = new RQMenuItem(IdeMessage.get().getMessage(
				"tablepredict.predictfirst"));
		mItem.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/m_predict.png"));
		mItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The row is checked again because the grid may have changed between showing the
				// menu and clicking the item.
				if (row < 0 || getRowCount() <= 0) {
					return;
				}

				String[] colNames = getPredictColumnNames();
				Table t = new Table(colNames);

				// Predict the clicked record
				t.newLast(getRowDataArray(row));
				predictRecord(t);
			}
		});
		pm.add(mItem);

		pm.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Sort by selected column
	 *
	 * @param col
	 *            Column ordinal relative to JTable
	 */
	@Override
	public void tableHeaderClicked(final int col) {
		// Sorting needs a remote predict session or a local table. Without one, the click is
		// ignored.
		if (remote) {
			if (predictID == null) {
				return; // Do nothing
			}
		} else {
			if (predictTable == null) {
				return; // Do nothing
			}
		}
		DialogProgress dp = new DialogProgress(true, IdeMessage.get()
				.getMessage("tablepredict.sort"), true, null, true) {
			private static final long serialVersionUID = 1L;

			@Override
			public void execute() throws Exception {
				DMUtils.info(IdeMessage.get().getMessage("tablepredict.sortcol"));
				try {
					sortByColumn(col, getRemoteMessageThread());
				} catch (ServerDownException e) { // Connection broken
					predictID = null; // Reset predictID to null to fetch
					// original data
					DMUtils.error(e);
					// The progress dialog stays open on failure so the logged error remains
					// visible.
					setDisposeWhenFinished(false);
				} catch (Exception e) { // Other exception
					DMUtils.error(e);
					setDisposeWhenFinished(false);
				}
			}

			@Override
			protected int getPercent() {
				// Progress comes from the local table's sort, from 0.0 to 1.0 scaled to a
				// percentage. A remote sort shows 0 while no local table exists.
				if (predictTable != null) {
					double d = predictTable.getSortProcess();
					return (int) (d * 100);
				} else {
					return 0;
				}
			}
		};
		dp.setVisible(true);
	}

	/**
	 * Sort remote table and locally
	 *
	 * @param col
	 *            Column ordinal relative to JTable
	 */
	private void sortByColumn(int col, RemoteMessageThread rmt) throws Exception {
		// The label column is computed from the target value, so a click on it sorts by the target
		// column at index 0 instead.
		if (col == 1 && predictConfig.isOutputLabel()) {
			col--;
		}
		// The first click on a data column sorts ascending, because setupColumns stores FALSE for
		// it. The first click on a target column sorts descending, because initSortStates stores
		// TRUE for it.
		boolean isAsc = !sortStates.get(new Integer(col)).booleanValue(); // Toggle
		// sort order (DESC->ASC) or (ASC->DESC)
		String[] colNames = { getColumnName(col) };
		Expression[] exps = new Expression[colNames.length];
		for (int i = 0; i < colNames.length; i++) {
			// The column name is quoted so it is read as a field name. Descending order prefixes
			// "-" to the quoted name, and the option string below gets "0" appended.
			String colName = "'" + colNames[i] + "'";
			if (!isAsc) {
				colName = "-" + colName;
			}
			colNames[i] = colName;
			exps[i] = new Expression(colNames[i]);
		}

		String opt = "o";
		if (!isAsc) {
			opt = opt + "0";
		}
		if (remote) {
			if (predictID != null) {
				IDEClient.sortPredictData(predictURL, predictID, colNames, opt, rmt);
			} else {
				IDEClient.sortData(IDEClient.getDefaultServer(), remoteDataName, colNames);
			}
		} else {
			predictTable.sort(exps, opt, null);
		}
		sortStates.put(new Integer(col), new Boolean(isAsc));
		resetPage(1);
	}

	/**
	 * Init sort status
	 */
	private void initSortStates() {
		this.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		for (int i = 0; i < targetNames.length; i++) {
			sortStates.put(new Integer(i), Boolean.TRUE); // Ascending so that
			// the first click sorts descending
		}
	}

	/**
	 * Copy table content to clipboard
	 */
	public void copy() {
		IDEUtils.clipBoard(DMUtils.getTableString(getCopyTable(true)));
		IDEUtils.showMessageDialog(MINING.getInstance(),
				IdeMessage.get().getMessage("tablepredict.copytoclipready"));
	}

	/*
	 * @see com.renrorex.datamine.ide.control.base.JTableEx#isCellEditable(int,
	 * int) Always return false to disable editing
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

}
