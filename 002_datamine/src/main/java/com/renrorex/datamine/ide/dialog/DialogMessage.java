/*
 * Shows a block of read-only, line-wrapped text in a dialog whose Cancel button is replaced by a
 * Copy button. setText fills the text area and selects all of it. Copy is routed through
 * DialogMessage_jBCopy_actionAdapter to jBCopy_actionPerformed, so by default the whole message
 * goes to the clipboard unless the user narrows the selection.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * 消息对话框
 *
 */
public class DialogMessage extends RQDialog {
	private static final long serialVersionUID = 1L;
	public RQButton jBCopy = new RQButton();
	public JTextArea editorPane = new JTextArea();

	/**
	 * void constructor
	 */
	public DialogMessage() {
		// The main application window becomes the owner.
		this(MINING.getInstance());
	}

	/**
	 * constructor
	 * 
	 * @param frame owner
	 */
	public DialogMessage(Frame frame) {
		super(frame);
		// Any setup failure is shown to the user instead of thrown, so the caller still gets a
		// dialog, possibly only partly built.
		try {
			editorPane.setEditable(false);
			initComponents();
			setTitle(IdeMessage.get().getMessage("dialogmessage.title"));
			resetScaledSize();
		} catch (Exception ex) {
			IDEUtils.showException(ex);
		}
	}

	/**
	 * set text
	 * 
	 * @param text Text contents
	 */
	public void setText(String text) {
		editorPane.setText(text);
		// Selecting everything here is what lets a plain Copy click take the full message.
		editorPane.selectAll();
	}

	/**
	 * get text
	 * 
	 * @return text contents
	 */
	public String getText() {
		return editorPane.getText();
	}

	private void initComponents() throws Exception {
		jBCopy.setMnemonic('C');
		jBCopy.setText(IdeMessage.get().getMessage("button.copy"));
		jBCopy.addActionListener(new DialogMessage_jBCopy_actionAdapter(this));
		panelCenter.add(new JScrollPane(editorPane), BorderLayout.CENTER);
		// Index 0 places Copy before the other buttons the base dialog puts in the south panel;
		// Cancel is then taken out.
		panelSouth.add(jBCopy, 0);
		panelSouth.remove(jBCancel);
		editorPane.setLineWrap(true);
	}

	void jBCopy_actionPerformed(ActionEvent evt) {
		// JTextArea.copy copies only the current selection, so Copy puts nothing on the clipboard
		// if the user has cleared the selection.
		editorPane.copy();
	}
}
