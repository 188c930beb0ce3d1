// Stand-in for the engine's com.quatafen.app.common.Section: only the members this project calls.
package com.quatafen.app.common;

import java.util.ArrayList;
import java.util.List;

import com.quatafen.common.ArgumentTokenizer;

/** Text split on a separator outside quotes and brackets, as ArgumentTokenizer splits it. */
public class Section {
	private final List<String> parts = new ArrayList<String>();

	public Section(String text, char sep) {
		ArgumentTokenizer at = new ArgumentTokenizer(text, sep);
		while (at.hasNext()) {
			parts.add(at.next());
		}
	}

	public String[] toStringArray() {
		return parts.toArray(new String[parts.size()]);
	}
}
