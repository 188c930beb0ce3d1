/*
 * Runs a variable selection in a background thread as soon as the dialog opens, then lists the
 * chosen variables. A local model runs VarSelectImpl with a temporary log file that a LogThread
 * follows, while a remote model calls IDEClient with a RemoteMessageThread relaying the server's
 * messages; both pass output through a MessageHandler to DMUtils.info. The worker gives its result
 * to selectFinished on the event thread. A null runThread means no run is active, so a late result
 * from a stopped run is dropped. Closing deletes the temporary log and creates a Console on
 * MINING.consoleTextArea again.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.StringUtils;
import com.renrorex.datamine.function.ImFeatureSelection;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.LogThread;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.RemoteMessageThread;
import com.renrorex.datamine.ide.config.VarSelectResult;
import com.renrorex.datamine.ide.control.base.Console;
import com.renrorex.datamine.ide.control.base.JListEx;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.param.VarSelectParam;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.server.impl.VarSelectImpl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Runs the variable selection when it opens: locally through VarSelectImpl, or on the default
 * server for a remote model. The log is shown while it runs and the selected variables when it
 * ends; OK takes them over.
 */
public class DialogVarSelect extends RQDialog {
	private static final long serialVersionUID = 1L;

	/** Task id of the local selection, used to stop its Python process */
	private static final String TASK_ID = "varselect_ide";

	private ModelConfig modelConfig;
	private VarSelectParam param;

	private JTextArea logArea = new JTextArea();
	private JProgressBar progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 100);
	private RQLabel resultLabel = new RQLabel();
	private JListEx resultList = new JListEx();

	/**
	 * Non-null only while a selection runs; selectFinished and terminate both clear it, and
	 * whichever does so first decides whether the result is shown.
	 */
	private volatile Thread runThread = null;
	private RemoteMessageThread remoteThread = null;
	private LogThread logThread = null;
	/**
	 * Set only for local runs; closeDialog deletes it.
	 */
	private File tempLogFile = null;
	/**
	 * Assigned only from a non-empty result, so OK can succeed only after one.
	 */
	private List<String> fieldNames = null;

	public DialogVarSelect(ModelConfig mc, VarSelectParam param) {
		super(IdeMessage.get().getMessage("dialogvarselectparam.title"), 700, 500);
		this.modelConfig = mc;
		this.param = param;
		// The parameters get the model's metadata before the run starts.
		param.setModelMetaData(mc.getModelMetaData());
		initComponents();
		resetScaledSize();
	}

	/**
	 * The selected variable names, null until a selection has ended with a result.
	 */
	public List<String> getFieldNames() {
		return fieldNames;
	}

	private void initComponents() {
		logArea.setEditable(false);
		logArea.setLineWrap(true);
		progressBar.setMinimumSize(new Dimension(1, 20));
		progressBar.setIndeterminate(true);

		JPanel logPanel = new JPanel(new BorderLayout());
		logPanel.add(new JScrollPane(logArea), BorderLayout.CENTER);
		logPanel.add(progressBar, BorderLayout.SOUTH);
		JPanel resultPanel = new JPanel(new BorderLayout());
		resultPanel.add(resultLabel, BorderLayout.NORTH);
		resultPanel.add(new JScrollPane(resultList), BorderLayout.CENTER);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, logPanel, resultPanel);
		split.setResizeWeight(0.7);
		panelCenter.add(split, BorderLayout.CENTER);
		// Stays disabled until selectFinished receives a non-empty list.
		jBOK.setEnabled(false);
		setResizable(true);

		// Because this listener overrides windowClosing, RQDialog's own handler does not close the
		// dialog, so closing the window while a run is active asks for confirmation first.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancelAction();
			}
		});
	}

	protected void dialogOpened() {
		super.dialogOpened();
		new Console(logArea);
		final MessageHandler mh = new MessageHandler() {
			public void output(String message) {
				DMUtils.info(message);
			}
		};
		if (modelConfig.isRemote()) {
			// Started before the worker, which passes it to IDEClient.varSelect.
			remoteThread = new RemoteMessageThread(mh, IDEClient.getDefaultServer());
			remoteThread.start();
		}
		runThread = new Thread() {
			public void run() {
				List<String> names = null;
				try {
					if (modelConfig.isRemote()) {
						VarSelectResult vsr = IDEClient.varSelect(modelConfig, param, remoteThread);
						if (vsr != null) {
							names = vsr.getFieldNames();
							if (StringUtils.isValidString(vsr.getResLog())) {
								mh.output(vsr.getResLog());
							}
						}
					} else {
						LogInfo logInfo = new LogInfo();
						// The selection writes into this file and the LogThread relays its lines
						// to the handler.
						tempLogFile = IDEUtils.createTempFile("log_", "log");
						logInfo.setLogFile(tempLogFile);
						logThread = new LogThread(tempLogFile, mh);
						logThread.start();
						modelConfig.getModelMetaData().setTempPath(IDEUtils.getTmpDir().getAbsolutePath());
						names = VarSelectImpl.varSelect(TASK_ID, modelConfig, param, logInfo, false);
						// Flushes the remaining log lines; the finally block still stops the log
						// threads on every path.
						logThread.finalLog();
					}
				} catch (ThreadDeath td) {
					return;
				} catch (Throwable t) {
					DMUtils.error(t);
				} finally {
					stopLog();
				}
				final List<String> result = names;
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						selectFinished(result);
					}
				});
			}
		};
		runThread.start();
	}

	private void selectFinished(List<String> names) {
		if (runThread == null) {
			return; // stopped meanwhile
		}
		runThread = null;
		progressBar.setIndeterminate(false);
		// An empty or null result leaves OK disabled and the dialog open.
		if (names == null || names.isEmpty()) {
			progressBar.setValue(0);
			DMUtils.info(IdeMessage.get().getMessage("varselectimpl.noresult"));
			return;
		}
		progressBar.setValue(100);
		fieldNames = names;
		resultLabel.setText(IdeMessage.get().getMessage("dialogvarselect.selected", names.size()));
		resultList.setListData(new Vector<Object>(names));
		jBOK.setEnabled(true);
	}

	protected boolean okAction(ActionEvent e) {
		// Guards Enter or OK being triggered without a result.
		return fieldNames != null && !fieldNames.isEmpty();
	}

	/**
	 * A running selection is stopped after confirmation; the dialog then closes.
	 */
	protected void cancelAction() {
		if (runThread != null) {
			int option = IDEUtils.showOptionDialog(MINING.getInstance(),
					IdeMessage.get().getMessage("dialogadvise.querybreakthread"),
					IdeMessage.get().getMessage("public.break"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, null, null);
			// The run may have finished while the question was open; in that case the dialog stays
			// open with its result instead of closing.
			if (option != JOptionPane.YES_OPTION || runThread == null) {
				return;
			}
			DMUtils.info(IdeMessage.get().getMessage("dialogadvise.breakingthread"));
			terminate();
		}
		closeDialog(JOptionPane.CANCEL_OPTION);
	}

	private void terminate() {
		// Cleared before stopping so that a result already queued for selectFinished is ignored.
		Thread t = runThread;
		runThread = null;
		if (modelConfig.isRemote()) {
			try {
				// Model type 2 also sends its source file path to the server's terminate call.
				IDEClient.terminate(IDEClient.getDefaultServer(),
						modelConfig.getModelType() == 2 ? modelConfig.getSrcFilePath() : null);
			} catch (Exception e) {
				DMUtils.error(e);
			}
		} else {
			try {
				// Stops the local task by the same TASK_ID the run was started with.
				ImFeatureSelection.destroy(TASK_ID);
			} catch (Exception e) {
				DMUtils.error(e);
			}
		}
		stopLog();
		// The task and the log threads are stopped first, the worker thread last.
		DMUtils.terminateThread(t);
	}

	private void stopLog() {
		if (logThread != null) {
			logThread.stopLog();
		}
		if (remoteThread != null) {
			remoteThread.stopThread();
		}
	}

	protected void closeDialog(int option) {
		super.closeDialog(option);
		// Deleted after the dialog is disposed, whether it closed by OK, Cancel or the window.
		if (tempLogFile != null) {
			try {
				DMUtils.deleteFile(tempLogFile);
			} catch (Throwable t) {
				DMUtils.error(t);
			}
		}
		new Console(MINING.consoleTextArea);
	}
}
