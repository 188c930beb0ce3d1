// Stand-in for the engine's com.quatafen.app.common.Segment: only the members this project calls.
package com.quatafen.app.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.quatafen.common.ArgumentTokenizer;

/**
 * "key=value;key2=value2" as key/value pairs in text order. The separator ';' counts only outside
 * quotes and brackets; keys and values are trimmed; an item without '=' has an empty value.
 */
public class Segment {
	private final Map<String, String> map = new LinkedHashMap<String, String>();

	public Segment(String text) {
		ArgumentTokenizer at = new ArgumentTokenizer(text, ';');
		while (at.hasNext()) {
			String item = at.next();
			int eq = item.indexOf('=');
			String key = (eq < 0 ? item : item.substring(0, eq)).trim();
			if (key.length() > 0) map.put(key, eq < 0 ? "" : item.substring(eq + 1).trim());
		}
	}

	public String get(String key) {
		return map.get(key);
	}

	public Set<String> keySet() {
		return map.keySet();
	}
}
