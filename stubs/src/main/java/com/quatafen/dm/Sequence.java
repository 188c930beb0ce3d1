// Stand-in for the engine's com.quatafen.dm.Sequence: only the members this project calls.
package com.quatafen.dm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TreeMap;
import java.util.TreeSet;

import com.quatafen.array.IArray;
import com.quatafen.dm.comparator.BaseComparator;
import com.quatafen.expression.Expression;
import com.quatafen.util.Variant;

/**
 * An ordered list of values; positions are 1-based. Values are compared with BaseComparator, so
 * null sorts first and numbers of different classes compare by value. Aggregates skip nulls and
 * read dates as their milliseconds.
 */
public class Sequence implements Serializable {
	private static final long serialVersionUID = 1L;
	protected static final Comparator<Object> COMP = new BaseComparator();

	protected ArrayList<Object> mems;

	public Sequence() {
		mems = new ArrayList<Object>();
	}

	/** An empty sequence with room for capacity members. */
	public Sequence(int capacity) {
		mems = new ArrayList<Object>(Math.max(capacity, 0));
	}

	/** The integers from..to. */
	public Sequence(int from, int to) {
		this(to - from + 1);
		for (int i = from; i <= to; i++) {
			mems.add(i);
		}
	}

	public int length() {
		return mems.size();
	}

	public void add(Object o) {
		mems.add(o);
	}

	public void addAll(Sequence seq) {
		mems.addAll(seq.mems);
	}

	public Object get(int i) {
		return mems.get(i - 1);
	}

	/** Members from..to-1 (the end is exclusive) as a new sequence. */
	public Sequence get(int from, int to) {
		Sequence result = new Sequence(to - from);
		result.mems.addAll(mems.subList(from - 1, to - 1));
		return result;
	}

	/** Sets member i; setting past the end pads with nulls. */
	public void set(int i, Object o) {
		while (mems.size() < i) {
			mems.add(null);
		}
		mems.set(i - 1, o);
	}

	public void delete(int i) {
		mems.remove(i - 1);
	}

	/** Deletes the members at the given 1-based positions (in any order, repeats allowed). */
	public void delete(Sequence positions, String opt) {
		int n = mems.size();
		boolean[] drop = new boolean[n];
		for (Object p : positions.mems) {
			drop[((Number) p).intValue() - 1] = true;
		}
		ArrayList<Object> kept = new ArrayList<Object>(n);
		for (int i = 0; i < n; i++) {
			if (!drop[i]) kept.add(mems.get(i));
		}
		mems.clear();
		mems.addAll(kept);
	}

	public Object[] toArray() {
		return mems.toArray();
	}

	/** The storage itself, not a copy. */
	public IArray getMems() {
		return new IArray(mems);
	}

	/** Takes over the given storage without copying. */
	public void setMems(IArray array) {
		mems = array.list();
	}

	/** The structure of the first member if it is a record, otherwise null. */
	public DataStruct dataStruct() {
		if (mems.isEmpty() || !(mems.get(0) instanceof BaseRecord)) return null;
		return ((BaseRecord) mems.get(0)).dataStruct();
	}

	/** Field i (0-based) of every member record; null for a member that is null. */
	public Sequence fieldValues(int field) {
		Sequence result = new Sequence(mems.size());
		for (Object o : mems) {
			result.mems.add(o == null ? null : ((BaseRecord) o).getFieldValue(field));
		}
		return result;
	}

	public Sequence fieldValues(String field) {
		Sequence result = new Sequence(mems.size());
		for (Object o : mems) {
			result.mems.add(o == null ? null : ((BaseRecord) o).getFieldValue(field));
		}
		return result;
	}

	// ---- aggregates

	private static Number numberOf(Object o) {
		if (o instanceof Number) return (Number) o;
		if (o instanceof Date) return ((Date) o).getTime();
		return null;
	}

	/**
	 * The sum of the numeric members (null when there are none): Integer or Long when all are
	 * whole numbers, otherwise Double.
	 */
	public Object sum() {
		long lsum = 0;
		double dsum = 0;
		boolean any = false, whole = true, allInt = true;
		for (Object o : mems) {
			Number n = numberOf(o);
			if (n == null) continue;
			any = true;
			if (n instanceof Integer || n instanceof Short || n instanceof Byte) {
				lsum += n.longValue();
			} else if (n instanceof Long) {
				lsum += n.longValue();
				allInt = false;
			} else {
				dsum += n.doubleValue();
				whole = false;
			}
		}
		if (!any) return null;
		if (!whole) return dsum + lsum;
		if (allInt && lsum >= Integer.MIN_VALUE && lsum <= Integer.MAX_VALUE) return (int) lsum;
		return lsum;
	}

	/** The mean of the numeric members as a Double, null when there are none. */
	public Object average() {
		double total = 0;
		int count = 0;
		for (Object o : mems) {
			Number n = numberOf(o);
			if (n == null) continue;
			total += n.doubleValue();
			count++;
		}
		return count == 0 ? null : Double.valueOf(total / count);
	}

	public Object min() {
		Object best = null;
		for (Object o : mems) {
			if (o != null && (best == null || COMP.compare(o, best) < 0)) best = o;
		}
		return best;
	}

	public Object max() {
		Object best = null;
		for (Object o : mems) {
			if (o != null && (best == null || COMP.compare(o, best) > 0)) best = o;
		}
		return best;
	}

	/**
	 * The k/n quantile of the non-null members at positions from..to: with len values sorted, the
	 * value at position len*k/n rounded up; when len*k/n is a whole number the values at that
	 * position and the next are averaged (a Double, dates as milliseconds). So (1,2) is the median,
	 * (1,4) and (3,4) the quartiles. Null when there are no values.
	 */
	public Object median(int from, int to, int k, int n) {
		ArrayList<Object> vals = new ArrayList<Object>();
		for (int i = from; i <= to; i++) {
			Object o = mems.get(i - 1);
			if (o != null) vals.add(o);
		}
		if (vals.isEmpty()) return null;
		Collections.sort(vals, COMP);
		int len = vals.size();
		long p = (long) len * k;
		if (p % n != 0) return vals.get((int) (p / n));
		int i = (int) (p / n);
		if (i <= 0) return vals.get(0);
		if (i >= len) return vals.get(len - 1);
		Object a = vals.get(i - 1), b = vals.get(i);
		Number na = numberOf(a), nb = numberOf(b);
		if (COMP.compare(a, b) == 0 || na == null || nb == null) return a;
		return (na.doubleValue() + nb.doubleValue()) / 2;
	}

	/** The first non-null member, or null. */
	public Object ifn() {
		for (Object o : mems) {
			if (o != null) return o;
		}
		return null;
	}

	// ---- searching

	/** The 1-based position of the first member equal to o, 0 when absent. */
	public int firstIndexOf(Object o) {
		for (int i = 0; i < mems.size(); i++) {
			if (COMP.compare(mems.get(i), o) == 0) return i + 1;
		}
		return 0;
	}

	/**
	 * The position (Integer) of the first member equal to o, or null when absent. With option
	 * "a", a sequence of all such positions, or null when there is none.
	 */
	public Object pos(Object o, String opt) {
		if (opt == null || opt.indexOf('a') < 0) {
			int i = firstIndexOf(o);
			return i == 0 ? null : Integer.valueOf(i);
		}
		Sequence result = new Sequence();
		for (int i = 0; i < mems.size(); i++) {
			if (COMP.compare(mems.get(i), o) == 0) result.mems.add(i + 1);
		}
		return result.mems.isEmpty() ? null : result;
	}

	/**
	 * For an ascending sequence of break points, the segment that value falls in: the number of
	 * members not greater than value (0 when value is below the first member).
	 */
	public int pseg(double value, String opt) {
		Double v = value;
		int lo = 0, hi = mems.size();
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (COMP.compare(mems.get(mid), v) <= 0) {
				lo = mid + 1;
			} else {
				hi = mid;
			}
		}
		return lo;
	}

	/** Compares member by member, then by length; a null sequence counts as smaller. */
	public int compareTo(Sequence other) {
		if (other == null) return 1;
		int n = Math.min(mems.size(), other.mems.size());
		for (int i = 0; i < n; i++) {
			int c = COMP.compare(mems.get(i), other.mems.get(i));
			if (c != 0) return c;
		}
		return Integer.compare(mems.size(), other.mems.size());
	}

	// ---- ordering

	private Integer[] sortedPositions(String opt) {
		Integer[] idx = new Integer[mems.size()];
		for (int i = 0; i < idx.length; i++) {
			idx[i] = i;
		}
		final boolean desc = opt != null && opt.indexOf('z') >= 0;
		Arrays.sort(idx, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				int c = COMP.compare(mems.get(a), mems.get(b));
				return desc ? -c : c;
			}
		});
		return idx;
	}

	/**
	 * A new sequence sorted ascending (stable, null first). Option 'z' sorts descending; option
	 * 'o' sorts this sequence in place and returns it.
	 */
	public Sequence sort(String opt) {
		Integer[] idx = sortedPositions(opt);
		Sequence result = new Sequence(idx.length);
		for (Integer i : idx) {
			result.mems.add(mems.get(i));
		}
		if (opt == null || opt.indexOf('o') < 0) return result;
		mems = result.mems;
		return this;
	}

	/** The 1-based positions (Integer) of the members in sorted order; 'z' sorts descending. */
	public Sequence psort(String opt) {
		Integer[] idx = sortedPositions(opt);
		Sequence result = new Sequence(idx.length);
		for (Integer i : idx) {
			result.mems.add(i + 1);
		}
		return result;
	}

	/**
	 * The ascending rank of each member (the smallest is 1). Equal members share the lowest rank
	 * of their run (Integer); with option 's' they get the average of the run's ranks (Double).
	 */
	public Sequence ranks(String opt) {
		Integer[] idx = sortedPositions(null);
		boolean avg = opt != null && opt.indexOf('s') >= 0;
		Object[] ranks = new Object[idx.length];
		int start = 0;
		while (start < idx.length) {
			int end = start;
			while (end + 1 < idx.length && COMP.compare(mems.get(idx[end + 1]), mems.get(idx[start])) == 0) {
				end++;
			}
			Object rank = avg ? (Object) Double.valueOf((start + end) / 2.0 + 1) : (Object) Integer.valueOf(start + 1);
			for (int j = start; j <= end; j++) {
				ranks[idx[j]] = rank;
			}
			start = end + 1;
		}
		Sequence result = new Sequence(ranks.length);
		result.mems.addAll(Arrays.asList(ranks));
		return result;
	}

	// ---- sets and groups

	/** The distinct members, sorted ascending; with option 'u', in order of first occurrence. */
	public Sequence id(String opt) {
		TreeSet<Object> seen = new TreeSet<Object>(COMP);
		Sequence result = new Sequence();
		for (Object o : mems) {
			if (seen.add(o)) result.mems.add(o);
		}
		if (opt == null || opt.indexOf('u') < 0) {
			result.mems.clear();
			result.mems.addAll(seen);
		}
		return result;
	}

	/** A copy of this sequence followed by the members of other that are not in it yet. */
	public Sequence union(Sequence other) {
		return union(other, false);
	}

	/**
	 * As union(Sequence); with merge true both sequences are taken as sorted and the result is
	 * kept sorted.
	 */
	public Sequence union(Sequence other, boolean merge) {
		Sequence result = new Sequence(mems.size());
		result.mems.addAll(mems);
		if (other != null) {
			TreeSet<Object> seen = new TreeSet<Object>(COMP);
			seen.addAll(mems);
			for (Object o : other.mems) {
				if (seen.add(o)) result.mems.add(o);
			}
		}
		return merge ? result.sort(null) : result;
	}

	/** Groups equal members: a sequence of sequences, ordered by value. */
	public Sequence group(String opt) {
		TreeMap<Object, Sequence> groups = new TreeMap<Object, Sequence>(COMP);
		for (Object o : mems) {
			Sequence g = groups.get(o);
			if (g == null) {
				g = new Sequence();
				groups.put(o, g);
			}
			g.mems.add(o);
		}
		Sequence result = new Sequence(groups.size());
		result.mems.addAll(groups.values());
		return result;
	}

	// ---- members that evaluate an expression once per member (Expression.calcEach)

	private static boolean isTrue(Object o) {
		return o != null && !Boolean.FALSE.equals(o);
	}

	/** An empty sequence of the same kind: a Table with this structure for a Table. */
	private Sequence newEmpty(int capacity) {
		return this instanceof Table ? new Table(dataStruct(), capacity) : new Sequence(capacity);
	}

	/**
	 * The members for which exp is true (neither null nor false), in order; a Table for a Table.
	 * Option 'o' keeps only those members in this sequence and returns it.
	 */
	public Object select(Expression exp, String opt, Context ctx) {
		Object[] v = exp.calcEach(this, ctx);
		ArrayList<Object> kept = new ArrayList<Object>();
		for (int i = 0; i < v.length; i++) {
			if (isTrue(v[i])) kept.add(mems.get(i));
		}
		if (opt != null && opt.indexOf('o') >= 0) {
			mems = kept;
			return this;
		}
		Sequence result = newEmpty(0);
		result.mems = kept;
		return result;
	}

	/**
	 * The 1-based position (Integer) of the first member for which exp is true, or null. With
	 * option 'a', a sequence of all such positions (empty when there is none).
	 */
	public Object pselect(Expression exp, String opt, Context ctx) {
		Object[] v = exp.calcEach(this, ctx);
		boolean all = opt != null && opt.indexOf('a') >= 0;
		Sequence result = new Sequence();
		for (int i = 0; i < v.length; i++) {
			if (!isTrue(v[i])) continue;
			if (!all) return Integer.valueOf(i + 1);
			result.mems.add(i + 1);
		}
		return all ? result : null;
	}

	/** The number of members for which exp is true. */
	public int count(Expression exp, Context ctx) {
		int n = 0;
		for (Object o : exp.calcEach(this, ctx)) {
			if (isTrue(o)) n++;
		}
		return n;
	}

	/**
	 * Groups the members by the value of exp: a sequence of sequences (members in their original
	 * order), the groups ordered by value as group(String) does.
	 */
	public Sequence group(Expression exp, String opt, Context ctx) {
		Object[] keys = exp.calcEach(this, ctx);
		TreeMap<Object, Sequence> groups = new TreeMap<Object, Sequence>(COMP);
		for (int i = 0; i < keys.length; i++) {
			Sequence g = groups.get(keys[i]);
			if (g == null) {
				g = new Sequence();
				groups.put(keys[i], g);
			}
			g.mems.add(mems.get(i));
		}
		Sequence result = new Sequence(groups.size());
		result.mems.addAll(groups.values());
		return result;
	}

	/**
	 * Sorts by the values of an Expression or of an Expression[] (compared in turn), stable,
	 * ascending with null first. Options: 'z' descending, '0' null last whatever the direction,
	 * 'o' reorders this sequence and returns it; otherwise a new sequence (a Table for a Table).
	 * loc is not used.
	 */
	public Sequence sort(Object exps, Object loc, String opt, Context ctx) {
		Expression[] ex = exps instanceof Expression ? new Expression[] { (Expression) exps } : (Expression[]) exps;
		final Object[][] keys = new Object[ex.length][];
		for (int k = 0; k < ex.length; k++) {
			keys[k] = ex[k].calcEach(this, ctx);
		}
		final boolean desc = opt != null && opt.indexOf('z') >= 0;
		final boolean nullLast = opt != null && opt.indexOf('0') >= 0;
		Integer[] idx = new Integer[mems.size()];
		for (int i = 0; i < idx.length; i++) {
			idx[i] = i;
		}
		Arrays.sort(idx, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				for (Object[] key : keys) {
					Object x = key[a], y = key[b];
					int c;
					if (nullLast && (x == null || y == null)) {
						c = x == y ? 0 : (x == null ? 1 : -1);
					} else {
						c = Variant.compare(x, y);
						if (desc) c = -c;
					}
					if (c != 0) return c;
				}
				return 0;
			}
		});
		ArrayList<Object> sorted = new ArrayList<Object>(idx.length);
		for (Integer i : idx) {
			sorted.add(mems.get(i));
		}
		if (opt != null && opt.indexOf('o') >= 0) {
			mems = sorted;
			return this;
		}
		Sequence result = newEmpty(0);
		result.mems = sorted;
		return result;
	}
}
