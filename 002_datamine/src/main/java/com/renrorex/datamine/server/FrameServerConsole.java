/*
 * Swing window that drives the mining HTTP server from a desktop. A read-only black console area
 * fills the centre, and a vertical column of buttons on the right starts, stops and quits the
 * server, edits its configuration, opens the metadata generator, and copies or clears the console.
 * Start and Stop delegate to ServerConsole and then switch the buttons, so that Stop is usable
 * while the server runs and the generator button while it is stopped. The title shows the
 * configured port while the server runs. Quitting, by button or by closing the window, asks for
 * confirmation, stops the server and exits the JVM, which also runs the Python shutdown hook
 * registered on the first start.
 */
package com.renrorex.datamine.server;

import com.quatafen.ide.common.DataSource;
import com.quatafen.ide.common.GM;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.Console;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.ide.control.base.VFlowLayout;
import com.renrorex.datamine.ide.dialog.DialogMtxGenerator;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.config.ConfigUtil;
import com.renrorex.datamine.server.config.DMServerConfig;
import com.renrorex.datamine.server.config.DialogServerConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * This is a component of MINING ponit out the console text area, some buttons
 * are in service in this panel.
 *
 */
public class FrameServerConsole extends JFrame {

  private static final long serialVersionUID = 1L;

  /**
   * Main layout.
   */
  BorderLayout borderLayout = new BorderLayout();

  /**
   * To layout text area ,the text area display the console info.
   */
  JScrollPane scrollPane = new JScrollPane();

  /**
   * Display the console info.
   */
  JTextArea jTextConsole = new JTextArea();

  /**
   * Button to start server.
   */
  RQButton startButton = new RQButton("Start");

  /**
   * Button to stop server.
   */
  RQButton stopButton = new RQButton("Stop");

  /**
   * Button to quit server.
   */
  RQButton quitButton = new RQButton();

  /**
   * Button to edit configuration file.
   */
  RQButton configButton = new RQButton();
  
  //button to generate data file metadata
  RQButton genMtxButton = new RQButton();
  
  /**
   * Copy button.
   */
  RQButton copyButton = new RQButton();

  /**
   * Clean button.
   */
  RQButton cleanButton = new RQButton();
 
  /**
   * Constructor.
   */
  public FrameServerConsole() {
    super("Mining Server");
    // Any failure while building the window is shown in a dialog instead of propagating, so the
    // constructor still returns a frame, possibly only partly built.
    try {
      // Passing null sets the bare title; the port is appended only once startServer has a
      // configuration.
      updateTitle(null);
      Image image = IDEUtils.getLogoImage();
      if (image != null) {
        setIconImage(image);
      }
      buildUI();
      setSize(800, 600);
      IDEUtils.setDialogDefaultButton(this, quitButton, quitButton);
      IDEUtils.centerWindow(this);
    } catch (Exception e) {
      IDEUtils.showException(e);
    }
  }

  /**
   * Set text to console area.
   * @param text String.
   */
  public void setText(String text) {
    jTextConsole.setText(text);
    // Selecting all after replacing the text means a following Copy puts the whole console content
    // on the clipboard, since copy() takes the current selection.
    jTextConsole.selectAll();
  }

  /**
   * Get the console text.
   * @return String.
   */
  public String getText() {
    return jTextConsole.getText();
  }

  /**
   * Build UI.
   */
  private void buildUI() {
    // The Console object is created around the text area and is not kept in any field here.
    new Console(jTextConsole);
    startButton.setMnemonic('S');
    startButton.setText(IdeMessage.get().getMessage("frameserverconsole.start"));
    startButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        startServer();
      }
    });
    
    stopButton.setMnemonic('P');
    stopButton.setText(IdeMessage.get().getMessage("frameserverconsole.stop"));
    stopButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        int option = IDEUtils.showOptionDialog(FrameServerConsole.this,
            IdeMessage.get().getMessage("frameserverconsole.querystopmsg"), IdeMessage.get().getMessage(
                "frameserverconsole.querystop"));
        // Stopping needs a Yes in the confirmation dialog; any other returned option leaves the
        // server running.
        if (option != JOptionPane.YES_OPTION) {
          return;
        }
        stopServer();
      }
    });
    // Stop starts disabled because no server is running when the frame opens; startServer enables
    // it on success.
    stopButton.setEnabled(false);
    quitButton.setMnemonic('X');
    quitButton.setText(IdeMessage.get().getMessage("frameserverconsole.quit"));
    quitButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        quit();
      }
    });
    configButton.setMnemonic('F');
    configButton.setText(IdeMessage.get().getMessage("frameserverconsole.config"));
    configButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        DialogServerConfig dsc = new DialogServerConfig(FrameServerConsole.this);
        dsc.setVisible(true);
      }
    });
    
    genMtxButton.setMnemonic('G');
    genMtxButton.setText(IdeMessage.get().getMessage("frameserverconsole.genmtx"));
    genMtxButton.setToolTipText(IdeMessage.get().getMessage("frameserverconsole.genmtxtip"));
    genMtxButton.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
                    DataSourceListModel dsModel = null;
                    String dataPath = null;
                    try {
                      // Each data source is asked for a session once, so connection problems are
                      // reported one dialog per source before the generator opens; a failing
                      // source is reported but stays in the model.
                      DMServerConfig config = ConfigUtil.load(false);
                      dsModel = new DataSourceListModel(config.getDbList());
                      for (int i = 0; i < dsModel.size(); i++) {
                        DataSource ds = dsModel.getDataSource(i);
                        if (ds != null) {
                          try {
                            ds.getDBSession();
                          }
                          catch (Throwable x) {
                            IDEUtils.showException(GM.handleDSException(ds, x));
                          }
                        }
                      }
                      if (config != null) {
                        dataPath = IDEUtils.getAbsolutePath(config.getDataPath()); // relative to start.home, as ConfigUtil.setConfig takes it
                      }
                    }
                    catch (Exception ex) {
                    }
                    // Exceptions from loading the configuration are discarded above, so a bad
                    // configuration opens the generator with a null model and a null path rather
                    // than showing an error.
                    DialogMtxGenerator dmg = new DialogMtxGenerator(FrameServerConsole.this,dsModel,dataPath);
		        dmg.setVisible(true);
		}
    	
    });
    
    copyButton.setMnemonic('C');
    copyButton.setText(IdeMessage.get().getMessage("frameserverconsole.copy"));
    copyButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jTextConsole.copy();
      }
    });
    cleanButton.setMnemonic('E');
    cleanButton.setText(IdeMessage.get().getMessage("frameserverconsole.clean"));
    cleanButton.setVerticalAlignment(SwingConstants.CENTER);
    cleanButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        jTextConsole.setText("");
      }
    });
    jTextConsole.setBackground(Color.black);
    jTextConsole.setForeground(Color.white);
    jTextConsole.setEditable(false);
    jTextConsole.setLineWrap(true);

    JPanel panel1 = new JPanel(new BorderLayout());
    getContentPane().add(panel1);
    panel1.add(scrollPane, BorderLayout.CENTER);
    scrollPane.getViewport().add(jTextConsole, null);
    scrollPane.setAutoscrolls(true);
    JPanel jPanel1 = new JPanel(new VFlowLayout());
    panel1.add(jPanel1, BorderLayout.EAST);
    jPanel1.add(startButton);
    jPanel1.add(stopButton);
    jPanel1.add(quitButton);
    // Empty labels act as spacers between the server, tool and text button groups.
    jPanel1.add(new RQLabel());
    jPanel1.add(configButton);
    jPanel1.add(genMtxButton);
    jPanel1.add(new RQLabel());
    jPanel1.add(copyButton);
    jPanel1.add(cleanButton);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        // Closing the window goes through the same confirmation as the Quit button.
        quit();
      }
    });
  }

  private void updateTitle(DMServerConfig config) {
    // With a config on port 7077, the title becomes the base title followed by " (7077)".
    String title = MINING.getRealTitle();
    if (config != null) {
      title += " (";
      title += config.getPort();
      title += ")";
    }
    setTitle(title);
  }

  /**
   * Guards the one-time registration of the shutdown hook, so repeated start and stop cycles add
   * only one hook.
   */
  private boolean firstStart = true;

  /**
   * Start server.
   * @return boolean
   */
  public boolean startServer() {
    // Start is disabled first so it cannot be pressed again while the start call runs; both
    // failure paths re-enable it.
    startButton.setEnabled(false);
    try {
        if (firstStart) {
          firstStart = false;
          // 使退出进程时同时关闭python服务
          Runtime.getRuntime().addShutdownHook(new Thread(){
              @Override
              public void run() {
                  PythonServerManager.stopPythonServer();
              }
          });
        }
      boolean isStartted = ServerConsole.startHttpServer();
      // On success, Stop becomes usable and the generator is locked; on a false result, the
      // buttons return to the stopped state.
      if (isStartted) {
        stopButton.setEnabled(true);
        genMtxButton.setEnabled(false);
      } else {
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
        genMtxButton.setEnabled(true);
      }
      // The title is refreshed on both outcomes from ServerVariables.config; if that is null, the
      // bare title is used.
      updateTitle(ServerVariables.config);
      return isStartted;
    } catch (Exception x) {
      startButton.setEnabled(true);
      stopButton.setEnabled(false);
      genMtxButton.setEnabled(true);
      DMUtils.error(x);
      return false;
    }
  }

  /**
   * Stop server.
   */
  public void stopServer() {
    // Stop is disabled during the call and re-enabled, with the generator locked again, if the
    // server reports it did not stop or throws.
    stopButton.setEnabled(false);
    try {
      boolean isStopped = ServerConsole.stopHttpServer(false, false);
      if (isStopped) {
        DMUtils.info(IdeMessage.get().getMessage("frameserverconsole.stopserver"));
        startButton.setEnabled(true);
        quitButton.setEnabled(true);
        genMtxButton.setEnabled(true);
        // Dropping the port from the title marks the server as stopped.
        updateTitle(null);
      } else {
        stopButton.setEnabled(true);
        genMtxButton.setEnabled(false);
      }
    } catch (Exception x) {
      stopButton.setEnabled(true);
      genMtxButton.setEnabled(false);
      DMUtils.error(x);
    }
  }

  /**
   * Quit server.
   */
  public void quit() {
    // Nothing happens unless the user confirms; otherwise the server is stopped, the frame
    // disposed and the JVM exited with status 0, which runs the hook added by startServer.
    int option = IDEUtils.showOptionDialog(this, IdeMessage.get().getMessage(
        "frameserverconsole.queryclosemsg"), IdeMessage.get().getMessage("frameserverconsole.queryclose"));
    if (option != JOptionPane.YES_OPTION) {
      return;
    }
    try {
      // stopServer is called even when no server was started; it catches its own exceptions and
      // logs them, so the exit still follows.
      stopServer();
      dispose();
      System.exit(0);
    } catch (Exception e) {
      DMUtils.error(e);
    }
  }
}
