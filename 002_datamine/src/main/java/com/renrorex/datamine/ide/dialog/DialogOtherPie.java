/*
 * Shows a pie chart for a single field in a dialog. The base dialog's center and south panels are
 * replaced by a PanelClassPie that is filled from that field.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.graph.PanelClassPie;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;

/**
 * 其他分类对话框
 *
 */
public class DialogOtherPie extends RQDialog {
	private static final long serialVersionUID = 1L;
	private PanelClassPie panelPie;

	/**
	 * constructor
	 */
	public DialogOtherPie(DMField field) {
		super("其他分类", 500, 450);
		initPie(field);
		setTitle(IdeMessage.get().getMessage("dialogotherpie.title"));
		this.resetScaledSize();
	}
	
	private void initPie(DMField field){
		// Removing the inherited panels leaves the pie panel as the only content in the center.
		super.remove(panelCenter);
		super.remove(panelSouth);
		panelPie = new PanelClassPie(this);
		// The chart is filled with the field's data before the panel is added to the dialog.
		panelPie.refresh(field);
		this.add(panelPie, BorderLayout.CENTER);
	}
}
