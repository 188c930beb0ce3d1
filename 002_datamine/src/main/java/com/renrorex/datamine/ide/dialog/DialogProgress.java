package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.RemoteMessageThread;
import com.renrorex.datamine.ide.control.base.Console;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.MessageHandler;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Runs execute() on a worker thread once the dialog has opened, showing the log lines written
 * meanwhile and a progress bar. When execute() returns the dialog closes itself, unless told to
 * stay open; when it throws, the error is logged and the dialog stays open. A cancelable task
 * can be stopped with Cancel or by closing the window; a remote task is then also stopped on the
 * server.
 */
public abstract class DialogProgress extends RQDialog {
	private static final long serialVersionUID = 1L;

	private JTextArea logArea = new JTextArea();
	private JProgressBar progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);

	private boolean canCancel;
	private String serverUrl;
	private boolean showPercent;
	private String clusterFile = null;
	private boolean disposeWhenFinished = true;
	private boolean messageWhenFinish = false;
	private List<String> messages = new ArrayList<String>();

	private Thread runThread = null;
	private RemoteMessageThread remoteMessageThread = null;
	private String remoteUrl = null;
	private Timer percentTimer = null;
	private volatile boolean finished = false;
	private volatile boolean cancelled = false;
	private boolean failed = false;

	public DialogProgress(boolean modal, String title) {
		this(modal, title, true);
	}

	/**
	 * @param canCancel whether the task may be stopped before it ends
	 */
	public DialogProgress(boolean modal, String title, boolean canCancel) {
		this(modal, title, canCancel, null);
	}

	/**
	 * @param serverUrl the server whose messages are shown and where a cancelled task is stopped;
	 *            null for the default server
	 */
	public DialogProgress(boolean modal, String title, boolean canCancel, String serverUrl) {
		this(modal, title, canCancel, serverUrl, false);
	}

	/**
	 * @param showPercent whether the bar shows getPercent() instead of running indeterminately
	 */
	public DialogProgress(boolean modal, String title, boolean canCancel, String serverUrl,
			boolean showPercent) {
		super(title, 500, 300);
		setModal(modal);
		this.canCancel = canCancel;
		this.serverUrl = serverUrl;
		this.showPercent = showPercent;
		initComponents();
		resetScaledSize();
	}

	/**
	 * The task; it runs on a worker thread.
	 */
	public abstract void execute() throws Exception;

	/**
	 * The progress in percent (0 to 100), read while the task runs when the dialog was created
	 * to show the percent.
	 */
	protected int getPercent() {
		return 0;
	}

	/**
	 * The message thread of the remote server, started at the first call and stopped when the
	 * task ends. Its messages are written to the log.
	 */
	public synchronized RemoteMessageThread getRemoteMessageThread() {
		if (remoteMessageThread == null) {
			remoteUrl = serverUrl != null ? serverUrl : IDEClient.getDefaultServer();
			remoteMessageThread = new RemoteMessageThread(new MessageHandler() {
				public void output(String msg) {
					DMUtils.info(msg);
				}
			}, remoteUrl);
			remoteMessageThread.start();
		}
		return remoteMessageThread;
	}

	/**
	 * The cluster file of the remote task, passed to the server when the task is stopped.
	 */
	public void setClusterFile(String clusterFile) {
		this.clusterFile = clusterFile;
	}

	/**
	 * False keeps the dialog open after the task, so the log can be read.
	 */
	public void setDisposeWhenFinished(boolean disposeWhenFinished) {
		this.disposeWhenFinished = disposeWhenFinished;
	}

	/**
	 * The messages given to showMessage are shown in a message box after the dialog has closed
	 * itself.
	 */
	public void showMessageWhenFinish() {
		this.messageWhenFinish = true;
	}

	/**
	 * Writes a message to the log and keeps it for showMessageWhenFinish.
	 */
	public void showMessage(String message) {
		DMUtils.info(message);
		synchronized (messages) {
			messages.add(message);
		}
	}

	private void initComponents() {
		logArea.setEditable(false);
		logArea.setLineWrap(true);
		progressBar.setMinimumSize(new Dimension(1, 20));
		if (showPercent) {
			progressBar.setStringPainted(true);
			progressBar.setValue(0);
		} else {
			progressBar.setIndeterminate(true);
		}
		panelCenter.add(new JScrollPane(logArea), BorderLayout.CENTER);
		panelCenter.add(progressBar, BorderLayout.SOUTH);
		// Only Cancel (Close once the task has ended) is offered; Enter does nothing.
		panelSouth.remove(jBOK);
		jBOK.setEnabled(false);
		jBCancel.setEnabled(canCancel);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancelAction();
			}
		});
	}

	protected void dialogOpened() {
		super.dialogOpened();
		new Console(logArea);
		if (showPercent) {
			percentTimer = new Timer(200, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					progressBar.setValue(Math.max(0, Math.min(100, getPercent())));
				}
			});
			percentTimer.start();
		}
		runThread = new Thread() {
			public void run() {
				Throwable error = null;
				try {
					execute();
				} catch (ThreadDeath td) {
					return;
				} catch (Throwable t) {
					error = t;
				} finally {
					stopRemoteMessageThread();
				}
				final Throwable t = error;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						taskFinished(t);
					}
				});
			}
		};
		runThread.start();
	}

	private void taskFinished(Throwable error) {
		if (cancelled) {
			return;
		}
		finished = true;
		runThread = null;
		if (percentTimer != null) {
			percentTimer.stop();
		}
		progressBar.setIndeterminate(false);
		if (error != null) {
			failed = true;
			progressBar.setValue(0);
			DMUtils.error(error);
		} else {
			progressBar.setValue(100);
			if (disposeWhenFinished) {
				closeDialog(JOptionPane.OK_OPTION);
				showFinishMessages();
				return;
			}
		}
		jBCancel.setText(IdeMessage.get().getMessage("button.close"));
		jBCancel.setEnabled(true);
	}

	private void showFinishMessages() {
		if (!messageWhenFinish) {
			return;
		}
		StringBuffer buf = new StringBuffer();
		synchronized (messages) {
			for (String msg : messages) {
				if (buf.length() > 0) {
					buf.append('\n');
				}
				buf.append(msg);
			}
		}
		if (buf.length() > 0) {
			IDEUtils.showMessageDialog(getOwner(), buf.toString());
		}
	}

	/**
	 * While the task runs, a cancelable one is stopped after confirmation and the dialog closes;
	 * afterwards the dialog just closes.
	 */
	protected void cancelAction() {
		if (finished) {
			closeDialog(failed ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
			return;
		}
		if (!canCancel || cancelled) {
			return;
		}
		int option = IDEUtils.showOptionDialog(MINING.getInstance(),
				IdeMessage.get().getMessage("dialogadvise.querybreakthread"),
				IdeMessage.get().getMessage("public.break"), JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, null, null);
		// The task may have ended while the question was open.
		if (option != JOptionPane.YES_OPTION || finished) {
			return;
		}
		DMUtils.info(IdeMessage.get().getMessage("dialogadvise.breakingthread"));
		terminate();
		closeDialog(JOptionPane.CANCEL_OPTION);
	}

	private void terminate() {
		cancelled = true;
		if (percentTimer != null) {
			percentTimer.stop();
		}
		boolean remote;
		synchronized (this) {
			remote = remoteMessageThread != null;
		}
		if (remote) {
			try {
				IDEClient.terminate(remoteUrl, clusterFile);
			} catch (Exception e) {
				DMUtils.error(e);
			}
		}
		stopRemoteMessageThread();
		DMUtils.terminateThread(runThread);
		runThread = null;
	}

	private synchronized void stopRemoteMessageThread() {
		if (remoteMessageThread != null) {
			remoteMessageThread.stopThread();
		}
	}

	/**
	 * The output goes back to the main console when the dialog closes.
	 */
	protected void closeDialog(int option) {
		super.closeDialog(option);
		new Console(MINING.consoleTextArea);
	}
}
