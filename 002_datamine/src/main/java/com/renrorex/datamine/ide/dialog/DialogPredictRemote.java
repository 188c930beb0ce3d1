/*
 * Runs a prediction on the default remote server from a Swing dialog and shows its progress,
 * messages and results. The constructor builds the components, starts a RemoteMessageThread whose
 * handler forwards each server message to showInfo, and starts a RunThread_2 worker only when the
 * window opens. The worker calls IDEClient.predict, copies the result's flags, performance and log
 * into the shared PredictConfig and detailLog fields, updates the progress bar and buttons, then
 * hands the result to the subclass through predictRemoteFinished. Closing while the worker still
 * has status 0 asks the user first; confirming ends the server job, the local predictor and the
 * worker before the dialog is disposed.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.Table;
import com.renrorex.datamine.function.ImPredict;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.RemoteMessageThread;
import com.renrorex.datamine.ide.config.PredictResult;
import com.renrorex.datamine.ide.control.base.Console;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.MessageHandler;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Subclasses receive the finished result and supply residual tables and a reaction to accuracy
 * setting changes for the performance dialog.
 */
public abstract class DialogPredictRemote extends RQDialog {
	private static final long serialVersionUID = 1L;
	private JProgressBar progressBar;
	private RQButton closeButton = new RQButton();
	private RQButton performanceButton = new RQButton(
			IdeMessage.get().getMessage("dialogpredict.modelquatarget"));
	/**
	 * Set when the window opens and reset to null by the worker's finally block or by terminate;
	 * closeWindow reads it to decide whether a confirmation prompt is needed.
	 */
	private RunThread_2 predictThread;

	private JTextArea logArea = new JTextArea();
	private JScrollPane logScrollPane = new JScrollPane(logArea);

	private PredictConfig predictConfig;

	private RemoteMessageThread remoteMessageThread;

	/**
	 * Holds the detailed log of a non-null result; stays null until then, and the show-log button
	 * displays it as empty text in that case.
	 */
	private String detailLog = null;

	private RQButton showLogButton = new RQButton(
			IdeMessage.get().getMessage("dialogmodeling.showlog"));

	public abstract void predictRemoteFinished(PredictResult pr);

	public abstract Table getRTable(int targetIndex, String fieldName,
			byte restoreType) throws Exception;

	public abstract void pcChanged();

	public DialogPredictRemote(PredictConfig pc, final String pcfFile,
			final String dataName) {
		// Title from the message bundle, with an initial size of 600 by 450.
		super(IdeMessage.get().getMessage("public.predict"), 600, 450);
		this.predictConfig = pc;
		try {
			initComponents();
			resetScaledSize();

			MessageHandler mh = new MessageHandler() {
				public void output(String message) {
					showInfo(message);
				}
			};
			this.remoteMessageThread = new RemoteMessageThread(mh,
					IDEClient.getDefaultServer());
			// The message thread is started before the worker exists, so server messages sent
			// during the prediction already reach showInfo; the worker later passes it to
			// IDEClient.predict and stops it when done.
			this.remoteMessageThread.start();
			// The prediction starts once the dialog has been opened
			addWindowListener(new WindowAdapter() {
				public void windowOpened(WindowEvent e) {
					predictThread = new RunThread_2(pcfFile, dataName);
					predictThread.start();
				}
			});
		} catch (Exception e) {
			// A failure while building the dialog is only reported, so the dialog object still
			// exists but may lack its message thread or its window-opened listener.
			IDEUtils.showException(e);
		}
	}

	private void initComponents() {
		// Orientation 0 is horizontal, with a range from 0 to 100 that the worker sets to 100 on
		// success and 0 on failure.
		this.progressBar = new JProgressBar(0, 0, 100);
		this.progressBar.setStringPainted(false);
		this.progressBar.setValue(0);
		this.progressBar.setMinimumSize(new Dimension(1, 20));

		this.panelCenter.add(this.logScrollPane, "Center");
		this.panelCenter.add(this.progressBar, "South");
		this.logArea.setLineWrap(true);
		this.logArea.setEditable(false);
		Console console = new Console(this.logArea);

		JToolBar panelButton = new JToolBar(0);
		// FlowLayout alignment 2 is RIGHT, so the buttons gather at the right edge of the toolbar.
		panelButton.setLayout(new FlowLayout(2));
		panelButton.setFloatable(false);
		// Hidden until the worker's finally block reveals it, whatever the outcome.
		this.showLogButton.setVisible(false);
		this.showLogButton.setIcon(IDEUtils.getMenuImageIcon("tool.console"));
		panelButton.add(this.showLogButton);
		panelButton.add(this.performanceButton);

		panelButton.add(this.closeButton);
		// The toolbar replaces the inherited south panel, so the dialog's only buttons are the
		// three added here.
		getContentPane().remove(this.panelSouth);
		getContentPane().add(panelButton, "South");

		this.closeButton.setText(IdeMessage.get().getMessage("button.close"));
		this.closeButton.setIcon(IDEUtils
				.getImageIcon("/com/renrorex/datamine/ide/img/stop.gif"));
		this.closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeWindow();
			}
		});
		this.showLogButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DialogMessage dit = new DialogMessage();
				// The log dialog takes the size of this dialog and shows the detail log captured
				// by the worker.
				dit.setSize(new Dimension(getWidth(), getHeight()));
				dit.setText(detailLog == null ? "" : detailLog);

				IDEUtils.centerWindow(dit);
				dit.setVisible(true);
			}

		});
		this.performanceButton.setIcon(IDEUtils
				.getMenuImageIcon("run.graph"));
		this.performanceButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				try {
					// The anonymous subclass reports no prediction tables, with a count of 0 and a
					// null table, and serves residual tables through getRTable and accuracy
					// changes through pcChanged on this dialog.
					DialogModelPerformance dmv = new DialogModelPerformance(
							DialogPredictRemote.this, predictConfig, predictConfig
									.getModelMetaData().getAccuracySetting(),
							true, true) {
						public int getPCount() {
							return 0;
						}

						public Table getPTable(int index, byte restoreType)
								throws Exception {
							return null;
						}

						public void accuracySettingChanged() {
							DialogPredictRemote.this.pcChanged();
						}

						public Table getResidualTable(int targetIndex,
								String fieldName, byte restoreType)
								throws Exception {
							return DialogPredictRemote.this.getRTable(
									targetIndex, fieldName, restoreType);
						}

					};
					dmv.setVisible(true);
				} catch (Exception ex) {
					IDEUtils.showException(ex);
				}
			}
		});
		// Shown by the worker only when the model performance can be calculated and the run did
		// not end with status 2.
		this.performanceButton.setVisible(false);
		// Closing from the window frame goes through the same confirmation path as the close
		// button.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
		IDEUtils.setDialogDefaultButton(this, new RQButton(), this.closeButton);
	}

	/**
	 * The thread is copied to a local first because the worker may set predictThread to null at
	 * any moment; synchronization serializes calls coming from both close routes.
	 */
	private synchronized void closeWindow() {
		RunThread_2 thread = this.predictThread;
		if ((thread != null)
				&& (thread.getStatus() == (byte) 0)) {
			int option = IDEUtils
					.showOptionDialog(
							MINING.getInstance(),
							IdeMessage.get().getMessage(
									"dialogadvise.querybreakthread"), IdeMessage
									.get().getMessage("public.break"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, null, null);
			// Option 0 is YES and 1 is NO; the switch has no default, so any other return value
			// leaves the dialog open without terminating.
			switch (option) {
			case 0:
				this.closeButton.setEnabled(false);
				showInfo(IdeMessage.get().getMessage(
						"dialogadvise.breakingthread"));
				try {
					// A 100 ms pause precedes termination; any throwable during the sleep is
					// ignored.
					Thread.sleep(100L);
				} catch (Throwable w) {
				}
				terminate();
				dispose();
				break;
			case 1:
				return;
			}
		} else {
			dispose();
		}
		Console console = new Console(MINING.consoleTextArea);
	}

	/**
	 * Each of the three shutdown steps has its own try block, so a failure while ending the server
	 * job still lets the local predictor be destroyed and the worker be stopped.
	 */
	public void terminate() {
		try {
			IDEClient.terminate(IDEClient.getDefaultServer());
		} catch (Exception e) {
			showError(e);
		}
		try {
			ImPredict.destroy("predict_ide");
		} catch (Exception e) {
			showError(e);
		}
		DMUtils.terminateThread(this.predictThread);
		// Clearing the field after stopping the thread makes a later closeWindow dispose the
		// dialog without a prompt.
		this.predictThread = null;
	}

	private void showError(Throwable t) {
		DMUtils.error(t);
		// Error and info output both go through DMUtils and then scroll the log area.
		scrollLogToBottom();
	}

	private void showInfo(String message) {
		DMUtils.info(message);
		scrollLogToBottom();
	}

	private void scrollLogToBottom() {
		// The scroll runs later on the event dispatch thread, after pending text updates; setting
		// the value to the maximum shows the newest line, and any failure is ignored.
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				try {
					JScrollBar vbar = DialogPredictRemote.this.logScrollPane
							.getVerticalScrollBar();
					vbar.setValue(vbar.getMaximum());
				} catch (Throwable t) {
				}
			}
		});
	}

	/**
	 * A worker with the same steps and status codes as RunThread_2: 0 while running, 1 on success,
	 * 2 on an error or a missing result.
	 */
	class RunThread extends Thread {
		static final byte STATUS_RUN = 0;
		static final byte STATUS_FINISHED = 1;
		static final byte STATUS_EXCEPTION = 2;
		private byte status = 0;
		private String pcfFile = null;
		private String dataName = null;

		public RunThread(String pcfFile, String dataName) {
			this.pcfFile = pcfFile;
			this.dataName = dataName;
		}

		public void run() {
			boolean isSuccess = false;
			try {
				// The model metadata gets the local temporary directory before the remote call.
				DialogPredictRemote.this.predictConfig.getModelMetaData()
						.setTempPath(IDEUtils.getTmpDir().getAbsolutePath());
				PredictResult result = IDEClient.predict(IDEClient
						.getDefaultServer(), this.pcfFile, this.dataName,
						DialogPredictRemote.this.remoteMessageThread);

				if (StringUtils.isValidString(result.getResLog())) {
					showInfo(result.getResLog());
				}
				// Success depends only on receiving a result; the flags fall back to false when it
				// is null.
				isSuccess = result != null;
				predictConfig.setCanCalcModel(result != null ? result
						.isCanCalcModel() : false);
				predictConfig.setTargetHasNull(result != null ? result
						.isTargetHasNull() : false);
				if (result != null) {
					predictConfig.setModelPerformance(result.getMps());
					detailLog = result.getLog();
				}
				if (isSuccess) {
					this.status = 1;
					progressBar.setValue(100);
					if (predictConfig.isTargetHasNull()) {
						showInfo(IdeMessage.get().getMessage(
								"dialogpredict.targethasnull"));
					}
				} else {
					this.status = 2;
					progressBar.setValue(0);
				}
				performanceButton.setVisible(predictConfig.isCanCalcModel()
						&& this.status != 2);
				predictRemoteFinished(result);
			} catch (ThreadDeath td) {
				if (remoteMessageThread != null) {
					remoteMessageThread.stopThread();
				}
				DMUtils.terminateThread(remoteMessageThread);
			} catch (Throwable x) {
				this.status = 2;
				showError(x);
				showInfo(IdeMessage.get().getMessage("dialogpredict.exbreak"));
			} finally {
				if (remoteMessageThread != null) {
					remoteMessageThread.stopThread();
				}
				showLogButton.setVisible(true);
				progressBar.setIndeterminate(false);
				predictThread = null;
				if (this.status == 1) {
					closeButton.setText(IdeMessage.get().getMessage(
							"public.finish"));
				} else {
					closeButton.setText(IdeMessage.get().getMessage(
							"public.close"));
				}
			}
		}

		public byte getStatus() {
			return this.status;
		}
	}

	/**
	 * The worker the dialog actually starts; closeWindow and terminate read and stop it through
	 * predictThread.
	 */
	class RunThread_2 extends Thread {
		static final byte STATUS_RUN = 0;
		static final byte STATUS_FINISHED = 1;
		static final byte STATUS_EXCEPTION = 2;
		private byte status = 0;
		private String pcfFile = null;
		private String dataName = null;

		public RunThread_2(String pcfFile, String dataName) {
			this.pcfFile = pcfFile;
			this.dataName = dataName;
		}

		public void run() {
			boolean isSuccess = false;
			try {
				predictConfig.getModelMetaData().setTempPath(
						IDEUtils.getTmpDir().getAbsolutePath());
				// Blocks until the server returns, while server messages reach the log through the
				// message thread.
				PredictResult result = IDEClient.predict(IDEClient
						.getDefaultServer(), this.pcfFile, this.dataName,
						remoteMessageThread);

				if (StringUtils.isValidString(result.getResLog())) {
					showInfo(result.getResLog());
				}
				// A non-null result counts as success, even if the server flagged that the target
				// has null values; that case only adds an extra info message.
				isSuccess = result != null;
				predictConfig.setCanCalcModel(result != null ? result
						.isCanCalcModel() : false);
				predictConfig.setTargetHasNull(result != null ? result
						.isTargetHasNull() : false);
				if (result != null) {
					predictConfig.setModelPerformance(result.getMps());
					detailLog = result.getLog();
				}
				if (isSuccess) {
					this.status = 1;
					progressBar.setValue(100);
					if (predictConfig.isTargetHasNull()) {
						showInfo(IdeMessage.get().getMessage(
								"dialogpredict.targethasnull"));
					}
				} else {
					this.status = 2;
					progressBar.setValue(0);
				}
				// Example: a non-null result with canCalcModel true gives status 1 and a visible
				// performance button; canCalcModel false keeps it hidden even after success.
				performanceButton.setVisible(predictConfig.isCanCalcModel()
						&& this.status != 2);
				predictRemoteFinished(result);
			} catch (ThreadDeath td) {
				if (remoteMessageThread != null) {
					remoteMessageThread.stopThread();
				}
				DMUtils.terminateThread(remoteMessageThread);
			} catch (Throwable x) {
				// Any other failure marks the run as status 2, reports the error and adds a
				// message that the prediction was broken off.
				this.status = 2;
				showError(x);
				showInfo(IdeMessage.get().getMessage("dialogpredict.exbreak"));
			} finally {
				if (remoteMessageThread != null) {
					remoteMessageThread.stopThread();
				}
				showLogButton.setVisible(true);
				progressBar.setIndeterminate(false);
				predictThread = null;
				// The close button reads finish only after a successful run and close otherwise.
				if (this.status == 1) {
					closeButton.setText(IdeMessage.get().getMessage(
							"public.finish"));
				} else {
					closeButton.setText(IdeMessage.get().getMessage(
							"public.close"));
				}
			}
		}

		public byte getStatus() {
			return this.status;
		}
	}
}
