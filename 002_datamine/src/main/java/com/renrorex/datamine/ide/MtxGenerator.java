/*
 * Window that hosts PanelMtxGenerator, either inside the IDE or as its own process started through
 * main. The panel receives the shared data source model and a data path from the server
 * configuration, and calls closeFrame when it wants to close. Closing the window first asks the
 * panel to stop its thread. Only a window built with exitOnClose true ends the JVM when it closes.
 */
package com.renrorex.datamine.ide;

import com.renrorex.datamine.ide.control.PanelMtxGenerator;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;
import com.renrorex.datamine.server.config.ConfigUtil;
import com.renrorex.datamine.server.config.DMServerConfig;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.UIManager;

/**建模用表生成器主界面
 *
 */
public class MtxGenerator extends JFrame {

	private static final long serialVersionUID = 1L;
	/**建模用表生成器面板*/
	private PanelMtxGenerator panel;
	/**标志是否是独立进程的窗口，只有独立建模用表生成器进程才退出进程*/
	private boolean exitOnClose = false;
	
	public MtxGenerator() {
		this(false);
	}
	
	public MtxGenerator(boolean exitOnClose) {
		this.exitOnClose = exitOnClose;
		
		this.setTitle("生成建模用表");
		this.setSize(700, 550);
		
		try {
			initPanel();
			
			// Replaces the fixed title set above with the localized one; any setup error is shown
			// rather than thrown.
			setTitle(IdeMessage.get().getMessage("dialogcreatemtx.title"));
			IDEUtils.initDialog(this, panel.jBOK, panel.jBCancel);
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}
	
	/**
	 * 初始化界面
	 */
	private void initPanel() {
		String dataPath = null;
		try {
			// If the configuration can't be loaded, dataPath stays null and the panel is still
			// created.
			DMServerConfig config = ConfigUtil.load(false);
			if (config != null) {
				dataPath = IDEUtils.getAbsolutePath(config.getDataPath()); // relative to start.home, as ConfigUtil.setConfig takes it
			}
		} catch (Exception ex) {		
		}
		panel = new PanelMtxGenerator(this, MINING.dsModel, dataPath){
			private static final long serialVersionUID = 1L;

			public void closeWindow() {
				closeFrame();
			}
		};
		
		//设置ICON
		Image image = IDEUtils.getLogoImage();
		if(image!=null)
			setIconImage(image);
		
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// The window stays open when stopThread returns false.
				if(panel.stopThread()){
					closeFrame();
				}
			}

			public void windowOpened(WindowEvent e) {
				panel.windowOpened();
			}
		});
	}
	
	/**
	 * 关闭窗口
	 */
	public void closeFrame() {
		dispose();
		if(exitOnClose){
			System.exit(0);
		}
	}

	/**程序入口
	 * @param args
	 */
	public static void main(String[] args) {
		//Set Look AndFeel
		try {
			// The look and feel is set before any component is built, so the window uses the
			// system style; failures are ignored and loading goes on.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
		
		try {
			ConfigUtil.load();
		} catch (Exception e) {
			DMUtils.error(e);
		}
		
		MtxGenerator dcm = new MtxGenerator(true);
		dcm.setVisible(true);
	}
}
