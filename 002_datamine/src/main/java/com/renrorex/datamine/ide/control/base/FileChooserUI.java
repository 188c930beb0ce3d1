package com.renrorex.datamine.ide.control.base;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * The Metal file chooser UI, built for one chooser, whatever look and feel is installed.
 * Subclasses replace its directory model through createModel and getModel. The choosers are
 * shown without their own buttons, so a file name typed into the name field becomes the
 * selected file as soon as it names an existing file.
 */
public class FileChooserUI extends MetalFileChooserUI {

	public FileChooserUI(JFileChooser filechooser) {
		super(filechooser);
	}

	public void installComponents(JFileChooser fc) {
		super.installComponents(fc);
		final JTextField nameField = findTextField(fc);
		if (nameField == null) {
			return;
		}
		nameField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				selectTypedFile(nameField.getText());
			}

			public void removeUpdate(DocumentEvent e) {
				selectTypedFile(nameField.getText());
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
	}

	private void selectTypedFile(String name) {
		final JFileChooser fc = getFileChooser();
		File f = new File(name.trim());
		if (!f.isAbsolute()) {
			f = new File(fc.getCurrentDirectory(), name.trim());
		}
		if (!f.isFile() || f.equals(fc.getSelectedFile())) {
			return;
		}
		final File typed = f;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fc.setSelectedFile(typed);
			}
		});
	}

	private static JTextField findTextField(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField) {
				return (JTextField) child;
			}
			if (child instanceof Container) {
				JTextField tf = findTextField((Container) child);
				if (tf != null) {
					return tf;
				}
			}
		}
		return null;
	}
}
