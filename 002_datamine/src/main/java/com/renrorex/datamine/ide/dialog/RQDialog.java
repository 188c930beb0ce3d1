package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.ide.control.base.RQButton;
import com.renrorex.datamine.resources.IdeMessage;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Method;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Base of the IDE's modal dialogs: a center panel for the content and a south panel with OK and
 * Cancel. OK calls okAction and closes with OK_OPTION when it returns true; Cancel and Esc call
 * cancelAction, which closes with CANCEL_OPTION. Closing the window closes with CLOSED_OPTION
 * (-1), unless the subclass handles windowClosing in a listener of its own.
 */
public class RQDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private static final int DEFAULT_WIDTH = 400;
	private static final int DEFAULT_HEIGHT = 300;

	protected JPanel panelCenter = new JPanel(new BorderLayout());
	protected JPanel panelSouth = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	protected RQButton jBOK = new RQButton();
	protected RQButton jBCancel = new RQButton();
	/** How the dialog was closed: a JOptionPane option, -1 until it is closed by a button. */
	protected int m_option = JOptionPane.CLOSED_OPTION;

	private final WindowAdapter windowHandler = new WindowAdapter() {
		public void windowOpened(WindowEvent e) {
			dialogOpened();
		}

		public void windowClosing(WindowEvent e) {
			if (!isClosingHandled()) {
				closeDialog(JOptionPane.CLOSED_OPTION);
			}
		}
	};

	public RQDialog() {
		this("");
	}

	public RQDialog(String title) {
		this(MINING.getInstance(), title, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	public RQDialog(String title, int width, int height) {
		this(MINING.getInstance(), title, width, height);
	}

	public RQDialog(Frame owner) {
		this(owner, "", DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	public RQDialog(Frame owner, String title, int width, int height) {
		super(owner, title, true);
		initDialog(width, height);
	}

	public RQDialog(Dialog owner, String title) {
		this(owner, title, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	public RQDialog(Dialog owner, String title, int width, int height) {
		super(owner, title, true);
		initDialog(width, height);
	}

	/**
	 * A bare dialog: no center and button panels and no key bindings, for subclasses that fill
	 * the content pane and bind the keys themselves. Opening and closing work as in the others.
	 */
	public RQDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		initWindow();
	}

	private void initWindow() {
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(windowHandler);
	}

	private void initDialog(int width, int height) {
		initWindow();
		jBOK.setText(IdeMessage.get().getMessage("button.ok"));
		jBOK.setMnemonic('O');
		jBOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				jBOK_actionPerformed(e);
			}
		});
		jBCancel.setText(IdeMessage.get().getMessage("button.cancel"));
		jBCancel.setMnemonic('C');
		jBCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelAction();
			}
		});
		panelSouth.add(jBOK);
		panelSouth.add(jBCancel);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panelCenter, BorderLayout.CENTER);
		getContentPane().add(panelSouth, BorderLayout.SOUTH);
		// Enter presses OK and Esc presses Cancel.
		IDEUtils.setDialogDefaultButton(this, jBOK, jBCancel);
		setSize(width, height);
		IDEUtils.centerWindow(this);
	}

	/**
	 * True when another window listener of the program (not one that Swing adds itself) overrides
	 * windowClosing; that listener then decides whether the dialog closes.
	 */
	private boolean isClosingHandled() {
		for (WindowListener wl : getWindowListeners()) {
			if (wl == windowHandler || wl.getClass().getClassLoader() == null) {
				continue;
			}
			try {
				Method m = wl.getClass().getMethod("windowClosing", WindowEvent.class);
				if (m.getDeclaringClass() != WindowAdapter.class) {
					return true;
				}
			} catch (NoSuchMethodException e) {
			}
		}
		return false;
	}

	/**
	 * Called once when the window has opened.
	 */
	protected void dialogOpened() {
	}

	/**
	 * Checks and applies the input when OK is pressed. False keeps the dialog open.
	 */
	protected boolean okAction(ActionEvent e) {
		return true;
	}

	protected void cancelAction() {
		closeDialog(JOptionPane.CANCEL_OPTION);
	}

	void jBOK_actionPerformed(ActionEvent e) {
		if (okAction(e)) {
			closeDialog(JOptionPane.OK_OPTION);
		}
	}

	protected void closeDialog(int option) {
		m_option = option;
		dispose();
	}

	/**
	 * JOptionPane.OK_OPTION after OK, CANCEL_OPTION after Cancel, CLOSED_OPTION (-1) otherwise.
	 */
	public int getOption() {
		return m_option;
	}

	protected void resetScaledSize() {
		resetScaledSize(true, true);
	}

	/**
	 * Scales the current width and/or height by the display scale (at most the screen's usable
	 * size) and centers the dialog again.
	 */
	protected void resetScaledSize(boolean scaleWidth, boolean scaleHeight) {
		int width = getWidth();
		int height = getHeight();
		if (scaleWidth) {
			width = IDEUtils.getScaledSize(width);
		}
		if (scaleHeight) {
			height = IDEUtils.getScaledSize(height);
		}
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		setSize(Math.min(width, screen.width), Math.min(height, screen.height));
		IDEUtils.centerWindow(this);
	}
}
