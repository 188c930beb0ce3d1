/*
 * Runs one model build in a background thread, shows its progress and log in this dialog, then
 * offers the results. The window-opened listener starts ModelRunThread. That thread either builds
 * in this process while tailing a temporary log file, or builds through IDEClient. It stores the
 * result in the static predictConfig and calls resetUI to reveal and enable the result buttons.
 * Log output from the log, remote and build threads all passes through logMessage and logError
 * under one lock. Closing goes through requestClose, which asks before stopping a running build;
 * cleanup then deletes the build's files and disposes the dialog.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.StringUtils;
import com.renrorex.datamine.function.ImBuildModel;
import com.renrorex.datamine.function.ImputeException;
import com.renrorex.datamine.ide.IDEClient;
import com.renrorex.datamine.ide.IDEConsts;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.LogThread;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.RemoteMessageThread;
import com.renrorex.datamine.ide.control.base.Console;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQMenu;
import com.renrorex.datamine.ide.control.base.RQMenuItem;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.ModelPresent;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.server.impl.BuildModelImpl;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Subclasses supply modelingFinished, setChanged and the two report exports; this class drives the
 * build and the dialog's controls.
 */
public abstract class DialogModeling extends RQDialog {
	private static final long serialVersionUID = 1L;
	private JProgressBar progressBar;
	private RQButton closeButton = new RQButton();
	private RQButton openFileButton = new RQButton();
	private RQButton performanceButton = new RQButton();
	private RQButton presentButton = new RQButton();
	private ModelRunThread runThread;
	private JTextArea logArea = new JTextArea();
	private JScrollPane logScroll = new JScrollPane(logArea);
	/**
	 * Taken from ModelConfig.isRemote in the constructor; package-visible so PerformanceAction can
	 * choose between server data and local data.
	 */
	boolean remote = false;
	/**
	 * Created by the build thread only for model type 0; cleanup deletes it only when the dialog
	 * is not remote.
	 */
	private File tempLogFile = null;
	/**
	 * Set only for model type 2 and passed to IDEClient.terminate when a remote build is stopped;
	 * otherwise it stays null.
	 */
	private String srcFilePath = null;
	private RemoteMessageThread remoteThread = null;
	/**
	 * Zero-length array used only as a monitor, so that log writes and scroll requests from the
	 * log, remote and build threads do not interleave.
	 */
	private final byte[] logLock = new byte[0];
	/**
	 * Static, so it holds the latest build result across dialogs. PerformanceAction reads it
	 * directly, as do the export and present actions. It is null until a build returns a result.
	 */
	static PredictConfig predictConfig = null;
	@SuppressWarnings("unused")
	private static int modelIndex = -1;
	/**
	 * Full log text for the show-log button; filled after the build from the temporary log file or
	 * from the remote result.
	 */
	private String logText = null;
	private RQButton showLogButton = new RQButton(IdeMessage.get().getMessage("dialogmodeling.showlog"));
	
	private JMenuBar menuBar = new JMenuBar();
	private RQMenu exportMenu = new RQMenu(IdeMessage.get().getMessage("dialogmodeling.export"));//导出
	private RQMenuItem exportPdfItem = new RQMenuItem(IdeMessage.get().getMessage("dialogmodeling.exportpdf"));//导出PDF
	private RQMenuItem exportHtmlItem = new RQMenuItem(IdeMessage.get().getMessage("dialogmodeling.exporthtml"));//导出HTML
	
	
	/**
	 * Language code 1 widens the dialog from 700 to 800 pixels. The remote message thread starts
	 * here, before the build, so server messages sent during the build reach the log area. The
	 * build itself waits for windowOpened, so it runs only once the dialog is on screen.
	 */
	public DialogModeling(final ModelConfig mc, final String mcFile) {
		super(IdeMessage.get().getMessage("dialogmodeling.title"), 700, 500);
		if (IDEConsts.LANGUAGE == 1){
			setSize(800, 500);
		}
		remote = mc.isRemote();
		if (mc.getModelType() == 2) {
			this.srcFilePath = mc.getSrcFilePath();
		}
		
		this.initView(mc);
		resetScaledSize();

		if (this.remote) {
			MessageHandler mh = new MessageHandler() {
				@Override
				public void output(String message) {
					logMessage(message);
				}
			};

			this.remoteThread = new RemoteMessageThread(mh, IDEClient.getDefaultServer());
			this.remoteThread.start();
		}
		
		setResizable(true);
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				runThread = new ModelRunThread(mc, mcFile);
				runThread.start();
			}
		});
		
	}
	
	/**
	 * Called by resetUI with each field's variable name mapped to its importance, and only when
	 * the build returned a result.
	 */
	public abstract void modelingFinished(HashMap<String, Double> imp);
	
	/**
	 * Called when the accuracy setting is edited in the performance dialog.
	 */
	public abstract void setChanged();
	

	/**
	 * 导出建模报告PDF
	 * @param predictConfig
	 */
	public abstract void exportReportPdf(PredictConfig predictConfig);
	
	/**
	 * 导出建模报告HTML
	 * @param predictConfig
	 */
	public abstract void exportReportHtml(PredictConfig predictConfig);
	
	/**
	 * 初始化视图
	 * @param mc
	 */
	private void initView(final ModelConfig mc) {

		// Indeterminate while building; resetUI then sets 100 on success or 0 on failure.
		this.progressBar = new JProgressBar(0, 0, 100);
		this.progressBar.setStringPainted(false);
		this.progressBar.setValue(0);
		this.progressBar.setMinimumSize(new Dimension(1, 20));
		
		this.panelCenter.add(logScroll, BorderLayout.CENTER);
		this.panelCenter.add(progressBar, BorderLayout.SOUTH);
		this.logArea.setLineWrap(true);
		this.logArea.setEditable(false);
		// Paired with the Console that cleanup builds over the main window's console area when
		// this dialog closes.
		new Console(this.logArea);
		
		JToolBar panelButton = new JToolBar(JToolBar.HORIZONTAL);
		panelButton.setLayout(new FlowLayout(FlowLayout.RIGHT));//设置FlowLayout布局，并实现居右对齐
		panelButton.setFloatable(false);
		this.openFileButton.setText(IdeMessage.get().getMessage("dialogmodeling.openfile"));
		this.openFileButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/m_open.gif"));
		// The result buttons and the show-log button start hidden; the build thread reveals them
		// once the build ends.
		this.openFileButton.setVisible(false);
		this.performanceButton.setText(IdeMessage.get().getMessage("public.modelperformance"));
		this.performanceButton.setVisible(false);
		this.performanceButton.setIcon(IDEUtils.getMenuImageIcon("run.graph"));
		this.presentButton.setText(IdeMessage.get().getMessage("public.modelpresent"));
		this.presentButton.setVisible(false);
		this.presentButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/m_modelpresent.gif"));
		this.showLogButton.setVisible(false);
		this.showLogButton.setIcon(IDEUtils.getMenuImageIcon("tool.console"));

		exportMenu.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/m_export.gif"));
		exportPdfItem.setIcon(IDEUtils.getMenuImageIcon("edit.exportpdf"));
		exportHtmlItem.setIcon(IDEUtils.getMenuImageIcon("edit.exporthtml"));
		

		menuBar.add(exportMenu);
		menuBar.setBorder(null);
		menuBar.setVisible(false);
		exportMenu.add(exportPdfItem);
		exportMenu.add(exportHtmlItem);
		
		panelButton.add(this.showLogButton);
		// The export menu bar is placed only when model reports are enabled; otherwise the later
		// setVisible calls act on a bar that is never added.
		if (DMUtils.isModelReportEnabled()) {
			panelButton.add(menuBar);
		}
		panelButton.add(this.presentButton);
		panelButton.add(this.performanceButton);
		panelButton.add(this.openFileButton);
		panelButton.add(this.closeButton);
		
		// The toolbar takes the place of the base dialog's south panel.
		getContentPane().remove(panelSouth);
		getContentPane().add(panelButton, BorderLayout.SOUTH);
		
		
		closeButton.setText(IdeMessage.get().getMessage("public.close"));
		closeButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/stop.gif"));
		closeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				requestClose();
			}
		});

		this.showLogButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				DialogMessage dit = new DialogMessage();
				// Sized to match this dialog. Until the build ends, logText is null, so an empty
				// text is shown.
				dit.setSize(new Dimension(DialogModeling.this.getWidth(), DialogModeling.this.getHeight()));
				dit.setText(logText == null ? "" : logText);
				IDEUtils.centerWindow(dit);
				dit.setVisible(true);
			}
		});
		
    	//导出PDF
    	exportPdfItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				 exportReportPdf(predictConfig);
			}
		});
    	
    	//导出HTML
    	exportHtmlItem.addActionListener(new ActionListener() {
    		public void actionPerformed(ActionEvent arg0) {
    			exportReportHtml(predictConfig);
    		}
    	});
		
		this.openFileButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
                try {
                    // Opens the folder holding the model file in the desktop file browser. A path
                    // with no parent does nothing, and failures appear in an exception dialog.
                    File f = new File(IDEUtils.getDataFilePath(mc.getModelMetaData().getModelFile()));
                    File pFile = f.getParentFile();
                    if (pFile != null) {
                        Desktop.getDesktop().open(pFile);
                    }
                } catch (Exception ex) {
                    IDEUtils.showException(ex);
                }
			}
		});
		
		this.performanceButton.addActionListener(new PerformanceAction(this, mc));

		this.presentButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// resetUI enables this button only when at least one non-null present exists;
					// this check returns quietly when the array is empty.
					if (predictConfig.getModelPresents() == null || predictConfig.getModelPresents().length == 0) {
						return;
					}

					DialogModelPresent dmp = new DialogModelPresent(DialogModeling.this, predictConfig, mc);
					dmp.setVisible(true);
				} catch (Exception e1) {
					IDEUtils.showException(e1);
				}
			}
		});

		// Closing the window goes through requestClose, so a running build is not left behind.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				requestClose();
			}
		});

		IDEUtils.setDialogDefaultButton(this, new RQButton(), this.closeButton);
	}

	/**
	 * Synchronized, so the close button and a window-close event cannot both start a shutdown at
	 * once. A build counts as running while runThread is set and its status is 0. The build thread
	 * clears runThread in its finally block, so once the build has ended the dialog closes without
	 * asking.
	 */
	private synchronized void requestClose() {
		ModelRunThread thread = this.runThread;
		if (thread != null && thread.getStatus() == RunThread.STATUS_RUN) {
			int option = IDEUtils.showOptionDialog(
					MINING.getInstance(), IdeMessage.get().getMessage("dialogadvise.querybreakthread"), IdeMessage.get()
							.getMessage("public.break"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, null,
					null);

			switch (option) {
			case JOptionPane.YES_OPTION:
				// The buttons are disabled first, so no further action can start while the build
				// is being stopped.
				this.closeButton.setEnabled(false);
				this.openFileButton.setEnabled(false);
				this.performanceButton.setEnabled(false);
				this.presentButton.setEnabled(false);
				this.logMessage(IdeMessage.get().getMessage("dialogadvise.breakingthread"));
				terminate();
				cleanup();
				break;
			// Choosing No, or dismissing the question, leaves the build running and the dialog
			// open.
			case JOptionPane.NO_OPTION:
				break;
			default:
				break;
			}
		} else {
			cleanup();
		}
	}

	/**
	 * Each deletion is wrapped on its own and only logged on error, so dispose and the console
	 * reset always run. The temporary log file is kept when the dialog is remote.
	 */
	private void cleanup() {
		try {
			// predictConfig is static, so this deletes the model directory of the latest build
			// result.
			if (predictConfig != null) {
				predictConfig.deleteModelDir();
			}
		} catch (Throwable ex) {
			logError(ex);
		}

		if (!this.remote) {
			try {
				if (tempLogFile != null) {
					DMUtils.deleteFile(tempLogFile);
				}
			} catch (Throwable ex) {
				logError(ex);
			}
		}
		this.dispose();
		// Points the Console back at the main window's text area once this dialog's log area is
		// gone.
		new Console(MINING.consoleTextArea);
	}

	/**
	 * A remote build is first stopped on the server by srcFilePath, and the message thread is
	 * ended. Next, the local build registered as "buildmodel_ide" is destroyed; this is the same
	 * name passed to BuildModelImpl.buildModel. The build thread is stopped last. A failing step
	 * is only logged, and the remaining steps still run.
	 */
	public void terminate() {
		if (this.remote) {
			try {
				IDEClient.terminate(IDEClient.getDefaultServer(), srcFilePath);
			} catch (Exception e) {
				logError(e);
			}
			DMUtils.terminateThread(remoteThread);
		}

		try {
			ImBuildModel.destroy("buildmodel_ide");
		} catch (Exception e) {
			logError(e);
		}

		DMUtils.terminateThread(this.runThread);
		// Clearing the field makes a later requestClose treat the build as no longer running.
		this.runThread = null;
	}

	private void logError(Throwable t) {
		synchronized (logLock) {
			DMUtils.error(t);
			scrollLogToEnd();
		}
	}

	private void logMessage(String message) {
		synchronized (logLock) {
			DMUtils.info(message);
			scrollLogToEnd();
		}
	}

	private void scrollLogToEnd() {
		// The scroll is queued onto the Swing event thread. The Thread object serves only as a
		// Runnable there and is never started, and any error while scrolling is ignored.
		SwingUtilities.invokeLater(new Thread() {
			public void run() {
				try {
					JScrollBar vbar = logScroll.getVerticalScrollBar();
					vbar.setValue(vbar.getMaximum());
				} catch (Throwable t) {
				}
			}
		});
	}

	/**
	 * Performs the same build steps as ModelRunThread. requestClose reads its STATUS_RUN, which
	 * has the same value, 0, as ModelRunThread's.
	 */
	class RunThread extends Thread {
		static final byte STATUS_RUN = 0;
		static final byte STATUS_FINISHED = 1;
		static final byte STATUS_EXCEPTION = 2;

		private ModelConfig mc;
		private String modelName;
		private byte status = STATUS_RUN;
		private LogThread logThread = null;

		public RunThread(ModelConfig mc, String modelPath) {
			this.mc = mc;
			File modelFile = new File(modelPath);
			modelName = modelFile.getName();
			// Names ending in csv, txt, mcf or pcf are cut at the last dot, so "iris.csv" gives
			// "iris".
			if (modelName.toLowerCase().endsWith("csv") || modelName.toLowerCase().endsWith("txt")
					|| modelName.toLowerCase().endsWith("mcf") || modelName.toLowerCase().endsWith("pcf")) {
				int index = modelName.lastIndexOf(".");
				modelName = modelName.substring(0, index);
			}
		}

		/**
		 * Mirrors ModelRunThread.run step for step, including the retry on imputation failure and
		 * the cleanup in finally.
		 */
		public void run() {
			try {
				progressBar.setIndeterminate(true);
				if (mc.getModelType() == 0) {
					LogInfo logInfo = new LogInfo();
					
					tempLogFile = IDEUtils.createTempFile("log_", "log");  
					logInfo.setLogFile(tempLogFile);

					MessageHandler mh = new MessageHandler() {
						public void output(String message) {
							logMessage(message);
						}
					};
					logThread = new LogThread(tempLogFile, mh);
					logThread.start();

					mc.getModelMetaData().setTempPath(IDEUtils.getTmpDir().getAbsolutePath());
					try {
						predictConfig = BuildModelImpl.buildModel(mc, "buildmodel_ide", logInfo, remote);
					} catch (ImputeException ie) {
						if (!mc.getModelMetaData().isNormalImputeWhenFaild()) {
							throw ie;
						}

						logError(ie);
						logMessage(IdeMessage.get().getMessage("dialogmodeling.reimpute"));
						predictConfig = BuildModelImpl.buildModel(mc, "buildmodel_ide", logInfo, remote, true);
					}
					
					logText = DMUtils.readLogFile(tempLogFile);
					if (predictConfig != null) {
						// 重置映射值
						predictConfig.getModelMetaData().resetMapValues();
						String pcfFile = IDEUtils.getDataFilePath(mc.getModelMetaData().getModelFile());
						BuildModelImpl.createPcfFile(predictConfig, null, pcfFile, mh);
					}
				} else {
					predictConfig = IDEClient.buildModel(mc, DialogModeling.this.remoteThread);
					if (predictConfig != null) {
						logText = predictConfig.getLog();
						String resLog = predictConfig.getResLog();
						if(StringUtils.isValidString(resLog)){
							logMessage(resLog);
						}
					}
				}

				HashMap<String, Double> imp = null;
				if (predictConfig != null) {
					imp = new HashMap<String, Double>();
					List<DMField> fieldList = predictConfig.getModelMetaData().getFieldList();
					for (DMField field : fieldList) {
						imp.put(field.getVarName(), field.getImp());
					}
				}
				resetUI(imp, predictConfig != null);
			} catch (ThreadDeath d) {
			} catch (Throwable x) {
				status = STATUS_EXCEPTION;
				logError(x);
				logMessage(IdeMessage.get().getMessage("dialogmodeling.exfailed"));
			} finally {
				showLogButton.setVisible(true);
				progressBar.setIndeterminate(false);
				if (mc.getModelType() == 0) {
					if (logThread != null && status != STATUS_EXCEPTION)
						logThread.finalLog();
				}
				stopLog();
				DialogModeling.this.runThread = null;
				if (status == 1) {
					closeButton.setText(IdeMessage.get().getMessage("public.finish"));
				} else {
					closeButton.setText(IdeMessage.get().getMessage("public.close"));
				}
				if (mc.getModelType() == 0) {
					try {
						if (predictConfig != null && predictConfig.getTempDir() != null)
							DMUtils.deleteFile(predictConfig.getTempDir());
					} catch (Throwable t) {
						logError(t);
					}
				}
			}
		}

		private void stopLog() {
			if (mc.getModelType() == 0) {
				if (logThread != null) {
					logThread.stopLog();
				}
				DMUtils.terminateThread(logThread);
			} else {
				if (remoteThread != null) {
					remoteThread.stopThread();
				}
				DMUtils.terminateThread(remoteThread);
			}
		}

		/**
		 * Mirrors ModelRunThread.resetUI: a button is enabled only when it has something to show,
		 * and the menu ends up visible only on success.
		 */
		private void resetUI(HashMap<String, Double> imp, boolean isSuccess) {
			if (imp != null) {
				modelingFinished(imp);
			}
			if (isSuccess) {
				status = STATUS_FINISHED;
				progressBar.setValue(100);
			} else {
				status = STATUS_EXCEPTION;
				progressBar.setValue(0);
			}
			openFileButton.setVisible(true);
			performanceButton.setVisible(true);
			presentButton.setVisible(true);
			//菜单模块设置为可见
			menuBar.setVisible(true);
			
			boolean isModelPerformanceEnabled = false;
			if (predictConfig != null) {
				if (remote) {
					ModelPerformance[] mps = predictConfig.getModelMetaData().getModelPerformance();
					isModelPerformanceEnabled = mps != null && mps.length > 0;
				} else {
					isModelPerformanceEnabled = predictConfig.isPTableExists();
				}
			}
			performanceButton.setEnabled(isModelPerformanceEnabled);

			boolean isModelPresentEnabled = false;
			if (predictConfig != null && predictConfig.getModelPresents() != null && predictConfig.getModelPresents().length > 0) {
				for (ModelPresent mp : predictConfig.getModelPresents()) {
					if (mp != null) {
						isModelPresentEnabled = true;
						break;
					}
				}
			}
			presentButton.setEnabled(isModelPresentEnabled);
			openFileButton.setEnabled(predictConfig != null);
			//将菜单的可见性设置为模型是否创建成功
			menuBar.setVisible(predictConfig != null);
			
		}

		public byte getStatus() {
			return this.status;
		}
	}
	
	/**
	 * Runs the build off the event thread and reports the outcome through the dialog's fields. Its
	 * status starts at STATUS_RUN and becomes STATUS_FINISHED or STATUS_EXCEPTION.
	 */
	class ModelRunThread extends Thread {
		static final byte STATUS_RUN = 0;
		static final byte STATUS_FINISHED = 1;
		static final byte STATUS_EXCEPTION = 2;

		private ModelConfig modelConfig;
		private String modelName;
		private byte status = STATUS_RUN;
		private LogThread logThread = null;

		public ModelRunThread(ModelConfig mc, String modelPath) {
			modelConfig = mc;
			File modelFile = new File(modelPath);
			modelName = modelFile.getName();
			// Names ending in csv, txt, mcf or pcf lose everything from the last dot, so
			// "model.pcf" gives "model".
			if (modelName.toLowerCase().endsWith("csv") || modelName.toLowerCase().endsWith("txt")
					|| modelName.toLowerCase().endsWith("mcf") || modelName.toLowerCase().endsWith("pcf")) {
				int index = modelName.lastIndexOf(".");
				modelName = modelName.substring(0, index);
			}
		}

		/**
		 * Model type 0 builds in this process and streams a temporary log file through a
		 * LogThread. Any other type builds through IDEClient, and its messages arrive on the
		 * remote thread. In both cases the result is stored in the static predictConfig before
		 * resetUI runs.
		 */
		public void run() {
			try {
				progressBar.setIndeterminate(true);
				if (modelConfig.getModelType() == 0) {
					LogInfo logInfo = new LogInfo();
					
					// The same file is given to LogInfo, for the builder to write, and to
					// LogThread, which forwards its lines to logMessage.
					tempLogFile = IDEUtils.createTempFile("log_", "log");  
					logInfo.setLogFile(tempLogFile);

					MessageHandler mh = new MessageHandler() {
						public void output(String message) {
							logMessage(message);
						}
					};
					logThread = new LogThread(tempLogFile, mh);
					logThread.start();

					modelConfig.getModelMetaData().setTempPath(IDEUtils.getTmpDir().getAbsolutePath());
					try {
						// A failed imputation is retried with the extra true argument only when
						// the metadata allows normal imputation on failure; otherwise the
						// ImputeException ends the build as an error.
						predictConfig = BuildModelImpl.buildModel(modelConfig, "buildmodel_ide", logInfo, remote);
					} catch (ImputeException ie) {
						if (!modelConfig.getModelMetaData().isNormalImputeWhenFaild()) {
							throw ie;
						}

						logError(ie);
						logMessage(IdeMessage.get().getMessage("dialogmodeling.reimpute"));
						predictConfig = BuildModelImpl.buildModel(modelConfig, "buildmodel_ide", logInfo, remote, true);
					}
					
					// Read after the build, so the show-log dialog gets the whole file.
					logText = DMUtils.readLogFile(tempLogFile);
					if (predictConfig != null) {
						// 重置映射值
						predictConfig.getModelMetaData().resetMapValues();
						// The result is written as a pcf file at the model file's data path, and
						// its messages go to the same log handler.
						String pcfFile = IDEUtils.getDataFilePath(modelConfig.getModelMetaData().getModelFile());
						BuildModelImpl.createPcfFile(predictConfig, null, pcfFile, mh);
					}
				} else {
					// The remote thread is passed in, so server messages sent during the build
					// reach this dialog's log.
					predictConfig = IDEClient.buildModel(modelConfig, DialogModeling.this.remoteThread);
					if (predictConfig != null) {
						logText = predictConfig.getLog();
						String resLog = predictConfig.getResLog();
						// The extra result log is echoed only when it is a valid string.
						if(StringUtils.isValidString(resLog)){
							logMessage(resLog);
						}
					}
				}

				// Maps each field's variable name to its importance; a repeated name keeps the
				// last value. imp stays null when no result came back.
				HashMap<String, Double> imp = null;
				if (predictConfig != null) {
					imp = new HashMap<String, Double>();
					List<DMField> fieldList = predictConfig.getModelMetaData().getFieldList();
					for (DMField field : fieldList) {
						imp.put(field.getVarName(), field.getImp());
					}
				}
				resetUI(imp, predictConfig != null);
			} catch (ThreadDeath d) {
			} catch (Throwable x) {
				// Any other failure marks the build as failed and logs both the error and a
				// failure message. A ThreadDeath is caught silently and leaves the status at
				// STATUS_RUN.
				status = STATUS_EXCEPTION;
				logError(x);
				logMessage(IdeMessage.get().getMessage("dialogmodeling.exfailed"));
			} finally {
				// This block runs after success, failure and stop alike.
				showLogButton.setVisible(true);
				progressBar.setIndeterminate(false);
				// The final log pass happens only for local builds that did not fail.
				if (modelConfig.getModelType() == 0) {
					if (logThread != null && status != STATUS_EXCEPTION)
						logThread.finalLog();
				}
				stopLog();
				// Clearing runThread lets requestClose close the dialog without asking from here
				// on.
				DialogModeling.this.runThread = null;
				// Status 1 is STATUS_FINISHED, so only a successful build relabels the close
				// button as finish.
				if (status == 1) {
					closeButton.setText(IdeMessage.get().getMessage("public.finish"));
				} else {
					closeButton.setText(IdeMessage.get().getMessage("public.close"));
				}
				// Local builds remove the result's temporary directory; a failure here is only
				// logged.
				if (modelConfig.getModelType() == 0) {
					try {
						if (predictConfig != null && predictConfig.getTempDir() != null)
							DMUtils.deleteFile(predictConfig.getTempDir());
					} catch (Throwable t) {
						logError(t);
					}
				}
			}
		}

		/**
		 * Local builds stop and end their log thread. Remote builds stop and end the remote
		 * message thread that the constructor started.
		 */
		private void stopLog() {
			if (modelConfig.getModelType() == 0) {
				if (logThread != null) {
					logThread.stopLog();
				}
				DMUtils.terminateThread(logThread);
			} else {
				if (remoteThread != null) {
					remoteThread.stopThread();
				}
				DMUtils.terminateThread(remoteThread);
			}
		}

		/**
		 * modelingFinished receives the importance map only on success, because imp is built only
		 * when predictConfig is non-null. All result buttons become visible, but each one is
		 * enabled only when it has something to show.
		 */
		private void resetUI(HashMap<String, Double> imp, boolean isSuccess) {
			if (imp != null) {
				modelingFinished(imp);
			}
			if (isSuccess) {
				status = STATUS_FINISHED;
				progressBar.setValue(100);
			} else {
				status = STATUS_EXCEPTION;
				progressBar.setValue(0);
			}
			openFileButton.setVisible(true);
			performanceButton.setVisible(true);
			presentButton.setVisible(true);
			//菜单模块设置为可见
			menuBar.setVisible(true);
			
			boolean isModelPerformanceEnabled = false;
			if (predictConfig != null) {
				// A remote result is judged by the performance entries in its metadata; a local
				// one by whether its prediction table exists.
				if (remote) {
					ModelPerformance[] mps = predictConfig.getModelMetaData().getModelPerformance();
					isModelPerformanceEnabled = mps != null && mps.length > 0;
				} else {
					isModelPerformanceEnabled = predictConfig.isPTableExists();
				}
			}
			performanceButton.setEnabled(isModelPerformanceEnabled);

			boolean isModelPresentEnabled = false;
			// The present button is enabled if any element is non-null; a non-empty array holding
			// only nulls leaves it disabled.
			if (predictConfig != null && predictConfig.getModelPresents() != null && predictConfig.getModelPresents().length > 0) {
				for (ModelPresent mp : predictConfig.getModelPresents()) {
					if (mp != null) {
						isModelPresentEnabled = true;
						break;
					}
				}
			}
			presentButton.setEnabled(isModelPresentEnabled);
			// The export menu, shown unconditionally above, stays visible only when a result
			// exists.
			openFileButton.setEnabled(predictConfig != null);
			//将菜单的可见性设置为模型是否创建成功
			menuBar.setVisible(predictConfig != null);
			
		}

		/**
		 * Read by requestClose on the event thread while the build is still running.
		 */
		public byte getStatus() {
			return this.status;
		}
	}
	

}
