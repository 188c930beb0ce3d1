/*
 * Runs a two-card wizard. The source card picks a server, a data file, a date variable and a split
 * mode, and Next runs the split in a background Job. The groups card shows the parts it returns in
 * a table where names, weights and servers are edited, and Finish writes them back into the same
 * ClusterGroupInfo and sends the generate request. Only one request thread runs at a time: the
 * volatile thread field marks it, resetEnabled disables the controls while it is set, and each
 * Job's results are applied on the event thread only while that thread is still the panel's. The
 * listSeq and infoSeq counters drop late answers in the same way for file listings and data-info
 * reads.
 */
package com.renrorex.datamine.ide.control;

import com.quatafen.common.StringUtils;
import com.renrorex.datamine.function.ClusterFileInfo;
import com.renrorex.datamine.function.ClusterInfo;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ClusterGroupInfo;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DataInfo;
import com.renrorex.datamine.ide.config.ServerConfig;
import com.renrorex.datamine.ide.config.ServerDataConfig;
import com.renrorex.datamine.ide.control.base.JComboBoxEx;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQCheckBox;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.dialog.DialogCustomCluster;
import com.renrorex.datamine.ide.dialog.DialogSelectServer;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMResponse;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Makes a cluster file (.mtc) on a mining server, in two steps. First a data file (.mtx) of the
 * server is split by a date variable, by year, quarter, month or day or at custom dates (request
 * 23). Then each part is given a file name, a weight and the servers that keep it; the parts are
 * sent to those servers and the cluster file is written (request 24). Model builds and statistics
 * on the cluster file then run on those servers. Each part goes at first to the least busy unit of
 * the server (request 101), in turn, or to the server itself when it has no units.
 */
public abstract class PanelClusterServer extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Its text switches to the finish label on the groups card, and its listener runs splitData or
	 * generate depending on isGroupStep.
	 */
	public RQButton jBNext = new RQButton(IdeMessage.get().getMessage("dialogdsopt.next"));
	public RQButton jBCancel = new RQButton(IdeMessage.get().getMessage("button.cancel"));
	private RQButton jBBack = new RQButton(IdeMessage.get().getMessage("dialogdsopt.back"));

	/**
	 * Keys under which the two cards are added to cardPanel and shown by showStep.
	 */
	private static final String CARD_SOURCE = "source";
	private static final String CARD_GROUPS = "groups";

	/**
	 * These indexes must match the order of the titles given to groupTable and the order of the
	 * row arrays built in showGroups.
	 */
	private static final int COL_INDEX = 0;
	private static final int COL_NAME = 1;
	private static final int COL_ROWS = 2;
	private static final int COL_WEIGHT = 3;
	private static final int COL_SERVERS = 4;
	/**
	 * Reused as the column label passed to verifyColumnData, so validation messages name the same
	 * column the user sees.
	 */
	private static final String NAME_TITLE = IdeMessage.get().getMessage("panelclusterserver.groupname");
	private static final String WEIGHT_TITLE = IdeMessage.get().getMessage("panelclusterserver.weight");

	/** Data type of date variables */
	private static final byte TYPE_DATE = 13;

	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel(cardLayout);
	/**
	 * Set only by showStep, and read by the Next listener and by resetEnabled.
	 */
	private boolean isGroupStep = false;

	// Step 1: the data file and how it is split
	private JComboBoxEx serverCombo = new JComboBoxEx();
	private RQButton refreshButton = new RQButton(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/refresh.gif"));
	private JList<String> fileList = new JList<String>();
	private RQLabel rowsLabel = new RQLabel();
	private JComboBoxEx fieldCombo = new JComboBoxEx();
	private JComboBoxEx modeCombo = new JComboBoxEx();
	private RQButton customButton = new RQButton(IdeMessage.get().getMessage("panelclusterserver.customdates"));
	private RQCheckBox sortedCheck = new RQCheckBox(IdeMessage.get().getMessage("panelclusterserver.sorted"));

	// Step 2: the parts
	private JTextField mtcNameField = new JTextField();
	/**
	 * Part names and weights are edited in place, but the read-only servers column is changed only
	 * by double-clicking it. The row > -1 check skips clicks that land outside any row.
	 */
	private JTableEx groupTable = new JTableEx(new String[] { IdeMessage.get().getMessage("public.index"), NAME_TITLE,
			IdeMessage.get().getMessage("panelclusterserver.rows"), WEIGHT_TITLE,
			IdeMessage.get().getMessage("panelclusterserver.server") }) {
		private static final long serialVersionUID = 1L;

		public void doubleClicked(int xpos, int ypos, int row, int col, MouseEvent e) {
			if (row > -1 && col == COL_SERVERS) {
				selectServers(row);
			}
		}
	};

	private RQLabel messageLabel = new RQLabel();

	/** Custom split dates and whether a date equal to one starts the next part */
	private ArrayList<Date> customDates = null;
	/**
	 * customDates stays null until the custom dates dialog is first closed with OK, and both
	 * values are kept across later openings of the dialog.
	 */
	private boolean customLeftClosed = true;

	/** The server and the files listed */
	private String listedUrl = null;
	/**
	 * Filled only by a successful listing of listedUrl. generate reads its file names to warn
	 * before an existing cluster file is replaced.
	 */
	private ServerDataConfig serverData = null;
	/**
	 * Each listing or info read takes the next number, and its callback does nothing unless the
	 * counter still holds that number.
	 */
	private int listSeq = 0;
	private int infoSeq = 0;

	/** The split made by request 23, its server and data file, and the servers of each part */
	private ClusterGroupInfo groupInfo = null;
	/**
	 * Captured when a split succeeds and used by generate instead of the current selection, so
	 * Finish always targets the server and file that were split.
	 */
	private String groupUrl = null;
	private String groupFile = null;
	/**
	 * One server list per part, kept at the same index as the table row and the ClusterFileInfo it
	 * belongs to.
	 */
	private ArrayList<ArrayList<String>> groupServers = new ArrayList<ArrayList<String>>();

	/** The thread of the running request; null when none runs */
	private volatile Thread thread = null;
	/**
	 * Kept so stopThread can ask this server to end the running request.
	 */
	private String jobUrl = null;

	public PanelClusterServer() {
		super(new BorderLayout());
		// A failure while building the controls is shown but not rethrown, so the panel may be
		// left partly built.
		try {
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
	 * Lists the configured servers and the data files of the first one.
	 */
	public void windowOpened() {
		// Files are listed only when setServers reports success.
		if (PanelMtxGeneratorServer.setServers(serverCombo, messageLabel)) {
			listFiles();
		}
	}

	/**
	 * Asks whether a running request is to be stopped. True when the window may close: nothing
	 * runs, or the request was stopped on the server and here.
	 */
	public boolean stopThread() {
		// The job may finish while the stop question is open, because its invokeLater callback can
		// run jobDone in the meantime. Comparing against the local copy detects that, and then the
		// window may close only if nothing is running any more.
		Thread t = thread;
		if (t != null) {
			if (!PanelMtxGenerator.queryStop(this, "panelclusterserver.querystop") || thread != t) {
				return thread == null;
			}
			// Clearing the field before terminating makes every later callback of this Job see
			// thread != self and do nothing. The ThreadDeath it may receive is caught silently in
			// Job.run.
			thread = null;
			PanelMtxGeneratorServer.terminateOnServer(jobUrl);
			DMUtils.terminateThread(t);
			jobEnded();
		}
		// Bumping both counters turns any listing or info read still in flight into a stale one
		// that is ignored.
		listSeq++;
		infoSeq++;
		return true;
	}

	private String getURL() {
		Object url = serverCombo.x_getSelectedItem();
		return url == null ? null : url.toString();
	}

	private void initComponents() {
		fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fileList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Only a settled selection triggers a read, so dragging across the list does not
				// start one request per item.
				if (!e.getValueIsAdjusting()) {
					readDataInfo();
				}
			}
		});

		// modes and modeDisps are parallel: the nth Byte value is shown with the nth label.
		Vector<Object> modes = new Vector<Object>();
		modes.add(Byte.valueOf(ClusterInfo.MODE_YEAR));
		modes.add(Byte.valueOf(ClusterInfo.MODE_QUARTER));
		modes.add(Byte.valueOf(ClusterInfo.MODE_MONTH));
		modes.add(Byte.valueOf(ClusterInfo.MODE_DAY));
		modes.add(Byte.valueOf(ClusterInfo.MODE_CUSTOM));
		Vector<String> modeDisps = new Vector<String>();
		modeDisps.add(IdeMessage.get().getMessage("panelclusterserver.year"));
		modeDisps.add(IdeMessage.get().getMessage("panelclusterserver.quarter"));
		modeDisps.add(IdeMessage.get().getMessage("panelclusterserver.month"));
		modeDisps.add(IdeMessage.get().getMessage("panelclusterserver.day"));
		modeDisps.add(IdeMessage.get().getMessage("panelclusterserver.custom"));
		modeCombo.x_setData(modes, modeDisps);
		modeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				resetEnabled();
			}
		});
		customButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				editCustomDates();
			}
		});

		JPanel panelServer = PanelMtxGeneratorServer.serverPanel(serverCombo, refreshButton, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				listFiles();
			}
		});

		JPanel panelSplit = new JPanel(new GridBagLayout());
		// widthOf makes the rows label, and below the sorted check, span all three grid columns of
		// the split panel.
		panelSplit.add(rowsLabel, widthOf(IDEUtils.getGBC(0, 0, true), 3));
		panelSplit.add(new RQLabel(IdeMessage.get().getMessage("panelclusterserver.field")), IDEUtils.getGBC(1, 0));
		panelSplit.add(fieldCombo, widthOf(IDEUtils.getGBC(1, 1, true), 2));
		panelSplit.add(new RQLabel(IdeMessage.get().getMessage("panelclusterserver.mode")), IDEUtils.getGBC(2, 0));
		panelSplit.add(modeCombo, IDEUtils.getGBC(2, 1, true));
		panelSplit.add(customButton, IDEUtils.getGBC(2, 2));
		panelSplit.add(sortedCheck, widthOf(IDEUtils.getGBC(3, 0, true), 3));

		JPanel panelSource = new JPanel(new BorderLayout());
		panelSource.add(panelServer, BorderLayout.NORTH);
		JScrollPane fileScroll = new JScrollPane(fileList);
		fileScroll.setBorder(BorderFactory.createTitledBorder(IdeMessage.get().getMessage("panelclusterserver.datafile")));
		panelSource.add(fileScroll, BorderLayout.CENTER);
		panelSource.add(panelSplit, BorderLayout.SOUTH);
		cardPanel.add(CARD_SOURCE, panelSource);

		groupTable.setIndexCol(COL_INDEX);
		groupTable.setColumnEditable(COL_ROWS, false, JLabel.RIGHT);
		groupTable.setColumnEditable(COL_WEIGHT, true, JLabel.RIGHT);
		// The servers column is read-only because it changes only through the double-click dialog,
		// which keeps groupServers in step.
		groupTable.setColumnEditable(COL_SERVERS, false);
		groupTable.setColumnFixedWidth(COL_INDEX, IDEUtils.getScaledSize(40));
		JPanel panelName = new JPanel(new GridBagLayout());
		panelName.add(new RQLabel(IdeMessage.get().getMessage("panelclusterserver.mtcname")), IDEUtils.getGBC(0, 0));
		panelName.add(mtcNameField, IDEUtils.getGBC(0, 1, true));
		JPanel panelGroups = new JPanel(new BorderLayout());
		panelGroups.add(panelName, BorderLayout.NORTH);
		panelGroups.add(new JScrollPane(groupTable), BorderLayout.CENTER);
		panelGroups.add(new RQLabel(IdeMessage.get().getMessage("panelclusterserver.servertip")), BorderLayout.SOUTH);
		cardPanel.add(CARD_GROUPS, panelGroups);

		jBNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isGroupStep) {
					generate();
				} else {
					splitData();
				}
			}
		});
		jBBack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showStep(false);
			}
		});
		jBCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeWindow();
			}
		});

		add(cardPanel, BorderLayout.CENTER);
		add(PanelMtxGenerator.southPanel(messageLabel, jBBack, jBNext, jBCancel), BorderLayout.SOUTH);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		// Starting on the source card also sets the initial enabled state of the buttons.
		showStep(false);
	}

	/**
	 * Mutates the given constraints and returns the same object, so the call can be nested inside
	 * add.
	 */
	private static GridBagConstraints widthOf(GridBagConstraints gbc, int width) {
		gbc.gridwidth = width;
		return gbc;
	}

	private void showStep(boolean groups) {
		// isGroupStep is set before resetEnabled runs because that method reads it.
		isGroupStep = groups;
		cardLayout.show(cardPanel, groups ? CARD_GROUPS : CARD_SOURCE);
		jBNext.setText(IdeMessage.get().getMessage(groups ? "public.finish" : "dialogdsopt.next"));
		resetEnabled();
	}

	private void resetEnabled() {
		boolean idle = thread == null;
		// The combo items are Byte objects, so the mode is compared with equals on a boxed value.
		boolean custom = Byte.valueOf(ClusterInfo.MODE_CUSTOM).equals(modeCombo.x_getSelectedItem());
		customButton.setEnabled(idle && custom);
		sortedCheck.setEnabled(idle);
		jBNext.setEnabled(idle);
		// Back is hidden on the source card, and on the groups card it is disabled while a request
		// runs.
		jBBack.setEnabled(idle && isGroupStep);
		jBBack.setVisible(isGroupStep);
	}

	/**
	 * Reads the data files of the chosen server in a thread of its own.
	 */
	private void listFiles() {
		final String url = getURL();
		final int seq = ++listSeq;
		// listedUrl and serverData are cleared right away, so splitData and readDataInfo refuse
		// files of the previous server until the new listing arrives.
		serverData = null;
		listedUrl = null;
		fileList.setListData(new String[0]);
		PanelMtxGeneratorServer.listFiles(url, messageLabel, refreshButton, new PanelMtxGeneratorServer.ListDone() {
			public void listed(ServerDataConfig sdc, Throwable error) {
				// A listing that has been superseded leaves the refresh button as it is, and the
				// newest listing enables it.
				if (seq != listSeq) {
					return;
				}
				refreshButton.setEnabled(true);
				if (error != null) {
					PanelMtxGeneratorServer.showError(messageLabel, "panelserver.listerror", url, error);
					return;
				}
				serverData = sdc;
				listedUrl = url;
				List<String> files = new ArrayList<String>();
				// Only names ending in .mtx, in any case, are listed, sorted without regard to
				// case. For example, "B.MTX", "c.mtc" and "a.mtx" list as "a.mtx", "B.MTX".
				if (sdc.mtxFiles != null) {
					for (String name : sdc.mtxFiles) {
						if (name.toLowerCase().endsWith(".mtx")) {
							files.add(name);
						}
					}
				}
				Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
				fileList.setListData(files.toArray(new String[files.size()]));
				messageLabel.setText(IdeMessage.get().getMessage("panelserver.filecount",
						String.valueOf(files.size())));
			}
		});
	}

	/**
	 * Reads the size and the variables of the chosen data file (request 18) and offers its date
	 * variables.
	 */
	private void readDataInfo() {
		// The counter is bumped before the early return, so even clearing the selection makes any
		// read still running stale.
		final int seq = ++infoSeq;
		// Uses listedUrl rather than the combo, so the file is read from the server it was listed
		// on.
		final String url = listedUrl;
		final String fileName = fileList.getSelectedValue();
		rowsLabel.setText("");
		fieldCombo.setListData(new ArrayList<String>());
		if (url == null || fileName == null) {
			return;
		}
		// The network call runs off the event thread, and the results are applied back on it
		// through invokeLater.
		new Thread() {
			public void run() {
				DataInfo info = null;
				Throwable error = null;
				try {
					info = IDEClient.getDataInfo(url, fileName);
				} catch (Throwable t) {
					error = t;
				}
				final DataInfo fInfo = info;
				final Throwable fError = error;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (seq != infoSeq) {
							return;
						}
						if (fError != null) {
							PanelMtxGeneratorServer.showError(messageLabel, "panelclusterserver.infoerror", fileName,
									fError);
							return;
						}
						List<String> dateFields = new ArrayList<String>();
						String[] names = fInfo.getColNames();
						byte[] types = fInfo.getColTypes();
						// The loop stops at the shorter of the two arrays, and a null array yields
						// no date variables.
						for (int i = 0; names != null && types != null && i < names.length && i < types.length; i++) {
							if (types[i] == TYPE_DATE) {
								dateFields.add(names[i]);
							}
						}
						fieldCombo.setListData(dateFields);
						rowsLabel.setText(IdeMessage.get().getMessage("panelclusterserver.datasize",
								String.valueOf(fInfo.getDataSize()), String.valueOf(names == null ? 0 : names.length)));
						// A file without date variables leaves the field combo empty and says so
						// here, and splitData then refuses to run.
						messageLabel.setText(dateFields.isEmpty() ? IdeMessage.get().getMessage(
								"panelclusterserver.nodatefield", fileName) : "");
					}
				});
			}
		}.start();
	}

	private void editCustomDates() {
		DialogCustomCluster dcc = new DialogCustomCluster();
		dcc.setCustom(customDates, customLeftClosed);
		dcc.setVisible(true);
		// Cancel keeps the previous dates and the left-closed flag unchanged.
		if (dcc.getOption() == JOptionPane.OK_OPTION) {
			customDates = dcc.getDates();
			customLeftClosed = dcc.isLeftClose();
		}
	}

	/**
	 * Step 1: splits the chosen data file on the server in a thread of its own, then chooses the
	 * servers of the parts and shows them.
	 */
	private void splitData() {
		final String url = listedUrl;
		final String fileName = fileList.getSelectedValue();
		// Also refuses when the combo now shows a different server than the one whose files are
		// listed.
		if (url == null || !url.equals(getURL()) || fileName == null) {
			IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelserver.selectfile"));
			return;
		}
		Object field = fieldCombo.getSelectedItem();
		if (!StringUtils.isValidString(field)) {
			IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelclusterserver.nofield"));
			return;
		}
		// The cast holds because modeCombo only holds the Byte values added in initComponents.
		byte mode = ((Byte) modeCombo.x_getSelectedItem()).byteValue();
		final ClusterInfo ci = new ClusterInfo((String) field, mode, null);
		if (mode == ClusterInfo.MODE_CUSTOM) {
			if (customDates == null || customDates.isEmpty()) {
				IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelclusterserver.nocustomdates"));
				return;
			}
			// Sorting a copy leaves customDates in the user's order, while the request and the
			// part names use ascending dates.
			ArrayList<Date> dates = new ArrayList<Date>(customDates);
			Collections.sort(dates);
			ci.setCustomMode(dates, customLeftClosed, customSuffix(dates));
		}
		// The checkbox is read here on the event thread before the job starts, not from the worker
		// thread.
		final boolean isSorted = sortedCheck.isSelected();
		messageLabel.setText(IdeMessage.get().getMessage("panelclusterserver.splitting", fileName));
		startJob(url, new Job() {
			void work() throws Exception {
				final ClusterGroupInfo cgi = IDEClient.clusterGroup(url, fileName, ci, isSorted);
				int count = cgi.getCf().getCFs() == null ? 0 : cgi.getCf().getCFs().size();
				// This runs on the worker thread too, making up to two server requests per part.
				final ArrayList<ArrayList<String>> servers = defaultServers(url, count);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// After a stop the field is null, so a split that finishes late is thrown
						// away.
						if (thread == self) {
							jobDone();
							showGroups(url, fileName, cgi, servers);
						}
					}
				});
			}
		});
	}

	/**
	 * Names of custom parts, made as the server names the parts of the other modes: the dates
	 * before and at the end of each part.
	 */
	private static ArrayList<String> customSuffix(List<Date> dates) {
		// Gives one name per sorted date, each made from the previous date key and the current
		// one. For example, 2020-01-01 and 2020-07-01 give "__20200101" and "_20200101_20200701".
		// With three equal dates, the third would repeat the second, so it gets an extra "_"
		// appended.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		ArrayList<String> suffix = new ArrayList<String>();
		String suff = "_";
		for (Date d : dates) {
			String key = df.format(d);
			String name = suff + "_" + key;
			// Equal dates would give parts of the same name.
			while (suffix.contains(name)) {
				name = name + "_";
			}
			suffix.add(name);
			suff = "_" + key;
		}
		return suffix;
	}

	/**
	 * One server for each part: the least busy unit of the server (request 101) that no part has
	 * yet, starting over when every unit has one; the server itself when it has no units.
	 */
	private static ArrayList<ArrayList<String>> defaultServers(String url, int count) {
		// For example, with units A and B and three parts: part 1 gets A, part 2 gets B because A
		// is excluded, and for part 3 the request finds nothing left, so used is cleared and A is
		// chosen again. With no units every request returns null, used stays empty so no retry
		// happens, and every part gets url.
		ArrayList<ArrayList<String>> servers = new ArrayList<ArrayList<String>>();
		ArrayList<String> used = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			String unit = leastBusyUnit(url, used);
			if (unit == null && !used.isEmpty()) {
				used.clear();
				unit = leastBusyUnit(url, used);
			}
			if (unit == null) {
				unit = url;
			} else {
				used.add(unit);
			}
			ArrayList<String> list = new ArrayList<String>();
			list.add(unit);
			servers.add(list);
		}
		return servers;
	}

	private static String leastBusyUnit(String url, ArrayList<String> excluded) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The exclusion list is sent as a copy, so later additions to used do not alter this
		// request.
		params.put("44", new ArrayList<String>(excluded));
		try {
			DMResponse res = IDEClient.getResponse(url, 101, params, false);
			Object unit = res == null ? null : res.getAttr("44");
			return StringUtils.isValidString(unit) ? (String) unit : null;
		} catch (Exception e) {
			DMUtils.error(e);
			return null;
		}
	}

	private void showGroups(String url, String fileName, ClusterGroupInfo cgi, ArrayList<ArrayList<String>> servers) {
		// Keeps the split and its server and file for generate, and keeps the server lists for
		// selectServers and generate.
		groupInfo = cgi;
		groupUrl = url;
		groupFile = fileName;
		groupServers = servers;
		mtcNameField.setText(cgi.getFileName());
		groupTable.removeAllRows();
		ArrayList<ClusterFileInfo> cfs = cgi.getCf().getCFs();
		int[] lens = cgi.getDataLength();
		for (int i = 0; cfs != null && i < cfs.size(); i++) {
			// The rows cell is left empty when the server returned fewer lengths than parts. Every
			// weight starts at 1.0.
			Integer rows = lens != null && i < lens.length ? Integer.valueOf(lens[i]) : null;
			groupTable.addRow(new Object[] { null, cfs.get(i).getFileName(), rows, Double.valueOf(1.0),
					serverDisp(servers.get(i)) }, false);
		}
		// Fills the index column after all rows are added.
		groupTable.resetIndex();
		messageLabel.setText("");
		showStep(true);
	}

	/**
	 * The titles of the servers, or their addresses when they have none.
	 */
	private static String serverDisp(List<String> urls) {
		// Joins the server titles with ", " for display in the servers column.
		StringBuffer buf = new StringBuffer();
		for (String url : urls) {
			if (buf.length() > 0) {
				buf.append(", ");
			}
			buf.append(serverTitle(url));
		}
		return buf.toString();
	}

	private static String serverTitle(String url) {
		// Returns the title of the first configured entry with this exact address. An entry
		// without a valid title is skipped, and with no match the address itself is shown.
		List<ServerConfig> servers = ConfigOptions.recentServers;
		if (servers != null) {
			for (ServerConfig sc : servers) {
				if (url.equals(sc.getUrl()) && StringUtils.isValidString(sc.getTitle())) {
					return sc.getTitle();
				}
			}
		}
		return url;
	}

	/**
	 * Chooses the servers of a part among the configured servers and those it has.
	 */
	private void selectServers(int row) {
		// Builds parallel title and address lists: configured servers once per address, then this
		// part's servers that are not configured, shown by their address. Selected servers are
		// passed as comma-joined addresses.
		List<String> titles = new ArrayList<String>();
		ArrayList<String> urls = new ArrayList<String>();
		List<ServerConfig> configured = ConfigOptions.recentServers;
		if (configured != null) {
			for (ServerConfig sc : configured) {
				if (StringUtils.isValidString(sc.getUrl()) && !urls.contains(sc.getUrl())) {
					urls.add(sc.getUrl());
					titles.add(serverTitle(sc.getUrl()));
				}
			}
		}
		ArrayList<String> current = groupServers.get(row);
		for (String url : current) {
			if (!urls.contains(url)) {
				urls.add(url);
				titles.add(url);
			}
		}
		StringBuffer selected = new StringBuffer();
		for (String url : current) {
			if (selected.length() > 0) {
				selected.append(",");
			}
			selected.append(url);
		}
		DialogSelectServer dss = new DialogSelectServer();
		dss.setServers(titles, urls, selected.toString());
		dss.setVisible(true);
		if (dss.getOption() != JOptionPane.OK_OPTION) {
			return;
		}
		ArrayList<String> chosen = new ArrayList<String>();
		// The result is read as comma-separated titles and mapped back to addresses through the
		// parallel lists, with repeated addresses dropped.
		for (String title : dss.getSelectedServers().split(",")) {
			int index = titles.indexOf(title);
			if (index > -1 && !chosen.contains(urls.get(index))) {
				chosen.add(urls.get(index));
			}
		}
		// An empty choice leaves the row unchanged, so each part keeps at least one server.
		if (!chosen.isEmpty()) {
			groupServers.set(row, chosen);
			// The list and the table cell are updated together so the display matches what
			// generate sends.
			groupTable.data.setValueAt(serverDisp(chosen), row, COL_SERVERS);
		}
	}

	/**
	 * Step 2: sends the parts to their servers and writes the cluster file, in a thread of its own.
	 */
	private void generate() {
		// Commits a cell edit still in progress, so the values typed last are the ones checked.
		groupTable.acceptText();
		String mtcName = mtcNameField.getText().trim();
		if (mtcName.length() == 0) {
			IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelclusterserver.nomtcname"));
			mtcNameField.requestFocusInWindow();
			return;
		}
		if (!groupTable.verifyColumnData(COL_NAME, NAME_TITLE, true)
				|| !groupTable.verifyColumnData(COL_WEIGHT, WEIGHT_TITLE)) {
			return;
		}
		int count = groupTable.getRowCount();
		ArrayList<Double> weights = new ArrayList<Double>();
		HashSet<String> names = new HashSet<String>();
		for (int i = 0; i < count; i++) {
			String name = groupTable.data.getValueAt(i, COL_NAME).toString().trim();
			// Names are compared after mtxFileName and in lower case, so names that differ only in
			// case count as the same.
			if (!names.add(PanelMtxGenerator.mtxFileName(name).toLowerCase())) {
				groupTable.selectRow(i);
				IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelmtxgenerator.samename", name));
				return;
			}
			Object val = groupTable.data.getValueAt(i, COL_WEIGHT);
			double weight = -1;
			try {
				// A value that neither is a Number nor parses keeps -1. The test below rejects
				// that, as well as zero, negatives and NaN (since !(NaN > 0) is true), and the
				// second test rejects "Infinity".
				weight = val instanceof Number ? ((Number) val).doubleValue() : Double.parseDouble(val.toString().trim());
			} catch (NumberFormatException e) {
			}
			if (!(weight > 0) || Double.isInfinite(weight)) {
				groupTable.selectRow(i);
				// i + 1 gives the row number counted from 1, as shown in the index column.
				IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelclusterserver.badweight", i + 1, val));
				return;
			}
			weights.add(Double.valueOf(weight));
		}
		// The server writes <name>.mtc, without an .mtx or .mtc the name ends with.
		String lower = mtcName.toLowerCase();
		// For example, "Sales.MTX" becomes "Sales.mtc", and "Sales" also becomes "Sales.mtc".
		String mtcFile = lower.endsWith(".mtx") || lower.endsWith(".mtc") ? mtcName.substring(0, mtcName.length() - 4)
				: mtcName;
		mtcFile = mtcFile + ".mtc";
		// The replace prompt appears only when the current listing is of the server that did the
		// split, and the name match is case-sensitive.
		if (serverData != null && groupUrl.equals(listedUrl) && serverData.mtxFiles != null
				&& serverData.mtxFiles.contains(mtcFile) && !PanelMtxGenerator.confirmReplace(this, mtcFile)) {
			return;
		}

		final ClusterGroupInfo cgi = groupInfo;
		ArrayList<ClusterFileInfo> cfs = cgi.getCf().getCFs();
		// Writes the table values into the split object in place, pairing table row i with part i.
		// The server list is copied so later edits to groupServers do not reach it.
		for (int i = 0; i < count; i++) {
			ClusterFileInfo cfi = cfs.get(i);
			cfi.setFileName(groupTable.data.getValueAt(i, COL_NAME).toString().trim());
			cfi.setServer(new ArrayList<String>(groupServers.get(i)));
		}
		cgi.getCf().getClusterInfo().setWeight(weights);
		cgi.setFileName(mtcFile);
		// Both the server and the data file come from the split, not from the current step-one
		// selection.
		final String url = groupUrl;
		final String fileName = groupFile;
		final String fMtcFile = mtcFile;
		messageLabel.setText(IdeMessage.get().getMessage("panelclusterserver.generating", mtcFile));
		startJob(url, new Job() {
			void work() throws Exception {
				IDEClient.clusterGenerate(url, fileName, cgi);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (thread == self) {
							jobDone();
							// On success the user is told which server holds the new cluster file,
							// and the window closes.
							IDEUtils.showMessageDialog(PanelClusterServer.this,
									IdeMessage.get().getMessage("panelclusterserver.finished", fMtcFile, serverTitle(url)));
							closeWindow();
						}
					}
				});
			}
		});
	}

	/**
	 * A request run in the panel's thread. A failure is shown and ends the job.
	 */
	private abstract class Job implements Runnable {
		/** The thread running the job; its results count only while it is the panel's thread */
		Thread self;

		abstract void work() throws Exception;

		/**
		 * Failures are shown only while this job is still the panel's thread. ThreadDeath is
		 * swallowed because stopThread has already reset the panel by the time it arrives.
		 */
		public void run() {
			try {
				work();
			} catch (ThreadDeath td) {
			} catch (final Throwable t) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (thread == self) {
							jobDone();
							IDEUtils.showException(t);
						}
					}
				});
			}
		}
	}

	/**
	 * self is assigned before start, so work and its callbacks can compare against it. Setting
	 * thread before resetEnabled disables the controls for the length of the job.
	 */
	private void startJob(String url, Job job) {
		jobUrl = url;
		thread = new Thread(job);
		job.self = thread;
		setWaitCursor(true);
		resetEnabled();
		thread.start();
	}

	/**
	 * Used by a job's own callbacks. stopThread clears thread itself and then calls jobEnded
	 * directly.
	 */
	private void jobDone() {
		thread = null;
		jobEnded();
	}

	private void jobEnded() {
		jobUrl = null;
		messageLabel.setText("");
		setWaitCursor(false);
		resetEnabled();
	}

	private void setWaitCursor(boolean wait) {
		// Sets the cursor on the whole window holding the panel, or on the panel alone before it
		// is placed in one.
		Component c = SwingUtilities.getWindowAncestor(this);
		if (c == null) {
			c = this;
		}
		c.setCursor(wait ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
	}
}
