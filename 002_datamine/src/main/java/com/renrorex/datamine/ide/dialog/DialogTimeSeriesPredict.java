/*
 * Runs a time-series model build on a background thread as soon as the dialog opens, and streams
 * its log into a read-only text area while an indeterminate progress bar runs. PredictThread
 * creates a temporary log file and a LogThread that forwards log output to logMessage, then calls
 * TimeSeriesImpl.buildModel. On success it keeps the whole log text, marks itself finished and
 * calls the abstract predictFinished hook. The runThread field is shared between the worker and
 * the UI: the worker clears it when it ends, and stopOrClose reads it to decide whether closing
 * needs a confirmation and a terminate call. Closing deletes the temp log file and disposes the
 * dialog.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.function.ImTimeSeriesPredict;
import com.renrorex.datamine.ide.IDEConsts;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.LogThread;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.Console;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.TimeSeriesConfig;
import com.renrorex.datamine.metadata.TimeSeriesMetaData;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.config.LogInfo;
import com.renrorex.datamine.server.impl.TimeSeriesImpl;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Subclasses supply predictFinished, which runs on the worker thread after a successful build.
 */
public abstract class DialogTimeSeriesPredict extends RQDialog {
  private static final long serialVersionUID = 1L;
  private JProgressBar progressBar;
  private RQButton closeButton = new RQButton();
  private RQButton performanceButton = new RQButton();
  private RQButton presentButton = new RQButton();
  private PredictThread runThread;
  private JTextArea logArea = new JTextArea();
  private JScrollPane logScroll = new JScrollPane(logArea);
  /**
   * Log file created by the worker thread and deleted by closeDialog; it stays null if the worker
   * never got that far.
   */
  private File tempFile = null;

  private TimeSeriesConfig timeSeriesConfig;
  
  /**
   * Shared monitor for logError and logMessage, so log writes from the worker and from the UI
   * thread do not interleave.
   */
  private final byte[] logLock = new byte[0];
  /**
   * Full log read back after a successful build and shown by the console button; it stays empty if
   * the build failed or was stopped.
   */
  private String logText = "";
  private RQButton consoleButton = new RQButton(
      IdeMessage.get().getMessage("dialogmodeling.showlog"));

  public DialogTimeSeriesPredict(TimeSeriesConfig tsc, String modelPath) {
    super(IdeMessage.get().getMessage("dialotimeseries.title"),700,500);
    timeSeriesConfig=tsc;
    // The default size is 700x500, and it becomes 800x500 when IDEConsts.LANGUAGE equals 1.
    if(IDEConsts.LANGUAGE==1){
    	setSize(800, 500);
    }
    initLayout(tsc);
    resetScaledSize();
    setResizable(true);
    // The worker starts in windowOpened, not in the constructor, so the build begins only once the
    // dialog is on screen.
    addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
    	  runThread = new PredictThread(tsc,modelPath);
          runThread.start();
      }
    });
  }
  
  public abstract void predictFinished();
  

  /**
   * Builds the log area, the progress bar and a right-aligned button bar that replaces the
   * inherited panelSouth. The console, present and performance buttons start hidden, and only the
   * console button is shown later by the worker.
   */
  private void initLayout(ModelConfig mc) {
    progressBar = new JProgressBar(0, 0, 100);
    progressBar.setStringPainted(false);
    progressBar.setValue(0);
    progressBar.setMinimumSize(new Dimension(1, 20));
    panelCenter.add(logScroll, BorderLayout.CENTER);
    panelCenter.add(progressBar, BorderLayout.SOUTH);

    logArea.setLineWrap(true);
    logArea.setEditable(false);
    // A Console is created on logArea here; closeDialog later creates one on the main window's
    // console area.
    new Console(logArea);

    JToolBar panelButton = new JToolBar(JToolBar.HORIZONTAL);
    panelButton.setLayout(new FlowLayout(FlowLayout.RIGHT));
    panelButton.setFloatable(false);

    performanceButton.setText(IdeMessage.get().getMessage(
        "public.modelperformance"));
    performanceButton.setVisible(false);
    performanceButton.setIcon(IDEUtils.getMenuImageIcon("run.graph"));

    presentButton.setText(IdeMessage.get().getMessage("public.modelpresent"));
    presentButton.setVisible(false);
    presentButton.setIcon(IDEUtils
        .getImageIcon("/com/renrorex/datamine/ide/img/m_modelpresent.gif"));

    consoleButton.setVisible(false);
    consoleButton.setIcon(IDEUtils.getMenuImageIcon("tool.console"));

    panelButton.add(consoleButton);
    panelButton.add(presentButton);
    panelButton.add(performanceButton);
    panelButton.add(closeButton);

    getContentPane().remove(panelSouth);
    getContentPane().add(panelButton, BorderLayout.SOUTH);
    closeButton.setText(IdeMessage.get().getMessage("public.close"));
    closeButton.setIcon(IDEUtils
        .getImageIcon("/com/renrorex/datamine/ide/img/stop.gif"));
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        stopOrClose();
      }
    });

    // Opens a separate message dialog the same size as this one, holding the stored logText, or an
    // empty string if that is null.
    consoleButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DialogMessage dit = new DialogMessage();
        dit.setSize(new Dimension(getWidth(), getHeight()));
        dit.setText(logText == null ? "" : logText);
        IDEUtils.centerWindow(dit);
        dit.setVisible(true);
      }
    });
    performanceButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {

      }
    });
    presentButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
      }
    });

    // The window's close box takes the same route as the Close button, so a running build always
    // asks for confirmation first.
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        stopOrClose();
      }
    });

    IDEUtils.setDialogDefaultButton(this, new RQButton(), closeButton);
  }

  /** 关闭操作 */
  private synchronized void stopOrClose() {
    // The field is read into a local once because the worker sets runThread to null when it ends,
    // and that can happen while this method runs.
    PredictThread thread = runThread;
    // This compares against RunThread.STATUS_RUN, whose value 0 equals PredictThread.STATUS_RUN.
    if (thread != null && thread.getStatus() == RunThread.STATUS_RUN) {
      int option = IDEUtils.showOptionDialog(
          MINING.getInstance(),
          IdeMessage.get().getMessage("dialogadvise.querybreakthread"),
          IdeMessage.get().getMessage("public.break"),
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
          null, null);
      // Only YES stops the work. NO or dismissing the prompt leaves the build running and the
      // dialog open.
      switch (option) {
      case JOptionPane.YES_OPTION:
        closeButton.setEnabled(false);
        performanceButton.setEnabled(false);
        presentButton.setEnabled(false);
        logMessage(IdeMessage.get().getMessage("dialogadvise.breakingthread"));
        terminate();
        closeDialog();
        break;
      case JOptionPane.NO_OPTION:
        break;
      default:
        break;
      }
    } else {
      closeDialog();
    }
  }

  /**
   * Deletes the temp log first and logs any failure from that, so dispose still runs even if the
   * deletion throws.
   */
  private void closeDialog() {
    try {
      if (tempFile != null)
        DMUtils.deleteFile(tempFile);
    } catch (Throwable ex) {
      logError(ex);
    } 
    dispose();
    new Console(MINING.consoleTextArea);
  }

  /**
   * Destroys one ImTimeSeriesPredict entry per predict step and then terminates the worker. For
   * example, steps {1, 3} destroy "timeseries_ide1" and "timeseries_ide3". A failure while
   * destroying is logged, and the thread is still terminated.
   */
  public void terminate() {
    try {
      int[] steps = timeSeriesConfig.getTimeSeriesMetaData().getPredictSteps();
	   if(steps != null) {
		   for(int step: steps) {
			   ImTimeSeriesPredict.destroy("timeseries_ide"+step);
		   }  
	   }
	} catch (Exception e) {
		logError(e);
	}
    DMUtils.terminateThread(runThread);
    runThread = null;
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

  /**
   * The scroll is queued on the Swing event thread because callers may run on the worker; the
   * Thread object is only used as a Runnable here, and any error while scrolling is ignored.
   */
  private void scrollLogToEnd() {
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

  /** 建模线程 */
  class RunThread extends Thread {
    /**
     * Status values; status starts at STATUS_RUN and changes only through resetUI or the exception
     * handler.
     */
    static final byte STATUS_RUN = 0, STATUS_FINISHED = 1,
        STATUS_EXCEPTION = 2;
    private TimeSeriesConfig mc;
    private byte status = STATUS_RUN;
    private LogThread logThread = null;
    private String modelPath;

    public RunThread(TimeSeriesConfig mc,String modelPath) {
      this.mc = mc;
      this.modelPath = modelPath;
    }

    public void run() {
      try {
        progressBar.setIndeterminate(true);
        //debug 日志
        LogInfo logInfo = new LogInfo();
        tempFile = IDEUtils.createTempFile("log_", "log");
        logInfo.setLogFile(tempFile);
        
        MessageHandler mh = new MessageHandler() {
          public void output(String message) {
            logMessage(message);
          }
        };
        logThread = new LogThread(tempFile, mh);
        logThread.start();
        TimeSeriesMetaData tsmd = mc.getTimeSeriesMetaData();
        tsmd.setTempPath(IDEUtils.getTmpDir().getAbsolutePath());
        TimeSeriesImpl.buildModel(mc, modelPath , "timeseries_ide", logInfo);
        logText = DMUtils.readLogFile(tempFile);
        resetUI(true);
        predictFinished();
      } catch (ThreadDeath td) {
      } catch (Throwable x) {
        status = STATUS_EXCEPTION;
        logError(x);
        logMessage(IdeMessage.get().getMessage("dialogmodeling.exfailed"));
      } finally {
        consoleButton.setVisible(true);
        progressBar.setIndeterminate(false);
        if (mc.getModelType() == 0 && logThread != null
            && status != STATUS_EXCEPTION) {
          logThread.finalLog();
        }

        stopLog();
        runThread = null;
        if (status == STATUS_FINISHED) {
          closeButton.setText(IdeMessage.get().getMessage("public.finish"));
        } else {
          closeButton.setText(IdeMessage.get().getMessage("public.close"));
        }

      }
    }

    private void stopLog() {
      if (logThread != null)
        logThread.stopLog();
      DMUtils.terminateThread(logThread);
    }

    private void resetUI(boolean isSuccess) {
      if (isSuccess) {
        status = STATUS_FINISHED;
        progressBar.setValue(100);
      } else {
        status = STATUS_EXCEPTION;
        progressBar.setValue(0);
      }
    }

    public byte getStatus() {
      return status;
    }
  }
  
  /**
   * Worker that performs the build, chosen as runThread in the constructor's windowOpened handler.
   */
  class PredictThread extends Thread {
	    static final byte STATUS_RUN = 0, STATUS_FINISHED = 1,
	        STATUS_EXCEPTION = 2;
	    private TimeSeriesConfig config;
	    private byte status = STATUS_RUN;
	    private LogThread logThread = null;
	    private String modelPath;

	    public PredictThread(TimeSeriesConfig config,String modelPath) {
	      this.config = config;
	      this.modelPath = modelPath;
	    }

	    public void run() {
	      try {
	        progressBar.setIndeterminate(true);
	        //debug 日志
	        LogInfo logInfo = new LogInfo();
	        // The temp log file is written into the shared tempFile field so that closeDialog can
	        // delete it.
	        tempFile = IDEUtils.createTempFile("log_", "log");
	        logInfo.setLogFile(tempFile);
	        
	        MessageHandler mh = new MessageHandler() {
	          public void output(String message) {
	            logMessage(message);
	          }
	        };
	        // The LogThread reads from the same file that logInfo points the build at, and passes
	        // what it reads to logMessage.
	        logThread = new LogThread(tempFile, mh);
	        logThread.start();

	        TimeSeriesMetaData tsmd = config.getTimeSeriesMetaData();
	        tsmd.setTempPath(IDEUtils.getTmpDir().getAbsolutePath());
	        TimeSeriesImpl.buildModel(config, modelPath ,"timeseries_ide", logInfo);
	        // The log is read only after buildModel returns, so logText holds the complete log of
	        // a successful run.
	        logText = DMUtils.readLogFile(tempFile);
	        resetUI(true);
	        // predictFinished is not reached if buildModel throws, and it runs before the finally
	        // block resets the UI.
	        predictFinished();
	      } catch (ThreadDeath td) {
	      } catch (Throwable x) {
	        // The failure is logged along with a localized failure message; a ThreadDeath is
	        // swallowed silently above, so status then stays STATUS_RUN.
	        status = STATUS_EXCEPTION;
	        logError(x);
	        logMessage(IdeMessage.get().getMessage("dialogmodeling.exfailed"));
	      } finally {
	        // Widget updates are posted to the event thread, unlike the progressBar calls inside
	        // the try block.
	        SwingUtilities.invokeLater(new Runnable() {
	          public void run() {
	            consoleButton.setVisible(true);
	            progressBar.setIndeterminate(false);
	          }
	        });
	        // finalLog runs only for model type 0 and only when no exception was recorded, and
	        // always before the log thread is stopped.
	        if (config.getModelType() == 0 && logThread != null
	            && status != STATUS_EXCEPTION) {
	          logThread.finalLog();
	        }

	        stopLog();
	        // Clearing runThread makes a later stopOrClose close at once without asking.
	        runThread = null;
	        // The status is copied into a final local so that the queued Runnable can use it. Only
	        // a successful build shows "finish"; a failure or a stop shows "close".
	        final boolean finished = status == STATUS_FINISHED;
	        SwingUtilities.invokeLater(new Runnable() {
	          public void run() {
	            if (finished) {
	              closeButton.setText(IdeMessage.get().getMessage("public.finish"));
	            } else {
	              closeButton.setText(IdeMessage.get().getMessage("public.close"));
	            }
	          }
	        });

	      }
	    }

	    private void stopLog() {
	      if (logThread != null)
	        logThread.stopLog();
	      DMUtils.terminateThread(logThread);
	    }

	    /**
	     * Sets the status and the progress value together: success gives STATUS_FINISHED and 100,
	     * failure gives STATUS_EXCEPTION and 0.
	     */
	    private void resetUI(boolean isSuccess) {
	      if (isSuccess) {
	        status = STATUS_FINISHED;
	        progressBar.setValue(100);
	      } else {
	        status = STATUS_EXCEPTION;
	        progressBar.setValue(0);
	      }
	    }

	    public byte getStatus() {
	      return status;
	    }
	  }
  
}
