/*
 * Hosts a PanelMtxGeneratorServer as the whole content of a dialog owned by the main window.
 * initLayout builds the panel, with closeWindow routed to dispose the dialog. Closing the window
 * asks the panel to stopThread first, and opening the window makes the dialog resizable and
 * notifies the panel.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.PanelMtxGeneratorServer;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class DialogMtxGeneratorServer extends RQDialog{

	private static final long serialVersionUID = 1L;
	private PanelMtxGeneratorServer panelGenerator;

	public DialogMtxGeneratorServer() {
		super(MINING.getInstance(), "生成建模用表", true);
		this.setSize(700, 600);
		try {
			initLayout();
			setTitle(IdeMessage.get().getMessage("dialogcreatemtx.title"));
			resetScaledSize();
			// This uses panelGenerator, which only exists after initLayout has run.
			IDEUtils.initDialog(this, panelGenerator.jBOK, panelGenerator.jBCancel);
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}
	
	private void initLayout(){
		// Overriding closeWindow lets the panel dispose this dialog.
		panelGenerator = new PanelMtxGeneratorServer(this){
			private static final long serialVersionUID = 1L;
			
			public void closeWindow() {
				DialogMtxGeneratorServer.this.closeDialog();
			}
		};
		Image image = IDEUtils.getLogoImage();
		if(image!=null)this.setIconImage(image);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelGenerator, BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// The dialog is disposed only when the panel reports that its thread was stopped.
				if (getPanel().stopThread())
					closeDialog();
			}
			public void windowOpened(WindowEvent e) {
				setResizable(true);
				getPanel().windowOpened();
			}
		});
	}

	public void closeDialog() {
		this.dispose();
	}
	
	private PanelMtxGeneratorServer getPanel(){
		return panelGenerator;
	}
}
