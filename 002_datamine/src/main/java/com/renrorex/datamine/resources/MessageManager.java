package com.renrorex.datamine.resources;

/**
 * Texts of the workbench's own bundles; getMessage(key, args...) as in the engine's class.
 */
public class MessageManager extends com.quatafen.common.MessageManager {
	/** baseName as for ResourceBundle.getBundle, e.g. "com.renrorex.datamine.resources.ideMessage". */
	public MessageManager(String baseName) {
		super(baseName);
	}
}
