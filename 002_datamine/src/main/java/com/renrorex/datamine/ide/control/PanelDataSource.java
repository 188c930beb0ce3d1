/*
 * Lists the data sources of a DataSourceListModel and lets the user create, edit, delete, connect
 * and disconnect them through DialogDataSource's static helpers. It keeps a set of names to
 * connect at start. The set is seeded from ConfigOptions.autoConnectedList, changed by the check
 * box and by renames and deletions, and written back only by save. After each action,
 * refreshButtons brings the buttons and the check box back in line with the selection.
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.ide.common.DataSource;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.ide.dialog.DialogDataSource;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The data sources of the server configuration: creates, edits, deletes, connects (to try them)
 * and disconnects them, and marks the ones the server connects at its start. The list model is
 * changed in place; save stores the marks in ConfigOptions.autoConnectedList.
 */
public class PanelDataSource extends JPanel {
	private static final long serialVersionUID = 1L;

	private Frame owner;
	private DataSourceListModel dsModel;
	private JList<DataSource> dsList;
	/** Names of the data sources connected at the server's start */
	private Set<String> autoConnectNames = new HashSet<String>();

	private RQButton jBNew = new RQButton(IdeMessage.get().getMessage("dialogdatasource.new"));
	private RQButton jBEdit = new RQButton(IdeMessage.get().getMessage("dialogdatasource.edit"));
	private RQButton jBDelete = new RQButton(IdeMessage.get().getMessage("dialogdatasource.delete"));
	private RQButton jBConnect = new RQButton(IdeMessage.get().getMessage("dialogdatasource.connect"));
	private RQButton jBDisconnect = new RQButton(IdeMessage.get().getMessage("dialogdatasource.disconnect"));
	private RQCheckBox autoConnectBox = new RQCheckBox(IdeMessage.get().getMessage("paneldatasource.autoconnect"));

	/**
	 * @param owner   owner of the editing dialogs
	 * @param dsModel the data sources to edit
	 */
	public PanelDataSource(Frame owner, DataSourceListModel dsModel) {
		super(new BorderLayout(5, 5));
		this.owner = owner;
		// A null model is replaced by an empty DataSourceListModel, so the later getSize and
		// getDataSource calls need no null checks.
		this.dsModel = dsModel == null ? new DataSourceListModel(null) : dsModel;
		if (ConfigOptions.autoConnectedList != null) {
			// The names are copied into the set, so editing marks does not touch the static list
			// until save replaces it.
			autoConnectNames.addAll(ConfigOptions.autoConnectedList);
		}
		try {
			initComponents();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * Stores the names of the marked data sources, in list order, as the auto-connected list.
	 */
	public void save() {
		// Only names present in the model survive, in model order. For example, marks {A, C} with
		// a model [A, B] give [A]. A name occurring twice in the model is stored once.
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < dsModel.getSize(); i++) {
			String name = dsModel.getDataSource(i).getName();
			if (autoConnectNames.contains(name) && !names.contains(name)) {
				names.add(name);
			}
		}
		ConfigOptions.autoConnectedList = names;
	}

	private void initComponents() {
		// createList receives two callbacks: the first refreshes the buttons, and the second runs
		// the edit action with a null event. DialogDataSource decides when each runs.
		dsList = DialogDataSource.createList(dsModel, new Runnable() {
			public void run() {
				refreshButtons();
			}
		}, new Runnable() {
			public void run() {
				_$2(null);
			}
		});
		// Each adapter forwards its event to one of the package-private handlers below.
		jBNew.addActionListener(new PanelDataSourceActionAdapter1(this));
		jBEdit.addActionListener(new PanelDataSourceActionAdapter2(this));
		jBDelete.addActionListener(new PanelDataSource_onAction3Adapter(this));
		jBConnect.addActionListener(new PanelDataSourceActionAdapter4(this));
		jBDisconnect.addActionListener(new PanelDataSourceActionAdapter(this));
		// Toggling changes only the in-memory set. Nothing reaches ConfigOptions until save.
		autoConnectBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DataSource ds = getSelectedDataSource();
				if (ds == null) return;
				if (autoConnectBox.isSelected()) {
					autoConnectNames.add(ds.getName());
				} else {
					autoConnectNames.remove(ds.getName());
				}
			}
		});

		JPanel panelButtons = new JPanel(new GridBagLayout());
		panelButtons.add(jBNew, IDEUtils.getGBC(0, 0, true));
		panelButtons.add(jBEdit, IDEUtils.getGBC(1, 0, true));
		panelButtons.add(jBDelete, IDEUtils.getGBC(2, 0, true));
		panelButtons.add(jBConnect, IDEUtils.getGBC(3, 0, true));
		panelButtons.add(jBDisconnect, IDEUtils.getGBC(4, 0, true));
		panelButtons.add(new JPanel(), IDEUtils.getGBC(5, 0, true, true));

		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(new JScrollPane(dsList), BorderLayout.CENTER);
		add(panelButtons, BorderLayout.EAST);
		add(autoConnectBox, BorderLayout.SOUTH);
		// Selecting the first row lets the first refreshButtons show the buttons and the check box
		// for a real source.
		if (dsModel.getSize() > 0) {
			dsList.setSelectedIndex(0);
		}
		refreshButtons();
	}

	private DataSource getSelectedDataSource() {
		int index = dsList.getSelectedIndex();
		// The index is checked against the model size as well as against -1 before the lookup.
		return index > -1 && index < dsModel.getSize() ? dsModel.getDataSource(index) : null;
	}

	private void refreshButtons() {
		DialogDataSource.refreshButtons(dsList, dsModel, jBEdit, jBDelete, jBConnect, jBDisconnect);
		DataSource ds = getSelectedDataSource();
		autoConnectBox.setEnabled(ds != null);
		// With no selection, the box is disabled and cleared. Otherwise it shows whether the
		// selected name is marked.
		autoConnectBox.setSelected(ds != null && autoConnectNames.contains(ds.getName()));
	}

	/**
	 * New
	 */
	void _$1(ActionEvent e) {
		int index = DialogDataSource.newDataSource(owner, dsModel);
		// A negative index leaves the selection as it was.
		if (index > -1) {
			dsList.setSelectedIndex(index);
		}
		refreshButtons();
	}

	/**
	 * Edit; a renamed data source keeps its auto-connect mark.
	 */
	void _$2(ActionEvent e) {
		int index = dsList.getSelectedIndex();
		// The old entry is captured before editing, because the edit can change the name stored at
		// this index.
		DataSource old = getSelectedDataSource();
		if (old == null) return;
		if (DialogDataSource.editDataSource(owner, dsModel, index)) {
			String newName = dsModel.getDataSource(index).getName();
			// remove returns true only for a marked name, so only marked sources carry the mark
			// over. For example, a marked A renamed to B leaves B marked and A unmarked.
			if (autoConnectNames.remove(old.getName())) {
				autoConnectNames.add(newName);
			}
			dsList.setSelectedIndex(index);
		}
		refreshButtons();
	}

	/**
	 * Delete
	 */
	void onAction3(ActionEvent e) {
		int index = dsList.getSelectedIndex();
		DataSource ds = getSelectedDataSource();
		// The source is captured before deletion so that its name can be unmarked afterwards.
		if (ds == null) return;
		if (DialogDataSource.deleteDataSource(this, dsModel, index)) {
			autoConnectNames.remove(ds.getName());
			if (dsModel.getSize() > 0) {
				// The selection stays at the same row, or moves to the new last row. Deleting row
				// 2 of 3 selects row 1.
				dsList.setSelectedIndex(Math.min(index, dsModel.getSize() - 1));
			}
		}
		refreshButtons();
	}

	/**
	 * Connect
	 */
	void _$4(ActionEvent e) {
		// getSelectedDataSource returns null when nothing is selected, and that value is passed on
		// as it is. refreshButtons runs afterwards so the buttons follow the new state.
		DialogDataSource.connect(this, getSelectedDataSource());
		refreshButtons();
	}

	/**
	 * Disconnect
	 */
	void button_actionPerformed(ActionEvent e) {
		DialogDataSource.disconnect(getSelectedDataSource());
		refreshButtons();
	}
}
