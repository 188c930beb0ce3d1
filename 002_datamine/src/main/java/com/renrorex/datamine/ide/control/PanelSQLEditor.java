package com.renrorex.datamine.ide.control;

import com.quatafen.common.DBConfig;
import com.quatafen.common.DBInfo;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GM;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JListEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.VFlowLayout;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Composes a query on a data source: tables of the chosen schema go into From, columns of the
 * shown table into Select, Group by and Order by, and the SQL text follows the lists until the
 * user types a statement of his own. Metadata is read in a background thread when the data source
 * or the schema changes. One schema at a time: changing it empties the lists.
 */
public class PanelSQLEditor extends JPanel {
	private static final long serialVersionUID = 1L;

	private JDialog owner;
	private DataSourceListModel listModel;

	JComboBoxEx jCBDataSource = new JComboBoxEx();
	JComboBoxEx jCBSchema = new JComboBoxEx();
	private JListEx jListTable = new JListEx();
	private JListEx jListColumn = new JListEx();
	private JListEx jListFrom = new JListEx();
	private JListEx jListSelect = new JListEx();
	private JListEx jListGroup = new JListEx();
	private JListEx jListOrder = new JListEx();
	private DefaultListModel<Object> fromModel = new DefaultListModel<Object>();
	private DefaultListModel<Object> selectModel = new DefaultListModel<Object>();
	private DefaultListModel<Object> groupModel = new DefaultListModel<Object>();
	private DefaultListModel<Object> orderModel = new DefaultListModel<Object>();
	RQButton jButtonFR = ControlUtils.getCommonIconButton(ControlUtils.B_RIGHT);
	RQButton jButtonFL = ControlUtils.getCommonIconButton(ControlUtils.B_LEFT);
	RQButton jButtonSR = ControlUtils.getCommonIconButton(ControlUtils.B_RIGHT);
	RQButton jButtonSL = ControlUtils.getCommonIconButton(ControlUtils.B_LEFT);
	RQButton groupR = ControlUtils.getCommonIconButton(ControlUtils.B_RIGHT);
	RQButton groupL = ControlUtils.getCommonIconButton(ControlUtils.B_LEFT);
	RQButton jButtonOR = ControlUtils.getCommonIconButton(ControlUtils.B_RIGHT);
	RQButton jButtonOL = ControlUtils.getCommonIconButton(ControlUtils.B_LEFT);
	JTextPane jTextPaneSql = new JTextPane();

	/**
	 * The table whose columns are listed
	 */
	private String columnTable = null;
	private HashMap<String, ArrayList<String>> columnCache = new HashMap<String, ArrayList<String>>();

	/**
	 * True while the combos are filled by the program, so their events are not the user's
	 */
	private boolean loading = false;

	/**
	 * True once the SQL text differs from what the lists give
	 */
	private boolean sqlEdited = false;

	private boolean isTimeSeries = false;

	private Thread thread = null;

	public PanelSQLEditor(JDialog owner, DataSourceListModel listModel) {
		this(owner);
		this.listModel = listModel;
		List<String> names = new ArrayList<String>();
		for (int i = 0; listModel != null && i < listModel.size(); i++) {
			names.add(listModel.getDataSource(i).getName());
		}
		setDataSourceNames(names);
	}

	/**
	 * For editors whose data sources are not local: they fill the names with setDataSourceNames.
	 */
	protected PanelSQLEditor(JDialog owner) {
		super(new BorderLayout());
		this.owner = owner;
		try {
			initLayout();
			addListeners();
			addSelectionListeners();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	private void initLayout() {
		jListFrom.setModel(fromModel);
		jListSelect.setModel(selectModel);
		jListGroup.setModel(groupModel);
		jListOrder.setModel(orderModel);

		JPanel panelNorth = new JPanel(new GridBagLayout());
		panelNorth.add(new RQLabel(IdeMessage.get().getMessage("panelsqleditor.datasource")), IDEUtils.getGBC(0, 0));
		panelNorth.add(jCBDataSource, IDEUtils.getGBC(0, 1, true));
		panelNorth.add(new RQLabel(IdeMessage.get().getMessage("panelsqleditor.schema")), IDEUtils.getGBC(0, 2));
		panelNorth.add(jCBSchema, IDEUtils.getGBC(0, 3, true));

		JPanel panelSource = new JPanel(new GridLayout(2, 1));
		panelSource.add(titled(new JScrollPane(jListTable), "panelsqleditor.tables"));
		panelSource.add(titled(new JScrollPane(jListColumn), "panelsqleditor.columns"));
		JPanel panelTarget = new JPanel(new GridLayout(4, 1));
		panelTarget.add(targetPanel(jButtonFR, jButtonFL, jListFrom, "panelsqleditor.from"));
		panelTarget.add(targetPanel(jButtonSR, jButtonSL, jListSelect, "panelsqleditor.select"));
		panelTarget.add(targetPanel(groupR, groupL, jListGroup, "panelsqleditor.groupby"));
		panelTarget.add(targetPanel(jButtonOR, jButtonOL, jListOrder, "panelsqleditor.orderby"));
		JPanel panelLists = new JPanel(new GridLayout(1, 2));
		panelLists.add(panelSource);
		panelLists.add(panelTarget);

		JScrollPane scrollSql = new JScrollPane(jTextPaneSql);
		scrollSql.setPreferredSize(new Dimension(100, IDEUtils.getScaledSize(80)));
		add(panelNorth, BorderLayout.NORTH);
		add(panelLists, BorderLayout.CENTER);
		add(titled(scrollSql, "panelsqleditor.sql"), BorderLayout.SOUTH);
	}

	private JComponent titled(JComponent c, String key) {
		c.setBorder(BorderFactory.createTitledBorder(null, IdeMessage.get().getMessage(key),
				TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, ConfigOptions.getFont()));
		return c;
	}

	private JPanel targetPanel(RQButton add, RQButton remove, JListEx list, String key) {
		JPanel panelButtons = new JPanel(new VFlowLayout(VFlowLayout.MIDDLE, false, false));
		panelButtons.add(add);
		panelButtons.add(remove);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(panelButtons, BorderLayout.WEST);
		panel.add(titled(new JScrollPane(list), key), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Wires the buttons, the schema combo and the SQL text to their handlers.
	 */
	protected void addListeners() {
		jButtonFR.addActionListener(new DialogSQLEditor_fromButtonRight_actionAdapter(this));
		jButtonFL.addActionListener(new DialogSQLEditor_fromButtonLeft_actionAdapter(this));
		jButtonSR.addActionListener(new DialogSQLEditor_jButtonSR_actionAdapter(this));
		jButtonSL.addActionListener(new DialogSQLEditor_jButtonSL_actionAdapter(this));
		groupR.addActionListener(new DialogSQLEditor_groupR_actionAdapter(this));
		groupL.addActionListener(new DialogSQLEditor_groupL_actionAdapter(this));
		jButtonOR.addActionListener(new DialogSQLEditor_jButtonOR_actionAdapter(this));
		jButtonOL.addActionListener(new DialogSQLEditor_jButtonOL_actionAdapter(this));
		jCBSchema.addActionListener(new DialogSQLEditor_jCBSchema_actionAdapter(this));
		jTextPaneSql.addKeyListener(new DialogSQLEditor_jTextPaneSql_keyAdapter(this));
	}

	private void addSelectionListeners() {
		jCBDataSource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!loading) {
					loadDataSource();
				}
			}
		});
		ListSelectionListener tableListener = new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				Object table = ((JListEx) e.getSource()).getSelectedValue();
				if (!e.getValueIsAdjusting() && table != null) {
					showColumns((String) table);
				}
			}
		};
		jListTable.addListSelectionListener(tableListener);
		jListFrom.addListSelectionListener(tableListener);
	}

	/**
	 * Called with the names of the columns the query gives (all columns of the From tables when
	 * Select is empty) each time they may have changed, in time series mode only.
	 */
	protected void selectChanged(List<Object> selects) {
	}

	public void setTimeSeries(boolean isTimeSeries) {
		this.isTimeSeries = isTimeSeries;
		notifySelect();
	}

	/**
	 * Fills the data source combo with nothing chosen and empties the rest.
	 */
	protected void setDataSourceNames(List<String> names) {
		loading = true;
		try {
			jCBDataSource.setListData(names);
			jCBDataSource.setSelectedIndex(-1);
			jCBSchema.setListData(new ArrayList<String>());
		} finally {
			loading = false;
		}
		clearTables();
	}

	public String getDataSourceName() {
		return (String) jCBDataSource.getSelectedItem();
	}

	public DataSource getDataSource() {
		String name = getDataSourceName();
		return name == null || listModel == null ? null : listModel.getDataSource(name);
	}

	/**
	 * The chosen schema; null for the empty entry, which stands for the connection's default.
	 */
	protected String getSchema() {
		Object schema = jCBSchema.getSelectedItem();
		return StringUtils.isValidString(schema) ? (String) schema : null;
	}

	protected List<String> listSchemas(String dsName) throws Exception {
		DataSource ds = listModel.getDataSource(dsName);
		List<String> schemas = new ArrayList<String>();
		Vector<?> v = ds.listSchemas();
		for (Object schema : v) {
			schemas.add(IDEUtils.convertDBString(ds, (String) schema));
		}
		return schemas;
	}

	/**
	 * The schema to show first: the connection's current schema, else the one named like the user.
	 * Null when neither is known.
	 */
	protected String getDefaultSchema(String dsName) {
		DataSource ds = listModel.getDataSource(dsName);
		try {
			String schema = ((Connection) ds.getDBSession().getSession()).getSchema();
			if (schema != null) {
				return schema;
			}
		} catch (Throwable t) {
			// drivers before JDBC 4.1 have no current schema
		}
		DBInfo info = ds.getDBInfo();
		return info instanceof DBConfig ? ((DBConfig) info).getUser() : null;
	}

	protected List<String> listTables(String dsName, String schema) throws Exception {
		return GM.listSchemaTables(listModel.getDataSource(dsName), schema, false);
	}

	/**
	 * Column names of a table of the chosen schema, from the database metadata.
	 */
	public ArrayList<String> getTableColumns(String tableName) {
		DataSource ds = getDataSource();
		ArrayList<String> cols = new ArrayList<String>();
		ResultSet rs = null;
		try {
			Connection con = (Connection) ds.getDBSession().getSession();
			DatabaseMetaData dbmd = con.getMetaData();
			rs = dbmd.getColumns(con.getCatalog(), getSchema(), tableName, null);
			while (rs.next()) {
				cols.add(IDEUtils.convertDBString(ds, rs.getString("COLUMN_NAME")));
			}
		} catch (Exception e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
			} catch (Exception e) {
			}
		}
		return cols;
	}

	/**
	 * Checks that a data source is chosen and that there is a statement to run.
	 */
	public void submit() {
		if (!StringUtils.isValidString(getDataSourceName())) {
			throw new RQException(IdeMessage.get().getMessage("panelsqleditor.nodatasource"));
		}
		if (!StringUtils.isValidString(getSQL())) {
			throw new RQException(IdeMessage.get().getMessage("panelsqleditor.nosql"));
		}
	}

	/**
	 * The typed statement, else the one the lists give; without a closing semicolon.
	 */
	public String getSQL() {
		String sql = jTextPaneSql.getText().trim();
		if (sql.length() == 0) {
			sql = buildSQL();
		}
		if (sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1).trim();
		}
		return sql;
	}

	public void stopThread() {
		Thread t = thread;
		thread = null;
		if (t != null) {
			DMUtils.terminateThread(t);
			waitCursor(false);
		}
	}

	public void jButtonFR_actionPerformed(ActionEvent e) {
		for (Object table : jListTable.getSelectedValuesList()) {
			if (!fromModel.contains(table)) {
				fromModel.addElement(table);
			}
		}
		refreshSQL();
	}

	/**
	 * Removes the selected tables and their columns.
	 */
	public void jButtonFL_actionPerformed(ActionEvent e) {
		for (Object table : jListFrom.getSelectedValuesList()) {
			fromModel.removeElement(table);
			DefaultListModel<?>[] models = new DefaultListModel<?>[] { selectModel, groupModel, orderModel };
			for (DefaultListModel<?> model : models) {
				for (int i = model.size() - 1; i >= 0; i--) {
					if (((Column) model.get(i)).table.equals(table)) {
						model.remove(i);
					}
				}
			}
		}
		refreshSQL();
	}

	public void jButtonSR_actionPerformed(ActionEvent e) {
		addColumns(selectModel);
	}

	public void jButtonSL_actionPerformed(ActionEvent e) {
		removeSelected(jListSelect, selectModel);
	}

	public void groupR_actionPerformed(ActionEvent e) {
		addColumns(groupModel);
	}

	public void groupL_actionPerformed(ActionEvent e) {
		removeSelected(jListGroup, groupModel);
	}

	public void jButtonOR_actionPerformed(ActionEvent e) {
		addColumns(orderModel);
	}

	public void jButtonOL_actionPerformed(ActionEvent e) {
		removeSelected(jListOrder, orderModel);
	}

	public void jCBSchema_actionPerformed(ActionEvent e) {
		if (loading) {
			return;
		}
		clearTables();
		final String dsName = getDataSourceName();
		final String schema = getSchema();
		if (dsName == null) {
			return;
		}
		startThread(new Loader() {
			void load() throws Exception {
				final List<String> tables = listTables(dsName, schema);
				loaded(new Runnable() {
					public void run() {
						jListTable.setListData(new Vector<Object>(tables));
					}
				});
			}
		});
	}

	/**
	 * Typing a statement of one's own stops the lists from rewriting it; emptying the text hands it
	 * back to them.
	 */
	public void jTextPaneSql_keyReleased(KeyEvent e) {
		String sql = jTextPaneSql.getText().trim();
		sqlEdited = sql.length() > 0 && !sql.equals(buildSQL());
	}

	/**
	 * Connects the chosen data source in the background and lists its schemas and the tables of
	 * the default schema.
	 */
	private void loadDataSource() {
		loading = true;
		try {
			jCBSchema.setListData(new ArrayList<String>());
		} finally {
			loading = false;
		}
		clearTables();
		final String dsName = getDataSourceName();
		if (dsName == null) {
			return;
		}
		startThread(new Loader() {
			void load() throws Exception {
				final List<String> schemas = new ArrayList<String>();
				schemas.add("");
				schemas.addAll(listSchemas(dsName));
				String schema = "";
				String defSchema = getDefaultSchema(dsName);
				for (String s : schemas) {
					if (defSchema != null && defSchema.equalsIgnoreCase(s)) {
						schema = s;
						break;
					}
				}
				final String selSchema = schema;
				final List<String> tables = listTables(dsName, schema.length() == 0 ? null : schema);
				loaded(new Runnable() {
					public void run() {
						loading = true;
						try {
							jCBSchema.setListData(schemas);
							jCBSchema.setSelectedItem(selSchema);
						} finally {
							loading = false;
						}
						jListTable.setListData(new Vector<Object>(tables));
					}
				});
			}
		});
	}

	/**
	 * A metadata job of the background thread. Its result is shown only while it is the current
	 * job; a failure is shown as a message.
	 */
	private abstract class Loader implements Runnable {
		abstract void load() throws Exception;

		public void run() {
			try {
				load();
			} catch (ThreadDeath td) {
			} catch (final Throwable t) {
				loaded(new Runnable() {
					public void run() {
						IDEUtils.showException(t);
					}
				});
			}
		}

		void loaded(final Runnable show) {
			final Thread self = Thread.currentThread();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (thread != self) {
						return;
					}
					thread = null;
					waitCursor(false);
					show.run();
				}
			});
		}
	}

	private void startThread(Runnable job) {
		stopThread();
		waitCursor(true);
		thread = new Thread(job);
		thread.start();
	}

	private void waitCursor(boolean wait) {
		Component c = owner != null ? owner : this;
		c.setCursor(wait ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
	}

	/**
	 * Empties the table and column lists and the query lists, for another data source or schema.
	 */
	private void clearTables() {
		jListTable.setListData(new Vector<Object>());
		jListColumn.setListData(new Vector<Object>());
		columnTable = null;
		columnCache.clear();
		fromModel.clear();
		selectModel.clear();
		groupModel.clear();
		orderModel.clear();
		refreshSQL();
	}

	private void showColumns(String table) {
		columnTable = table;
		List<String> cols = getColumns(table);
		jListColumn.setListData(cols == null ? new Vector<Object>() : new Vector<Object>(cols));
	}

	private ArrayList<String> getColumns(String table) {
		ArrayList<String> cols = columnCache.get(table);
		if (cols == null) {
			try {
				cols = getTableColumns(table);
				columnCache.put(table, cols);
			} catch (Throwable t) {
				IDEUtils.showException(t);
			}
		}
		return cols;
	}

	/**
	 * Adds the selected columns of the shown table, and the table to From if it is not there.
	 */
	private void addColumns(DefaultListModel<Object> model) {
		List<Object> names = jListColumn.getSelectedValuesList();
		if (columnTable == null || names.isEmpty()) {
			return;
		}
		if (!fromModel.contains(columnTable)) {
			fromModel.addElement(columnTable);
		}
		for (Object name : names) {
			Column col = new Column(columnTable, (String) name);
			if (!model.contains(col)) {
				model.addElement(col);
			}
		}
		refreshSQL();
	}

	private void removeSelected(JListEx list, DefaultListModel<Object> model) {
		for (Object o : list.getSelectedValuesList()) {
			model.removeElement(o);
		}
		refreshSQL();
	}

	/**
	 * Column names are qualified once several tables are read, so the lists are repainted too.
	 */
	private void refreshSQL() {
		jListSelect.repaint();
		jListGroup.repaint();
		jListOrder.repaint();
		if (!sqlEdited) {
			jTextPaneSql.setText(buildSQL());
		}
		notifySelect();
	}

	private void notifySelect() {
		if (!isTimeSeries) {
			return;
		}
		List<Object> selects = new ArrayList<Object>();
		if (selectModel.isEmpty()) {
			for (int i = 0; i < fromModel.size(); i++) {
				List<String> cols = getColumns((String) fromModel.get(i));
				for (int c = 0; cols != null && c < cols.size(); c++) {
					if (!selects.contains(cols.get(c))) {
						selects.add(cols.get(c));
					}
				}
			}
		} else {
			for (int i = 0; i < selectModel.size(); i++) {
				String name = ((Column) selectModel.get(i)).name;
				if (!selects.contains(name)) {
					selects.add(name);
				}
			}
		}
		selectChanged(selects);
	}

	/**
	 * The statement the lists give; empty without a table.
	 */
	private String buildSQL() {
		if (fromModel.isEmpty()) {
			return "";
		}
		StringBuffer sql = new StringBuffer("select ");
		sql.append(selectModel.isEmpty() ? "*" : join(selectModel));
		sql.append(" from ");
		for (int i = 0; i < fromModel.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(getTableRef((String) fromModel.get(i)));
		}
		if (!groupModel.isEmpty()) {
			sql.append(" group by ").append(join(groupModel));
		}
		if (!orderModel.isEmpty()) {
			sql.append(" order by ").append(join(orderModel));
		}
		return sql.toString();
	}

	private String join(DefaultListModel<Object> model) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < model.size(); i++) {
			if (i > 0) {
				buf.append(", ");
			}
			buf.append(model.get(i));
		}
		return buf.toString();
	}

	private String getTableRef(String table) {
		String schema = getSchema();
		return schema == null ? table : schema + "." + table;
	}

	/**
	 * A column of a table, shown as the SQL names it.
	 */
	private class Column {
		String table;
		String name;

		Column(String table, String name) {
			this.table = table;
			this.name = name;
		}

		public String toString() {
			return fromModel.size() > 1 ? getTableRef(table) + "." + name : name;
		}

		public boolean equals(Object o) {
			return o instanceof Column && ((Column) o).table.equals(table) && ((Column) o).name.equals(name);
		}

		public int hashCode() {
			return table.hashCode() * 31 + name.hashCode();
		}
	}
}
