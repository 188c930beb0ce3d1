// Stand-in for the engine's com.quatafen.util.JSONUtil: only the members this project calls.
package com.quatafen.util;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

public class JSONUtil {
	/**
	 * A table as a JSON array with one object per record, keys in field order. Nested tables and
	 * sequences become arrays, records objects, numbers and booleans stay as they are (NaN and
	 * infinities become null), and any other value is written as the text Variant.toString gives.
	 * A null table gives null.
	 */
	public static String toJSON(Table table) {
		if (table == null) return null;
		StringBuilder sb = new StringBuilder();
		write(sb, table);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : Variant.toString(v));
		} else if (v instanceof Boolean) {
			sb.append(v);
		} else if (v instanceof BaseRecord) {
			BaseRecord r = (BaseRecord) v;
			String[] names = r.getFieldNames();
			sb.append('{');
			for (int i = 0; i < names.length; i++) {
				if (i > 0) sb.append(',');
				writeString(sb, names[i] == null ? "_" + (i + 1) : names[i]);
				sb.append(':');
				write(sb, r.getFieldValue(i));
			}
			sb.append('}');
		} else if (v instanceof Sequence) {
			Sequence seq = (Sequence) v;
			sb.append('[');
			int len = seq.length();
			for (int i = 1; i <= len; i++) {
				if (i > 1) sb.append(',');
				write(sb, seq.get(i));
			}
			sb.append(']');
		} else {
			writeString(sb, Variant.toString(v));
		}
	}

	private static void writeString(StringBuilder sb, String s) {
		sb.append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
		}
		sb.append('"');
	}
}
