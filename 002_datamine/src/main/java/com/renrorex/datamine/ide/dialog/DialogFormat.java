/*
 * Places a PanelFormat in the centre of a titled RQDialog and passes format strings to and from
 * that panel. The panel's formatSelected override calls the dialog's OK handler with a null event,
 * so choosing a format confirms the dialog at once.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.control.PanelFormat;
import com.renrorex.datamine.resources.IdeMessage;

public class DialogFormat extends RQDialog {
	private static final long serialVersionUID = 1L;
	private PanelFormat panelFormat = new PanelFormat() {
		private static final long serialVersionUID = 1L;

		public void formatSelected() {
			DialogFormat.this.jBOK_actionPerformed(null);
		}
	};

	public DialogFormat() {
		super(IdeMessage.get().getMessage("dialogformat.title"), 450, 300);
		this.panelCenter.add(this.panelFormat, "Center");
		resetScaledSize();
	}

	public void setFormat(String format) {
		this.panelFormat.setFormat(format);
	}

	public String getFormat() {
		return this.panelFormat.getFormat();
	}
}
