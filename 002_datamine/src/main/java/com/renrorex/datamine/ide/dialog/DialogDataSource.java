package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.DBConfig;
import com.quatafen.ide.common.DataSource;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.menu.MenuFactory;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Tool › Data sources: lists the data sources of the IDE and creates, edits, deletes, connects and
 * disconnects them. The list model is changed in place; the caller saves it afterwards.
 */
public class DialogDataSource extends RQDialog {
	private static final long serialVersionUID = 1L;

	private DataSourceListModel dsModel;
	private JList<DataSource> dsList;

	private RQButton jBNew = new RQButton(IdeMessage.get().getMessage("dialogdatasource.new"));
	private RQButton jBEdit = new RQButton(IdeMessage.get().getMessage("dialogdatasource.edit"));
	private RQButton jBDelete = new RQButton(IdeMessage.get().getMessage("dialogdatasource.delete"));
	private RQButton jBConnect = new RQButton(IdeMessage.get().getMessage("dialogdatasource.connect"));
	private RQButton jBDisconnect = new RQButton(IdeMessage.get().getMessage("dialogdatasource.disconnect"));
	private RQButton jBClose = new RQButton(IdeMessage.get().getMessage("button.close"));

	public DialogDataSource(DataSourceListModel dsModel) {
		// The bare dialog: the buttons are this dialog's own.
		super(MINING.getInstance(), IdeMessage.get().getMessage("dialogdatasource.title"), true);
		this.dsModel = dsModel == null ? new DataSourceListModel(null) : dsModel;
		try {
			initComponents();
			setSize(500, 350);
			resetScaledSize();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	private void initComponents() {
		dsList = createList(dsModel, new Runnable() {
			public void run() {
				refreshButtons();
			}
		}, new Runnable() {
			public void run() {
				jBEdit_actionPerformed(null);
			}
		});

		jBNew.setMnemonic('N');
		jBEdit.setMnemonic('E');
		jBDelete.setMnemonic('D');
		jBConnect.setMnemonic('O');
		jBDisconnect.setMnemonic('I');
		jBClose.setMnemonic('C');
		jBNew.addActionListener(new DialogDataSource_jBNew_actionAdapter(this));
		jBEdit.addActionListener(new DialogDataSource_jBEdit_actionAdapter(this));
		jBDelete.addActionListener(new DialogDataSource_jBDelete_actionAdapter(this));
		jBConnect.addActionListener(new DialogDataSource_jBConnect_actionAdapter(this));
		jBDisconnect.addActionListener(new DialogDataSource_jBDisconnect_actionAdapter(this));
		jBClose.addActionListener(new DialogDataSource_jBClose_actionAdapter(this));
		addWindowListener(new DialogDataSource_this_windowAdapter(this));

		JPanel panelButtons = new JPanel(new GridBagLayout());
		panelButtons.add(jBNew, IDEUtils.getGBC(0, 0, true));
		panelButtons.add(jBEdit, IDEUtils.getGBC(1, 0, true));
		panelButtons.add(jBDelete, IDEUtils.getGBC(2, 0, true));
		panelButtons.add(jBConnect, IDEUtils.getGBC(3, 0, true));
		panelButtons.add(jBDisconnect, IDEUtils.getGBC(4, 0, true));
		panelButtons.add(new JPanel(), IDEUtils.getGBC(5, 0, true, true));
		panelButtons.add(jBClose, IDEUtils.getGBC(6, 0, true));

		JPanel panelMain = new JPanel(new BorderLayout(5, 5));
		panelMain.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panelMain.add(new JScrollPane(dsList), BorderLayout.CENTER);
		panelMain.add(panelButtons, BorderLayout.EAST);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelMain, BorderLayout.CENTER);
		// Enter and Esc both close the dialog.
		IDEUtils.setDialogDefaultButton(this, jBClose, jBClose);
		if (dsModel.getSize() > 0) {
			dsList.setSelectedIndex(0);
		}
		refreshButtons();
	}

	private void refreshButtons() {
		refreshButtons(dsList, dsModel, jBEdit, jBDelete, jBConnect, jBDisconnect);
	}

	/**
	 * A list of the data sources of model with one selection; refresh runs when the selection
	 * changes, edit on a double click on a data source.
	 */
	public static JList<DataSource> createList(DataSourceListModel model, final Runnable refresh,
			final Runnable edit) {
		final JList<DataSource> list = new JList<DataSource>(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DataSourceRenderer());
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				refresh.run();
			}
		});
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2 && list.getSelectedIndex() > -1) {
					edit.run();
				}
			}
		});
		return list;
	}

	/**
	 * Edit and Delete need a selected data source, Connect a closed one and Disconnect an open one.
	 */
	public static void refreshButtons(JList<DataSource> list, DataSourceListModel model, Component edit,
			Component delete, Component connect, Component disconnect) {
		int index = list.getSelectedIndex();
		DataSource ds = index > -1 && index < model.getSize() ? model.getDataSource(index) : null;
		edit.setEnabled(ds != null);
		delete.setEnabled(ds != null);
		connect.setEnabled(ds != null && ds.isClosed());
		disconnect.setEnabled(ds != null && !ds.isClosed());
		list.repaint();
	}

	void jBNew_actionPerformed(ActionEvent e) {
		int index = newDataSource(MINING.getInstance(), dsModel);
		if (index > -1) {
			dsList.setSelectedIndex(index);
		}
		refreshButtons();
	}

	void jBEdit_actionPerformed(ActionEvent e) {
		int index = dsList.getSelectedIndex();
		if (editDataSource(MINING.getInstance(), dsModel, index)) {
			dsList.setSelectedIndex(index);
		}
		refreshButtons();
	}

	void jBDelete_actionPerformed(ActionEvent e) {
		int index = dsList.getSelectedIndex();
		if (deleteDataSource(this, dsModel, index)) {
			if (dsModel.getSize() > 0) {
				dsList.setSelectedIndex(Math.min(index, dsModel.getSize() - 1));
			}
		}
		refreshButtons();
	}

	void jBConnect_actionPerformed(ActionEvent e) {
		int index = dsList.getSelectedIndex();
		if (index < 0) return;
		DataSource ds = dsModel.getDataSource(index);
		if (connect(this, ds)) {
			// The data source joins File › Recent connections.
			MINING mining = MINING.getInstance();
			MenuFactory menu = mining == null ? null : mining.getActiveMenu();
			if (menu != null) {
				try {
					menu.refreshRecentConn(ds.getName());
				} catch (Throwable t) {
					DMUtils.error(t);
				}
			}
		}
		refreshButtons();
	}

	void jBDisconnect_actionPerformed(ActionEvent e) {
		int index = dsList.getSelectedIndex();
		if (index < 0) return;
		disconnect(dsModel.getDataSource(index));
		refreshButtons();
	}

	void jBClose_actionPerformed(ActionEvent e) {
		closeDialog(JOptionPane.OK_OPTION);
	}

	void this_windowClosing(WindowEvent e) {
		closeDialog(JOptionPane.CLOSED_OPTION);
	}

	/**
	 * The check of the data source editors: the name in nameField is given and no other data
	 * source than oldName has it, and field is not empty (else the message emptyKey). Otherwise
	 * false, after telling the user, with the focus on the field at fault.
	 */
	static boolean checkFields(Component parent, DataSourceListModel model, String oldName, JTextField nameField,
			JTextField field, String emptyKey) {
		String name = nameField.getText().trim();
		String message = null;
		JTextField wrong = nameField;
		if (name.length() == 0) {
			message = IdeMessage.get().getMessage("dialogdatasource.emptyname");
		} else if (model != null && !name.equals(oldName) && model.existDSName(name)) {
			message = IdeMessage.get().getMessage("dialogdatasource.existname", name);
		} else if (field.getText().trim().length() == 0) {
			message = IdeMessage.get().getMessage(emptyKey);
			wrong = field;
		}
		if (message == null) {
			return true;
		}
		IDEUtils.showMessageDialog(parent, message);
		wrong.requestFocusInWindow();
		return false;
	}

	/**
	 * Asks for the kind of data source and its settings and adds it to the model.
	 *
	 * @return the index of the new data source, or -1 when none was made
	 */
	public static int newDataSource(Frame owner, DataSourceListModel model) {
		DialogDataSourceType dst = new DialogDataSourceType(owner);
		dst.setVisible(true);
		if (dst.getOption() != JOptionPane.OK_OPTION) {
			return -1;
		}
		DBConfig config = editConfig(owner, model, new DBConfig(), dst.getDataSourceType() == DialogDataSourceType.TYPE_ODBC);
		if (config == null) {
			return -1;
		}
		model.addElement(new DataSource(config));
		return model.getSize() - 1;
	}

	/**
	 * Edits the settings of the data source at index. A changed data source replaces the old one,
	 * which is disconnected first.
	 *
	 * @return true when it was changed
	 */
	public static boolean editDataSource(Frame owner, DataSourceListModel model, int index) {
		if (index < 0 || index >= model.getSize()) return false;
		DataSource ds = model.getDataSource(index);
		DBConfig old = new DBConfig(ds.getDBInfo());
		DBConfig config = editConfig(owner, model, old, DialogDataSourceODBC.isODBC(old));
		if (config == null) {
			return false;
		}
		if (!ds.isClosed()) {
			ds.close();
		}
		model.set(index, new DataSource(config));
		return true;
	}

	/**
	 * Shows the ODBC or the JDBC editor on the config; null when it was cancelled.
	 */
	private static DBConfig editConfig(Frame owner, DataSourceListModel model, DBConfig config, boolean isODBC) {
		if (isODBC) {
			DialogDataSourceODBC dlg = new DialogDataSourceODBC(owner, model);
			dlg.setConfig(config);
			dlg.setVisible(true);
			return dlg.getOption() == JOptionPane.OK_OPTION ? dlg.getConfig() : null;
		}
		DialogDataSourceJDBC dlg = new DialogDataSourceJDBC(owner, model);
		dlg.setConfig(config);
		dlg.setVisible(true);
		return dlg.getOption() == JOptionPane.OK_OPTION ? dlg.getConfig() : null;
	}

	/**
	 * Asks, then disconnects the data source at index and removes it.
	 *
	 * @return true when it was removed
	 */
	public static boolean deleteDataSource(Component parent, DataSourceListModel model, int index) {
		if (index < 0 || index >= model.getSize()) return false;
		DataSource ds = model.getDataSource(index);
		int option = IDEUtils.showConfirmDialog(parent,
				IdeMessage.get().getMessage("dialogdatasource.confirmdelete", ds.getName()));
		if (option != JOptionPane.OK_OPTION) {
			return false;
		}
		disconnect(ds);
		model.remove(index);
		return true;
	}

	/**
	 * Opens the data source's session; a failure is shown.
	 *
	 * @return true when it is connected
	 */
	public static boolean connect(Component parent, DataSource ds) {
		if (ds == null) return false;
		parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			ds.getDBSession();
			return true;
		} catch (Throwable t) {
			DMUtils.error(t);
			IDEUtils.showMessageDialog(parent, IdeMessage.get().getMessage("dialogdatasource.connecterror",
					ds.getName(), t.getMessage()));
			return false;
		} finally {
			parent.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Closes the data source's session; a failure is only logged.
	 */
	public static void disconnect(DataSource ds) {
		if (ds == null || ds.isClosed()) return;
		try {
			ds.close();
		} catch (Throwable t) {
			DMUtils.error(t);
		}
	}

	/**
	 * Shows a data source by name, in bold with "(connected)" when it is open.
	 */
	public static class DataSourceRenderer extends DefaultListCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
			String text = String.valueOf(value);
			boolean open = false;
			if (value instanceof DataSource) {
				DataSource ds = (DataSource) value;
				text = ds.getName();
				open = !ds.isClosed();
				if (open) {
					text = text + "  " + IdeMessage.get().getMessage("dialogdatasource.connected");
				}
			}
			Component c = super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
			c.setFont(c.getFont().deriveFont(open ? Font.BOLD : Font.PLAIN));
			return c;
		}
	}
}
