package com.renrorex.datamine.ide.control.base;

import javax.swing.JFileChooser;
import javax.swing.plaf.basic.BasicDirectoryModel;

public class FileChooserUICN extends FileChooserUI {
	/**
	 * Creates a new instance of FileChooserUICN
	 * 
	 * @param b
	 */
	public FileChooserUICN(final JFileChooser b) {
		super(b);
	}

	/**
	 * Uses the own directory model instead of the default one.
	 */
	protected void createModel() {
		model = new FileChooserDirectoryModel(
				getFileChooser());
	}

	/**
	 * Returns the FileChooserDirectoryModel built by createModel, or null if that has not run yet.
	 */
	public BasicDirectoryModel getModel() {
		return model;
	}

	private BasicDirectoryModel model = null;

}
