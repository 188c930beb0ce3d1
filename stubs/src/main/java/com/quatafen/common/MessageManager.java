// Stand-in for the engine's com.quatafen.common.MessageManager: only the members this project calls.
package com.quatafen.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Texts from a properties bundle; a key that is absent is returned as its own text. */
public class MessageManager {
	private ResourceBundle bundle;

	/** baseName as for ResourceBundle.getBundle, e.g. "com.quatafen.resources.engineMessage". */
	public MessageManager(String baseName) {
		try {
			bundle = ResourceBundle.getBundle(baseName);
		} catch (MissingResourceException e) {
			bundle = null;
		}
	}

	public String getMessage(String key) {
		if (bundle != null && key != null) {
			try {
				return bundle.getString(key);
			} catch (MissingResourceException e) {
			}
		}
		return key;
	}

	/** Replaces {0}, {1}, ... by the arguments (null shows as "null"). */
	public String getMessage(String key, Object... args) {
		String text = getMessage(key);
		if (text == null || args == null) return text;
		for (int i = 0; i < args.length; i++) {
			text = text.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return text;
	}
}
