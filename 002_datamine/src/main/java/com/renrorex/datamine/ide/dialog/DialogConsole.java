/*
 * Shows a caller-supplied text area as a read-only, white-on-black console in a non-modal dialog.
 * The constructor restyles the passed area and wraps it in a scroll pane that replaces everything
 * in the content pane. The clear handler and a right-click popup both empty the text. The copy
 * handler sends the selection to the clipboard, and the OK handler records option 0 and disposes
 * the dialog.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.ide.control.base.RQMenuItem;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class DialogConsole extends RQDialog {
	private static final long serialVersionUID = 1L;

	// Controls
	private JTextArea textArea=null;
	private RQButton copyButton=new RQButton();
	private RQButton clearButton=new RQButton();

	/**
	 * The text area is held by reference rather than copied, so text the caller appends to it
	 * later still appears here; any setup exception is shown to the user.
	 */
	public DialogConsole(JTextArea jTA) {
		super(IdeMessage.get().getMessage("dialogconsole.title"), 800, 600);
		this.textArea = jTA;
		try {
			initComponents();
			IDEUtils.setDialogDefaultButton(this, jBOK, jBOK);
			// Non-modal so the rest of the IDE stays usable while the console is open.
			this.setModal(false);
		} catch (Exception ex) {
			// 执行程序出现异常
			IDEUtils.showException(ex);
		}
	}

	/**
	 * Get option
	 * 
	 * @return
	 */
	@Override
	public int getOption() {
		return m_option;
	}

	private void initComponents() throws Exception {
		copyButton.setMnemonic('C');
		copyButton.setText(IdeMessage.get().getMessage("button.copy"));
		copyButton
				.addActionListener(new DialogConsole_jBCopy_actionAdapter(this));

		clearButton.setMnemonic('R');
		clearButton.setText(IdeMessage.get().getMessage("dialogconsole.clear"));
		clearButton.setVerticalAlignment(RQButton.CENTER);
		clearButton
				.addActionListener(new DialogConsole_jBClean_actionAdapter(this));

		textArea.setBackground(Color.black);
		textArea.setForeground(Color.white);
		textArea.setEditable(false);

		// Drops whatever the superclass placed in the content pane, leaving the scroll pane as its
		// only child.
		super.getContentPane().removeAll();

		JScrollPane jsp = new JScrollPane(textArea);
		super.getContentPane().add(jsp,BorderLayout.CENTER);
		// Right-click popup menu for clearing the console
		MouseListener ml=new MouseAdapter(){
			@Override
			public void mouseReleased(MouseEvent e) {
				// Only a single release of the right button (BUTTON3) opens the menu; a fresh menu
				// and item are built on each such click.
				if(e.getButton()==MouseEvent.BUTTON3 && e.getClickCount()==1){
					JPopupMenu pm=new JPopupMenu();
					RQMenuItem mi=new RQMenuItem();
					mi.setText(IdeMessage.get().getMessage("dialogconsole.pmclear"));
					mi.addActionListener(new ActionListener(){
						public void actionPerformed(ActionEvent e){
							textArea.setText(null);
						}
					});
				
					pm.add(mi);
					
					pm.show(e.getComponent(),e.getX(),e.getY());
				}
			}
		};
		textArea.addMouseListener(ml);
		// The same listener is registered on the scroll pane as well, so a right click on either
		// component opens the menu.
		jsp.addMouseListener(ml);
	}

	/**
	 * Choose "OK"
	 */
	@Override
	void jBOK_actionPerformed(ActionEvent e) {
		m_option = 0;
		this.dispose();
	}

	/**
	 * Copy
	 * 
	 * @param e
	 */
	void jBCopy_actionPerformed(ActionEvent e) {
		// JTextArea.copy takes only the selected text, so nothing is copied when there is no
		// selection.
		this.textArea.copy();
	}

	/**
	 * Clear
	 * 
	 * @param e
	 */
	void jBClean_actionPerformed(ActionEvent e) {
		this.textArea.setText("");
	}
}
