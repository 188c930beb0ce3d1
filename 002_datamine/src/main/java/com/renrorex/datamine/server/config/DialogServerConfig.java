/*
 * Edits the server configuration in a four-tab Swing dialog and writes it back when the user
 * confirms. The constructor loads the stored configuration, wraps its database list in a
 * DataSourceListModel that the data source panel also uses, and builds the widgets. The widgets
 * are filled only later, when dialogOpened calls loadConfigValues. On OK, okAction checks the
 * required fields and then builds a new DMServerConfig from the widget values. It publishes the
 * data source list to ConfigOptions.dbList and saves the result with ConfigWriter. closeDialog
 * then closes every data source still open in the shared model.
 */
package com.renrorex.datamine.server.config;

import com.quatafen.common.DBConfig;
import com.quatafen.common.Logger;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.DataSource;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.ControlUtils;
import com.renrorex.datamine.ide.control.PanelDataSource;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.RQTabbedPane;
import com.renrorex.datamine.ide.dialog.RQDialog;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * 服务器配置对话框
 * 用于编辑并存储服务器配置
 * 
 */
public class DialogServerConfig extends RQDialog {
	private static final long serialVersionUID = 1;

	/**
	 * The owner frame is kept so that the data source panel and the error dialogs shown after
	 * construction can use it.
	 */
	private Frame parentFrame;
	/**
	 * Loaded once in the constructor and only read by loadConfigValues; okAction builds a fresh
	 * DMServerConfig instead of changing this one.
	 */
	private DMServerConfig serverConfig;
	/**
	 * This model is the same instance that PanelDataSource edits, so okAction sees that panel's
	 * changes. It stays null if the constructor fails before building it, which is why closeDialog
	 * and okAction check for null.
	 */
	private DataSourceListModel dataSourceModel = null;

	public DialogServerConfig(Frame owner) {
		super(owner, "\u670d\u52a1\u5668\u914d\u7f6e\uff08\u91cd\u65b0\u542f\u52a8\u670d\u52a1\u5668\u540e\u751f\u6548\uff09", 800, 600);
		// Any failure during construction is reported through IDEUtils.showException instead of
		// being thrown, so the caller still gets a dialog even if it is only partly built.
		try {
			parentFrame = owner;
			try {
				// If loading fails, the exception is discarded and a default DMServerConfig is
				// used, so the dialog opens with whatever defaults that class provides.
				serverConfig = ConfigUtil.load(false);
			} catch (Exception x) {
				serverConfig = new DMServerConfig();
			}
			dataSourceModel = new DataSourceListModel(serverConfig.getDbList());
			// This replaces the title given to the super constructor with the localized message.
			setTitle(IdeMessage.get().getMessage("dialogserverconsole.title"));
			initComponents();
			// The scaled size is reset only after initComponents has added every widget.
			resetScaledSize();
		} catch (Exception ex) {
			IDEUtils.showException(owner, ex);
		}
	}

	/**
	 * Runs for every close option, so data sources opened while editing are released on OK and on
	 * cancel alike. Each close has its own try block, so one source that fails to close does not
	 * keep the later ones open.
	 */
	protected void closeDialog(int option) {
		super.closeDialog(option);
		if (dataSourceModel != null) {
			for (int i = 0; i < dataSourceModel.getSize(); i++) {
				try {
					DataSource ds = dataSourceModel.getDataSource(i);
					if (ds != null && !ds.isClosed()) {
						ds.close();
					}
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Returning false keeps the dialog open. The checks run in order: data path, temp path, Python
	 * path, client start IP column, unit column. The first failure selects its tab and stops. The
	 * log path is not required and may be saved empty.
	 */
	protected boolean okAction(ActionEvent e) {
		// 验证"常规"选项卡
		if (!StringUtils.isValidString(dataPathField.getText())) {
			tabbedPane.setSelectedIndex(TAB_NORMAL);
			IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("dialogserverconsole.emptydatapath"));
			return false;
		}
		if (!StringUtils.isValidString(tempPathField.getText())) {
			tabbedPane.setSelectedIndex(TAB_NORMAL);
			IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("dialogserverconsole.emptytemppath"));
			return false;
		}
		if (!StringUtils.isValidString(pythonPathField.getText())) {
			tabbedPane.setSelectedIndex(TAB_NORMAL);
			IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("dialogserverconsole.emptypythonpath"));
			return false;
		}

		if (!clientTable.verifyColumnData(COL_START_IP, startIpTitle, true)) {
			tabbedPane.setSelectedIndex(TAB_CLIENT);
			return false;
		}

		if (!unitTable.verifyColumnData(COL_UNIT, tabUnitTitle, true)) {
			tabbedPane.setSelectedIndex(TAB_UNIT);
			return false;
		}

		DMServerConfig config = new DMServerConfig();

		// 通用
		config.setDataPath(dataPathField.getText());
		config.setTempPath(tempPathField.getText());
		config.setPythonPath(pythonPathField.getText());
		config.setLogPath(logPathField.getText());
		config.setLogLevel((String) logLevelCombo.getSelectedItem());
		config.setLogConsole(logConsoleCheck.isSelected());
		config.setIgnoreStrongAssociation(ignoreStrassCheck.isSelected());
		// Spinner values come back as Number objects, so each one is cast and narrowed with
		// intValue.
		config.setParallelNumber(((Number) parallelNumberSpinner.getValue()).intValue());
		// 服务器
		config.setPort(((Number) portSpinner.getValue()).intValue());
		config.setMaxLinks(((Number) maxLinksSpinner.getValue()).intValue());
		config.setTimeout(((Number) timeoutSpinner.getValue()).intValue());
		config.setPythonModelPort(((Number) pythonModelPortSpinner.getValue()).intValue());
		// 数据源
		// This runs before the model is read below, so the list built from it reflects what the
		// panel stores on save.
		dataSourcePanel.save();
		// Each entry is copied through the DBConfig copy constructor. If copying fails, the error
		// is logged with DMUtils.error and that entry is skipped, so the saved list can be shorter
		// than the model.
		if (dataSourceModel != null) {
			List<DBConfig> dbList = new ArrayList<DBConfig>();
			for (int i = 0; i < dataSourceModel.size(); i++) {
				DataSource ds = (DataSource) dataSourceModel.get(i);
				try {
					dbList.add(new DBConfig((DBConfig) ds.getDBInfo()));
				} catch (Throwable x) {
					DMUtils.error(x);
				}
			}
			// The global ConfigOptions.dbList is assigned before ConfigWriter runs, so it holds
			// the new list even when the write below fails.
			ConfigOptions.dbList = dbList;
		} else {
			ConfigOptions.dbList = null;
		}
		config.setDbList(ConfigOptions.dbList);

		// 客户端
		config.setCheckIP(checkIpCheck.isSelected());
		int rowCount = clientTable.getRowCount();
		if (rowCount > 0) {
			List<String> startIPs = new ArrayList<String>();
			List<String> endIPs = new ArrayList<String>();
			for (int i = 0; i < rowCount; i++) {
				Object start = clientTable.data.getValueAt(i, COL_START_IP);
				Object end = clientTable.data.getValueAt(i, COL_END_IP);
				if (StringUtils.isValidString(start) || StringUtils.isValidString(end)) {
					if (StringUtils.isValidString(start)) {
						startIPs.add((String) start);
					} else {
						startIPs.add(null);
					}

					if (StringUtils.isValidString(end)) {
						endIPs.add((String) end);
					} else {
						endIPs.add(null);
					}
				}
			}
			config.setStartIPs(startIPs);
			config.setEndIPs(endIPs);
		} else {
			// An empty table stores null lists. A table whose rows are all blank stores empty
			// lists instead.
			config.setStartIPs(null);
			config.setEndIPs(null);
		}

		// 单元用户
		int count = unitTable.getRowCount();
		if (count > 0) {
			List<String> units = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				units.add((String) unitTable.data.getValueAt(i, COL_UNIT));
			}
			config.setUnitList(units);
		} else {
			config.setUnitList(null);
		}

		// If the write fails, the exception is shown on the parent frame and false is returned, so
		// the dialog stays open and the user's edits are not lost.
		try {
			new ConfigWriter().write(config);
			return true;
		} catch (Exception x) {
			IDEUtils.showException(parentFrame, x);
			return false;
		}
	}

	/**
	 * Rows are appended with addRow, so this must run only once per dialog; a second call would
	 * duplicate every client and unit row.
	 */
	private void loadConfigValues() throws Exception {
		// 通用
		dataPathField.setText(serverConfig.getDataPath());
		tempPathField.setText(serverConfig.getTempPath());
		pythonPathField.setText(serverConfig.getPythonPath());
		logPathField.setText(serverConfig.getLogPath());
		// The selection is chosen from the log levels that initComponents put in the combo during
		// construction, before dialogOpened calls this method.
		logLevelCombo.setSelectedItem(serverConfig.getLogLevel());
		logConsoleCheck.setSelected(serverConfig.isLogConsole());
		ignoreStrassCheck.setSelected(serverConfig.isIgnoreStrongAssociation());
		parallelNumberSpinner.setValue(serverConfig.getParallelNumber());
		// 服务器
		portSpinner.setValue(serverConfig.getPort());
		maxLinksSpinner.setValue(serverConfig.getMaxLinks());
		timeoutSpinner.setValue(serverConfig.getTimeout());
		pythonModelPortSpinner.setValue(serverConfig.getPythonModelPort());
		// 客户端
		checkIpCheck.setSelected(serverConfig.isCheckIP());
		List<String> startIPs = serverConfig.getStartIPs();
		List<String> endIPs = serverConfig.getEndIPs();
		// IP ranges are restored only when both lists exist and have equal length. If the sizes
		// differ, for example 3 start IPs and 2 end IPs, no client rows are added at all.
		if (startIPs != null && endIPs != null && startIPs.size() == endIPs.size()) {
			int size = startIPs.size();
			for (int i = 0; i < size; i++) {
				int row = clientTable.addRow();
				clientTable.data.setValueAt(startIPs.get(i), row, COL_START_IP);
				clientTable.data.setValueAt(endIPs.get(i), row, COL_END_IP);
			}
		}
		clientTable.acceptText();

		// 单元用户
		List<String> units = serverConfig.getUnitList();
		if (units != null) {
			for (int i = 0; i < units.size(); i++) {
				int row = unitTable.addRow();
				unitTable.data.setValueAt(units.get(i), row, COL_UNIT);
			}
		}
		unitTable.acceptText();
	}

	/**
	 * The values are loaded after super.dialogOpened. If loading fails part way, the error is
	 * shown and the fields already set keep their loaded values.
	 */
	protected void dialogOpened() {
		super.dialogOpened();
		try {
			loadConfigValues();
		} catch (Exception x) {
			IDEUtils.showException(parentFrame, x);
		}
	}

	/**
	 * The data source panel is built first because it gets the shared dataSourceModel and is added
	 * as the second tab below.
	 */
	private void initComponents() {
		// 数据源
		dataSourcePanel = new PanelDataSource(parentFrame, dataSourceModel);

		// 常规选项卡组件
		JPanel panelNormal = new JPanel(new BorderLayout());
		// 文件
		JPanel panelFile = new JPanel(new GridBagLayout());
		panelFile.add(dataPathLabel, IDEUtils.getGBC(1, 0));
		panelFile.add(dataPathField, IDEUtils.getGBC(1, 1, true));
		panelFile.add(dataPathButton, IDEUtils.getGBC(1, 2));
		panelFile.add(tempPathLabel, IDEUtils.getGBC(2, 0));
		panelFile.add(tempPathField, IDEUtils.getGBC(2, 1, true));
		panelFile.add(tempPathButton, IDEUtils.getGBC(2, 2));
		panelFile.add(pythonPathLabel, IDEUtils.getGBC(3, 0));
		panelFile.add(pythonPathField, IDEUtils.getGBC(3, 1, true));
		panelFile.add(pythonPathButton, IDEUtils.getGBC(3, 2));
		panelFile.add(logPathLabel, IDEUtils.getGBC(4, 0));
		panelFile.add(logPathField, IDEUtils.getGBC(4, 1, true));
		panelFile.add(logPathButton, IDEUtils.getGBC(4, 2));
		panelNormal.add(panelFile, BorderLayout.NORTH);

		// 服务器
		JPanel panelServer = new JPanel(new GridBagLayout());
		panelServer.add(logLevelLabel, IDEUtils.getGBC(0, 0));
		panelServer.add(logLevelCombo, IDEUtils.getGBC(0, 1, true));
		panelServer.add(parallelNumberLabel, IDEUtils.getGBC(0, 2));
		panelServer.add(parallelNumberSpinner, IDEUtils.getGBC(0, 3, true));

		panelServer.add(portLabel, IDEUtils.getGBC(1, 0));
		panelServer.add(portSpinner, IDEUtils.getGBC(1, 1, true));
		panelServer.add(timeoutLabel, IDEUtils.getGBC(1, 2));
		panelServer.add(timeoutSpinner, IDEUtils.getGBC(1, 3, true));
		panelServer.add(maxLinksLabel, IDEUtils.getGBC(2, 0));
		panelServer.add(maxLinksSpinner, IDEUtils.getGBC(2, 1, true));
		panelServer.add(pythonModelPortLabel, IDEUtils.getGBC(2, 2));
		panelServer.add(pythonModelPortSpinner, IDEUtils.getGBC(2, 3, true));
		GridBagConstraints gbc = IDEUtils.getGBC(3, 0, true);
		gbc.gridwidth = 2;
		panelServer.add(logConsoleCheck, gbc);
		gbc = IDEUtils.getGBC(3, 2, true);
		gbc.gridwidth = 2;
		panelServer.add(ignoreStrassCheck, gbc);
		panelServer.add(new JPanel(), IDEUtils.getGBC(4, 0, false, true));
		panelNormal.add(panelServer, BorderLayout.CENTER);

		// 客户端选项卡组件
		JPanel panelClient = new JPanel(new GridBagLayout());
		panelClient.add(checkIpCheck, IDEUtils.getGBC(0, 0));
		panelClient.add(new RQLabel(IdeMessage.get().getMessage("panelserverconsole.listip")), IDEUtils.getGBC(1, 0));
		panelClient.add(new JPanel(), IDEUtils.getGBC(1, 1, true));
		panelClient.add(addClientButton, IDEUtils.getGBC(1, 2));
		panelClient.add(deleteClientButton, IDEUtils.getGBC(1, 3));
		gbc = IDEUtils.getGBC(2, 0, true, true);
		gbc.gridwidth = 4;
		panelClient.add(new JScrollPane(clientTable), gbc);

		// 单元用户选项卡组件
		JPanel panelUnit = new JPanel(new GridBagLayout());
		JPanel panelUnitNorth = new JPanel(new GridBagLayout());
		panelUnitNorth.add(new RQLabel(), IDEUtils.getGBC(0, 0, true));
		panelUnitNorth.add(addUnitButton, IDEUtils.getGBC(0, 1));
		panelUnitNorth.add(deleteUnitButton, IDEUtils.getGBC(0, 2));
		panelUnitNorth.add(upUnitButton, IDEUtils.getGBC(0, 3));
		panelUnitNorth.add(downUnitButton, IDEUtils.getGBC(0, 4));
		panelUnit.add(panelUnitNorth, IDEUtils.getGBC(0, 0, true));
		panelUnit.add(new JScrollPane(unitTable), IDEUtils.getGBC(1, 0, true, true));
		// Column 0 of the unit table, titled with the index message, is marked as its index
		// column.
		unitTable.setIndexCol(0);

		// The order of these add calls sets the tab indexes that the TAB_ constants rely on.
		tabbedPane.add(tabNormalTitle, panelNormal);
		tabbedPane.add(tabDataSourceTitle, dataSourcePanel);
		tabbedPane.add(tabClientTitle, panelClient);
		tabbedPane.add(tabUnitTitle, panelUnit);

		panelCenter.add(tabbedPane, BorderLayout.CENTER);

		// One listener serves all four select buttons and tells them apart by the event source.
		// The data, temp and log buttons open a directory chooser that starts from the field's
		// current text. The field is changed only if a valid string comes back.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				JTextField jText = null;
				if (dataPathButton.equals(src)) {
					jText = dataPathField;
				} else if (tempPathButton.equals(src)) {
					jText = tempPathField;
				} else if (pythonPathButton.equals(src)) {
					jText = pythonPathField;
					String fileExts;
					// The Python path button picks a file instead of a directory: exe or bat files
					// on Windows, sh files elsewhere. It returns early so the directory chooser
					// below is not opened as well.
					if (IDEUtils.isWindowsOS()) {
						fileExts = "exe,bat";
					} else {
						fileExts = "sh";
					}
					File f = IDEUtils.dialogSelectFile(fileExts);
					if (f != null) {
						jText.setText(f.getAbsolutePath());
					}
					return;
				} else if (logPathButton.equals(src)) {
					jText = logPathField;
				}
				if (jText == null) {
					return;
				}
				String dir = IDEUtils.dialogSelectDirectory(jText.getText());
				if (StringUtils.isValidString(dir)) {
					jText.setText(dir);
				}
			}
		};
		dataPathButton.addActionListener(al);
		tempPathButton.addActionListener(al);
		pythonPathButton.addActionListener(al);
		logPathButton.addActionListener(al);

		clientTable.setIndexCol(COL_INDEX);
		clientTable.setColumnFixedWidth(COL_INDEX, 60);
		clientTable.getColumn(COL_INDEX).setPreferredWidth(60);
		addClientButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = clientTable.addRow();
				clientTable.data.setValueAt("127.0.0.1", row, COL_START_IP);
			}
		});
		deleteClientButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clientTable.deleteSelectedRows();
			}
		});
		addUnitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				unitTable.addRow();
			}
		});
		deleteUnitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				unitTable.deleteSelectedRows();
			}
		});
		upUnitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				unitTable.shiftUp();
			}
		});
		downUnitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				unitTable.shiftDown();
			}
		});
		// These levels appear in the combo in this order, from OFF to DEBUG.
		List<String> logLevels = new ArrayList<String>();
		logLevels.add(Logger.OFF);
		logLevels.add(Logger.SEVERE);
		logLevels.add(Logger.WARNING);
		logLevels.add(Logger.INFO);
		logLevels.add(Logger.DEBUG);
		logLevelCombo.setListData(logLevels);
	}

	/**
	 * These indices must follow the order of tabbedPane.add in initComponents: normal is 0, data
	 * source is 1, client is 2 and unit is 3.
	 */
	private static final int TAB_NORMAL = 0;
	private static final int TAB_CLIENT = 2;
	private static final int TAB_UNIT = 3;
	/**
	 * Shared by okAction, which selects the tab holding the first invalid field.
	 */
	private RQTabbedPane tabbedPane = new RQTabbedPane();
	/**
	 * These titles are static, so they are looked up once when the class loads, not each time a
	 * dialog is built.
	 */
	private static final String tabNormalTitle = IdeMessage.get().getMessage("panelserverconsole.tabnormal");
	private static final String tabDataSourceTitle = IdeMessage.get().getMessage("panelserverconsole.tabds");
	private static final String tabClientTitle = IdeMessage.get().getMessage("panelserverconsole.enabledclients");
	private static final String tabUnitTitle = IdeMessage.get().getMessage("panelserverconsole.units");

	// 常规
	// 服务器
	private RQLabel portLabel = new RQLabel(IdeMessage.get().getMessage("dialogserverconsole.port"));
	/**
	 * The port defaults to 7077 and accepts 1 up to Integer.MAX_VALUE.
	 */
	private JSpinner portSpinner = new JSpinner(new SpinnerNumberModel(7077, 1, Integer.MAX_VALUE, 1));
	private RQLabel maxLinksLabel = new RQLabel(IdeMessage.get().getMessage("dialogserverconsole.maxlinks"));
	/**
	 * The max links and timeout spinners both have a lower bound of 1, so zero cannot be entered.
	 */
	private JSpinner maxLinksSpinner = new JSpinner(new SpinnerNumberModel(100, 1, Integer.MAX_VALUE, 1));
	private RQLabel timeoutLabel = new RQLabel(IdeMessage.get().getMessage("dialogserverconsole.timeout"));
	private JSpinner timeoutSpinner = new JSpinner(new SpinnerNumberModel(60, 1, Integer.MAX_VALUE, 1));
	private RQLabel pythonModelPortLabel = new RQLabel(IdeMessage.get().getMessage("dialogserverconsole.pythonmodelport"));
	/**
	 * The default is read from ConfigOptions.iPythonServerPort when each dialog is built. Unlike
	 * the server port, this spinner allows 0 and stops at 65535.
	 */
	private JSpinner pythonModelPortSpinner = new JSpinner(new SpinnerNumberModel(ConfigOptions.iPythonServerPort.intValue(), 0, 65535, 1));
	// 文件
	private final String selectText = IdeMessage.get().getMessage("dialogserverconsole.select");
	private RQLabel dataPathLabel = new RQLabel(IdeMessage.get().getMessage("dialogserverconsole.datapath"));
	private JTextField dataPathField = new JTextField();
	private RQButton dataPathButton = new RQButton(selectText);
	private RQLabel tempPathLabel = new RQLabel(IdeMessage.get().getMessage("dialogserverconsole.temppath"));
	private JTextField tempPathField = new JTextField();
	private RQButton tempPathButton = new RQButton(selectText);
	private RQLabel pythonPathLabel = new RQLabel(IdeMessage.get().getMessage("dialogserverconsole.pythonpath"));
	private JTextField pythonPathField = new JTextField();
	private RQButton pythonPathButton = new RQButton(selectText);
	private RQLabel logPathLabel = new RQLabel(IdeMessage.get().getMessage("dialogserverconsole.logpath"));
	private JTextField logPathField = new JTextField();
	private RQButton logPathButton = new RQButton(selectText);

	// 服务器
	private RQLabel logLevelLabel = new RQLabel(IdeMessage.get().getMessage("dialogserverconsole.loglevel"));
	private JComboBoxEx logLevelCombo = new JComboBoxEx();
	private RQCheckBox logConsoleCheck = new RQCheckBox(IdeMessage.get().getMessage("dialogserverconsole.logconsole"));
	private RQCheckBox ignoreStrassCheck = new RQCheckBox(IdeMessage.get().getMessage("dialogserverconsole.ignorestrass"));
	private RQLabel parallelNumberLabel = new RQLabel(IdeMessage.get().getMessage("dialogmodelparam.parallelnumber"));
	/**
	 * The parallel number is limited to 1 through 100 and starts at 1.
	 */
	private JSpinner parallelNumberSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));

	// 客户端
	private static final String startIpTitle = IdeMessage.get().getMessage("panelserverconsole.startip");
	/**
	 * Column positions in clientTable, matching the three titles passed to its constructor below.
	 */
	private static final int COL_INDEX = 0;
	private static final int COL_START_IP = 1;
	private static final int COL_END_IP = 2;
	private RQCheckBox checkIpCheck = new RQCheckBox(IdeMessage.get().getMessage("panelserverconsole.startcheck"));
	/**
	 * The start IP title is kept in startIpTitle because okAction also passes it to
	 * verifyColumnData when checking that column.
	 */
	private JTableEx clientTable = new JTableEx(new String[] { IdeMessage.get().getMessage("public.index"), startIpTitle, IdeMessage.get().getMessage("panelserverconsole.endip") });
	private RQButton addClientButton = ControlUtils.getCommonIconButton((byte) 1);
	private RQButton deleteClientButton = ControlUtils.getCommonIconButton((byte) 2);

	// 数据源
	private PanelDataSource dataSourcePanel;

	// 单元用户
	private final String indexTitle = IdeMessage.get().getMessage("public.index");
	private final String unitTitle = IdeMessage.get().getMessage("dialogserverconfig.unitip");
	/**
	 * The unit text is in column 1, because column 0 holds the index.
	 */
	private final int COL_UNIT = 1;
	private JTableEx unitTable = new JTableEx(new String[] { indexTitle, unitTitle });
	private RQButton addUnitButton = ControlUtils.getCommonIconButton((byte) 1);
	private RQButton deleteUnitButton = ControlUtils.getCommonIconButton((byte) 2);
	private RQButton upUnitButton = ControlUtils.getCommonIconButton((byte) 3);
	private RQButton downUnitButton = ControlUtils.getCommonIconButton((byte) 4);

}
