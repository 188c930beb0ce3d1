/*
 * Shows an expiration notice in a modal dialog, with an OK button and a checkbox for turning the
 * notice off. The message text is turned into HTML so its line breaks show in the label. After the
 * dialog closes, the caller reads noticeExpiration to decide whether to show the notice again.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.common.MessageManager;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.renrorex.datamine.ide.IDEUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * 到期提醒对话框
 *
 */
public class DialogNoticeExpiration extends JDialog {
	private static final long serialVersionUID = 1L;
	private JCheckBox chkNotice = new JCheckBox(IdeCommonMessage.get().getMessage("dialognoticeexpiration.notnotice"));
	private JButton btnOK = new JButton();
	
	public DialogNoticeExpiration(Frame parent, String message, Image iconImg){
		// The title "提示" is a placeholder that initTexts replaces with the localized title.
		super(parent,  "提示", true);
		if(iconImg!=null)this.setIconImage(iconImg);
		initLayout(message);
		this.setSize(450, 130);
		IDEUtils.setDialogDefaultButton(this, btnOK, btnOK);
		IDEUtils.centerWindow(this);
		initTexts();
	}
	
	private void initTexts() {
		MessageManager mm = IdeCommonMessage.get();  
		this.setTitle(mm.getMessage("dialognoticeexpiration.title"));
		btnOK.setText(mm.getMessage("button.ok"));
	}
	
	private void initLayout(String message){
		// CRLF pairs are handled before bare LF; in the other order, "a\r\nb" would become
		// "a\r<br>b".
		message = message.replaceAll("\r\n", "<br>");
		message = message.replaceAll("\n", "<br>");
		// The html wrapper makes JLabel render the <br> tags as line breaks. Any other markup in
		// the message is rendered as well.
		message = "<html>"+message+"</html>";
		this.getContentPane().setLayout(new BorderLayout());
		JPanel panelCenter = new JPanel(new BorderLayout());
		JLabel jLMessage = new JLabel(message);
		jLMessage.setHorizontalAlignment(SwingConstants.CENTER);
		panelCenter.add(jLMessage,BorderLayout.CENTER);
		JPanel panelSouth = new JPanel(new GridBagLayout());
		panelSouth.add(chkNotice, IDEUtils.getGBC(0, 0));
		panelSouth.add(new JPanel(), IDEUtils.getGBC(0, 1, true));
		panelSouth.add(btnOK, IDEUtils.getGBC(0, 2));
		this.getContentPane().add(panelCenter, BorderLayout.CENTER);
		this.getContentPane().add(panelSouth, BorderLayout.SOUTH);
		
		btnOK.setMnemonic('O');
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeDialog();
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				closeDialog();
			}
		});
		
		// The checkbox starts cleared, so noticeExpiration returns true unless the user ticks it.
		chkNotice.setSelected(false);
	}
	
	public boolean noticeExpiration(){
		// A true result means the user still wants to be notified.
		return !chkNotice.isSelected();
	}
	
	private void closeDialog(){
		this.dispose();
	}
}
