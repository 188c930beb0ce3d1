/*
 * Builds a five-tab dialog (general, data, model, Python and servers) for the IDE options held in
 * the static fields of ConfigOptions. The constructor builds the controls, then loadOptions copies
 * each option into its control. okAction checks the input, writes it back to ConfigOptions and
 * saves the config file. After the save it reloads graph data, restarts the Python service or asks
 * for an IDE restart, depending on what changed. initComponents must run before loadOptions,
 * because the combos need their lists before a value can be selected.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEConsts;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.ServerConfig;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.LNFManager;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.RQTabbedPane;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.PythonServerManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Tool > Options: edits the ConfigOptions options that are stored in the IDE's config file and
 * saves them. The look, language and font take effect at the next start; the Python service is
 * restarted when its options change.
 */
public class DialogOptions extends RQDialog {
	private static final long serialVersionUID = 1L;

	private static final int WIDTH = 620;
	private static final int HEIGHT = 460;

	/**
	 * Tab indexes, in the order the tabs are added.
	 */
	private static final int TAB_GENERAL = 0;
	/**
	 * These indexes must match the order of the tabbedPane.add calls at the end of initComponents.
	 * The model tab (2) and the Python tab (3) come between, so the server tab is 4. okAction uses
	 * them to show the tab whose check failed.
	 */
	private static final int TAB_DATA = 1;
	private static final int TAB_SERVER = 4;

	/**
	 * Columns of serverTable: the index column is numbered by JTableEx through setIndexCol, and
	 * the URL column holds the editable server address.
	 */
	private static final int COL_INDEX = 0;
	private static final int COL_URL = 1;

	/**
	 * Ratios offered for the class balance of resampling, as in DialogEditBalance: 0 is no
	 * balance, N is 1:N.
	 */
	private static final int MAX_BALANCE = 9;

	/**
	 * Any exception from building or loading is shown in a message box instead of being thrown, so
	 * the dialog is still created, possibly with some values unloaded.
	 */
	public DialogOptions() {
		super(IdeMessage.get().getMessage("dialogoptions.title"), WIDTH, HEIGHT);
		try {
			initComponents();
			loadOptions();
			resetScaledSize();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * Shows the current option values.
	 */
	private void loadOptions() {
		// General
		mainPathField.setText(ConfigOptions.sMainPath);
		// Selection is by code, not by display text. A null code selects the first entry, which
		// follows the system language.
		localeCombo.x_setSelectedCodeItem(ConfigOptions.iLocale);
		// The stored value goes through the same getValidLookAndFeel mapping that okAction uses
		// for its comparison, so OK with an untouched combo does not count as a change.
		lnfCombo.x_setSelectedCodeItem(LNFManager.getValidLookAndFeel(ConfigOptions.iLookAndFeel));
		selectItem(fontNameCombo, ConfigOptions.sFontName);
		// The spinner model holds Integer values between 6 and 72, so the stored font size is
		// converted to an Integer first.
		fontSizeSpinner.setValue(new Integer(ConfigOptions.iFontSize.intValue()));
		selectItem(logLevelCombo, ConfigOptions.sLogLevel);
		autoConnectCheck.setSelected(ConfigOptions.bAutoConnect.booleanValue());
		autoBackupCheck.setSelected(ConfigOptions.bAutoBackup.booleanValue());

		// Data
		selectItem(charsetCombo, ConfigOptions.sCharset);
		// These combos are editable, so a stored format that is not in the preset list is still
		// shown as the selected text.
		dateFormatCombo.setSelectedItem(ConfigOptions.sDateFormat);
		timeFormatCombo.setSelectedItem(ConfigOptions.sTimeFormat);
		dateTimeFormatCombo.setSelectedItem(ConfigOptions.sDateTimeFormat);
		numberFormatField.setText(ConfigOptions.sNumberFormat);
		missingFormatField.setText(ConfigOptions.sMissingFormat);
		categoryCountSpinner.setValue(ConfigOptions.iNumberCategoryCount);
		maxRowCountSpinner.setValue(ConfigOptions.iMaxRowCount);
		maxScatterCountSpinner.setValue(ConfigOptions.iMaxScatterCount);

		// Model
		imputeCheck.setSelected(ConfigOptions.bIntelligenceImpute.booleanValue());
		resampleCheck.setSelected(ConfigOptions.bResample.booleanValue());
		resampleMultipleSpinner.setValue(ConfigOptions.iResampleMultiple);
		balanceCombo.x_setSelectedCodeItem(ConfigOptions.iBalanceParam);
		// The combo index equals the percent: index 0 is the automatic split, and index N shows
		// "N%". The clamp keeps the index in range, so a stored 150 selects 99% and -5 selects the
		// automatic entry.
		testPercentCombo.setSelectedIndex(Math.max(0, Math.min(99, ConfigOptions.iTestDataPercent.intValue())));
		optimalParamCheck.setSelected(ConfigOptions.bOptimalParam.booleanValue());
		// JCheckBox.setSelected fires no ActionEvent, so the resample listener added in
		// initComponents does not run here; the enabled state is set directly instead.
		updateResampleState();

		// Python
		pythonPortSpinner.setValue(ConfigOptions.iPythonServerPort);
		pythonProcessSpinner.setValue(ConfigOptions.iPythonProcessNumber);

		// Servers
		serverTable.removeAllRows();
		List<ServerConfig> servers = ConfigOptions.recentServers;
		if (servers != null) {
			for (ServerConfig server : servers) {
				int row = serverTable.addRow(false);
				serverTable.data.setValueAt(server.getUrl(), row, COL_URL);
			}
		}
	}

	/**
	 * Checks the input, stores it into ConfigOptions and saves the config file. The checks run in
	 * tab order; the tab of the first wrong value is shown.
	 */
	protected boolean okAction(ActionEvent e) {
		// An empty path is accepted. Only a path naming an existing file that is not a directory
		// is rejected; for example, an existing file "data.txt" fails, while a new name passes.
		String mainPath = mainPathField.getText().trim();
		// A missing main directory is made when data files are written to it (IDEUtils.getDataDir).
		File mainDir = new File(IDEUtils.getAbsolutePath(mainPath));
		if (mainPath.length() > 0 && mainDir.exists() && !mainDir.isDirectory()) {
			tabbedPane.setSelectedIndex(TAB_GENERAL);
			IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("dialogoptions.notdirectory", mainPath));
			return false;
		}
		// getComboText reads the editor, so text typed but not yet committed with Enter is what
		// gets checked and stored.
		String dateFormat = getComboText(dateFormatCombo);
		String timeFormat = getComboText(timeFormatCombo);
		String dateTimeFormat = getComboText(dateTimeFormatCombo);
		String numberFormat = numberFormatField.getText().trim();
		// The checks short-circuit and each shows its own message, so only the first wrong format
		// is reported.
		if (!checkDateFormat(dateFormat) || !checkDateFormat(timeFormat)
				|| !checkDateFormat(dateTimeFormat) || !checkNumberFormat(numberFormat)) {
			tabbedPane.setSelectedIndex(TAB_DATA);
			return false;
		}
		// JTableEx checks the URL column first, given the column title for its messages. If that
		// fails, only the server tab is shown here.
		if (!serverTable.verifyColumnData(COL_URL, urlTitle, true)) {
			tabbedPane.setSelectedIndex(TAB_SERVER);
			return false;
		}
		List<String> urls = new ArrayList<String>();
		for (int i = 0; i < serverTable.getRowCount(); i++) {
			String url = serverTable.data.getValueAt(i, COL_URL).toString().trim();
			try {
				new URL(url);
			} catch (Exception x) {
				tabbedPane.setSelectedIndex(TAB_SERVER);
				serverTable.selectRow(i);
				IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("dialogoptions.invalidurl", url));
				return false;
			}
			urls.add(url);
		}

		// Language, look and font are applied when the IDE starts.
		Byte locale = (Byte) localeCombo.x_getSelectedItem();
		Byte lnf = (Byte) lnfCombo.x_getSelectedItem();
		String fontName = (String) fontNameCombo.getSelectedItem();
		short fontSize = ((Number) fontSizeSpinner.getValue()).shortValue();
		int pythonPort = ((Number) pythonPortSpinner.getValue()).intValue();
		int pythonProcess = ((Number) pythonProcessSpinner.getValue()).intValue();
		// These comparisons must stay above the assignments below; once ConfigOptions is
		// overwritten, they would never find a change.
		boolean restart = !equals(locale, ConfigOptions.iLocale)
				|| !equals(lnf, LNFManager.getValidLookAndFeel(ConfigOptions.iLookAndFeel))
				|| !equals(fontName, ConfigOptions.sFontName)
				|| fontSize != ConfigOptions.iFontSize.shortValue();
		// The code reaches the Python service through the configured port, so a new port or
		// process count restarts the service at once.
		boolean pythonChanged = pythonPort != ConfigOptions.iPythonServerPort.intValue()
				|| pythonProcess != ConfigOptions.iPythonProcessNumber.intValue();

		// The statistics and graphs of open sheets are made again when these change.
		int categoryCount = ((Number) categoryCountSpinner.getValue()).intValue();
		int maxRowCount = ((Number) maxRowCountSpinner.getValue()).intValue();
		int maxScatterCount = ((Number) maxScatterCountSpinner.getValue()).intValue();
		// For example, changing the category count from 18 to 20 alone sets graphChanged, even
		// when nothing else changed.
		boolean graphChanged = categoryCount != ConfigOptions.iNumberCategoryCount.intValue()
				|| maxRowCount != ConfigOptions.iMaxRowCount.intValue()
				|| maxScatterCount != ConfigOptions.iMaxScatterCount.intValue();

		// General
		ConfigOptions.sMainPath = mainPath;
		ConfigOptions.iLocale = locale;
		ConfigOptions.iLookAndFeel = lnf;
		ConfigOptions.sFontName = fontName;
		// The spinner's Integer was narrowed to a short above, and it is boxed here as a Short for
		// the option.
		ConfigOptions.iFontSize = new Short(fontSize);
		ConfigOptions.sLogLevel = (String) logLevelCombo.getSelectedItem();
		ConfigOptions.bAutoConnect = Boolean.valueOf(autoConnectCheck.isSelected());
		ConfigOptions.bAutoBackup = Boolean.valueOf(autoBackupCheck.isSelected());

		// Data
		ConfigOptions.sCharset = (String) charsetCombo.getSelectedItem();
		ConfigOptions.sDateFormat = dateFormat;
		ConfigOptions.sTimeFormat = timeFormat;
		ConfigOptions.sDateTimeFormat = dateTimeFormat;
		ConfigOptions.sNumberFormat = numberFormat;
		ConfigOptions.sMissingFormat = missingFormatField.getText().trim();
		ConfigOptions.iNumberCategoryCount = new Integer(categoryCount);
		ConfigOptions.iMaxRowCount = new Integer(maxRowCount);
		ConfigOptions.iMaxScatterCount = new Integer(maxScatterCount);

		// Model
		ConfigOptions.bIntelligenceImpute = Boolean.valueOf(imputeCheck.isSelected());
		ConfigOptions.bResample = Boolean.valueOf(resampleCheck.isSelected());
		ConfigOptions.iResampleMultiple = new Integer(((Number) resampleMultipleSpinner.getValue()).intValue());
		// The balance codes built in initComponents are Integers: 0 means no balance and N means
		// 1:N.
		ConfigOptions.iBalanceParam = (Integer) balanceCombo.x_getSelectedItem();
		// The combo index is stored as the percent, with 0 meaning the automatic split.
		ConfigOptions.iTestDataPercent = new Integer(testPercentCombo.getSelectedIndex());
		ConfigOptions.bOptimalParam = Boolean.valueOf(optimalParamCheck.isSelected());

		// Python
		ConfigOptions.iPythonServerPort = new Integer(pythonPort);
		ConfigOptions.iPythonProcessNumber = new Integer(pythonProcess);

		// Servers
		IDEClient.setServers(urls);
		if (ConfigOptions.recentServers == null) {
			// No server: the config file writes an empty list, as it reads one back.
			ConfigOptions.recentServers = new ArrayList<ServerConfig>();
		}

		try {
			// Save runs before the follow-up actions below, so a failed save skips the graph
			// reset, the Python restart and the restart notice.
			ConfigOptions.save();
		} catch (Exception x) {
			IDEUtils.showException(x);
			return false;
		}
		// MINING.getInstance can be null, and the reset is skipped then.
		if (graphChanged && MINING.getInstance() != null) {
			MINING.getInstance().resetGraphData();
		}
		if (pythonChanged) {
			// This runs after the save, so the restarted service starts with the new port and
			// process count.
			restartPythonServer();
		}
		if (restart) {
			// The new language, look or font is only announced here; the IDE itself is not
			// restarted.
			IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("dialogoptions.restart"));
		}
		return true;
	}

	/**
	 * Stops the service on the port it was started with and starts it with the saved options, in
	 * the background as at the start of the IDE.
	 */
	private static void restartPythonServer() {
		// The log directory is resolved on the calling thread before the worker starts. The worker
		// stops the service and then starts it, so okAction returns without waiting for either.
		final String logDir = IDEUtils.getAbsolutePath(ConfigOptions.sLogDirectory);
		new Thread() {
			public void run() {
				PythonServerManager.stopPythonServer();
				PythonServerManager.startPythonServer(logDir);
			}
		}.start();
	}

	/**
	 * Selects the value; a value that is not in the list (a font or charset this system lacks) is
	 * added, so that OK keeps it unless the user chooses another.
	 */
	private static void selectItem(JComboBoxEx combo, String value) {
		// A null value leaves the current selection unchanged.
		if (value == null) {
			return;
		}
		for (int i = 0; i < combo.getItemCount(); i++) {
			// Matching is exact and case-sensitive. For example, a stored font absent from the
			// system list is appended to the end of the list and selected.
			if (value.equals(combo.getItemAt(i))) {
				combo.setSelectedIndex(i);
				return;
			}
		}
		combo.addItem(value);
		combo.setSelectedItem(value);
	}

	private static boolean equals(Object a, Object b) {
		// Null-safe comparison: two nulls count as equal, so the system locale saved as null and
		// still chosen as null is not a change.
		return a == null ? b == null : a.equals(b);
	}

	private static String getComboText(JComboBox<Object> combo) {
		// The editor item holds the typed text, which can differ from the selected list item of an
		// editable combo.
		Object item = combo.getEditor().getItem();
		return item == null ? "" : item.toString().trim();
	}

	/**
	 * An empty format counts as invalid. SimpleDateFormat throws IllegalArgumentException for an
	 * illegal pattern letter, as in "yyyy-MM-dd q", and the message box then shows the rejected
	 * pattern.
	 */
	private boolean checkDateFormat(String format) {
		try {
			if (format.length() > 0) {
				new SimpleDateFormat(format);
				return true;
			}
		} catch (IllegalArgumentException e) {
		}
		IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("dialogoptions.invalidformat", format));
		return false;
	}

	/**
	 * This works like checkDateFormat but uses DecimalFormat. For example, "#,##0.00" passes,
	 * while "0.0.0" is rejected for having two decimal separators.
	 */
	private boolean checkNumberFormat(String format) {
		try {
			if (format.length() > 0) {
				new DecimalFormat(format);
				return true;
			}
		} catch (IllegalArgumentException e) {
		}
		IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("dialogoptions.invalidformat", format));
		return false;
	}

	/**
	 * The resample multiple and the balance apply only when resampling is on.
	 */
	private void updateResampleState() {
		// Disabled controls still keep their values, and okAction stores them even when resampling
		// is off.
		boolean resample = resampleCheck.isSelected();
		resampleMultipleSpinner.setEnabled(resample);
		balanceCombo.setEnabled(resample);
	}

	private void initComponents() {
		// General
		Vector<Object> localeCodes = new Vector<Object>();
		Vector<String> localeDisps = new Vector<String>();
		// The null code comes first and stands for the system language. okAction reads it back as
		// a null Byte.
		localeCodes.add(null);
		localeDisps.add(IdeMessage.get().getMessage("dialogoptions.localesystem"));
		localeCodes.add(new Byte((byte) 0));
		localeDisps.add("\u4e2d\u6587");
		localeCodes.add(new Byte((byte) 1));
		localeDisps.add("English");
		localeCombo.x_setData(localeCodes, localeDisps);
		lnfCombo.x_setData(LNFManager.listLNFCode(), LNFManager.listLNFDisp());
		fontNameCombo.setListData(GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getAvailableFontFamilyNames());
		// The levels are listed from OFF to DEBUG. selectItem appends a stored level that is not
		// in this list.
		logLevelCombo.setListData(new String[] { Logger.OFF, Logger.SEVERE, Logger.WARNING,
				Logger.INFO, Logger.DEBUG });

		JPanel panelGeneral = newTabPanel();
		JPanel panelMainPath = new JPanel(new BorderLayout(5, 0));
		panelMainPath.add(mainPathField, BorderLayout.CENTER);
		panelMainPath.add(mainPathButton, BorderLayout.EAST);
		// The same row counter is reused for every tab. Each addRow or addCheck places one line
		// and returns the next free row.
		int row = 0;
		row = addRow(panelGeneral, row, "dialogoptions.mainpathlabel", panelMainPath);
		row = addRow(panelGeneral, row, "dialogoptions.locale", localeCombo);
		row = addRow(panelGeneral, row, "dialogoptions.lookandfeel", lnfCombo);
		row = addRow(panelGeneral, row, "dialogoptions.fontname", fontNameCombo);
		row = addRow(panelGeneral, row, "dialogoptions.fontsize", fontSizeSpinner);
		row = addRow(panelGeneral, row, "dialogserverconsole.loglevel", logLevelCombo);
		row = addCheck(panelGeneral, row, autoConnectCheck);
		row = addCheck(panelGeneral, row, autoBackupCheck);
		endTabPanel(panelGeneral, row);
		mainPathButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String dir = IDEUtils.dialogSelectDirectory(mainPathField.getText());
				// The field changes only when the chosen directory passes
				// StringUtils.isValidString, so cancelling the chooser keeps the old text.
				if (StringUtils.isValidString(dir)) {
					mainPathField.setText(dir);
				}
			}
		});

		// Data
		charsetCombo.setListData(new ArrayList<String>(Charset.availableCharsets().keySet()));
		setEditableList(dateFormatCombo, IDEConsts.dateFormats);
		setEditableList(timeFormatCombo, IDEConsts.timeFormats);
		setEditableList(dateTimeFormatCombo, IDEConsts.dateTimeFormats);

		JPanel panelData = newTabPanel();
		JPanel panelMissing = new JPanel(new BorderLayout(5, 0));
		panelMissing.add(missingFormatField, BorderLayout.CENTER);
		panelMissing.add(missingFormatButton, BorderLayout.EAST);
		row = 0;
		row = addRow(panelData, row, "dialogoptions.charset", charsetCombo);
		row = addRow(panelData, row, "dialogoptions.dateformat", dateFormatCombo);
		row = addRow(panelData, row, "dialogoptions.timeformat", timeFormatCombo);
		row = addRow(panelData, row, "dialogoptions.datetimeformat", dateTimeFormatCombo);
		row = addRow(panelData, row, "dialogoptions.numberformat", numberFormatField);
		row = addRow(panelData, row, "dialogdsopt.labelmiss", panelMissing);
		row = addRow(panelData, row, "dialogoptions.categorycount", categoryCountSpinner);
		row = addRow(panelData, row, "dialogoptions.maxrowcount", maxRowCountSpinner);
		row = addRow(panelData, row, "dialogoptions.maxscattercount", maxScatterCountSpinner);
		endTabPanel(panelData, row);
		// The missing-value format cannot be typed; it changes only through DialogMissingFormat.
		missingFormatField.setEditable(false);
		missingFormatButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DialogMissingFormat dmf = new DialogMissingFormat();
				dmf.setMissingFormat(missingFormatField.getText());
				dmf.setVisible(true);
				// Only OK in DialogMissingFormat replaces the field, so cancelling keeps the
				// previous format.
				if (dmf.getOption() == JOptionPane.OK_OPTION) {
					missingFormatField.setText(dmf.getMissingFormat());
				}
			}
		});

		// Model: the defaults of new models
		Vector<Object> balanceCodes = new Vector<Object>();
		Vector<String> balanceDisps = new Vector<String>();
		balanceCodes.add(new Integer(0));
		balanceDisps.add(IdeMessage.get().getMessage("dialogoptions.nobalance"));
		// This gives codes 0 to MAX_BALANCE, with code 0 shown as no balance. Code 3, for example,
		// is shown as "1:3".
		for (int i = 1; i <= MAX_BALANCE; i++) {
			balanceCodes.add(new Integer(i));
			balanceDisps.add("1:" + i);
		}
		balanceCombo.x_setData(balanceCodes, balanceDisps);
		// Index 0 is the automatic split, then 1% to 99%, as in DialogModelParam.
		List<Object> testPercents = new ArrayList<Object>();
		testPercents.add(IdeMessage.get().getMessage("dialogoptions.autopercent"));
		for (int i = 1; i <= 99; i++) {
			testPercents.add(i + "%");
		}
		testPercentCombo.setListData(testPercents);
		// When this is disabled, the box still shows the loaded value and okAction still saves it.
		optimalParamCheck.setEnabled(DMUtils.isOptimalParamEnabled());

		JPanel panelModel = newTabPanel();
		row = 0;
		RQLabel labelModel = new RQLabel(IdeMessage.get().getMessage("dialogoptions.modeldefault"));
		// The heading of the model tab spans both columns, and the option rows start below it.
		GridBagConstraints gbc = IDEUtils.getGBC(row++, 0, true);
		gbc.gridwidth = 2;
		panelModel.add(labelModel, gbc);
		row = addCheck(panelModel, row, imputeCheck);
		row = addCheck(panelModel, row, resampleCheck);
		row = addRow(panelModel, row, "dialogmodelparam.resamplemultiple", resampleMultipleSpinner);
		row = addRow(panelModel, row, "dialogmodelparam.resamplebalance", balanceCombo);
		row = addRow(panelModel, row, "dialogmodelparam.testdatapercent", testPercentCombo);
		row = addCheck(panelModel, row, optimalParamCheck);
		endTabPanel(panelModel, row);
		resampleCheck.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateResampleState();
			}
		});

		// Python
		JPanel panelPython = newTabPanel();
		row = 0;
		row = addRow(panelPython, row, "dialogserverconsole.pythonmodelport", pythonPortSpinner);
		row = addRow(panelPython, row, "dialogoptions.pythonprocess", pythonProcessSpinner);
		endTabPanel(panelPython, row);

		// Servers
		JPanel panelServer = new JPanel(new GridBagLayout());
		JPanel panelServerNorth = new JPanel(new GridBagLayout());
		panelServerNorth.add(new RQLabel(IdeMessage.get().getMessage("dialogoptions.serverlist")),
				IDEUtils.getGBC(0, 0, true));
		panelServerNorth.add(addServerButton, IDEUtils.getGBC(0, 1));
		panelServerNorth.add(deleteServerButton, IDEUtils.getGBC(0, 2));
		panelServerNorth.add(upServerButton, IDEUtils.getGBC(0, 3));
		panelServerNorth.add(downServerButton, IDEUtils.getGBC(0, 4));
		panelServer.add(panelServerNorth, IDEUtils.getGBC(0, 0, true));
		// The fill flags let the scroll pane take the space left below the heading row and
		// buttons.
		panelServer.add(new JScrollPane(serverTable), IDEUtils.getGBC(1, 0, true, true));
		serverTable.setIndexCol(COL_INDEX);
		serverTable.setColumnFixedWidth(COL_INDEX, 60);
		addServerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				serverTable.addRow();
			}
		});
		deleteServerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				serverTable.deleteSelectedRows();
			}
		});
		upServerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				serverTable.shiftUp();
			}
		});
		downServerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				serverTable.shiftDown();
			}
		});

		// The add order sets the tab indexes that the TAB_ constants rely on.
		tabbedPane.add(IdeMessage.get().getMessage("dialogoptions.tabgeneral"), panelGeneral);
		tabbedPane.add(IdeMessage.get().getMessage("dialogoptions.tabdata"), panelData);
		tabbedPane.add(IdeMessage.get().getMessage("dialogoptions.tabmodel"), panelModel);
		tabbedPane.add("Python", panelPython);
		tabbedPane.add(IdeMessage.get().getMessage("dialogoptions.tabserver"), panelServer);
		panelCenter.add(tabbedPane, BorderLayout.CENTER);
	}

	private static void setEditableList(JComboBoxEx combo, String[] items) {
		combo.setListData(items);
		combo.setEditable(true);
	}

	private static JPanel newTabPanel() {
		return new JPanel(new GridBagLayout());
	}

	/**
	 * The label goes in column 0 and the control in column 1, stretched horizontally. The returned
	 * value is the next row.
	 */
	private static int addRow(JPanel panel, int row, String labelKey, Component c) {
		panel.add(new RQLabel(IdeMessage.get().getMessage(labelKey)), IDEUtils.getGBC(row, 0));
		panel.add(c, IDEUtils.getGBC(row, 1, true));
		return row + 1;
	}

	private static int addCheck(JPanel panel, int row, RQCheckBox check) {
		// A check box takes both columns, since it carries its own text and has no separate label.
		GridBagConstraints gbc = IDEUtils.getGBC(row, 0, true);
		gbc.gridwidth = 2;
		panel.add(check, gbc);
		return row + 1;
	}

	/**
	 * Keeps the rows at the top of the tab.
	 */
	private static void endTabPanel(JPanel panel, int row) {
		// A stretched, empty panel placed after the last row takes the remaining height.
		GridBagConstraints gbc = IDEUtils.getGBC(row, 0, true, true);
		gbc.gridwidth = 2;
		panel.add(new JPanel(), gbc);
	}

	private RQTabbedPane tabbedPane = new RQTabbedPane();

	// General
	private JTextField mainPathField = new JTextField();
	private RQButton mainPathButton = new RQButton(IdeMessage.get().getMessage("dialogserverconsole.select"));
	private JComboBoxEx localeCombo = new JComboBoxEx();
	private JComboBoxEx lnfCombo = new JComboBoxEx();
	private JComboBoxEx fontNameCombo = new JComboBoxEx();
	/**
	 * The default of 12 is replaced by loadOptions. Values outside 6 to 72 cannot be entered.
	 */
	private JSpinner fontSizeSpinner = new JSpinner(new SpinnerNumberModel(12, 6, 72, 1));
	private JComboBoxEx logLevelCombo = new JComboBoxEx();
	private RQCheckBox autoConnectCheck = new RQCheckBox(IdeMessage.get().getMessage("dialogoptions.autoconnect"));
	private RQCheckBox autoBackupCheck = new RQCheckBox(IdeMessage.get().getMessage("dialogoptions.autobackup"));

	// Data
	private JComboBoxEx charsetCombo = new JComboBoxEx();
	private JComboBoxEx dateFormatCombo = new JComboBoxEx();
	private JComboBoxEx timeFormatCombo = new JComboBoxEx();
	private JComboBoxEx dateTimeFormatCombo = new JComboBoxEx();
	private JTextField numberFormatField = new JTextField();
	private JTextField missingFormatField = new JTextField();
	private RQButton missingFormatButton = new RQButton(IdeMessage.get().getMessage("dialogserverconsole.select"));
	private JSpinner categoryCountSpinner = new JSpinner(new SpinnerNumberModel(18, 2, 1000, 1));
	/**
	 * The arrows step by 1000. The upper bound is Integer.MAX_VALUE, so okAction's intValue read
	 * cannot overflow.
	 */
	private JSpinner maxRowCountSpinner = new JSpinner(new SpinnerNumberModel(100000, 1, Integer.MAX_VALUE, 1000));
	private JSpinner maxScatterCountSpinner = new JSpinner(new SpinnerNumberModel(50000, 1, Integer.MAX_VALUE, 1000));

	// Model
	private RQCheckBox imputeCheck = new RQCheckBox(IdeMessage.get().getMessage("dialogmodeloption.impute"));
	private RQCheckBox resampleCheck = new RQCheckBox(IdeMessage.get().getMessage("dialogmodeloption.resample"));
	private JSpinner resampleMultipleSpinner = new JSpinner(new SpinnerNumberModel(150, 1, Integer.MAX_VALUE, 10));
	private JComboBoxEx balanceCombo = new JComboBoxEx();
	private JComboBoxEx testPercentCombo = new JComboBoxEx();
	private RQCheckBox optimalParamCheck = new RQCheckBox(IdeMessage.get().getMessage("dialogoptions.optimalparam"));

	// Python
	private JSpinner pythonPortSpinner = new JSpinner(new SpinnerNumberModel(8510, 1, 65535, 1));
	private JSpinner pythonProcessSpinner = new JSpinner(new SpinnerNumberModel(2, 1, 64, 1));

	// Servers
	private final String urlTitle = IdeMessage.get().getMessage("dialogoptions.serverurl");
	/**
	 * urlTitle must be declared above this field: instance fields are set up in textual order, and
	 * the table header and verifyColumnData both use it.
	 */
	private JTableEx serverTable = new JTableEx(new String[] { IdeMessage.get().getMessage("public.index"), urlTitle });
	private RQButton addServerButton = ControlUtils.getCommonIconButton(ControlUtils.B_ADD);
	private RQButton deleteServerButton = ControlUtils.getCommonIconButton(ControlUtils.B_DEL);
	private RQButton upServerButton = ControlUtils.getCommonIconButton(ControlUtils.B_UP);
	private RQButton downServerButton = ControlUtils.getCommonIconButton(ControlUtils.B_DOWN);
}
