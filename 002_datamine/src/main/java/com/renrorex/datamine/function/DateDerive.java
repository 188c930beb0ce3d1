package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;

import java.util.Calendar;
import java.util.Date;

/**
 * The parts of dates that preparation derives from a date column: year, month, day, weekday and
 * hour.
 */
public class DateDerive extends MixFunction {
	private static final String[] PARTS = { "Year", "Month", "Day", "Week", "Hour" };
	private static final String OPTIONS = "ymdwh";
	private static final int[] FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.DAY_OF_WEEK,
			Calendar.HOUR_OF_DAY };

	/**
	 * A single value is taken too: d.datederive@m() is a part of one date.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		return true;
	}

	public boolean isLeftNeedIntSeries() {
		return false;
	}

	/**
	 * A.datederive(), T.datederive(x): the parts of the dates (toMillis) chosen by the options
	 * @y year, @m month (1 to 12), @d day of the month, @w day of the week (1 Sunday to 7
	 * Saturday), @h hour; without an option the parts that take more than one value, as
	 * preparation keeps them. The result is a table with a field per part, named Year, Month, Day,
	 * Week, Hour, followed by _x after a field name x; with a single option, the sequence of that
	 * part. d.datederive@o() with a single date d: the part chosen, or the sequence of the parts
	 * chosen (all five without an option). A missing date gives null parts.
	 */
	public Object calculate(Context ctx) {
		Sequence vs = getSrcValues("datederive", ctx);
		if (getArgs().length > 0) {
			throw invalidParam("datederive");
		}
		boolean[] chosen = new boolean[PARTS.length];
		int count = 0;
		for (int k = 0; k < PARTS.length; k++) {
			chosen[k] = hasOption(OPTIONS.charAt(k));
			if (chosen[k]) {
				count++;
			}
		}
		Calendar cal = Calendar.getInstance();
		if (vs == null) {
			Long ms = toMillis(srcObj);
			if (count == 1) {
				for (int k = 0; k < PARTS.length; k++) {
					if (chosen[k]) {
						return part(ms, k, cal);
					}
				}
			}
			Sequence parts = new Sequence(PARTS.length);
			for (int k = 0; k < PARTS.length; k++) {
				if (count == 0 || chosen[k]) {
					parts.add(part(ms, k, cal));
				}
			}
			return parts;
		}

		int n = vs.length();
		Long[] mss = new Long[n];
		for (int i = 1; i <= n; i++) {
			mss[i - 1] = toMillis(vs.get(i));
		}
		Sequence[] cols = new Sequence[PARTS.length];
		int size = 0;
		for (int k = 0; k < PARTS.length; k++) {
			Sequence col = new Sequence(n);
			for (int i = 0; i < n; i++) {
				col.add(part(mss[i], k, cal));
			}
			if (count == 1 && chosen[k]) {
				return col;
			}
			if (count == 0 ? varies(col) : chosen[k]) {
				cols[k] = col;
				size++;
			}
		}
		String suffix = "";
		if (isRecordSequence((Sequence) srcObj)) {
			suffix = "_" + getItems(param)[0].getLeafExpression().getIdentifierName();
		}
		String[] names = new String[size];
		Sequence[] kept = new Sequence[size];
		for (int k = 0, j = 0; k < PARTS.length; k++) {
			if (cols[k] != null) {
				names[j] = PARTS[k] + suffix;
				kept[j++] = cols[k];
			}
		}
		Table result = new Table(names, n);
		for (int i = 1; i <= n; i++) {
			Object[] row = new Object[size];
			for (int j = 0; j < size; j++) {
				row[j] = kept[j].get(i);
			}
			result.newLast(row);
		}
		return result;
	}

	/**
	 * A date as milliseconds, as preparation reads a date column: a date, a number of
	 * milliseconds, or text that parses to a date. Null for anything else, blank text included.
	 */
	protected static Long toMillis(Object o) {
		if (o instanceof String) {
			String s = ((String) o).trim();
			o = s.length() == 0 ? null : Variant.parse(s);
		}
		if (o instanceof Date) {
			return Long.valueOf(((Date) o).getTime());
		} else if (o instanceof Number) {
			return Long.valueOf(((Number) o).longValue());
		}
		return null;
	}

	/**
	 * Part k of the date ms; null without a date.
	 */
	private static Integer part(Long ms, int k, Calendar cal) {
		if (ms == null) {
			return null;
		}
		cal.setTimeInMillis(ms.longValue());
		int v = cal.get(FIELDS[k]);
		return Integer.valueOf(FIELDS[k] == Calendar.MONTH ? v + 1 : v);
	}

	/**
	 * Whether col holds at least two distinct values besides null.
	 */
	private static boolean varies(Sequence col) {
		Object first = null;
		for (int i = 1, n = col.length(); i <= n; i++) {
			Object v = col.get(i);
			if (v != null) {
				if (first == null) {
					first = v;
				} else if (!v.equals(first)) {
					return true;
				}
			}
		}
		return false;
	}
}
