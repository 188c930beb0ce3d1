package com.renrorex.datamine.ide.control;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.FileCursor;
import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.TimeSeriesPredictResult;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.dialog.DialogLoadData;
import com.renrorex.datamine.ide.dialog.DialogModelParam;
import com.renrorex.datamine.ide.dialog.DialogProgress;
import com.renrorex.datamine.ide.dialog.DialogTimeSeriesPerformance;
import com.renrorex.datamine.metadata.DMConsts;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.DSConfig;
import com.renrorex.datamine.metadata.TimeSeriesConfig;
import com.renrorex.datamine.metadata.TimeSeriesMetaData;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMService;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Body of a time-series sheet: the timeline, target series and forecast steps above the variable
 * table, the forecast of the last run below it, and the series graph and source data on the right.
 * The field objects in the table are those of the metadata; saveTimeSeriesConfig writes the
 * table and the settings back into it.
 */
public abstract class PanelTimeSeries extends JPanel {
	private static final long serialVersionUID = 1L;

	private static final int COL_STEP = 0;
	private static final int COL_STEP_VALUE = 1;
	private static final int COL_PREDICT = 2;
	private static final int COL_CRITERION = 3;
	private static final int COL_CRITERION_VALUE = 4;

	private TimeSeriesConfig config = null;
	private DSConfig dsConfig = null;
	private boolean isMtx = false;

	/**
	 * Set while the panel fills its controls, so their listeners change nothing.
	 */
	private boolean updating = false;

	private TableDMField fieldTable = new TableDMField(true) {
		private static final long serialVersionUID = 1L;

		public void rowSelectedChanged(DMField field) {
			// A time series has no select column.
		}

		public void rowTypeChanged(int rowIndex, byte oldType, byte newType) {
			DMField field = getDMField(rowIndex);
			field.setTypeDefined(true);
			field.setGraphData(null);
			refreshTargetCombo();
			showFieldGraph(field);
		}

		public void rowFormatChanged(int rowIndex, String newFormat) {
			showFieldGraph(getDMField(rowIndex));
		}

		public void showField(DMField field) {
			showFieldGraph(field);
		}

		public void fieldOrderChanged() {
			saveTimeSeriesConfig();
		}

		public void setDataChanged() {
			isDataChanged();
		}
	};

	private PanelTimeSeriesPreview preview = new PanelTimeSeriesPreview() {
		private static final long serialVersionUID = 1L;

		public void reloadSrcData() {
			try {
				loadSrcData(true);
			} catch (Exception e) {
				IDEUtils.showException(e);
			}
		}

		public void restatistics(boolean isGroupField) {
			DMField field = fieldTable.getSelectedField();
			if (field != null) {
				statistics(Collections.singletonList(field.getVarName()));
			}
		}
	};

	private JTextField timelineField = new JTextField();
	private JComboBoxEx targetCombo = new JComboBoxEx();
	private JTextField stepsField = new JTextField();
	private JSpinner parallelSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 64, 1));

	private JTableEx resultTable = new JTableEx(new String[] { msg("paneltimeseries.step"),
			msg("paneltimeseries.steptime"), msg("paneltimeseries.predictvalue"), msg("paneltimeseries.criterion"),
			msg("paneltimeseries.criterionvalue") }) {
		private static final long serialVersionUID = 1L;

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if (row > -1) {
				dialogPerformance(row);
			}
		}

		public void rowfocusChanged(int oldRow, int newRow) {
			performanceButton.setEnabled(newRow > -1);
		}
	};
	private RQButton performanceButton = new RQButton(msg("public.modelperformance"));

	/**
	 * Step columns of the model file and their results, in the rows of resultTable.
	 */
	private List<String> resultColumns = new ArrayList<String>();
	private List<TimeSeriesPredictResult> results = new ArrayList<TimeSeriesPredictResult>();

	private JSplitPane splitPane;

	public PanelTimeSeries() {
		super(new BorderLayout());
		initComponents();
	}

	/**
	 * Notifies the sheet that the time series changed.
	 */
	public abstract void isDataChanged();

	/**
	 * Enables the sheet's menu items again (true) or disables them, and refreshes them.
	 */
	public abstract void setMenuEnabled(boolean b);

	private void initComponents() {
		timelineField.setEditable(false);
		stepsField.setToolTipText(msg("paneltimeseries.stepstip"));
		JPanel settingPanel = new JPanel(new GridBagLayout());
		settingPanel.add(new RQLabel(msg("paneltimeseries.timeline")), IDEUtils.getGBC(0, 0));
		settingPanel.add(timelineField, IDEUtils.getGBC(0, 1, true));
		settingPanel.add(new RQLabel(msg("paneltimeseries.target")), IDEUtils.getGBC(1, 0));
		settingPanel.add(targetCombo, IDEUtils.getGBC(1, 1, true));
		settingPanel.add(new RQLabel(msg("paneltimeseries.steps")), IDEUtils.getGBC(2, 0));
		settingPanel.add(stepsField, IDEUtils.getGBC(2, 1, true));
		settingPanel.add(new RQLabel(msg("paneltimeseries.parallel")), IDEUtils.getGBC(3, 0));
		settingPanel.add(parallelSpinner, IDEUtils.getGBC(3, 1, true));

		targetCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (updating || config == null) {
					return;
				}
				Object name = targetCombo.getSelectedItem();
				if (StringUtils.isValidString(name) && !name.equals(tsmd().getTargetSeriesName())) {
					setTarget((String) name);
				}
			}
		});
		stepsField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				settingChanged();
			}

			public void removeUpdate(DocumentEvent e) {
				settingChanged();
			}

			public void changedUpdate(DocumentEvent e) {
				settingChanged();
			}
		});
		parallelSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				settingChanged();
			}
		});

		resultTable.setColumnEditable(COL_STEP, false);
		resultTable.setColumnEditable(COL_STEP_VALUE, false);
		resultTable.setColumnEditable(COL_PREDICT, false);
		resultTable.setColumnEditable(COL_CRITERION, false);
		resultTable.setColumnEditable(COL_CRITERION_VALUE, false);
		performanceButton.setEnabled(false);
		performanceButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = resultTable.getSelectedRow();
				if (row < 0) {
					IDEUtils.showMessageDialog(MINING.getInstance(), msg("paneltimeseries.selectstep"));
					return;
				}
				dialogPerformance(row);
			}
		});
		JPanel resultPanel = new JPanel(new BorderLayout());
		JPanel resultNorth = new JPanel(new BorderLayout());
		resultNorth.add(new RQLabel(msg("paneltimeseries.result")), BorderLayout.WEST);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttonPanel.add(performanceButton);
		resultNorth.add(buttonPanel, BorderLayout.EAST);
		resultPanel.add(resultNorth, BorderLayout.NORTH);
		resultPanel.add(new JScrollPane(resultTable), BorderLayout.CENTER);

		JSplitPane leftSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(fieldTable), resultPanel);
		leftSplit.setDividerSize(ControlConsts.DIVIDER_SIZE);
		leftSplit.setResizeWeight(0.7);
		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(settingPanel, BorderLayout.NORTH);
		leftPanel.add(leftSplit, BorderLayout.CENTER);

		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, preview);
		splitPane.setDividerSize(ControlConsts.DIVIDER_SIZE);
		splitPane.setDividerLocation(IDEUtils.getScaledSize(500));
		splitPane.setResizeWeight(0.4);
		add(splitPane, BorderLayout.CENTER);
	}

	private void settingChanged() {
		if (!updating && config != null) {
			isDataChanged();
		}
	}

	/**
	 * Shows the time series of tsc. Without fields, one variable is made of each column of the
	 * source data; without a model file, it is named after the source data.
	 */
	public void setConfig(TimeSeriesConfig tsc, DSConfig dsc, boolean isMtx) {
		this.config = tsc;
		this.dsConfig = dsc;
		this.isMtx = isMtx;
		TimeSeriesMetaData tsmd = tsmd();
		if (tsmd.getFieldList() == null || tsmd.getFieldList().isEmpty()) {
			tsmd.setFieldList(PanelModel.createFieldList(config.getSrcData(), dsConfig, true));
		}
		if (tsmd.getStepValue() == null && config.getSrcData() != null) {
			// The last timeline value and the step are not saved with the config.
			try {
				DMUtils.fillTimeline(config, -1);
			} catch (Exception e) {
				DMUtils.error(e);
			}
		}
		initTimelineFormat();
		if (!StringUtils.isValidString(tsmd.getModelFile())) {
			tsmd.setModelFile(getDefaultModelFile());
		}
		if (tsmd.getPredictSteps() == null || tsmd.getPredictSteps().length == 0) {
			tsmd.setPredictSteps(new int[] { 1 });
		}
		initTarget();

		updating = true;
		try {
			String timeline = tsmd.getTimeline();
			timelineField.setText(StringUtils.isValidString(timeline) ? timeline : DMConsts.AUTO_TIMELINE);
			stepsField.setText(formatSteps(tsmd.getPredictSteps()));
			parallelSpinner.setValue(Integer.valueOf(Math.max(1, Math.min(64, tsmd.getParallelNumber()))));
		} finally {
			updating = false;
		}
		// The preview needs the config before the table shows its first field.
		preview.setTimeSeriesConfig(config);
		fieldTable.setFieldList(tsmd.getFieldList());
		refreshTargetCombo();
		loadPredictResult();
	}

	/**
	 * Writes the table's cells and order, the steps and the parallel number into the metadata.
	 * Steps that cannot be read are left as they were; canPredict reports them.
	 */
	public void saveTimeSeriesConfig() {
		if (config == null) {
			return;
		}
		TimeSeriesMetaData tsmd = tsmd();
		ArrayList<DMField> fields = fieldTable.getFieldList();
		tsmd.setFieldList(fields == null ? new ArrayList<DMField>() : fields);
		int[] steps = parseSteps(stepsField.getText());
		if (steps != null) {
			tsmd.setPredictSteps(steps);
		}
		tsmd.setParallelNumber(((Number) parallelSpinner.getValue()).intValue());
	}

	public int getSelectedRow() {
		return fieldTable.getSelectedRow();
	}

	public int getRowCount() {
		return fieldTable.getRowCount();
	}

	public int getDividerLocation() {
		return splitPane.getDividerLocation();
	}

	/**
	 * Whether the variable of the row can be forecast: numerical or count data, not the timeline.
	 */
	public boolean isSupporttedTimeSeriesTargetType(int row) {
		if (row < 0 || row >= fieldTable.getRowCount()) {
			return false;
		}
		return DMUtils.isSupporttedTimeSeriesTargetType(fieldTable.getDataType(row))
				&& !isTimeline(fieldTable.getDMField(row).getVarName());
	}

	/**
	 * A forecast needs source data, a target series and the steps.
	 */
	public boolean canPredict() {
		if (config == null || config.getSrcData() == null) {
			return false;
		}
		if (tsmd().getTargetSeriesName() == null) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("panelmodel.settarget"));
			return false;
		}
		if (parseSteps(stepsField.getText()) == null) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("paneltimeseries.inputsteps"));
			stepsField.requestFocusInWindow();
			return false;
		}
		return true;
	}

	/////////////////////////////// forecast ///////////////////////////////

	public void cleanPredictResult() {
		resultTable.acceptText();
		resultTable.removeAllRows();
		resultColumns.clear();
		results.clear();
		performanceButton.setEnabled(false);
	}

	/**
	 * Called by the forecast dialog's thread when the model file is written.
	 */
	public void predictFinished() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				loadPredictResult();
				if (resultTable.getRowCount() > 0) {
					resultTable.selectRow(0);
				}
			}
		});
	}

	private String getModelPath() {
		return IDEUtils.getDataFilePath(tsmd().getModelFile());
	}

	/**
	 * Shows the steps of the model file: its first row holds the result of each step as JSON,
	 * under the step's column, after the timeline and the original values.
	 */
	private void loadPredictResult() {
		cleanPredictResult();
		File f = new File(getModelPath());
		if (!f.exists()) {
			return;
		}
		FileCursor cursor = null;
		try {
			cursor = new FileCursor(new FileObject(f.getAbsolutePath(), "UTF-8", null, null), 1, 1, null, "tcq", null);
			Sequence seq = cursor.fetch(1);
			if (!(seq instanceof Table) || seq.length() == 0) {
				return;
			}
			Table t = (Table) seq;
			String[] names = t.dataStruct().getFieldNames();
			BaseRecord r = t.getRecord(1);
			for (int i = 2; i < names.length; i++) {
				TimeSeriesPredictResult pr = new TimeSeriesPredictResult();
				Object step = null;
				Object json = r.getFieldValue(i);
				if (StringUtils.isValidString(json)) {
					JSONObject jo = JSON.parseObject(json.toString());
					pr.setPredictValue(jo.getDouble("predict_value"));
					pr.setCriterion(jo.getString("criterion"));
					pr.setCriterionValue(jo.getDouble("criterion_value"));
					step = jo.getInteger("predict_step");
				}
				resultColumns.add(names[i]);
				results.add(pr);
				resultTable.addRow(new Object[] { step, names[i], ControlUtils.format(pr.getPredictValue()),
						pr.getCriterion(), ControlUtils.format(pr.getCriterionValue()) }, false);
			}
		} catch (Exception e) {
			IDEUtils.showException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void dialogPerformance(int row) {
		if (row < 0 || row >= results.size()) {
			return;
		}
		DialogTimeSeriesPerformance dtp = new DialogTimeSeriesPerformance(config, resultColumns.get(row), results.get(row));
		dtp.setVisible(true);
	}

	/**
	 * The model parameters: models, criterion, chunk size and random state.
	 */
	public void dialogTimeSeriesParam() {
		saveTimeSeriesConfig();
		DialogModelParam dmp = new DialogModelParam(config);
		dmp.setVisible(true);
		if (dmp.getOption() == JOptionPane.OK_OPTION) {
			isDataChanged();
		}
	}

	/////////////////////////////// target and steps ///////////////////////////////

	/**
	 * A date timeline without a format takes the IDE's format of its date type: the range boxes
	 * of the series graph write and read their values in the field's format.
	 */
	private void initTimelineFormat() {
		TimeSeriesMetaData tsmd = tsmd();
		DMField field = StringUtils.isValidString(tsmd.getTimeline()) ? tsmd.getDMField(tsmd.getTimeline()) : null;
		if (field == null || StringUtils.isValidString(field.getDataFormat())) {
			return;
		}
		switch (tsmd.getDateType()) {
		case 0:
			field.setDataFormat(ConfigOptions.sDateFormat);
			break;
		case 1:
			field.setDataFormat(ConfigOptions.sTimeFormat);
			break;
		case 2:
			field.setDataFormat(ConfigOptions.sDateTimeFormat);
			break;
		}
	}

	/**
	 * Keeps one target that can be forecast; without one, the last such source variable becomes
	 * the target.
	 */
	private void initTarget() {
		List<DMField> fields = tsmd().getFieldList();
		DMField target = null;
		for (DMField field : fields) {
			if (field.isTarget() && target == null && canBeTarget(field)) {
				target = field;
			}
		}
		for (int i = fields.size() - 1; i >= 0 && target == null; i--) {
			DMField field = fields.get(i);
			if (field.isSource() && canBeTarget(field)) {
				target = field;
			}
		}
		for (DMField field : fields) {
			field.setTarget(field == target);
		}
	}

	private boolean canBeTarget(DMField field) {
		return DMUtils.isSupporttedTimeSeriesTargetType(field.getDataType()) && !isTimeline(field.getVarName());
	}

	private boolean isTimeline(String name) {
		return name != null && name.equals(tsmd().getTimeline());
	}

	/**
	 * The combo lists the variables that can be forecast, the target selected.
	 */
	private void refreshTargetCombo() {
		if (config == null) {
			return;
		}
		List<String> names = new ArrayList<String>();
		for (String name : fieldTable.getSupportTargetNames()) {
			if (!isTimeline(name)) {
				names.add(name);
			}
		}
		updating = true;
		try {
			targetCombo.setListData(names);
			String target = getTableTargetName();
			targetCombo.setSelectedItem(target != null && names.contains(target) ? target : null);
		} finally {
			updating = false;
		}
	}

	private String getTableTargetName() {
		int count = fieldTable.getRowCount();
		for (int i = 0; i < count; i++) {
			DMField field = fieldTable.getDMField(i);
			if (field.isTarget()) {
				return field.getVarName();
			}
		}
		return null;
	}

	public void setTargetRow() {
		int row = fieldTable.getSelectedRow();
		if (!isSupporttedTimeSeriesTargetType(row)) {
			return;
		}
		setTarget(fieldTable.getDMField(row).getVarName());
	}

	private void setTarget(String name) {
		fieldTable.setTarget(Collections.singletonList(name));
		saveTimeSeriesConfig();
		refreshTargetCombo();
		int row = fieldTable.getRowByName(name);
		if (row > -1 && row != fieldTable.getSelectedRow()) {
			fieldTable.selectRow(row);
		}
		fieldTable.repaint();
		isDataChanged();
	}

	/**
	 * Steps from text such as "1, 2, 6": whole numbers from 1, ascending without repeats; null
	 * when the text holds none or anything else.
	 */
	private static int[] parseSteps(String text) {
		if (text == null) {
			return null;
		}
		TreeSet<Integer> steps = new TreeSet<Integer>();
		for (String s : text.trim().split("[,;\\s]+")) {
			if (s.length() == 0) {
				continue;
			}
			try {
				int step = Integer.parseInt(s);
				if (step < 1) {
					return null;
				}
				steps.add(Integer.valueOf(step));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (steps.isEmpty()) {
			return null;
		}
		int[] result = new int[steps.size()];
		int i = 0;
		for (Integer step : steps) {
			result[i++] = step.intValue();
		}
		return result;
	}

	private static String formatSteps(int[] steps) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < steps.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(steps[i]);
		}
		return sb.toString();
	}

	/////////////////////////////// variables ///////////////////////////////

	/**
	 * Adds a variable computed by an expression over the other variables; it becomes a column
	 * of the source data.
	 */
	public void addRow() {
		PanelModel.showAddRowDialog(tsmd(), new PanelModel.FieldAdder() {
			public boolean add(String name, String exp) throws Exception {
				return addDerivedField(name, exp);
			}
		});
	}

	private boolean addDerivedField(String name, String exp) throws Exception {
		saveTimeSeriesConfig();
		DMCTable data = config.getSrcData();
		data.derive(name, exp);
		data.saveFileInfo();
		DMField field = DMUtils.getDMFieldFromData(data, name);
		field.setSource(true);
		// The expression marks the variable as added, so it can be deleted again.
		field.setComputeExp(exp);
		tsmd().getFieldList().add(field);
		fieldTable.addDMField(field);
		refreshTargetCombo();
		isDataChanged();
		return true;
	}

	/**
	 * Deletes the selected variable and its column; only added variables that are neither the
	 * target nor the timeline can be deleted.
	 */
	public void deleteRow() {
		DMField field = PanelModel.getDeletableField(fieldTable);
		if (field == null) {
			return;
		}
		String name = field.getVarName();
		if (isTimeline(name) || field.getComputeExp() == null) {
			IDEUtils.showMessageDialog(MINING.getInstance(), msg("paneltimeseries.delsrcvar"));
			return;
		}
		if (IDEUtils.showConfirmDialog(MINING.getInstance(), msg("panelmodel.querydelvar", name),
				msg("menu.edit.removerow"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
			return;
		}
		try {
			DMCTable data = config.getSrcData();
			if (data.getColumn(name) != null) {
				data.deleteCol(name);
				data.saveFileInfo();
			}
		} catch (Exception e) {
			IDEUtils.showException(e);
			return;
		}
		fieldTable.deleteSelectedRows();
		saveTimeSeriesConfig();
		refreshTargetCombo();
		isDataChanged();
	}

	public void moveRowUp() {
		fieldTable.shiftUp();
		saveTimeSeriesConfig();
		isDataChanged();
	}

	public void moveRowDown() {
		fieldTable.shiftDown();
		saveTimeSeriesConfig();
		isDataChanged();
	}

	/////////////////////////////// statistics and graph ///////////////////////////////

	/**
	 * Finds the types of all variables from the data again and draws their series.
	 */
	public void analyzeFieldList() {
		statistics(getFieldNames());
	}

	/**
	 * Finds the type of the selected variable from the data again and draws its series.
	 */
	public void varStatistics() {
		DMField field = fieldTable.getSelectedField();
		if (field != null) {
			statistics(Collections.singletonList(field.getVarName()));
		}
	}

	/**
	 * Drops the series graphs, e.g. after the graph options changed; they are drawn again when
	 * shown.
	 */
	public void resetGraphData() {
		if (config == null) {
			return;
		}
		for (DMField field : tsmd().getFieldList()) {
			field.setGraphData(null);
		}
		showFieldGraph(fieldTable.getSelectedField());
	}

	/**
	 * Finds the types of the named variables from the data (types set by hand stay) and the
	 * series of those that can be forecast, in a progress dialog.
	 */
	private void statistics(List<String> names) {
		if (config == null || config.getSrcData() == null) {
			return;
		}
		saveTimeSeriesConfig();
		final DMCTable data = config.getSrcData();
		final List<String> cols = new ArrayList<String>(names);
		final HashMap<String, Byte> types = new HashMap<String, Byte>();
		final HashMap<String, Boolean> defined = new HashMap<String, Boolean>();
		for (String name : cols) {
			DMField field = tsmd().getDMField(name);
			types.put(name, Byte.valueOf(field.getDataType()));
			defined.put(name, Boolean.valueOf(field.isTypeDefined() || field.getComputeExp() != null));
		}
		final HashMap<String, Table> graphs = new HashMap<String, Table>();
		DialogProgress dp = new DialogProgress(true, msg("public.statistic")) {
			private static final long serialVersionUID = 1L;

			public void execute() throws Exception {
				int size = cols.size();
				for (int i = 0; i < size; i++) {
					String name = cols.get(i);
					if (size > 2) {
						DMUtils.info(msg("panelmodel.statisticing", name, String.valueOf(100 * i / size)));
					}
					byte type = types.get(name).byteValue();
					if (!defined.get(name).booleanValue() && data.getColumn(name) != null) {
						byte newType = DMUtils.getDMFieldFromData(data, name).getDataType();
						if (newType != type && newType != 20) {
							DMUtils.info(msg("panelmodel.vartypechangemap", name, IDEUtils.getDispType(type),
									IDEUtils.getDispType(newType)));
							type = newType;
							types.put(name, Byte.valueOf(type));
						}
					}
					if (DMUtils.isSupporttedTimeSeriesTargetType(type)) {
						graphs.put(name, calcGraphData(name));
					}
				}
			}
		};
		dp.setVisible(true);
		boolean changed = false;
		for (String name : cols) {
			DMField field = tsmd().getDMField(name);
			byte type = types.get(name).byteValue();
			if (field.getDataType() != type) {
				field.setDataType(type);
				fieldTable.updateFieldType(field);
				changed = true;
			}
			if (graphs.containsKey(name)) {
				field.setGraphData(graphs.get(name));
			}
		}
		if (changed) {
			refreshTargetCombo();
			isDataChanged();
		}
		showFieldGraph(fieldTable.getSelectedField());
	}

	/**
	 * The series of a variable over the timeline (row numbers from 1 without one), of its last
	 * rows when the data has more than the maximum rows of a graph; null for the timeline itself.
	 */
	private Table calcGraphData(String name) throws Exception {
		DMCTable data = config.getSrcData();
		String timeline = tsmd().getTimeline();
		int len = data.length();
		int count = Math.min(len, ConfigOptions.iMaxRowCount.intValue());
		if (isTimeline(name) || count <= 0 || data.getColumn(name) == null) {
			return null;
		}
		int start = len - count + 1;
		if (StringUtils.isValidString(timeline)) {
			return data.fetch(new String[] { timeline, name }, start, count);
		}
		Table t = data.fetch(new String[] { name }, start, count);
		Table graph = new Table(new String[] { "ID_AUTO", name });
		int rows = t.length();
		for (int i = 1; i <= rows; i++) {
			graph.newLast(new Object[] { Integer.valueOf(start + i - 1), t.getRecord(i).getFieldValue(0) });
		}
		return graph;
	}

	/**
	 * Draws the series of the variable, computing it when it is not there yet.
	 */
	private void showFieldGraph(DMField field) {
		if (config == null) {
			return;
		}
		if (field != null && field.getGraphData() == null
				&& DMUtils.isSupporttedTimeSeriesTargetType(field.getDataType())) {
			try {
				field.setGraphData(calcGraphData(field.getVarName()));
			} catch (Exception e) {
				DMUtils.error(e);
			}
		}
		preview.showGraph(field);
		setMenuEnabled(true);
	}

	/////////////////////////////// data ///////////////////////////////

	/**
	 * Loads the source data again, from the same or another file or query; the variables follow
	 * the new columns.
	 */
	public void reloadData() {
		saveTimeSeriesConfig();
		DialogLoadData dld = new DialogLoadData(config, IDEUtils.getFileTypes("txt,csv,xlsx,xls,mtx"), true,
				tsmd().getTimeline()) {
			private static final long serialVersionUID = 1L;

			protected void dataFileOpened(DSConfig dsc) {
				PanelTimeSeries.this.dsConfig = dsc;
				tsmd().setDSConfig(dsc);
			}

			protected void reloadFile() {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						dataReloaded();
					}
				});
			}
		};
		dld.setDSConfig(dsConfig != null ? dsConfig : tsmd().getDSConfig());
		dld.setVisible(true);
	}

	/**
	 * Variables of columns still in the data are kept with their series dropped; new columns get
	 * new variables.
	 */
	private void dataReloaded() {
		try {
			DMCTable data = config.getSrcData();
			DMService.detectDataType(data, dsConfig);
			TimeSeriesMetaData tsmd = tsmd();
			ArrayList<DMField> fields = new ArrayList<DMField>();
			int count = data.getColumnCount();
			for (int i = 1; i <= count; i++) {
				DMCColumn col = data.getColumn(i);
				DMField field = tsmd.getDMField(col.getName());
				if (field == null) {
					field = new DMField();
					field.setVarName(col.getName());
					field.setDataType((byte) col.getType());
					field.setSource(true);
				}
				field.setGraphData(null);
				field.setMin(null);
				field.setMax(null);
				fields.add(field);
			}
			tsmd.setFieldList(fields);
			tsmd.clearTempValue();
			setConfig(config, dsConfig, isMtx);
			if (preview.isSrcDataTabVisible()) {
				loadSrcData(true);
			}
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
		isDataChanged();
	}

	/**
	 * Shows the first rows of the source data in its tab.
	 */
	public void showSrcData() throws Exception {
		loadSrcData(false);
	}

	private void loadSrcData(boolean isRefresh) throws Exception {
		if (config == null || config.getSrcData() == null) {
			return;
		}
		saveTimeSeriesConfig();
		List<String> names = getFieldNames();
		int count = preview.getEndRow();
		if (count < 0 || count > config.getRowCount()) {
			count = config.getRowCount();
		}
		Table data = DMService.fetchData(tsmd(), config.getSrcData(), 0, count, names.toArray(new String[names.size()]),
				null);
		preview.previewSrcData(data, isRefresh);
	}

	/////////////////////////////// helpers ///////////////////////////////

	private TimeSeriesMetaData tsmd() {
		return config.getTimeSeriesMetaData();
	}

	private List<String> getFieldNames() {
		List<String> names = new ArrayList<String>();
		for (DMField field : tsmd().getFieldList()) {
			names.add(field.getVarName());
		}
		return names;
	}

	/**
	 * The model file beside the source data, named after it: sales.mtx gives sales.tsm.
	 */
	private String getDefaultModelFile() {
		String src = config.getSrcFilePath();
		String name = StringUtils.isValidString(src) ? new File(src).getName() : "timeseries";
		int index = name.lastIndexOf('.');
		if (index > 0) {
			name = name.substring(0, index);
		}
		return name + ".tsm";
	}

	private static String msg(String key, Object... args) {
		return IdeMessage.get().getMessage(key, args);
	}
}
