package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.DBConfig;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Editor of an ODBC data source: a name for it, the ODBC data source name (DSN), user and password.
 * The source connects through the JDBC-ODBC bridge driver, with the URL jdbc:odbc:&lt;DSN&gt;.
 */
public class DialogDataSourceODBC extends RQDialog {
	private static final long serialVersionUID = 1L;

	public static final String ODBC_DRIVER = "sun.jdbc.odbc.JdbcOdbcDriver";
	public static final String ODBC_URL_PREFIX = "jdbc:odbc:";

	private DataSourceListModel dsModel;
	/** The config being edited; settings without a control here are kept from it */
	private DBConfig config = new DBConfig();

	private JTextField nameField = new JTextField();
	private JTextField dsnField = new JTextField();
	private JTextField userField = new JTextField();
	private JPasswordField passwordField = new JPasswordField();

	/**
	 * @param owner   owner window
	 * @param dsModel the data sources, to keep names unique
	 */
	public DialogDataSourceODBC(Frame owner, DataSourceListModel dsModel) {
		// The bare dialog: the buttons are wired to this dialog's own handlers below.
		super(owner, IdeMessage.get().getMessage("dialogdatasourceodbc.title"), true);
		this.dsModel = dsModel;
		try {
			initComponents();
			setSize(400, 240);
			resetScaledSize();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * True for a config made by this dialog, that is one whose URL is an ODBC URL.
	 */
	public static boolean isODBC(DBConfig config) {
		String url = config == null ? null : config.getUrl();
		return url != null && url.trim().toLowerCase().startsWith(ODBC_URL_PREFIX);
	}

	public void setConfig(DBConfig config) {
		this.config = config == null ? new DBConfig() : config;
		nameField.setText(this.config.getName());
		String url = this.config.getUrl();
		dsnField.setText(isODBC(this.config) ? url.trim().substring(ODBC_URL_PREFIX.length()) : null);
		userField.setText(this.config.getUser());
		passwordField.setText(this.config.getPassword());
	}

	/**
	 * A new config with the edited settings; the others are copied from the config that was set.
	 */
	public DBConfig getConfig() {
		DBConfig c = new DBConfig(config);
		c.setName(nameField.getText().trim());
		c.setDriver(ODBC_DRIVER);
		c.setUrl(ODBC_URL_PREFIX + dsnField.getText().trim());
		c.setUser(DialogDataSourceJDBC.toNull(userField.getText()));
		String pwd = new String(passwordField.getPassword());
		c.setPassword(pwd.length() == 0 ? null : pwd);
		return c;
	}

	protected boolean okAction(ActionEvent e) {
		return DialogDataSource.checkFields(this, dsModel, config.getName(), nameField, dsnField,
				"dialogdatasourceodbc.emptydsn");
	}

	private void initComponents() {
		jBOK.setText(IdeMessage.get().getMessage("button.ok"));
		jBOK.setMnemonic('O');
		jBOK.addActionListener(new DialogODBCDataSource_jBOK_actionAdapter(this));
		jBCancel.setText(IdeMessage.get().getMessage("button.cancel"));
		jBCancel.setMnemonic('C');
		jBCancel.addActionListener(new DialogODBCDataSource_jBCancel_actionAdapter(this));
		addWindowListener(new DialogODBCDataSource_this_windowAdapter(this));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasource.name")), IDEUtils.getGBC(0, 0));
		panel.add(nameField, IDEUtils.getGBC(0, 1, true));
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasourceodbc.dsn")), IDEUtils.getGBC(1, 0));
		panel.add(dsnField, IDEUtils.getGBC(1, 1, true));
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasource.user")), IDEUtils.getGBC(2, 0));
		panel.add(userField, IDEUtils.getGBC(2, 1, true));
		panel.add(new RQLabel(IdeMessage.get().getMessage("dialogdatasource.password")), IDEUtils.getGBC(3, 0));
		panel.add(passwordField, IDEUtils.getGBC(3, 1, true));
		panel.add(new JPanel(), IDEUtils.getGBC(4, 1, true, true));
		panelCenter.add(panel, BorderLayout.CENTER);
		panelSouth.add(jBOK);
		panelSouth.add(jBCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelSouth, BorderLayout.SOUTH);
		IDEUtils.setDialogDefaultButton(this, jBOK, jBCancel);
	}

	void jBCancel_actionPerformed(ActionEvent e) {
		cancelAction();
	}

	void this_windowClosing(WindowEvent e) {
		closeDialog(JOptionPane.CLOSED_OPTION);
	}
}
