// Stand-in for the engine's com.quatafen.common.Escape: only the members this project calls.
package com.quatafen.common;

/**
 * Quoting for expression text. Double quotes make a string literal, single quotes a field name;
 * inside either, backslash escapes \\ \" \' \t \r \n.
 */
public class Escape {
	public static String addEscAndQuote(String s) {
		return addEscAndQuote(s, true);
	}

	/** doubleQuote true gives a "string literal", false a 'field name'. */
	public static String addEscAndQuote(String s, boolean doubleQuote) {
		if (s == null) return null;
		char q = doubleQuote ? '"' : '\'';
		StringBuilder sb = new StringBuilder(s.length() + 2);
		sb.append(q);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\t': sb.append("\\t"); break;
			case '\r': sb.append("\\r"); break;
			case '\n': sb.append("\\n"); break;
			default:
				if (c == q) sb.append('\\');
				sb.append(c);
			}
		}
		return sb.append(q).toString();
	}

	/** Strips matching outer quotes and undoes the escapes; other text is returned unchanged. */
	public static String removeEscAndQuote(String s) {
		if (s == null || s.length() < 2) return s;
		char q = s.charAt(0);
		if ((q != '"' && q != '\'') || s.charAt(s.length() - 1) != q) return s;
		StringBuilder sb = new StringBuilder(s.length());
		int end = s.length() - 1;
		for (int i = 1; i < end; i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < end) {
				c = s.charAt(++i);
				if (c == 't') c = '\t';
				else if (c == 'r') c = '\r';
				else if (c == 'n') c = '\n';
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
