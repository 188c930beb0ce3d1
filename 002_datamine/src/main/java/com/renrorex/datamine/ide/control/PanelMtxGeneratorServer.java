package com.renrorex.datamine.ide.control;

import com.quatafen.common.StringUtils;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.ide.config.ServerDataConfig;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.RQRadioButton;
import com.renrorex.datamine.ide.dialog.DialogMtxGeneratorServer;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMServer;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Makes data matrix files (.mtx) on a mining server (request 11): from text files in the server's
 * data directory, read with one set of options, or from a query on one of the server's data
 * sources. The server's files and data sources are listed by request 1; the query is composed with
 * the schemas, tables and columns the server reads (requests 13 to 15).
 */
public abstract class PanelMtxGeneratorServer extends JPanel {
	private static final long serialVersionUID = 1L;

	public RQButton jBOK = new RQButton(IdeMessage.get().getMessage("button.ok"));
	public RQButton jBCancel = new RQButton(IdeMessage.get().getMessage("button.cancel"));

	private static final int COL_INDEX = 0;
	private static final int COL_SELECT = 1;
	private static final int COL_FILE = 2;
	private static final int COL_NAME = 3;
	private static final String NAME_TITLE = IdeMessage.get().getMessage("panelmtxgenerator.mtxname");

	private DialogMtxGeneratorServer owner;

	private JComboBoxEx serverCombo = new JComboBoxEx();
	private RQButton refreshButton = new RQButton(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/refresh.gif"));
	private RQRadioButton fileRadio = new RQRadioButton(IdeMessage.get().getMessage("panelmtxgeneratorserver.fromfile"));
	private RQRadioButton dbRadio = new RQRadioButton(IdeMessage.get().getMessage("dialogloaddata.fromdb"));
	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel(cardLayout);

	private JTableEx fileTable = new JTableEx(new String[] { IdeMessage.get().getMessage("public.index"),
			IdeMessage.get().getMessage("public.select"), IdeMessage.get().getMessage("panelmtxgenerator.datafile"),
			NAME_TITLE });
	private JPanel optContainer = new JPanel(new BorderLayout());
	private PanelDSOptTxt optPanel;
	private boolean optCsv = false;

	private PanelSQLEditorServer sqlEditor;
	private JTextField mtxNameField = new JTextField();

	private RQLabel messageLabel = new RQLabel();

	/** Files and data sources of the listed server; null before a listing */
	private ServerDataConfig serverData = null;
	/** The server that serverData belongs to */
	private String listedUrl = null;
	/** Number of the latest listing; the result of an older one is dropped */
	private int listSeq = 0;
	/** Suppresses the events of the server combo and the table while they are filled in code */
	private boolean updating = false;

	/** The thread of the running request 11; null when none runs */
	private volatile Thread thread = null;
	private String jobUrl = null;

	public PanelMtxGeneratorServer(DialogMtxGeneratorServer owner) {
		super(new BorderLayout());
		this.owner = owner;
		try {
			sqlEditor = new PanelSQLEditorServer(owner);
			optPanel = PanelMtxGenerator.newOptPanel(false, jBOK);
			initComponents();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * Closes the window holding the panel.
	 */
	public abstract void closeWindow();

	/**
	 * Lists the configured servers and the files of the first one.
	 */
	public void windowOpened() {
		if (setServers(serverCombo, messageLabel)) {
			listFiles();
		}
	}

	/**
	 * Offers the configured servers; false, after a message, when there is none.
	 */
	static boolean setServers(JComboBoxEx serverCombo, RQLabel messageLabel) {
		DMServer[] servers = DMServer.getAvailableDMServer();
		Vector<Object> urls = new Vector<Object>();
		Vector<String> disps = new Vector<String>();
		for (DMServer server : servers) {
			urls.add(server.getUrl());
			disps.add(server.toString());
		}
		// Setting the data fires no action event, so the files are not listed here.
		serverCombo.x_setData(urls, disps);
		if (servers.length == 0) {
			messageLabel.setText(IdeMessage.get().getMessage("panelmtxgeneratorserver.noserver"));
			return false;
		}
		return true;
	}

	/**
	 * Asks whether a running request is to be stopped. True when the window may close: nothing
	 * runs, or the request was stopped on the server and here.
	 */
	public boolean stopThread() {
		Thread t = thread;
		if (t != null) {
			if (!PanelMtxGenerator.queryStop(this, "panelmtxgenerator.querystop") || thread != t) {
				return thread == null;
			}
			thread = null;
			terminateOnServer(jobUrl);
			DMUtils.terminateThread(t);
			jobEnded();
		}
		listSeq++;
		sqlEditor.stopThread();
		return true;
	}

	/**
	 * Stops the session's requests on the server (request 10); a failure is only logged.
	 */
	static void terminateOnServer(String url) {
		try {
			IDEClient.terminate(url);
		} catch (Throwable e) {
			DMUtils.error(e);
		}
	}

	private String getURL() {
		Object url = serverCombo.x_getSelectedItem();
		return url == null ? null : url.toString();
	}

	private void initComponents() {
		JPanel panelServer = serverPanel(serverCombo, refreshButton, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!updating) {
					listFiles();
				}
			}
		});
		JPanel panelNorth = new JPanel(new BorderLayout());
		panelNorth.add(panelServer, BorderLayout.NORTH);
		panelNorth.add(PanelMtxGenerator.sourcePanel(fileRadio, dbRadio, cardLayout, cardPanel), BorderLayout.SOUTH);

		// Server text files: the checked ones are read, each into its data set
		fileTable.setIndexCol(COL_INDEX);
		fileTable.setColumnCheckBox(COL_SELECT, true);
		fileTable.setColumnEditable(COL_FILE, false);
		fileTable.setColumnFixedWidth(COL_INDEX, IDEUtils.getScaledSize(40));
		fileTable.setColumnFixedWidth(COL_SELECT, IDEUtils.getScaledSize(50));
		fileTable.data.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				if (!updating && (e.getColumn() == COL_SELECT || e.getColumn() == TableModelEvent.ALL_COLUMNS)) {
					resetOptPanel();
				}
			}
		});
		optContainer.add(optPanel, BorderLayout.CENTER);
		PanelMtxGenerator.addCards(cardPanel, new JScrollPane(fileTable), optContainer, mtxNameField, sqlEditor);

		jBOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				generate();
			}
		});
		jBCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (stopThread()) {
					closeWindow();
				}
			}
		});

		add(panelNorth, BorderLayout.NORTH);
		add(cardPanel, BorderLayout.CENTER);
		add(PanelMtxGenerator.southPanel(messageLabel, jBOK, jBCancel), BorderLayout.SOUTH);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	/**
	 * The server choice and its refresh button; either lists the files with listListener.
	 */
	static JPanel serverPanel(JComboBoxEx serverCombo, RQButton refreshButton, ActionListener listListener) {
		serverCombo.addActionListener(listListener);
		refreshButton.setToolTipText(IdeMessage.get().getMessage("panelserver.refresh"));
		refreshButton.addActionListener(listListener);
		JPanel panelServer = new JPanel(new GridBagLayout());
		panelServer.add(new RQLabel(IdeMessage.get().getMessage("panelserver.server")), IDEUtils.getGBC(0, 0));
		panelServer.add(serverCombo, IDEUtils.getGBC(0, 1, true));
		panelServer.add(refreshButton, IDEUtils.getGBC(0, 2));
		return panelServer;
	}

	/**
	 * Reads the files and data sources of the chosen server in a thread of its own.
	 */
	private void listFiles() {
		final String url = getURL();
		final int seq = ++listSeq;
		serverData = null;
		listedUrl = null;
		updating = true;
		try {
			fileTable.removeAllRows();
		} finally {
			updating = false;
		}
		resetOptPanel();
		sqlEditor.setServer(url, new ArrayList<String>());
		listFiles(url, messageLabel, refreshButton, new ListDone() {
			public void listed(ServerDataConfig sdc, Throwable error) {
				listFinished(seq, url, sdc, error);
			}
		});
	}

	/**
	 * What is done on the event thread with the files and data sources of a server, or the error
	 * of their listing.
	 */
	interface ListDone {
		void listed(ServerDataConfig sdc, Throwable error);
	}

	/**
	 * Reads the files and data sources of the server at url (request 1) in a thread of its own; a
	 * missing server is only shown.
	 */
	static void listFiles(final String url, RQLabel messageLabel, RQButton refreshButton, final ListDone done) {
		if (!StringUtils.isValidString(url)) {
			messageLabel.setText(IdeMessage.get().getMessage("panelmtxgeneratorserver.noserver"));
			return;
		}
		messageLabel.setText(IdeMessage.get().getMessage("panelserver.loading"));
		refreshButton.setEnabled(false);
		new Thread() {
			public void run() {
				ServerDataConfig sdc = null;
				Throwable error = null;
				try {
					sdc = IDEClient.listFiles(url);
				} catch (Throwable t) {
					error = t;
				}
				final ServerDataConfig fSdc = sdc;
				final Throwable fError = error;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						done.listed(fSdc, fError);
					}
				});
			}
		}.start();
	}

	private void listFinished(int seq, String url, ServerDataConfig sdc, Throwable error) {
		if (seq != listSeq) {
			return;
		}
		refreshButton.setEnabled(true);
		if (error != null) {
			showError(messageLabel, "panelserver.listerror", url, error);
			return;
		}
		serverData = sdc;
		listedUrl = url;
		List<String> dataFiles = sdc.dataFiles == null ? new ArrayList<String>() : new ArrayList<String>(sdc.dataFiles);
		Collections.sort(dataFiles, String.CASE_INSENSITIVE_ORDER);
		updating = true;
		try {
			for (String name : dataFiles) {
				fileTable.addRow(new Object[] { null, Boolean.FALSE, name, PanelMtxGenerator.baseName(name) }, false);
			}
			fileTable.resetIndex();
		} finally {
			updating = false;
		}
		resetOptPanel();
		sqlEditor.setServer(url, sdc.dsNames == null ? new ArrayList<String>() : sdc.dsNames);
		messageLabel.setText(IdeMessage.get().getMessage("panelserver.filecount", String.valueOf(dataFiles.size())));
	}

	static void showError(RQLabel messageLabel, String key, String url, Throwable error) {
		DMUtils.error(error);
		String msg = error.getMessage();
		messageLabel.setText(IdeMessage.get().getMessage(key, url, StringUtils.isValidString(msg) ? msg : error.toString()));
	}

	/**
	 * Shows the options of comma separated files when every checked file is one; the options set so
	 * far are kept.
	 */
	private void resetOptPanel() {
		int[] rows = getCheckedRows();
		boolean isCsv = rows.length > 0;
		for (int row : rows) {
			isCsv = isCsv && fileTable.data.getValueAt(row, COL_FILE).toString().toLowerCase().endsWith("csv");
		}
		if (isCsv != optCsv) {
			optPanel = PanelMtxGenerator.replaceOptPanel(optPanel, isCsv, optContainer, jBOK);
			optCsv = isCsv;
		}
	}

	private int[] getCheckedRows() {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; i < fileTable.getRowCount(); i++) {
			if (Boolean.TRUE.equals(fileTable.data.getValueAt(i, COL_SELECT))) {
				list.add(Integer.valueOf(i));
			}
		}
		int[] rows = new int[list.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.get(i).intValue();
		}
		return rows;
	}

	/**
	 * Checks the input and sends the request.
	 */
	private void generate() {
		if (thread != null) {
			return;
		}
		final String url = listedUrl;
		if (serverData == null || url == null || !url.equals(getURL())) {
			IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelmtxgeneratorserver.nolist"));
			return;
		}
		final List<String> mtxNames = new ArrayList<String>();
		final List<String> dataNames = new ArrayList<String>();
		DSConfigTxt dsc = null;
		String dsName = null;
		String sql = null;
		if (fileRadio.isSelected()) {
			fileTable.acceptText();
			int[] rows = getCheckedRows();
			if (rows.length == 0) {
				IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelmtxgeneratorserver.nofile"));
				return;
			}
			for (int row : rows) {
				Object name = fileTable.data.getValueAt(row, COL_NAME);
				if (name == null || name.toString().trim().length() == 0) {
					fileTable.selectRow(row);
					IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("dialogloaddata.emptymtxname"));
					return;
				}
				dataNames.add(fileTable.data.getValueAt(row, COL_FILE).toString());
				mtxNames.add(PanelMtxGenerator.mtxFileName(name.toString()));
			}
			if (!optPanel.checkValid()) {
				return;
			}
			dsc = (DSConfigTxt) optPanel.getDataSourceConfig();
			// The server sets the path of each file; the first one stands for them meanwhile.
			dsc.setSrcFilePath(dataNames.get(0));
		} else {
			String name = PanelMtxGenerator.queryMtxName(this, mtxNameField, sqlEditor);
			if (name == null) {
				return;
			}
			dsName = sqlEditor.getDataSourceName();
			sql = sqlEditor.getSQL();
			mtxNames.add(PanelMtxGenerator.mtxFileName(name));
		}
		if (!checkNames(mtxNames)) {
			return;
		}
		startJob(url, mtxNames, dataNames, dsc, dsName, sql);
	}

	/**
	 * Refuses a data set name given twice; a file the server has is replaced only when the user
	 * agrees.
	 */
	private boolean checkNames(List<String> mtxNames) {
		HashSet<String> names = new HashSet<String>();
		List<String> existing = new ArrayList<String>();
		for (String name : mtxNames) {
			if (!names.add(name)) {
				IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelmtxgenerator.samename", name));
				return false;
			}
			if (serverData.mtxFiles != null && serverData.mtxFiles.contains(name)) {
				existing.add(name);
			}
		}
		return existing.isEmpty() || PanelMtxGenerator.confirmReplace(this, PanelMtxGenerator.join(existing));
	}

	private void startJob(final String url, final List<String> mtxNames, final List<String> dataNames,
			final DSConfigTxt dsc, final String dsName, final String sql) {
		jobUrl = url;
		jBOK.setEnabled(false);
		owner.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		messageLabel.setText(IdeMessage.get().getMessage("panelmtxgenerator.creating",
				PanelMtxGenerator.join(mtxNames)));
		thread = new PanelMtxGenerator.Job() {
			void work() throws Exception {
				if (dsName == null) {
					IDEClient.createMtx(url, mtxNames, dataNames, dsc);
				} else {
					IDEClient.createMtx(url, mtxNames.get(0), dsName, sql);
				}
			}

			void finished(Throwable error) {
				jobFinished(this, url, mtxNames, error);
			}
		};
		thread.start();
	}

	private void jobFinished(Thread job, String url, List<String> mtxNames, Throwable error) {
		if (thread != job) {
			return;
		}
		thread = null;
		jobEnded();
		if (error != null) {
			IDEUtils.showException(error);
			return;
		}
		IDEUtils.showMessageDialog(this,
				IdeMessage.get().getMessage("panelmtxgenerator.finished", PanelMtxGenerator.join(mtxNames), url));
		closeWindow();
	}

	private void jobEnded() {
		jobUrl = null;
		messageLabel.setText("");
		jBOK.setEnabled(true);
		owner.setCursor(Cursor.getDefaultCursor());
	}
}
