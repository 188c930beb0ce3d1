/*
 * A Swing dialog that runs a prediction on a background thread once the window opens, streams its
 * log messages into a console text area, and then offers the model-performance view and the full
 * log. The constructor registers a windowOpened listener that starts RunThread_2. That thread
 * creates a temp log file, checks and runs the prediction through PredictImpl, and can store
 * per-target performances in the shared PredictConfig before calling the abstract predictFinished
 * hook. Closing always goes through closeDialog, which offers to interrupt a running thread and
 * then deletes the log file and temp directory and disposes the window.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.function.ImPredict;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.LogThread;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.Console;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.server.impl.PredictImpl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Subclasses supply the performance data through the abstract methods, which the performance
 * dialog opened by targetButton calls back into. The worker thread writes logFile, logText and
 * runThread, and the UI-side closeDialog and cleanup read them.
 */
public abstract class DialogPredict extends RQDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * 进度条
	 */
	private JProgressBar progressBar;

	/**
	 * 关闭按钮
	 */
	private RQButton closeButton = new RQButton();

	/**
	 * 查看模型质量
	 */
	private RQButton targetButton = new RQButton(IdeMessage.get().getMessage("dialogpredict.modelquatarget"));

	/**
	 * 预测运行线程
	 */
	private RunThread_2 runThread;

	/**
	 * 控制台输出
	 */
	private JTextArea textArea = new JTextArea();

	/**
	 * 滚动条，用于放置textArea（带滚动条）
	 */
	private JScrollPane scrollPane = new JScrollPane(textArea);

	/**
	 * 预测配置
	 */
	private PredictConfig predictConfig;

	/**
	 * 日志文件
	 */
	private File logFile = null;

	/**
	 * 日志内容
	 */
	private String logText = null;

	/**
	 * 显示日志
	 */
	private RQButton logButton = new RQButton(IdeMessage.get().getMessage("dialogmodeling.showlog"));

	/**
	 * 指标
	 * 
	 * @return
	 */
	public abstract int getMPCount();

	/**
	 * 指标曲线值
	 * 
	 * @param index
	 * @param type
	 * @return
	 */
	public abstract Table getMPTable(int index, byte type);

	/**
	 * 精度配置变化
	 */
	public abstract void pcChanged();

	/**
	 * Supplies the performance dialog's residual tables for a target index and model target; its
	 * exceptions propagate to that dialog's getResidualTable.
	 */
	public abstract Table getRTable(int targetIndex, String modelTarget, byte type) throws Exception;

	/**
	 * 构造函数
	 * 
	 * @param srcData
	 * @param pc
	 */
	public DialogPredict(final DMCTable srcData, PredictConfig pc) {
		super(IdeMessage.get().getMessage("public.predict"), 600, 450);
		this.predictConfig = pc;
		initComponents();
		resetScaledSize();

		// The prediction starts only when the window is first opened, not in the constructor, so a
		// dialog that is never shown runs nothing; srcData is final so this listener can capture
		// it.
		this.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				runThread = new RunThread_2(srcData);
				runThread.start();
			}

		});
	}

	/**
	 * 当预测完成后的操作
	 */
	public abstract void predictFinished();

	/**
	 * 
	 * 初始化窗口组件
	 */
	private void initComponents() {
		// Orientation 0 is horizontal, range 0 to 100; the worker shows it as indeterminate while
		// running, then sets 100 on success or 0 on failure.
		progressBar = new JProgressBar(0, 0, 100);
		progressBar.setStringPainted(false);
		progressBar.setValue(0);
		progressBar.setMinimumSize(new Dimension(1, 20));
		panelCenter.add(scrollPane, BorderLayout.CENTER);
		panelCenter.add(progressBar, BorderLayout.SOUTH);

		textArea.setLineWrap(true);
		textArea.setEditable(false);
		// cleanup constructs a Console on MINING.consoleTextArea once the dialog closes, pairing
		// with this one on the dialog's own area.
		new Console(textArea);

		JToolBar panelButton = new JToolBar(JToolBar.HORIZONTAL);
		panelButton.setLayout(new FlowLayout(FlowLayout.RIGHT));
		panelButton.setFloatable(false);
		// Hidden until the worker's finally block has read the log file into logText.
		logButton.setVisible(false);
		logButton.setIcon(IDEUtils.getMenuImageIcon("tool.console"));
		panelButton.add(logButton);
		panelButton.add(targetButton);
		panelButton.add(closeButton);
		// Replaces the base dialog's south panel with this toolbar, so the buttons sit below the
		// progress bar.
		getContentPane().remove(panelSouth);
		getContentPane().add(panelButton, BorderLayout.SOUTH);

		closeButton.setText(IdeMessage.get().getMessage("button.close"));
		closeButton.setIcon(IDEUtils.getImageIcon("/com/renrorex/datamine/ide/img/stop.gif"));
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog();
			}
		});

		logButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DialogMessage dit = new DialogMessage();
				dit.setSize(new Dimension(DialogPredict.this.getWidth(), DialogPredict.this.getHeight()));
				// logText is still null if the run never got to read the log, so an empty text is
				// shown instead.
				dit.setText(logText == null ? "" : logText);
				IDEUtils.centerWindow(dit);
				dit.setVisible(true);
			}
		});

		targetButton.setIcon(IDEUtils.getMenuImageIcon("run.graph"));
		targetButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The anonymous subclass forwards its four callbacks to this dialog's abstract
					// methods; any exception from building or showing it is reported through
					// showException.
					DialogModelPerformance dmv = new DialogModelPerformance(DialogPredict.this,
							predictConfig, predictConfig.getModelMetaData().getAccuracySetting(), true, false) {
						@Override
						public int getPCount() {
							return DialogPredict.this.getMPCount();
						}

						@Override
						public Table getPTable(int index, byte type) throws Exception {
							return DialogPredict.this.getMPTable(index, type);
						}

						@Override
						public void accuracySettingChanged() {
							DialogPredict.this.pcChanged();
						}

						@Override
						public Table getResidualTable(int targetIndex, String modelTarget, byte type)
								throws Exception {
							return DialogPredict.this.getRTable(targetIndex, modelTarget, type);
						}
					};
					dmv.setVisible(true);
				} catch (Exception ex) {
					IDEUtils.showException(ex);
				}
			}
		});
		// Shown by the worker only when performance can be calculated and the prediction did not
		// fail.
		targetButton.setVisible(false);

		// Closing the window takes the same confirm-and-terminate path as the close button.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeDialog();
			}
		});
		IDEUtils.setDialogDefaultButton(this, new RQButton(), closeButton);
	}

	/**
	 * 关闭窗口
	 */
	private synchronized void closeDialog() {
		// Copied to a local because the worker sets runThread to null when it ends, so the field
		// could change between the check and its use.
		RunThread_2 thread = runThread;
		// Only a live thread whose status is still 0 (running) triggers the prompt; a null,
		// finished or failed thread goes straight to cleanup.
		if (thread != null && thread.getStatus() == RunThread.STATUS_RUN) {
			int option = IDEUtils.showOptionDialog(MINING.getInstance(),
					IdeMessage.get().getMessage("dialogadvise.querybreakthread"),
					IdeMessage.get().getMessage("public.break"), JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, null, null);
			switch (option) {
				case JOptionPane.YES_OPTION:
					// Disabling the button stops a second request while terminating; the 100 ms
					// pause before terminate ignores any interruption.
					closeButton.setEnabled(false);
					logMessage(IdeMessage.get().getMessage("dialogadvise.breakingthread"));
					
					try {
						Thread.sleep(100);
					} catch (Throwable ex) {
					}
					terminate();
					cleanup();
					break;
				// Answering No, or dismissing the prompt, leaves the prediction running and the
				// dialog open.
				case JOptionPane.NO_OPTION:
					break;
				case JOptionPane.CANCEL_OPTION:
				default:
					break;
			}
		} else {
			cleanup();
		}
	}

	/**
	 * The log file and the config's temp directory are deleted in separate try blocks, so a
	 * failure in one is logged and neither the other deletion nor dispose is skipped.
	 */
	private void cleanup() {
		try {
			if (logFile != null)
				DMUtils.deleteFile(logFile);
		} catch (Throwable ex) {
			logError(ex);
		}

		if(predictConfig != null){
			try{
				if (predictConfig.getTempDir() != null)
					DMUtils.deleteFile(predictConfig.getTempDir());
			}catch(Throwable t){
				logError(t);
			}
		}
		
		dispose();
		new Console(MINING.consoleTextArea);
	}

	/**
	 * 停止当前预测
	 */
	public void terminate() {
		try {
			// The prediction named "predict_ide" is destroyed before the thread is stopped; a
			// failure here is logged and termination still goes ahead.
			ImPredict.destroy("predict_ide");
		} catch (Exception e) {
			logError(e);
		}
		DMUtils.terminateThread(runThread);
		// Cleared so that a later closeDialog sees no thread and only cleans up.
		runThread = null;
	}

	/**
	 * 打印异常信息
	 * 
	 * @param t
	 */
	private void logError(Throwable t) {
		// Writes through DMUtils and then scrolls, so new output stays visible.
		DMUtils.error(t);
		scrollToEnd();
	}

	/**
	 * 打印消息
	 * 
	 * @param message
	 */
	private void logMessage(String message) {
		DMUtils.info(message);
		scrollToEnd();
	}

	/**
	 * 控制台滚动到最底部
	 */
	private void scrollToEnd() {
		// The Thread object is never started and serves only as a Runnable run on the event
		// dispatch thread; any failure while scrolling is ignored.
		SwingUtilities.invokeLater(new Thread() {

			public void run() {
				try {
					JScrollBar vbar = scrollPane.getVerticalScrollBar();
					vbar.setValue(vbar.getMaximum());
				} catch (Throwable t) {
				}
			}

		});
	}

	/**
	 * 运行调度工作的线程
	 */
	class RunThread extends Thread {
		/**
		 * closeDialog compares RunThread_2's status against RunThread.STATUS_RUN; both classes use
		 * 0 for running.
		 */
		static final byte STATUS_RUN = 0; // 运行期状态
		static final byte STATUS_FINISHED = 1; // 完成时状态
		static final byte STATUS_EXCEPTION = 2; // 异常时状态

		private DMCTable predictData;

		/** 当前任务状态 0 正在运行；1 执行成功；2 有异常*/
		private byte status = STATUS_RUN;
		private LogThread logThread = null;;

		/**
		 * 构造函数
		 * 
		 * @param predictData
		 */
		public RunThread(DMCTable predictData) {
			this.predictData = predictData;
		}

		/**
		 * 调度预测 1.运行预测 2.结束运行后释放资源
		 */
		@Override
		public void run() {
			// Follows the same steps as RunThread_2.run, except that a ThreadDeath during the
			// performance calculation is caught there and the run goes on to the success handling.
			LogInfo logInfo = new LogInfo();
			try {
				/*
				 * 使用MessageHandler对象用于接收预测期间计算结果
				 */
				MessageHandler mh = new MessageHandler() {
					@Override
					public void output(String message) {
						logMessage(message);
					}
				};

				logFile = IDEUtils.createTempFile("log_", "log");
				logInfo.setLogFile(logFile);

				logThread = new LogThread(logFile, mh);
				logThread.start();
					
				progressBar.setIndeterminate(true);

				// 临时目录
				File tmpDir = IDEUtils.getTmpDir();

				// 预测模型
				boolean isSuccess = false;
				PredictImpl.checkPredictData(predictConfig, predictData, mh);
				isSuccess = PredictImpl.predict(predictConfig, predictData, mh, logInfo,
						tmpDir.getAbsolutePath());

				boolean canCalcModel = predictConfig.isCanCalcModel();
				boolean targetHasNull = predictConfig.isTargetHasNull();
				if (isSuccess && predictConfig.isCanCalcModel()) {// 能够计算模型性能
					try {
						// 计算模型性能
						ModelMetaData mmd = predictConfig.getModelMetaData();
						List<DMField> targetFields = mmd.getTargetFields();
						ModelPerformance[] mps;
						if (targetFields.size() > 1) {
							mps = new ModelPerformance[targetFields.size()];
							for (int i = 0; i < targetFields.size(); i++) {
								ModelPerformance[] tmp = PredictImpl.calcModelPerformances(predictData, predictConfig, targetFields.get(i), mh);
								if(tmp != null){
									mps[i] = tmp[0];
								}
							}
						} else {
							mps = PredictImpl.calcModelPerformances(predictData, predictConfig, targetFields.get(0), mh);
						}
						predictConfig.setModelPerformance(mps);
					} catch (ThreadDeath death) { // 被中断，终止
					} catch (Throwable e) {
						mh.output(DMUtils.getThrowableString(e));
					}
				}
				if (isSuccess) {
					status = STATUS_FINISHED;
					progressBar.setValue(100);
					if (targetHasNull) {
						logMessage(IdeMessage.get().getMessage("dialogpredict.targethasnull"));
					}
				} else {
					status = STATUS_EXCEPTION;
					progressBar.setValue(0);
				}

				targetButton.setVisible(canCalcModel && status != STATUS_EXCEPTION);
				predictFinished();
			} catch (ThreadDeath death) { // 被中断，终止
			} catch (Throwable x) {// 异常
				if (logThread != null)
					logThread.stopLog();
					
				status = STATUS_EXCEPTION;
				logError(x);
				logMessage(IdeMessage.get().getMessage("dialogpredict.exbreak"));
			} finally {
				if (logThread != null)
					logThread.finalLog();
				try {
					logText = DMUtils.readLogFile(logFile);
				} catch (Exception e) {
					logError(e);
				}
				logButton.setVisible(true);

				progressBar.setIndeterminate(false);
				runThread = null;
				if (status == STATUS_FINISHED) {// 执行成功时，按钮显示完成
					closeButton.setText(IdeMessage.get().getMessage("public.finish"));
				} else {// 执行取消或者执行失败时，按钮显示关闭
					closeButton.setText(IdeMessage.get().getMessage("public.close"));
				}
			}
		}

		public byte getStatus() {
			return status;
		}
	}

	/**
	 * 运行调度工作的线程
	 */
	class RunThread_2 extends Thread {
		static final byte STATUS_RUN = 0; // 运行期状态
		static final byte STATUS_FINISHED = 1; // 完成时状态
		static final byte STATUS_EXCEPTION = 2; // 异常时状态

		private DMCTable predictData;

		/** 当前任务状态 0 正在运行；1 执行成功；2 有异常*/
		private byte status = STATUS_RUN;
		private LogThread logThread = null;;

		/**
		 * 构造函数
		 * 
		 * @param predictData
		 */
		public RunThread_2(DMCTable predictData) {
			this.predictData = predictData;
		}

		/**
		 * 调度预测 1.运行预测 2.结束运行后释放资源
		 */
		@Override
		public void run() {
			// Carries the log file into PredictImpl.predict.
			LogInfo logInfo = new LogInfo();
			try {
				/*
				 * 使用MessageHandler对象用于接收预测期间计算结果
				 */
				MessageHandler mh = new MessageHandler() {
					@Override
					public void output(String message) {
						logMessage(message);
					}
				};

				// Stored in the field because cleanup deletes it and the finally block reads it
				// back into logText.
				logFile = IDEUtils.createTempFile("log_", "log");
				logInfo.setLogFile(logFile);

				// LogThread gets the same file and handler; it is stopped with stopLog on failure
				// and always finished with finalLog in the finally block.
				logThread = new LogThread(logFile, mh);
				logThread.start();
					
				progressBar.setIndeterminate(true);

				// 临时目录
				File tmpDir = IDEUtils.getTmpDir();

				// 预测模型
				boolean isSuccess = false;
				// If the data check throws, predict is skipped and the outer catch marks the run
				// as an exception.
				PredictImpl.checkPredictData(predictConfig, predictData, mh);
				isSuccess = PredictImpl.predict(predictConfig, predictData, mh, logInfo,
						tmpDir.getAbsolutePath());

				boolean canCalcModel = predictConfig.isCanCalcModel();
				boolean targetHasNull = predictConfig.isTargetHasNull();
				if (isSuccess && predictConfig.isCanCalcModel()) {// 能够计算模型性能
					// ThreadDeath from terminate is passed on to the outer catch. Other failures are only
					// reported, so a successful prediction still counts as success.
					try {
						// 计算模型性能
						ModelMetaData mmd = predictConfig.getModelMetaData();
						List<DMField> targetFields = mmd.getTargetFields();
						ModelPerformance[] mps;
						// With several targets, each array slot takes the first performance
						// returned for that target; a null result leaves its slot null. For
						// example, three targets give an array of length 3. A single target stores
						// the returned array unchanged.
						if (targetFields.size() > 1) {
							mps = new ModelPerformance[targetFields.size()];
							for (int i = 0; i < targetFields.size(); i++) {
								ModelPerformance[] tmp = PredictImpl.calcModelPerformances(predictData, predictConfig, targetFields.get(i), mh);
								if(tmp != null){
									mps[i] = tmp[0];
								}
							}
						} else {
							mps = PredictImpl.calcModelPerformances(predictData, predictConfig, targetFields.get(0), mh);
						}
						predictConfig.setModelPerformance(mps);
					} catch (ThreadDeath death) { // 被中断，终止
						throw death;
					} catch (Throwable e) {
						mh.output(DMUtils.getThrowableString(e));
					}
				}
				if (isSuccess) {
					status = STATUS_FINISHED;
					progressBar.setValue(100);
					if (targetHasNull) {
						logMessage(IdeMessage.get().getMessage("dialogpredict.targethasnull"));
					}
				} else {
					status = STATUS_EXCEPTION;
					progressBar.setValue(0);
				}

				// For example, canCalcModel true with a failed prediction hides the button; a
				// successful prediction shows it even when the performance calculation reported an
				// error.
				targetButton.setVisible(canCalcModel && status != STATUS_EXCEPTION);
				// Runs on this worker thread, not the event dispatch thread, and only when no
				// throwable reached the outer catch.
				predictFinished();
			} catch (ThreadDeath death) { // 被中断，终止
			} catch (Throwable x) {// 异常
				// Log reading is stopped first; finalLog is still called in the finally block.
				if (logThread != null)
					logThread.stopLog();
					
				status = STATUS_EXCEPTION;
				logError(x);
				logMessage(IdeMessage.get().getMessage("dialogpredict.exbreak"));
			} finally {
				if (logThread != null)
					logThread.finalLog();
				try {
					// Read after every outcome so the log button has content; if reading fails the
					// error is logged and logText keeps its previous value.
					logText = DMUtils.readLogFile(logFile);
				} catch (Exception e) {
					logError(e);
				}
				logButton.setVisible(true);

				progressBar.setIndeterminate(false);
				// Cleared so a later closeDialog skips the prompt and only cleans up.
				runThread = null;
				// The button reads "public.finish" only when the run succeeded; a failure or
				// termination leaves "public.close".
				if (status == STATUS_FINISHED) {// 执行成功时，按钮显示完成
					closeButton.setText(IdeMessage.get().getMessage("public.finish"));
				} else {// 执行取消或者执行失败时，按钮显示关闭
					closeButton.setText(IdeMessage.get().getMessage("public.close"));
				}
			}
		}

		/**
		 * Polled by closeDialog from the UI side; 0 means still running, 1 finished, 2 failed.
		 */
		public byte getStatus() {
			return status;
		}
	}
}
