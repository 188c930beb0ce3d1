/*
 * Places a PanelDateFormat in the centre of a titled RQDialog and passes format strings to and
 * from that panel. The panel's formatSelected override calls the dialog's OK handler with a null
 * event, so choosing a format confirms the dialog at once.
 */
package com.renrorex.datamine.ide.dialog;

import com.renrorex.datamine.ide.control.PanelDateFormat;
import com.renrorex.datamine.resources.IdeMessage;

public class DialogDateFormat extends RQDialog {
	private static final long serialVersionUID = 1L;
	private PanelDateFormat panelDateFormat = new PanelDateFormat() {
		private static final long serialVersionUID = 1L;

		public void formatSelected() {
			DialogDateFormat.this.jBOK_actionPerformed(null);
		}
	};

	public DialogDateFormat() {
		super(IdeMessage.get().getMessage("dialogdateformat.title"), 450, 300);
		this.panelCenter.add(this.panelDateFormat, "Center");
		resetScaledSize();
	}

	public void setFormat(String format) {
		this.panelDateFormat.setFormat(format);
	}

	public String getFormat() {
		return this.panelDateFormat.getFormat();
	}
}
