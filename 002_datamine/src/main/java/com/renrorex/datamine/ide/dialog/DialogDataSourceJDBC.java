/*
 * Edits one JDBC connection config in a dialog. setConfig loads a DBConfig into the controls, and
 * okAction applies the shared name and URL check from DialogDataSource. getConfig then builds a
 * new DBConfig from the controls on top of the one that was set. TYPE_NAMES, DRIVERS and URLS are
 * parallel arrays sharing one index, which _$2 uses to fill in driver and URL when the type
 * changes. setConfig should run before okAction or getConfig, since both read the stored config,
 * okAction for its name.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.app.common.Segment;
import com.quatafen.common.DBConfig;
import com.quatafen.common.DBTypes;
import com.quatafen.common.StringUtils;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * Editor of a JDBC data source: name, database type, driver, URL, user, password and the
 * connection options. Choosing a database type fills in its usual driver and a URL pattern, unless
 * the fields hold values of their own.
 */
public class DialogDataSourceJDBC extends RQDialog {
	private static final long serialVersionUID = 1L;

	/** Database type names (DBTypes), with the usual driver class and URL pattern of each */
	private static final String[] TYPE_NAMES = { "UNKNOWN", "ORACLE", "SQLSERVER", "DB2", "MYSQL", "POSTGRESQL",
			"H2", "SQLITE", "HSQLDB", "DERBY", "ACCESS", "TERADATA", "INFORMIX", "SYBASE" };
	/**
	 * Index i holds the driver for TYPE_NAMES[i], and slot 0 (UNKNOWN) is empty. The same strings
	 * fill the driver combo, and _$2 treats any of them as a pattern it may overwrite.
	 */
	private static final String[] DRIVERS = { "", "oracle.jdbc.driver.OracleDriver",
			"com.microsoft.sqlserver.jdbc.SQLServerDriver", "com.ibm.db2.jcc.DB2Driver", "com.mysql.cj.jdbc.Driver",
			"org.postgresql.Driver", "org.h2.Driver", "org.sqlite.JDBC", "org.hsqldb.jdbc.JDBCDriver",
			"org.apache.derby.jdbc.ClientDriver", "net.ucanaccess.jdbc.UcanaccessDriver", "com.teradata.jdbc.TeraDriver",
			"com.informix.jdbc.IfxDriver", "com.sybase.jdbc4.jdbc.SybDriver" };
	/**
	 * Also parallel to TYPE_NAMES. A URL equal to any entry here, including the empty entry 0,
	 * counts as a pattern and is replaced when the type changes.
	 */
	private static final String[] URLS = { "", "jdbc:oracle:thin:@localhost:1521:orcl",
			"jdbc:sqlserver://localhost:1433;databaseName=master", "jdbc:db2://localhost:50000/sample",
			"jdbc:mysql://localhost:3306/test", "jdbc:postgresql://localhost:5432/postgres", "jdbc:h2:~/test",
			"jdbc:sqlite:test.db", "jdbc:hsqldb:hsql://localhost/test", "jdbc:derby://localhost:1527/test",
			"jdbc:ucanaccess://c:/test.accdb", "jdbc:teradata://localhost/DATABASE=test",
			"jdbc:informix-sqli://localhost:9088/test:INFORMIXSERVER=server", "jdbc:sybase:Tds:localhost:5000/test" };

	/**
	 * May be null; checkFields then skips the duplicate-name test.
	 */
	private DataSourceListModel dsModel;
	/** The config being edited; settings without a control here are kept from it */
	private DBConfig config = new DBConfig();

	private JTextField nameField = new JTextField();
	/**
	 * Its indices match DRIVERS and URLS; getTypeIndex maps a DBTypes code back to one of them.
	 */
	private JComboBox<String> typeCombo = new JComboBox<String>(TYPE_NAMES);
	/**
	 * Made editable in initComponents, so a driver typed by hand is read from the editor rather
	 * than from the selection.
	 */
	private JComboBox<String> driverCombo = new JComboBox<String>();
	private JTextField urlField = new JTextField();
	private JTextField userField = new JTextField();
	private JPasswordField passwordField = new JPasswordField();
	/**
	 * Starts at 1000, steps by 100 and ranges from 1 to Integer.MAX_VALUE.
	 */
	private JSpinner batchSizeSpinner = new JSpinner(new SpinnerNumberModel(1000, 1, Integer.MAX_VALUE, 100));
	private RQCheckBox useSchemaBox = new RQCheckBox(IdeMessage.get().getMessage("dialogdatasourcejdbc.useschema"));
	private RQCheckBox addTildeBox = new RQCheckBox(IdeMessage.get().getMessage("dialogdatasourcejdbc.addtilde"));
	private RQCheckBox caseSentenceBox = new RQCheckBox(IdeMessage.get().getMessage("dialogdatasourcejdbc.casesentence"));
	private JTextField extendField = new JTextField();

	/**
	 * @param owner   owner window
	 * @param dsModel the data sources, to keep names unique
	 */
	public DialogDataSourceJDBC(Frame owner, DataSourceListModel dsModel) {
		super(owner, IdeMessage.get().getMessage("dialogdatasourcejdbc.title"), 520, 420);
		this.dsModel = dsModel;
		try {
			initComponents();
			resetScaledSize();
		} catch (Exception e) {
			// A failure while building the controls is shown to the user rather than thrown, so
			// the constructor still returns a dialog.
			IDEUtils.showException(e);
		}
	}

	/**
	 * Shows the settings of the data source to edit.
	 */
	public void setConfig(DBConfig config) {
		// A null config becomes an empty DBConfig, so config.getName() in okAction and new
		// DBConfig(config) in getConfig do not meet null.
		this.config = config == null ? new DBConfig() : config;
		DBConfig c = this.config;
		nameField.setText(c.getName());
		// A type code with no entry in TYPE_NAMES selects index 0, UNKNOWN. Selecting the type
		// fires the combo's action event, which may put in pattern values; the driver and URL set
		// below then overwrite them with the stored ones.
		typeCombo.setSelectedIndex(getTypeIndex(c.getDBType()));
		// A null driver selects the empty first entry, so the driver shown before is not left in
		// place.
		driverCombo.setSelectedItem(c.getDriver() == null ? "" : c.getDriver());
		urlField.setText(c.getUrl());
		userField.setText(c.getUser());
		passwordField.setText(c.getPassword());
		// A stored size below 1, e.g. 0, is shown as 1, the spinner's minimum.
		batchSizeSpinner.setValue(Integer.valueOf(Math.max(1, c.getBatchSize())));
		useSchemaBox.setSelected(c.isUseSchema());
		addTildeBox.setSelected(c.isAddTilde());
		caseSentenceBox.setSelected(c.isCaseSentence());
		extendField.setText(c.getExtend());
	}

	/**
	 * A new config with the edited settings; the others are copied from the config that was set.
	 */
	public DBConfig getConfig() {
		DBConfig c = new DBConfig(config);
		c.setName(nameField.getText().trim());
		c.setDBType(DBTypes.getDBType((String) typeCombo.getSelectedItem()));
		// The editor's item is read, so driver text typed into the editable combo is taken even if
		// it was never committed as a selection.
		Object driver = driverCombo.getEditor().getItem();
		// Blank driver text becomes null, so the empty first entry stores no driver.
		c.setDriver(driver == null ? null : toNull(driver.toString()));
		// Unlike driver and user, an empty URL is kept as an empty string, not null.
		c.setUrl(urlField.getText().trim());
		c.setUser(toNull(userField.getText()));
		String pwd = new String(passwordField.getPassword());
		// The password is not trimmed, so spaces count; only a zero-length one becomes null.
		c.setPassword(pwd.length() == 0 ? null : pwd);
		c.setBatchSize(((Number) batchSizeSpinner.getValue()).intValue());
		c.setUseSchema(useSchemaBox.isSelected());
		c.setAddTilde(addTildeBox.isSelected());
		c.setCaseSentence(caseSentenceBox.isSelected());
		setExtend(c, extendField.getText());
		return c;
	}

	/**
	 * Stores the "name=value;..." text both as text and as the connection properties, as the
	 * config file reader does.
	 */
	static void setExtend(DBConfig c, String extend) {
		// Blank or whitespace-only text clears both the stored text and the properties.
		extend = toNull(extend);
		c.setExtend(extend);
		if (extend == null) {
			c.setInfo(null);
			return;
		}
		Properties props = new Properties();
		Segment seg = new Segment(extend);
		// A key whose value StringUtils.isValidString rejects is left out of the properties but
		// stays in the stored extend text.
		for (String key : seg.keySet()) {
			String value = seg.get(key);
			if (StringUtils.isValidString(value)) {
				props.put(key, value);
			}
		}
		// A result with no valid pairs stores null properties, the same as no extend text at all.
		c.setInfo(props.isEmpty() ? null : props);
	}

	/**
	 * Trims, and maps null, empty or blank text to null; e.g. "  sa " gives "sa" and "   " gives
	 * null.
	 */
	static String toNull(String s) {
		if (s == null) return null;
		s = s.trim();
		return s.length() == 0 ? null : s;
	}

	/**
	 * Linear search comparing each name's DBTypes code with dbType. The first match wins, and no
	 * match gives 0, UNKNOWN.
	 */
	private static int getTypeIndex(int dbType) {
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (DBTypes.getDBType(TYPE_NAMES[i]) == dbType) {
				return i;
			}
		}
		return 0;
	}

	protected boolean okAction(ActionEvent e) {
		// The old name is passed so that keeping a data source's own name while editing is not
		// taken as a duplicate; besides the name, only the URL must be filled.
		return DialogDataSource.checkFields(this, dsModel, config.getName(), nameField, urlField,
				"dialogdatasourcejdbc.emptyurl");
	}

	private void initComponents() {
		// The combo lists the same strings as DRIVERS, including the empty first one, so
		// setSelectedItem with a pattern driver in setConfig and _$2 finds a matching entry.
		for (String driver : DRIVERS) {
			driverCombo.addItem(driver);
		}
		driverCombo.setEditable(true);
		typeCombo.addActionListener(new DialogDataSourceJDBCActionListener(this));
		extendField.setToolTipText(IdeMessage.get().getMessage("dialogdatasourcejdbc.extendtip"));

		JPanel panel = new JPanel(new GridBagLayout());
		// row is bumped after each field is placed, so each label and its field share one grid row
		// and the next pair moves down.
		int row = 0;
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasource.name")), IDEUtils.getGBC(row, 0));
		panel.add(nameField, IDEUtils.getGBC(row++, 1, true));
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasourcejdbc.dbtype")), IDEUtils.getGBC(row, 0));
		panel.add(typeCombo, IDEUtils.getGBC(row++, 1, true));
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasourcejdbc.driver")), IDEUtils.getGBC(row, 0));
		panel.add(driverCombo, IDEUtils.getGBC(row++, 1, true));
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasourcejdbc.url")), IDEUtils.getGBC(row, 0));
		panel.add(urlField, IDEUtils.getGBC(row++, 1, true));
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasource.user")), IDEUtils.getGBC(row, 0));
		panel.add(userField, IDEUtils.getGBC(row++, 1, true));
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasource.password")), IDEUtils.getGBC(row, 0));
		panel.add(passwordField, IDEUtils.getGBC(row++, 1, true));
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasourcejdbc.batchsize")), IDEUtils.getGBC(row, 0));
		panel.add(batchSizeSpinner, IDEUtils.getGBC(row++, 1, true));
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasourcejdbc.extend")), IDEUtils.getGBC(row, 0));
		panel.add(extendField, IDEUtils.getGBC(row++, 1, true));
		JPanel panelOpt = new JPanel(new GridBagLayout());
		panelOpt.add(useSchemaBox, IDEUtils.getGBC(0, 0, true));
		panelOpt.add(addTildeBox, IDEUtils.getGBC(1, 0, true));
		panelOpt.add(caseSentenceBox, IDEUtils.getGBC(2, 0, true));
		// The options panel takes its own row and spans both the label and the field column.
		GridBagConstraints gbc = IDEUtils.getGBC(row++, 0, true);
		gbc.gridwidth = 2;
		panel.add(panelOpt, gbc);
		panel.add(new JPanel(), IDEUtils.getGBC(row, 1, true, true));
		panelCenter.add(panel);
	}

	/**
	 * Choosing a database type puts its driver and URL pattern into fields that are empty or
	 * still hold another type's pattern.
	 */
	void _$2(ActionEvent e) {
		int index = typeCombo.getSelectedIndex();
		// Index 0 (UNKNOWN) and -1 (no selection) have no pattern, so the fields are left as they
		// are.
		if (index <= 0) {
			return;
		}
		Object driver = driverCombo.getEditor().getItem();
		// A null, blank or pattern driver is replaced, while a hand-typed driver not in DRIVERS is
		// kept. E.g. moving from index 1 to index 4 swaps DRIVERS[1] for DRIVERS[4].
		if (driver == null || isTemplate(driver.toString().trim(), DRIVERS)) {
			driverCombo.setSelectedItem(DRIVERS[index]);
		}
		// Same rule for the URL: an empty URL equals URLS[0], so it is filled in, but a URL the
		// user edited is kept.
		if (isTemplate(urlField.getText().trim(), URLS)) {
			urlField.setText(URLS[index]);
		}
	}

	/**
	 * Exact, case-sensitive match against every entry, including the empty one at index 0.
	 */
	private static boolean isTemplate(String value, String[] templates) {
		for (String t : templates) {
			if (t.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
