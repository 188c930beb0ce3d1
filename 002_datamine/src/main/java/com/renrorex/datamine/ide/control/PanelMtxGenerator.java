package com.renrorex.datamine.ide.control;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.dm.cursor.DBCursor;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.ide.common.DataSource;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DSConfigTxt;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.ide.control.base.EmbeddedFileChooser;
import com.renrorex.datamine.ide.control.base.JTableEx;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.RQRadioButton;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMService;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Makes data matrix files (.mtx) on this machine, from text files or from a query on a data source
 * of dsModel. The files go to the chosen directory, which starts as dataPath (the data directory of
 * the mining server when the server console opens the panel). Text files share one set of read
 * options; each gets a data set name of its own. The files are written in a thread of their own.
 */
public abstract class PanelMtxGenerator extends JPanel {
	private static final long serialVersionUID = 1L;

	public RQButton jBOK = new RQButton(IdeMessage.get().getMessage("button.ok"));
	public RQButton jBCancel = new RQButton(IdeMessage.get().getMessage("button.cancel"));

	private static final String CARD_FILE = "file";
	private static final String CARD_DB = "db";

	private static final int COL_INDEX = 0;
	private static final int COL_FILE = 1;
	private static final int COL_NAME = 2;
	private static final String NAME_TITLE = IdeMessage.get().getMessage("panelmtxgenerator.mtxname");

	private Window owner;
	private DataSourceListModel dsModel;

	private RQRadioButton fileRadio = new RQRadioButton(IdeMessage.get().getMessage("panelmtxgenerator.fromfile"));
	private RQRadioButton dbRadio = new RQRadioButton(IdeMessage.get().getMessage("dialogloaddata.fromdb"));
	private JTextField dirField = new JTextField();
	private RQButton dirButton = ControlUtils.getCommonIconButton(ControlUtils.B_OPEN);
	private CardLayout cardLayout = new CardLayout();
	private JPanel cardPanel = new JPanel(cardLayout);

	private JTableEx fileTable = new JTableEx(new String[] { IdeMessage.get().getMessage("public.index"),
			IdeMessage.get().getMessage("panelmtxgenerator.datafile"), NAME_TITLE });
	private RQButton addButton = ControlUtils.getCommonIconButton(ControlUtils.B_ADD);
	private RQButton delButton = ControlUtils.getCommonIconButton(ControlUtils.B_DEL);
	private JPanel optContainer = new JPanel(new BorderLayout());
	private PanelDSOptTxt optPanel;
	/** Whether optPanel is the one for comma separated files */
	private boolean optCsv = false;

	private PanelSQLEditor sqlEditor;
	private JTextField mtxNameField = new JTextField();

	private RQLabel messageLabel = new RQLabel();

	/** The thread writing the files; null when none runs */
	private volatile Thread thread = null;
	/** The file being written, so that a stopped or failed job does not leave half of it */
	private volatile File currentFile = null;
	/** Times the files were last modified before the job, 0 for a new file */
	private HashMap<File, Long> modifiedBefore = new HashMap<File, Long>();

	/**
	 * @param owner    the window holding the panel (a dialog or a frame)
	 * @param dsModel  the data sources offered for queries
	 * @param dataPath the directory the files go to at first; may be null
	 */
	public PanelMtxGenerator(Window owner, DataSourceListModel dsModel, String dataPath) {
		super(new BorderLayout());
		this.owner = owner;
		this.dsModel = dsModel;
		try {
			sqlEditor = new PanelSQLEditor(owner instanceof JDialog ? (JDialog) owner : null, dsModel);
			optPanel = newOptPanel(false, jBOK);
			initComponents();
			if (StringUtils.isValidString(dataPath)) {
				dirField.setText(dataPath);
			}
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * Closes the window holding the panel.
	 */
	public abstract void closeWindow();

	public void windowOpened() {
		if (fileRadio.isSelected()) {
			addButton.requestFocusInWindow();
		}
	}

	/**
	 * Asks whether a running job is to be stopped. True when the window may close: nothing runs, or
	 * the job was stopped; the file it was writing is then deleted.
	 */
	public boolean stopThread() {
		Thread t = thread;
		if (t != null) {
			if (!queryStop(this, "panelmtxgenerator.querystop") || thread != t) {
				return thread == null;
			}
			thread = null;
			DMUtils.terminateThread(t);
			try {
				t.join(2000);
			} catch (InterruptedException e) {
			}
			deletePartialFile();
			jobEnded();
		}
		if (sqlEditor != null) {
			sqlEditor.stopThread();
		}
		return true;
	}

	/**
	 * Asks, with the message of key, whether the running job is to be stopped.
	 */
	static boolean queryStop(Component parent, String key) {
		return IDEUtils.showOptionDialog(parent, IdeMessage.get().getMessage(key),
				IdeMessage.get().getMessage("public.break")) == JOptionPane.YES_OPTION;
	}

	static PanelDSOptTxt newOptPanel(boolean isCsv, final RQButton okButton) {
		return new PanelDSOptTxt(isCsv, false) {
			private static final long serialVersionUID = 1L;

			// No preview is read here, so a changed option needs no reload.
			public void optChanged(boolean checkData) {
			}

			public void escapeFocus() {
				okButton.requestFocusInWindow();
			}
		};
	}

	/**
	 * The options of comma separated files or of other text files in place of optPanel in
	 * optContainer; the options set so far are kept.
	 */
	static PanelDSOptTxt replaceOptPanel(PanelDSOptTxt optPanel, boolean isCsv, JPanel optContainer,
			RQButton okButton) {
		DSConfigTxt dsc = (DSConfigTxt) optPanel.getDataSourceConfig();
		if (!isCsv) {
			dsc.setSep("\t");
		}
		PanelDSOptTxt panel = newOptPanel(isCsv, okButton);
		panel.setDataSourceConfig(dsc);
		optContainer.removeAll();
		optContainer.add(panel, BorderLayout.CENTER);
		optContainer.revalidate();
		optContainer.repaint();
		return panel;
	}

	/**
	 * The choice between text files and a query, which shows the card of the chosen source.
	 */
	static JPanel sourcePanel(final RQRadioButton fileRadio, RQRadioButton dbRadio, final CardLayout cardLayout,
			final JPanel cardPanel) {
		ButtonGroup bg = new ButtonGroup();
		bg.add(fileRadio);
		bg.add(dbRadio);
		fileRadio.setSelected(true);
		ActionListener sourceListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cardLayout.show(cardPanel, fileRadio.isSelected() ? CARD_FILE : CARD_DB);
			}
		};
		fileRadio.addActionListener(sourceListener);
		dbRadio.addActionListener(sourceListener);
		JPanel radioPanel = new JPanel(new GridLayout(1, 2, 10, 5));
		radioPanel.add(fileRadio);
		radioPanel.add(dbRadio);
		radioPanel.setBorder(BorderFactory.createTitledBorder(null,
				IdeMessage.get().getMessage("dialogloaddata.dsfromtype"), TitledBorder.LEADING,
				TitledBorder.DEFAULT_POSITION, ConfigOptions.getFont()));
		return radioPanel;
	}

	/**
	 * Adds the card of text files, the files beside their read options, and the card of a query,
	 * the data set name above the SQL editor.
	 */
	static void addCards(JPanel cardPanel, Component files, JPanel optContainer, JTextField mtxNameField,
			Component sqlEditor) {
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, files, new JScrollPane(optContainer));
		split.setOneTouchExpandable(true);
		split.setResizeWeight(0.5);
		cardPanel.add(CARD_FILE, split);

		JPanel panelName = new JPanel(new GridBagLayout());
		panelName.add(new RQLabel(IdeMessage.get().getMessage("dialogdsopt.mtxname")), IDEUtils.getGBC(0, 0));
		panelName.add(mtxNameField, IDEUtils.getGBC(0, 1, true));
		JPanel panelDB = new JPanel(new BorderLayout());
		panelDB.add(panelName, BorderLayout.NORTH);
		panelDB.add(sqlEditor, BorderLayout.CENTER);
		cardPanel.add(CARD_DB, panelDB);
	}

	/**
	 * The message beside the buttons, at the bottom of a panel.
	 */
	static JPanel southPanel(RQLabel messageLabel, JButton... buttons) {
		JPanel panelButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (JButton button : buttons) {
			panelButtons.add(button);
		}
		JPanel panelSouth = new JPanel(new BorderLayout());
		panelSouth.add(messageLabel, BorderLayout.CENTER);
		panelSouth.add(panelButtons, BorderLayout.EAST);
		return panelSouth;
	}

	private void initComponents() {
		JPanel radioPanel = sourcePanel(fileRadio, dbRadio, cardLayout, cardPanel);

		JPanel dirPanel = new JPanel(new GridBagLayout());
		dirPanel.add(new RQLabel(IdeMessage.get().getMessage("panelmtxgenerator.dir")), IDEUtils.getGBC(0, 0));
		dirPanel.add(dirField, IDEUtils.getGBC(0, 1, true));
		dirPanel.add(dirButton, IDEUtils.getGBC(0, 2));
		dirButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String dir = IDEUtils.dialogSelectDirectory(dirField.getText().trim());
				if (dir != null) {
					dirField.setText(dir);
				}
			}
		});
		JPanel panelNorth = new JPanel(new BorderLayout());
		panelNorth.add(radioPanel, BorderLayout.NORTH);
		panelNorth.add(dirPanel, BorderLayout.SOUTH);

		// Text files: the files with their data set names, and the read options
		fileTable.setIndexCol(COL_INDEX);
		fileTable.setColumnEditable(COL_FILE, false);
		fileTable.setColumnFixedWidth(COL_INDEX, IDEUtils.getScaledSize(40));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				addFiles();
			}
		});
		delButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fileTable.acceptText();
				fileTable.deleteSelectedRows();
				fileTable.resetIndex();
				resetOptPanel();
			}
		});
		JPanel fileButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
		fileButtons.add(addButton);
		fileButtons.add(delButton);
		JPanel panelFiles = new JPanel(new BorderLayout());
		panelFiles.add(fileButtons, BorderLayout.NORTH);
		panelFiles.add(new JScrollPane(fileTable), BorderLayout.CENTER);
		optContainer.add(optPanel, BorderLayout.CENTER);
		addCards(cardPanel, panelFiles, optContainer, mtxNameField, sqlEditor);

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
		add(southPanel(messageLabel, jBOK, jBCancel), BorderLayout.SOUTH);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	/**
	 * Chooses text files; each new one is listed with its name, without the extension, as the data
	 * set name.
	 */
	private void addFiles() {
		JFileChooser fc = new EmbeddedFileChooser(ConfigOptions.sLastDirectory, IDEUtils.getFileTypes("txt,csv"),
				true);
		fc.setMultiSelectionEnabled(true);
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File[] files = fc.getSelectedFiles();
		if (files == null || files.length == 0) {
			files = fc.getSelectedFile() == null ? new File[0] : new File[] { fc.getSelectedFile() };
		}
		fileTable.acceptText();
		for (File f : files) {
			if (f.getParentFile() != null) {
				ConfigOptions.sLastDirectory = f.getParentFile().getAbsolutePath();
			}
			String path = f.getAbsolutePath();
			boolean listed = false;
			for (int i = 0; i < fileTable.getRowCount(); i++) {
				if (path.equals(fileTable.data.getValueAt(i, COL_FILE))) {
					listed = true;
					break;
				}
			}
			if (!listed) {
				int row = fileTable.addRow(false);
				fileTable.data.setValueAt(path, row, COL_FILE);
				fileTable.data.setValueAt(baseName(f.getName()), row, COL_NAME);
			}
		}
		fileTable.resetIndex();
		resetOptPanel();
	}

	/**
	 * Comma separated files have a fixed separator, so the comma separated options are shown when
	 * every listed file is one. The options set so far are kept.
	 */
	private void resetOptPanel() {
		int count = fileTable.getRowCount();
		boolean isCsv = count > 0;
		for (int i = 0; i < count; i++) {
			String path = (String) fileTable.data.getValueAt(i, COL_FILE);
			isCsv = isCsv && path.toLowerCase().endsWith("csv");
		}
		if (isCsv != optCsv) {
			optPanel = replaceOptPanel(optPanel, isCsv, optContainer, jBOK);
			optCsv = isCsv;
		}
	}

	static String baseName(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	/**
	 * The file name of a data set name: the name with .mtx, which is added when it is missing.
	 */
	static String mtxFileName(String name) {
		name = name.trim();
		return name.toLowerCase().endsWith(".mtx") ? name : name + ".mtx";
	}

	/**
	 * Checks the input and starts writing the files.
	 */
	private void generate() {
		if (thread != null) {
			return;
		}
		String dirName = dirField.getText().trim();
		File dir = new File(dirName);
		if (!StringUtils.isValidString(dirName) || !dir.isDirectory()) {
			IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelmtxgenerator.nodir", dirName));
			dirField.requestFocusInWindow();
			return;
		}
		final List<String> dataFiles = new ArrayList<String>();
		final List<File> mtxFiles = new ArrayList<File>();
		DSConfigTxt dsc = null;
		DataSource ds = null;
		String sql = null;
		if (fileRadio.isSelected()) {
			fileTable.acceptText();
			int count = fileTable.getRowCount();
			if (count == 0) {
				IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelmtxgenerator.nofile"));
				return;
			}
			if (!fileTable.verifyColumnData(COL_NAME, NAME_TITLE) || !optPanel.checkValid()) {
				return;
			}
			for (int i = 0; i < count; i++) {
				dataFiles.add((String) fileTable.data.getValueAt(i, COL_FILE));
				mtxFiles.add(new File(dir, mtxFileName(fileTable.data.getValueAt(i, COL_NAME).toString())));
			}
			dsc = (DSConfigTxt) optPanel.getDataSourceConfig();
		} else {
			String name = queryMtxName(this, mtxNameField, sqlEditor);
			if (name == null) {
				return;
			}
			ds = sqlEditor.getDataSource();
			if (ds == null) {
				IDEUtils.showMessageDialog(this,
						IdeMessage.get().getMessage("dmservice.dsnull", sqlEditor.getDataSourceName()));
				return;
			}
			sql = sqlEditor.getSQL();
			mtxFiles.add(new File(dir, mtxFileName(name)));
		}
		if (!checkFiles(mtxFiles)) {
			return;
		}
		startJob(dataFiles, mtxFiles, dsc, ds, sql);
	}

	/**
	 * The data set name of a query, once the editor has taken the query; null, after a message,
	 * when the name is missing or the query is not valid.
	 */
	static String queryMtxName(Component parent, JTextField mtxNameField, PanelSQLEditor sqlEditor) {
		String name = mtxNameField.getText().trim();
		if (name.length() == 0) {
			IDEUtils.showMessageDialog(parent, IdeMessage.get().getMessage("dialogloaddata.emptymtxname"));
			mtxNameField.requestFocusInWindow();
			return null;
		}
		try {
			sqlEditor.submit();
		} catch (Exception e) {
			IDEUtils.showMessageDialog(parent, e.getMessage());
			return null;
		}
		return name;
	}

	/**
	 * Refuses a file name given twice; a file that exists is replaced only when the user agrees.
	 */
	private boolean checkFiles(List<File> mtxFiles) {
		HashSet<String> names = new HashSet<String>();
		List<String> existing = new ArrayList<String>();
		for (File f : mtxFiles) {
			String path = f.getAbsolutePath();
			if (!names.add(IDEUtils.isWindowsOS() ? path.toLowerCase() : path)) {
				IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelmtxgenerator.samename", f.getName()));
				return false;
			}
			if (f.exists()) {
				if (!f.canWrite()) {
					IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("public.readonly", path));
					return false;
				}
				existing.add(f.getName());
			}
		}
		return existing.isEmpty() || confirmReplace(this, join(existing));
	}

	/**
	 * Asks whether the files named are to be replaced.
	 */
	static boolean confirmReplace(Component parent, String names) {
		return IDEUtils.showOptionDialog(parent, IdeMessage.get().getMessage("panelmtxgenerator.queryreplace", names),
				IdeMessage.get().getMessage("public.replacefile")) == JOptionPane.YES_OPTION;
	}

	static String join(List<String> names) {
		StringBuffer buf = new StringBuffer();
		for (String name : names) {
			if (buf.length() > 0) {
				buf.append(", ");
			}
			buf.append(name);
		}
		return buf.toString();
	}

	private void startJob(final List<String> dataFiles, final List<File> mtxFiles, final DSConfigTxt dsc,
			final DataSource ds, final String sql) {
		modifiedBefore.clear();
		for (File f : mtxFiles) {
			modifiedBefore.put(f, Long.valueOf(f.exists() ? f.lastModified() : 0L));
		}
		jBOK.setEnabled(false);
		setWaitCursor(true);
		thread = new Job() {
			void work() throws Exception {
				if (ds == null) {
					for (int i = 0; i < mtxFiles.size(); i++) {
						File mtxFile = mtxFiles.get(i);
						showProgress(mtxFile);
						List<String> mtxNames = new ArrayList<String>();
						mtxNames.add(mtxFile.getAbsolutePath());
						List<String> dataNames = new ArrayList<String>();
						dataNames.add(dataFiles.get(i));
						DMService.createMtxFromFile(mtxNames, dataNames, dsc);
						currentFile = null;
					}
				} else {
					File mtxFile = mtxFiles.get(0);
					showProgress(mtxFile);
					// Connects when the data source is not connected yet.
					ds.getDBSession();
					Context ctx = IDEUtils.prepareContext(dsModel);
					ICursor cursor = new DBCursor(sql, null, null, new DBObject(ds.getDBSession()), null, ctx);
					DMService.createMtx(mtxFile.getAbsolutePath(), cursor, null);
					currentFile = null;
				}
			}

			void finished(Throwable error) {
				jobFinished(this, mtxFiles, error);
			}
		};
		thread.start();
	}

	/**
	 * Work in a thread of its own; unless the thread is stopped, its error, or null, is handed to
	 * finished on the event thread.
	 */
	abstract static class Job extends Thread {
		abstract void work() throws Exception;

		abstract void finished(Throwable error);

		public void run() {
			Throwable error = null;
			try {
				work();
			} catch (ThreadDeath td) {
				return;
			} catch (Throwable t) {
				error = t;
			}
			final Throwable fError = error;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					finished(fError);
				}
			});
		}
	}

	private void showProgress(final File mtxFile) {
		currentFile = mtxFile;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (thread != null) {
					messageLabel.setText(IdeMessage.get().getMessage("panelmtxgenerator.creating", mtxFile.getName()));
				}
			}
		});
	}

	private void jobFinished(Thread job, List<File> mtxFiles, Throwable error) {
		if (thread != job) {
			return;
		}
		thread = null;
		if (error != null) {
			deletePartialFile();
			jobEnded();
			IDEUtils.showException(error);
			return;
		}
		jobEnded();
		List<String> names = new ArrayList<String>();
		for (File f : mtxFiles) {
			names.add(f.getName());
		}
		IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelmtxgenerator.finished", join(names),
				mtxFiles.get(0).getParent()));
		closeWindow();
	}

	/**
	 * Deletes the file the job was writing when it stopped, if the job has changed it.
	 */
	private void deletePartialFile() {
		File f = currentFile;
		Long before = f == null ? null : modifiedBefore.get(f);
		if (f != null && f.exists() && (before == null || f.lastModified() != before.longValue())) {
			DMUtils.deleteFile(f);
		}
	}

	private void jobEnded() {
		currentFile = null;
		messageLabel.setText("");
		jBOK.setEnabled(true);
		setWaitCursor(false);
	}

	private void setWaitCursor(boolean wait) {
		Component c = owner != null ? owner : this;
		c.setCursor(wait ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
	}
}
