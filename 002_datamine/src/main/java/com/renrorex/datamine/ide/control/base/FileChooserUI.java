package com.renrorex.datamine.ide.control.base;

import javax.swing.JFileChooser;
import javax.swing.plaf.metal.MetalFileChooserUI;

/**
 * The Metal file chooser UI, built for one chooser, whatever look and feel is installed.
 * Subclasses replace its directory model through createModel and getModel.
 */
public class FileChooserUI extends MetalFileChooserUI {

	public FileChooserUI(JFileChooser filechooser) {
		super(filechooser);
	}
}
