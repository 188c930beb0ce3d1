/*
 * A file view that supplies only icons. Returning null from the name, description, type and
 * traversable methods lets the chooser's UI use its defaults. getIcon picks an icon for
 * directories or by case-insensitive file extension.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.IDEUtils;

import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.filechooser.FileView;

public class ImageFileView extends FileView {
	public String getName(File f) {
		return null;
	}

	public String getDescription(File f) {
		return null;
	}

	public Boolean isTraversable(File f) {
		return null;
	}

	public String getTypeDescription(File f) {
		return null;
	}

	public Icon getIcon(File f) {
		Icon icon = null;

		if (f.isDirectory()) {
			icon = folderIcon;
		} else {
			String name = f.getName();
			// Files start with the generic icon, which stays when the name is null or the
			// extension is unmatched.
			icon = fileIcon;
			if (name != null) {
				// .csv and .txt share the text icon, and .xls and .xlsx share the spreadsheet
				// icon.
				if (name.toLowerCase().endsWith(".csv") || name.toLowerCase().endsWith(".txt"))
					icon = txtIcon;
				else if (name.toLowerCase().endsWith(".xls") || name.toLowerCase().endsWith(".xlsx"))
					icon = excelIcon;
				else if (name.toLowerCase().endsWith(".mcf"))
					icon = modelingIcon;
				else if (name.toLowerCase().endsWith(".pcf"))
					icon = predictIcon;
			}
		}

		return icon;
	}
	
	/**
	 * Icons load once per class from classpath resources and are shared by every instance.
	 */
	private static final ImageIcon folderIcon = IDEUtils.getImageIcon(
			"/com/renrorex/datamine/ide/img/folder.png", false);
	private static final ImageIcon fileIcon = IDEUtils
			.getImageIcon("/com/renrorex/datamine/ide/img/file.png", false);
	private static final ImageIcon txtIcon = IDEUtils
			.getImageIcon("/com/renrorex/datamine/ide/img/filetxt.gif", false);
	private static final ImageIcon excelIcon = IDEUtils
			.getImageIcon( "/com/renrorex/datamine/ide/img/fileexcel.gif", false);
	private static final ImageIcon modelingIcon = IDEUtils
			.getImageIcon("/com/renrorex/datamine/ide/img/m_modeling.png", false);
	private static final ImageIcon predictIcon = IDEUtils
			.getImageIcon("/com/renrorex/datamine/ide/img/m_predict.png", false);
}
