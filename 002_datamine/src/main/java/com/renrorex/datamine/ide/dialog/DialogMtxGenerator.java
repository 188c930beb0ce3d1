/*
 * Hosts a PanelMtxGenerator as the whole content of a dialog, given a data source model and a data
 * path. The panel's closeWindow is overridden to dispose this dialog. When the user closes the
 * window, the panel's stopThread is asked first, and the dialog closes only if it returns true. On
 * opening, the dialog becomes resizable and the panel is told through windowOpened.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.PanelMtxGenerator;
import com.renrorex.datamine.ide.control.base.DataSourceListModel;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * 生成建模用表对话框
 *
 */
public class DialogMtxGenerator extends RQDialog{
	private static final long serialVersionUID = 1L;
	private PanelMtxGenerator panelGenerator;

	public DialogMtxGenerator(DataSourceListModel dsModel, String dataPath) {
		this(MINING.getInstance(), dsModel, dataPath);
	}

	public DialogMtxGenerator(JFrame parent, DataSourceListModel dsModel, String dataPath) {
		// This fixed title is replaced by the localized one a few lines below.
		super(parent, "生成建模用表", true);
		this.setSize(700, 635);
		try {
			// The anonymous subclass lets the panel close its host dialog through closeWindow.
			panelGenerator = new PanelMtxGenerator(this, dsModel, dataPath) {
				private static final long serialVersionUID = 1L;
				public void closeWindow() {
					DialogMtxGenerator.this.closeDialog();
				}
			};
			initLayout();
			setTitle(IdeMessage.get().getMessage("dialogcreatemtx.title"));
			resetScaledSize();
			// The panel's own OK and Cancel buttons are passed here, so the panel has to be built
			// before this call.
			IDEUtils.initDialog(this, panelGenerator.jBOK, panelGenerator.jBCancel);
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}
	
	private void initLayout(){
		Image image = IDEUtils.getLogoImage();
		if(image!=null)this.setIconImage(image);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelGenerator, BorderLayout.CENTER);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// When stopThread returns false, the window stays open.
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
	
	private PanelMtxGenerator getPanel(){
		return panelGenerator;
	}
}
