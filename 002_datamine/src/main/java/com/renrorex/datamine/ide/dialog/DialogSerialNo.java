/*
 * Dialog for entering a serial number: a text field and a Set button, plus an optional "no prompt"
 * checkbox and relabeled Cancel button, and in edit mode rows for the expiry and service dates.
 * okAction passes the text to the overridable updateSerialNo hook and confirms success. Outside
 * edit mode it then closes; in edit mode it stays open and refreshes the dates. A failure shows
 * the exception message in a red label instead. Only the Frame constructor with all arguments
 * records showPrompt, which initLayout needs, so the Dialog-parent constructors leave it false.
 */
package com.renrorex.datamine.ide.dialog;

import com.quatafen.ide.common.GM;
import com.quatafen.ide.common.resources.IdeCommonMessage;
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.ide.control.base.RQLabel;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.sql.Date;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class DialogSerialNo extends RQDialog {
	private static final long serialVersionUID = 1L;

	private boolean editMode = false;
	private boolean showPrompt = false;

	/**
	 * These sizes are only initial; initLayout resizes using getDialogWidth and getDialogHeight.
	 */
	private static final int WIDTH = 500;
	private static final int HEIGHT = 150;

	public DialogSerialNo(Frame parent, String message, Image image) {
		this(parent, message, image, false);
	}

	public DialogSerialNo(Frame parent, String message, Image image,
			boolean isEdit) {
		this(parent, message, image, isEdit, false);
	}

	public DialogSerialNo(Frame parent, String message, Image image,
			boolean isEdit, boolean showPrompt) {
		super(parent, IdeMessage.get().getMessage("dialogserialno.title"),
				WIDTH, HEIGHT);
		try {
			// Must be set before initLayout, which uses it to decide whether to add the checkbox
			// and Cancel button and how tall the window is.
			this.showPrompt = showPrompt;
			if (image != null) {
				this.setIconImage(image);
			}
			initLayout(message, isEdit);
			IDEUtils.centerWindow(this);
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	public DialogSerialNo(Dialog parent, String message, Image image) {
		this(parent, message, image, false);
	}

	public DialogSerialNo(Dialog parent, String message, Image image,
			boolean isEdit) {
		super(parent, IdeMessage.get().getMessage("dialogserialno.title"),
				WIDTH, HEIGHT);
		try {
			editMode = isEdit;
			if (image != null) {
				this.setIconImage(image);
			}
			initLayout(message, isEdit);
			IDEUtils.centerWindow(this);
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
	}

	public void setSerialNo(String sn) {
		fieldSerialNo.setText(sn);
	}

	public String getSerialNo() {
		return fieldSerialNo.getText();
	}

	public boolean isSNPrompt() {
		return !checkNoPrompt.isSelected();
	}

	/**
	 * The window is 480 wide for Chinese and 530 for other languages.
	 */
	private int getDialogWidth() {
		if (GM.isChineseLanguage()) {
			return 480;
		} else {
			return 530;
		}
	}

	/**
	 * The window is 20 pixels taller when the prompt row is shown.
	 */
	private int getDialogHeight() {
		if (showPrompt) {
			return 155;
		} else {
			return 135;
		}
	}

	@Override
	protected boolean okAction(ActionEvent e) {
		String serialNo = fieldSerialNo.getText();
		try {
			// If this throws, the exception message goes to the red label and the dialog stays
			// open.
			updateSerialNo(serialNo);
			// Clears any earlier error, using the same one-space text initLayout uses for a null
			// message.
			labelMessage.setText(" ");
			JOptionPane.showMessageDialog(this,
					IdeMessage.get().getMessage("dialogserialno.setsn"));
			// Outside edit mode, success closes the dialog. In edit mode it returns false so the
			// refreshed dates stay visible.
			if (!editMode) {
				return true;
			}
			updateExpiryInfo();
			return false;
		} catch (Exception ex) {
			setMessage(ex.getMessage());
			// Hides the date rows so stale dates are not shown next to the error.
			if (editMode) {
				labelExpDate.setVisible(false);
				labelExpDateValue.setVisible(false);
				labelServiceDate.setVisible(false);
				labelServiceDateValue.setVisible(false);
			}
		}
		return false;
	}

	/**
	 * Protected so subclasses can supply a different update while keeping the dialog flow.
	 */
	protected void updateSerialNo(String serialNo) throws Exception {
		IDEUtils.updateSerialNo(serialNo);
	}

	private void setMessage(String message) {
		// Multi-line text is turned into HTML so the label wraps it. For example, "a\nb" becomes
		// "<html>a<br>b</html>". Single-line and null messages pass through unchanged.
		if (message != null && message.indexOf("\n") > -1) {
			// "\r\n" is replaced first so no lone "\r" is left before a "<br>".
			message = message.replaceAll("\r\n", "<br>");
			message = message.replaceAll("\n", "<br>");
			message = "<html>" + message + "</html>";
		}
		labelMessage.setText(message);
	}

	private void initLayout(String message, boolean isEdit) {
		editMode = isEdit;
		if (message == null) {
			message = " ";
		}
		labelMessage.setHorizontalAlignment(SwingConstants.CENTER);
		labelMessage.setForeground(Color.RED);

		jBOK.setText(IdeMessage.get().getMessage("dialogserialno.buttonset"));
		jBOK.setMnemonic('S');
		setMessage(message);
		// The bottom panel is dropped, and the OK and Cancel buttons are placed in the centre grid
		// instead.
		getContentPane().remove(panelSouth);
		panelCenter.setLayout(new GridBagLayout());

		panelCenter.add(new JLabel(
				IdeCommonMessage.get().getMessage("dialogserialno.title")),
				GM.getGBC(0, 0, false, false, 10, 8));
		panelCenter.add(fieldSerialNo, GM.getGBC(0, 1, true, false, 0));
		panelCenter.add(jBOK, GM.getGBC(0, 2, false, false, 8));

		// Cancel is relabeled, and it is added only when the prompt row is shown.
		jBCancel.setText(IdeMessage.get().getMessage("button.usefree"));
		jBCancel.setMnemonic('F');
		if (showPrompt) {
			panelCenter.add(checkNoPrompt, GM.getGBC(1, 0));
			panelCenter.add(jBCancel, GM.getGBC(1, 2));
		}

		if (isEdit) {
			panelCenter.add(labelExpDate, GM.getGBC(2, 0, false, false, 13));
			panelCenter.add(labelExpDateValue, GM.getGBC(2, 1, true));
			panelCenter.add(labelServiceDate, GM.getGBC(3, 0, false, false, 13));
			panelCenter.add(labelServiceDateValue, GM.getGBC(3, 1, true));
			updateExpiryInfo();
		}

		// The message spans all three columns in row 5 and takes the extra space in both
		// directions.
		GridBagConstraints gbc = GM.getGBC(5, 0, true, true, 0, 0);
		gbc.gridwidth = 3;
		labelMessage.setVerticalAlignment(SwingConstants.TOP);
		panelCenter.add(labelMessage, gbc);

		// The checkbox shows the opposite of the saved prompt setting, matching isSNPrompt.
		checkNoPrompt.setSelected(!ConfigOptions.bSNPrompt.booleanValue());

		setSize(getDialogWidth(), getDialogHeight());
	}

	private void updateExpiryInfo() {
		// A positive expiration is formatted as a yyyy-MM-dd date; zero or below shows the
		// "forever" text.
		long expTime = DMUtils.getExpiration();
		String expDate;
		if (expTime > 0) {
			if (expTime == 0) {
				expDate = "";
			} else {
				expDate = Variant.format(new Date(expTime), "yyyy-MM-dd");
			}
		} else {
			expDate = IdeMessage.get().getMessage("dialogabout.expforever");
		}
		// For sale licenses the expiry always reads "forever" and the date goes to the service
		// row. Otherwise both rows show the same text.
		if (DMUtils.isSale()) {
			labelExpDateValue.setText(IdeMessage.get().getMessage(
					"dialogabout.expforever"));
			labelServiceDateValue.setText(expDate);
		} else {
			labelExpDateValue.setText(expDate);
			labelServiceDateValue.setText(expDate);
		}

		// The expiry row is hidden for free licenses. The service row is shown only for sale or
		// subscription licenses.
		boolean expVisible = !DMUtils.isFree();
		labelExpDate.setVisible(expVisible);
		labelExpDateValue.setVisible(expVisible);

		boolean serviceVisible = DMUtils.isSale() || DMUtils.isSubs();
		labelServiceDate.setVisible(serviceVisible);
		labelServiceDateValue.setVisible(serviceVisible);
	}

	private RQLabel labelMessage = new RQLabel();
	private JTextField fieldSerialNo = new JTextField();

	private RQLabel labelExpDate = new RQLabel(
			IdeMessage.get().getMessage("dialogabout.expdate"));
	private RQLabel labelExpDateValue = new RQLabel();
	private RQLabel labelServiceDate = new RQLabel(
			IdeMessage.get().getMessage("dialogabout.servicedate"));
	private RQLabel labelServiceDateValue = new RQLabel();
	private JCheckBox checkNoPrompt = new JCheckBox(
			IdeMessage.get().getMessage("dialogserialno.noprompt"));

}
