package com.renrorex.datamine.ide.control;

import com.quatafen.common.RQException;
import com.renrorex.datamine.ide.IDEClient;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;

/**
 * The SQL editor over the data sources of a mining server: schemas, tables and columns come from
 * the server (requests 13, 14 and 15). The editor has no local data source; its query is run by
 * the server, for the data source getDataSourceName names.
 */
public class PanelSQLEditorServer extends PanelSQLEditor {
	private static final long serialVersionUID = 1L;

	private String surl = null;

	public PanelSQLEditorServer(JDialog owner) {
		super(owner);
	}

	/**
	 * Lists the data source names of the server at surl (as IDEClient.listFiles gives them).
	 */
	public void setServer(String surl, List<String> dsNames) {
		stopThread();
		this.surl = surl;
		setDataSourceNames(dsNames);
	}

	protected void addListeners() {
		jButtonFR.addActionListener(new DialogSQLEditorServer_fromButtonRight_actionAdapter(this));
		jButtonFL.addActionListener(new DialogSQLEditorServer_fromButtonLeft_actionAdapter(this));
		jButtonSR.addActionListener(new DialogSQLEditorServer_jButtonSR_actionAdapter(this));
		jButtonSL.addActionListener(new DialogSQLEditorServer_jButtonSL_actionAdapter(this));
		groupR.addActionListener(new DialogSQLEditorServer_groupR_actionAdapter(this));
		groupL.addActionListener(new DialogSQLEditorServer_groupL_actionAdapter(this));
		jButtonOR.addActionListener(new DialogSQLEditorServer_jButtonOR_actionAdapter(this));
		jButtonOL.addActionListener(new DialogSQLEditorServer_jButtonOL_actionAdapter(this));
		jCBSchema.addActionListener(new DialogSQLEditorServer_jCBSchema_actionAdapter(this));
		jTextPaneSql.addKeyListener(new DialogSQLEditorServer_jTextPaneSql_keyAdapter(this));
	}

	protected List<String> listSchemas(String dsName) throws Exception {
		List<String> schemas = IDEClient.getDBSchemas(surl, dsName);
		return schemas == null ? new ArrayList<String>() : schemas;
	}

	/**
	 * The server does not tell the connection's schema, so all schemas are read at first.
	 */
	protected String getDefaultSchema(String dsName) {
		return null;
	}

	protected List<String> listTables(String dsName, String schema) throws Exception {
		List<String> tables = IDEClient.getDBTables(surl, dsName, schema);
		return tables == null ? new ArrayList<String>() : tables;
	}

	public ArrayList<String> getTableColumns(String tableName) {
		try {
			List<String> cols = IDEClient.getDBColumns(surl, getDataSourceName(), getSchema(), tableName);
			return cols == null ? new ArrayList<String>() : new ArrayList<String>(cols);
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		}
	}
}
