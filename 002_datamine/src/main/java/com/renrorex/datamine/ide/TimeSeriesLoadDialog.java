/*
 * Progress dialog whose execute step reads a time-series config from the given path into the
 * owner's pendingModelConfig, which openSheetFile casts to TimeSeriesConfig after the modal dialog
 * closes. A read failure is shown and the field is not assigned.
 */
package com.renrorex.datamine.ide;

import com.renrorex.datamine.ide.dialog.DialogProgress;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.IdeMessage;

class TimeSeriesLoadDialog extends DialogProgress {
	
	private static final long serialVersionUID = 1L;
	
	final MINING owner;
	
	private final String modelPath;
	
	
	TimeSeriesLoadDialog(MINING owner, boolean modal, String title, String modelPath) {
		super(modal, title);
		this.owner = owner;
		this.modelPath = modelPath;
	}
	

	@Override
	public void execute() throws Exception {
		DMUtils.info(IdeMessage.get().getMessage("mining.loadmodeling"));
		
		try {
			owner.pendingModelConfig = DMUtils.readTimeSeriesConfig(modelPath);
		} catch (Exception e) {
			IDEUtils.showException(e);
		}
		
	}

}
