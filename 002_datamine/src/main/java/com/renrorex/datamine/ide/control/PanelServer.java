package com.renrorex.datamine.ide.control;

import com.quatafen.common.StringUtils;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.config.DataInfo;
import com.renrorex.datamine.ide.config.ServerConfig;
import com.renrorex.datamine.ide.config.ServerDataConfig;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.DMServer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Browses the data files (.mtx, and .mtc cluster files when allowed) of a remote mining server.
 * The server is chosen from getAvailableDMServers or typed as a URL; a typed server that answers
 * joins ConfigOptions.recentServers, the servers the client works with. The chosen file gives the
 * DataInfo or a new remote ModelConfig.
 */
public class PanelServer extends JPanel {
	private static final long serialVersionUID = 1L;

	/** When true, the names in modelFiles are listed beside the data files */
	protected boolean isModel = false;
	/** Model files offered in model mode; isModelFile tells them from data files */
	protected List<String> modelFiles = null;

	private boolean includeClusterFiles;

	private JComboBox<Object> serverCombo = new JComboBox<Object>();
	private RQButton refreshButton = new RQButton(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/refresh.gif"));
	private JList<String> fileList = new JList<String>();
	private RQLabel messageLabel = new RQLabel();

	private boolean serversLoaded = false;
	// Suppresses the combo's action events while it is filled in code
	private boolean updating = false;
	/** Number of the latest listing; the results of an older one are dropped */
	private int listSeq = 0;

	/**
	 * @param includeClusterFiles list the cluster files (.mtc) too, not only the .mtx files
	 */
	public PanelServer(boolean includeClusterFiles) {
		super(new BorderLayout(5, 5));
		this.includeClusterFiles = includeClusterFiles;
		try {
			initComponents();
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	/**
	 * The servers offered in the server list; it is read once, at the first showListFiles. It may
	 * run outside the event thread.
	 */
	public DMServer[] getAvailableDMServers() {
		return DMServer.getAvailableDMServer();
	}

	public boolean isModelFile(String fileName) {
		return fileName != null && fileName.toLowerCase().endsWith(".pcf");
	}

	/**
	 * Called when a file is double-clicked.
	 */
	public void openFile(String fileName) {
	}

	/**
	 * The address of the chosen or typed server, or null when there is none.
	 */
	public String getURL() {
		Object item = serverCombo.getEditor().getItem();
		if (item instanceof DMServer) {
			return ((DMServer) item).getUrl();
		}
		String text = item == null ? null : item.toString().trim();
		if (!StringUtils.isValidString(text)) {
			return null;
		}
		// The editor shows a server's title, so the title is looked up first.
		for (int i = 0; i < serverCombo.getItemCount(); i++) {
			Object o = serverCombo.getItemAt(i);
			if (o instanceof DMServer && text.equals(o.toString())) {
				return ((DMServer) o).getUrl();
			}
		}
		return text;
	}

	/**
	 * The chosen file, or null.
	 */
	public String getSelectedFile() {
		return fileList.getSelectedValue();
	}

	/**
	 * Size, column names and types of the chosen data file; null, after telling the user, when no
	 * data file is chosen or the server fails.
	 */
	public DataInfo getDataInfo() {
		String fileName = getSelectedDataFile();
		if (fileName == null) return null;
		try {
			return IDEClient.getDataInfo(getURL(), fileName);
		} catch (Exception e) {
			IDEUtils.showException(e);
			return null;
		}
	}

	/**
	 * A remote model config over the chosen data file, made by the server; null, after telling the
	 * user, when no data file is chosen or the server fails.
	 */
	public ModelConfig newModelConfig() {
		String fileName = getSelectedDataFile();
		if (fileName == null) return null;
		try {
			return IDEClient.newModelConfig(getURL(), fileName);
		} catch (Exception e) {
			IDEUtils.showException(e);
			return null;
		}
	}

	private String getSelectedDataFile() {
		String fileName = getSelectedFile();
		if (fileName == null || isModelFile(fileName)) {
			IDEUtils.showMessageDialog(this, IdeMessage.get().getMessage("panelserver.selectfile"));
			return null;
		}
		return fileName;
	}

	/**
	 * Lists the files of the chosen server. The first call also fills the server list. The server
	 * is asked in a thread of its own and the list is filled on the event thread.
	 */
	public void showListFiles() {
		final boolean loadServers = !serversLoaded;
		final String url = getURL();
		final int seq = ++listSeq;
		fileList.setListData(new String[0]);
		messageLabel.setText(IdeMessage.get().getMessage("panelserver.loading"));
		refreshButton.setEnabled(false);
		new Thread() {
			public void run() {
				DMServer[] servers = null;
				String surl = url;
				List<String> files = null;
				Throwable error = null;
				try {
					if (loadServers) {
						servers = getAvailableDMServers();
						if (surl == null && servers != null && servers.length > 0) {
							surl = servers[0].getUrl();
						}
					}
					if (surl != null) {
						files = listFiles(surl);
					}
				} catch (Throwable t) {
					error = t;
				}
				final DMServer[] fServers = servers;
				final String fUrl = surl;
				final List<String> fFiles = files;
				final Throwable fError = error;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						listFinished(seq, fServers, fUrl, fFiles, fError);
					}
				});
			}
		}.start();
	}

	private void listFinished(int seq, DMServer[] servers, String url, List<String> files, Throwable error) {
		if (seq != listSeq) return;
		refreshButton.setEnabled(true);
		if (servers != null) {
			serversLoaded = true;
			updating = true;
			try {
				serverCombo.removeAllItems();
				Object selected = url;
				for (DMServer server : servers) {
					serverCombo.addItem(server);
					if (server.getUrl().equals(url)) {
						selected = server;
					}
				}
				serverCombo.setSelectedItem(selected);
				serverCombo.getEditor().setItem(selected);
			} finally {
				updating = false;
			}
		}
		if (error != null) {
			DMUtils.error(error);
			String msg = error.getMessage();
			messageLabel.setText(IdeMessage.get().getMessage("panelserver.listerror", url,
					StringUtils.isValidString(msg) ? msg : error.toString()));
		} else if (url == null) {
			messageLabel.setText(IdeMessage.get().getMessage("panelserver.noserver"));
		} else {
			fileList.setListData(files.toArray(new String[files.size()]));
			messageLabel.setText(IdeMessage.get().getMessage("panelserver.filecount", String.valueOf(files.size())));
		}
	}

	/**
	 * The data files of the server, sorted by name, and the model files in model mode.
	 */
	private List<String> listFiles(String url) throws Exception {
		boolean added = addRecentServer(url);
		ServerDataConfig sdc;
		try {
			sdc = IDEClient.listFiles(url);
		} catch (Exception e) {
			if (added) {
				removeRecentServer(url);
			}
			throw e;
		}
		List<String> files = new ArrayList<String>();
		if (sdc.mtxFiles != null) {
			for (String name : sdc.mtxFiles) {
				String lower = name.toLowerCase();
				if (lower.endsWith(".mtx") || (includeClusterFiles && lower.endsWith(".mtc"))) {
					files.add(name);
				}
			}
		}
		Collections.sort(files, String.CASE_INSENSITIVE_ORDER);
		List<String> models = modelFiles;
		if (isModel && models != null) {
			for (String name : models) {
				if (isModelFile(name) && !files.contains(name)) {
					files.add(name);
				}
			}
		}
		return files;
	}

	/**
	 * Requests go to the servers of ConfigOptions.recentServers, so a typed server is added to
	 * them. True when it was added.
	 */
	private static synchronized boolean addRecentServer(String url) {
		List<ServerConfig> servers = ConfigOptions.recentServers;
		if (servers == null) {
			servers = new ArrayList<ServerConfig>();
			ConfigOptions.recentServers = servers;
		}
		for (ServerConfig sc : servers) {
			if (url.equals(sc.getUrl())) {
				return false;
			}
		}
		servers.add(new ServerConfig(url));
		return true;
	}

	private static synchronized void removeRecentServer(String url) {
		List<ServerConfig> servers = ConfigOptions.recentServers;
		if (servers == null) return;
		for (int i = servers.size() - 1; i >= 0; i--) {
			if (url.equals(servers.get(i).getUrl())) {
				servers.remove(i);
			}
		}
	}

	private void initComponents() {
		serverCombo.setEditable(true);
		serverCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (!updating && serversLoaded) {
					showListFiles();
				}
			}
		});
		refreshButton.setToolTipText(IdeMessage.get().getMessage("panelserver.refresh"));
		refreshButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showListFiles();
			}
		});
		fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		final Icon dataIcon = IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/file.png");
		final Icon modelIcon = IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/file_model.png");
		fileList.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getListCellRendererComponent(JList<?> list, Object value, int index,
					boolean isSelected, boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
						cellHasFocus);
				label.setIcon(isModelFile((String) value) ? modelIcon : dataIcon);
				return label;
			}
		});
		fileList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					String fileName = fileList.getSelectedValue();
					if (fileName != null) {
						openFile(fileName);
					}
				}
			}
		});

		JPanel panelServer = new JPanel(new GridBagLayout());
		panelServer.add(new RQLabel(IdeMessage.get().getMessage("panelserver.server")), IDEUtils.getGBC(0, 0));
		panelServer.add(serverCombo, IDEUtils.getGBC(0, 1, true));
		panelServer.add(refreshButton, IDEUtils.getGBC(0, 2));
		add(panelServer, BorderLayout.NORTH);
		add(new JScrollPane(fileList), BorderLayout.CENTER);
		add(messageLabel, BorderLayout.SOUTH);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}
}
