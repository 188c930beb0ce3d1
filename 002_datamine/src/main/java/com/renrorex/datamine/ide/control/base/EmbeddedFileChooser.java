/*
 * A file chooser for embedding in a panel: control buttons are hidden by default, selection is
 * single and icons come from ImageFileView. Each supported type string becomes one file filter.
 */
package com.renrorex.datamine.ide.control.base;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.config.ConfigOptions;

import javax.swing.JFileChooser;
import javax.swing.plaf.ComponentUI;

public class EmbeddedFileChooser extends JFileChooser
{
	private static final long serialVersionUID = 1L;

    public EmbeddedFileChooser(String currentDirectoryPath) {
		this(currentDirectoryPath, null);
	}

	public EmbeddedFileChooser(String currentDirectoryPath, String[] suportTypes) {
		this(currentDirectoryPath, suportTypes, false);
	}

	public EmbeddedFileChooser(String currentDirectoryPath, String[] suportTypes, boolean showButtons) {
		super(currentDirectoryPath);
		this.setFont(ConfigOptions.getFont());
		setControlButtonsAreShown(showButtons);
		setFileView(new ImageFileView());
		setMultiSelectionEnabled(false);

		if (suportTypes != null) {
			// Each entry is a comma-separated extension list; for example, "xls,xlsx" becomes .xls
			// and .xlsx with the description "*.xls,*.xlsx". Entries are applied last to first, so
			// the first one ends up as the current filter.
			for (int j = suportTypes.length - 1; j >= 0; j--) {
				String type = suportTypes[j];
				String[] exts = type.split(",");
				StringBuffer desc = new StringBuffer();
				for (int i = 0; i < exts.length; i++) {
					exts[i] = ("." + exts[i]);
					if (desc.length() > 0)
						desc.append(",");
					desc.append("*" + exts[i]);
				}
				setFileFilter(IDEUtils.getFileFilter(exts, desc.toString()));
			}
		}
		// The font is applied again, recursively, once all child components exist.
		IDEUtils.recSetFont(this, ConfigOptions.getFont());
	}

	/**
	 * Whatever UI the look and feel supplies is replaced by FileChooserUICN.
	 */
	protected void setUI(final ComponentUI ui) {
		super.setUI(new FileChooserUICN(this));
	}
}
