// Stand-in for the engine's com.quatafen.util.Variant: only the members this project calls.
package com.quatafen.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import com.quatafen.common.RQException;
import com.quatafen.common.Types;
import com.quatafen.dm.Env;

/** Helpers for values of any type: numbers, strings, dates, booleans. */
public class Variant {
	private static final Pattern INTEGER = Pattern.compile("[-+]?\\d+");
	private static final Pattern DECIMAL = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	private static final String DEF_DATE = "yyyy-MM-dd", DEF_TIME = "HH:mm:ss", DEF_DATETIME = "yyyy-MM-dd HH:mm:ss";

	/** compare(a, b, true): null is the smallest value. */
	public static int compare(Object o1, Object o2) {
		return compare(o1, o2, true);
	}

	/**
	 * Numbers by value, strings lexically, dates by time, booleans false before true, other
	 * comparables of one class by compareTo. Values of unrelated kinds are ordered by kind
	 * (boolean, number, date, string, other), then by text. nullIsMin tells where null goes.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compare(Object o1, Object o2, boolean nullIsMin) {
		if (o1 == o2) return 0;
		if (o1 == null) return nullIsMin ? -1 : 1;
		if (o2 == null) return nullIsMin ? 1 : -1;
		if (o1 instanceof Number && o2 instanceof Number) return compareNumber((Number) o1, (Number) o2);
		if (o1 instanceof String && o2 instanceof String) return sign(((String) o1).compareTo((String) o2));
		if (o1 instanceof Date && o2 instanceof Date) return Long.compare(((Date) o1).getTime(), ((Date) o2).getTime());
		if (o1.getClass() == o2.getClass() && o1 instanceof Comparable) return sign(((Comparable) o1).compareTo(o2));
		int k = Integer.compare(kind(o1), kind(o2));
		return k != 0 ? k : sign(o1.toString().compareTo(o2.toString()));
	}

	private static int kind(Object o) {
		if (o instanceof Boolean) return 0;
		if (o instanceof Number) return 1;
		if (o instanceof Date) return 2;
		if (o instanceof String) return 3;
		return 4;
	}

	private static int sign(int c) {
		return c < 0 ? -1 : (c > 0 ? 1 : 0);
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	private static boolean isBig(Number n) {
		return n instanceof BigDecimal || n instanceof BigInteger;
	}

	private static BigDecimal toBig(Number n) {
		if (n instanceof BigDecimal) return (BigDecimal) n;
		if (n instanceof BigInteger) return new BigDecimal((BigInteger) n);
		if (isIntegral(n)) return BigDecimal.valueOf(n.longValue());
		return new BigDecimal(n.doubleValue());
	}

	private static int compareNumber(Number a, Number b) {
		if (isIntegral(a) && isIntegral(b)) return Long.compare(a.longValue(), b.longValue());
		double x = a.doubleValue(), y = b.doubleValue();
		if ((isBig(a) || isBig(b)) && !Double.isNaN(x) && !Double.isInfinite(x)
				&& !Double.isNaN(y) && !Double.isInfinite(y)) {
			return toBig(a).compareTo(toBig(b));
		}
		if (x < y) return -1;
		if (x > y) return 1;
		return Double.isNaN(x) || Double.isNaN(y) ? Double.compare(x, y) : 0;
	}

	/** Equal when both are null or when compare gives 0 for two values of comparable kinds. */
	public static boolean isEquals(Object o1, Object o2) {
		if (o1 == null || o2 == null) return o1 == o2;
		if (o1 instanceof Number && o2 instanceof Number) return compareNumber((Number) o1, (Number) o2) == 0;
		if (o1 instanceof Date && o2 instanceof Date) return ((Date) o1).getTime() == ((Date) o2).getTime();
		return o1.equals(o2);
	}

	/**
	 * Finite numbers through DecimalFormat (half-up rounding), dates through SimpleDateFormat;
	 * other values, and a pattern that does not apply, give toString(value).
	 */
	public static String format(Object value, String pattern) {
		if (value == null || pattern == null) return toString(value);
		try {
			if (value instanceof Number && !Double.isNaN(((Number) value).doubleValue())
					&& !Double.isInfinite(((Number) value).doubleValue())) {
				DecimalFormat df = new DecimalFormat(pattern);
				df.setRoundingMode(RoundingMode.HALF_UP);
				return df.format(value);
			}
			if (value instanceof Date) return new SimpleDateFormat(pattern).format((Date) value);
		} catch (IllegalArgumentException e) {
		}
		return toString(value);
	}

	/**
	 * Text for display: "" for null; doubles without exponent; java.sql.Date, Time and other
	 * dates in Env's date, time and date-time formats.
	 */
	public static String toString(Object value) {
		if (value == null) return "";
		if (value instanceof Double || value instanceof Float) {
			double d = ((Number) value).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) return value.toString();
			String s = value.toString();
			return s.indexOf('E') < 0 ? s : new BigDecimal(s).stripTrailingZeros().toPlainString();
		}
		if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
		if (value instanceof Date) {
			String fmt;
			if (value instanceof java.sql.Date) fmt = orDefault(Env.getDateFormat(), DEF_DATE);
			else if (value instanceof java.sql.Time) fmt = orDefault(Env.getTimeFormat(), DEF_TIME);
			else fmt = orDefault(Env.getDateTimeFormat(), DEF_DATETIME);
			return new SimpleDateFormat(fmt).format((Date) value);
		}
		return value.toString();
	}

	private static String orDefault(String fmt, String def) {
		return fmt == null || fmt.trim().length() == 0 ? def : fmt;
	}

	/**
	 * Text as the value it reads as: null for null, blank text or "null"; Boolean for true/false;
	 * Integer, Long or Double for a number; java.sql.Timestamp, Date or Time for text in Env's
	 * formats or the ISO ones; otherwise the text itself.
	 */
	public static Object parse(String text) {
		if (text == null) return null;
		String s = text.trim();
		if (s.length() == 0 || s.equals("null")) return null;
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) return Boolean.valueOf(s);
		Number n = parseNumber(s);
		if (n != null) return n;
		Date d = parseDate(s, orDefault(Env.getDateTimeFormat(), DEF_DATETIME));
		if (d == null) d = parseDate(s, DEF_DATETIME);
		if (d != null) return new java.sql.Timestamp(d.getTime());
		d = parseDate(s, orDefault(Env.getDateFormat(), DEF_DATE));
		if (d == null) d = parseDate(s, DEF_DATE);
		if (d != null) return new java.sql.Date(d.getTime());
		d = parseDate(s, orDefault(Env.getTimeFormat(), DEF_TIME));
		if (d == null) d = parseDate(s, DEF_TIME);
		if (d != null) return new java.sql.Time(d.getTime());
		return text;
	}

	private static Date parseDate(String s, String fmt) {
		SimpleDateFormat sdf = new SimpleDateFormat(fmt);
		sdf.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = sdf.parse(s, pos);
		return d != null && pos.getIndex() == s.length() ? d : null;
	}

	/** Integer, Long or Double for number text (surrounding blanks allowed); null otherwise. */
	public static Number parseNumber(String text) {
		if (text == null) return null;
		String s = text.trim();
		if (INTEGER.matcher(s).matches()) {
			try {
				long v = Long.parseLong(s.startsWith("+") ? s.substring(1) : s);
				if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) return Integer.valueOf((int) v);
				return Long.valueOf(v);
			} catch (NumberFormatException e) {
				return Double.valueOf(s);
			}
		}
		if (DECIMAL.matcher(s).matches()) return Double.valueOf(s);
		return null;
	}

	/**
	 * a - b for numbers: Integer/Long when both are whole types (Long when an int result would
	 * overflow), BigDecimal when either is one, otherwise Double. Null when either is null.
	 */
	public static Object subtract(Object o1, Object o2) {
		if (o1 == null || o2 == null) return null;
		if (!(o1 instanceof Number) || !(o2 instanceof Number)) {
			throw new RQException("Cannot subtract " + toString(o2) + " from " + toString(o1) + ".");
		}
		Number a = (Number) o1, b = (Number) o2;
		if (isIntegral(a) && isIntegral(b)) {
			long v = a.longValue() - b.longValue();
			if (!(a instanceof Long) && !(b instanceof Long) && v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
				return Integer.valueOf((int) v);
			}
			return Long.valueOf(v);
		}
		if (isBig(a) || isBig(b)) return toBig(a).subtract(toBig(b));
		return Double.valueOf(a.doubleValue() - b.doubleValue());
	}

	/** The Types code of a value's class; Types.DT_DEFAULT for null and unknown classes. */
	public static byte getObjectType(Object value) {
		if (value instanceof Integer || value instanceof Short || value instanceof Byte) return Types.DT_INT;
		if (value instanceof Long) return Types.DT_LONG;
		if (value instanceof Double || value instanceof Float) return Types.DT_DOUBLE;
		if (value instanceof BigDecimal || value instanceof BigInteger) return Types.DT_DECIMAL;
		if (value instanceof Boolean) return Types.DT_BOOLEAN;
		if (value instanceof java.sql.Date) return Types.DT_DATE;
		if (value instanceof java.sql.Time) return Types.DT_TIME;
		if (value instanceof Date) return Types.DT_DATETIME;
		if (value instanceof String) return Types.DT_STRING;
		return Types.DT_DEFAULT;
	}
}
