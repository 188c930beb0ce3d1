// Stand-in for the engine's com.quatafen.common.Types: only the members this project calls.
package com.quatafen.common;

import com.quatafen.util.Variant;

/** Value type codes, as given by Variant.getObjectType and read by getProperData. */
public class Types {
	public static final byte DT_DEFAULT = 0;
	public static final byte DT_INT = 1;
	public static final byte DT_LONG = 2;
	public static final byte DT_DOUBLE = 3;
	public static final byte DT_DECIMAL = 4;
	public static final byte DT_BOOLEAN = 5;
	// the codes the project passes as column types (DSConfigTxt: 1 integer, 8 date, 9 time, 10 date time, 11 string)
	public static final byte DT_DATE = 8;
	public static final byte DT_TIME = 9;
	public static final byte DT_DATETIME = 10;
	public static final byte DT_STRING = 11;

	/**
	 * Text as a value of the given type. Text that does not fit the type, and any type code
	 * outside the list (DT_DEFAULT included), is parsed as Variant.parse does.
	 */
	public static Object getProperData(byte type, String text) {
		if (text == null) return null;
		String s = text.trim();
		try {
			switch (type) {
			case DT_INT: return Integer.valueOf(s);
			case DT_LONG: return Long.valueOf(s);
			case DT_DOUBLE:
				if (s.length() > 0 && Variant.parseNumber(s) != null) return Double.valueOf(s);
				break;
			case DT_DECIMAL: return new java.math.BigDecimal(s);
			case DT_BOOLEAN:
				if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return Boolean.valueOf(s);
				break;
			case DT_DATE:
			case DT_TIME:
			case DT_DATETIME:
				Object v = Variant.parse(s);
				if (v instanceof java.util.Date) return v;
				break;
			case DT_STRING: return text;
			}
		} catch (NumberFormatException e) {
		}
		return Variant.parse(text);
	}
}
