// Stand-in for the engine's com.quatafen.common.StringUtils: only the members this project calls.
package com.quatafen.common;

public class StringUtils {
	/** True for a String that holds something other than whitespace. */
	public static boolean isValidString(Object o) {
		return o instanceof String && ((String) o).trim().length() > 0;
	}
}
