// Stand-in for the engine's com.quatafen.dm.cursor.MergesCursor: only the members this project calls.
package com.quatafen.dm.cursor;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.util.Variant;

/**
 * Merges cursors that are each sorted ascending by the key expressions into one sorted cursor.
 * A member's key is the values of the expressions evaluated with the member (a record or a plain
 * value) as the current one. Keys compare field by field with Variant.compare,
 * null first, or null last with option 0. On equal keys the earlier cursor comes first.
 * Records of the result are copies in a Table of the cursor's DataStruct (set, or that of the
 * first record). The cursors are closed when exhausted and by close().
 */
public class MergesCursor extends ICursor {
	private static final int BATCH = 1024;

	private final ICursor[] cursors;
	private final Expression[] exps;
	private final Context ctx;
	private final boolean nullLast;
	private final Sequence[] bufs; // current batch of each cursor, null when it is exhausted
	private final int[] pos; // position (1-based) of the current member in bufs
	private final Object[][] keys; // key of the current member of each cursor
	private boolean started;

	public MergesCursor(ICursor[] cursors, Expression[] exps, Context ctx) {
		this(cursors, exps, null, ctx);
	}

	public MergesCursor(ICursor[] cursors, Expression[] exps, String opt, Context ctx) {
		this.cursors = cursors;
		this.exps = exps;
		this.ctx = ctx == null ? new Context() : ctx;
		this.nullLast = opt != null && opt.indexOf('0') >= 0;
		bufs = new Sequence[cursors.length];
		pos = new int[cursors.length];
		keys = new Object[cursors.length][];
	}

	// Loads the next batch of cursor c and the key of its first member.
	private void load(int c) {
		bufs[c] = cursors[c].fetch(BATCH);
		pos[c] = 1;
		if (bufs[c] == null) {
			cursors[c].close();
		} else {
			keys[c] = key(bufs[c].get(1));
		}
	}

	private Object[] key(Object mem) {
		Object[] k = new Object[exps.length];
		for (int i = 0; i < k.length; i++) {
			k[i] = mem instanceof BaseRecord ? ((BaseRecord) mem).calc(exps[i], ctx) : exps[i].calculate(ctx, mem);
		}
		return k;
	}

	private int compare(Object[] a, Object[] b) {
		for (int i = 0; i < a.length; i++) {
			int c = Variant.compare(a[i], b[i], !nullLast);
			if (c != 0) return c;
		}
		return 0;
	}

	// The cursor whose current member has the smallest key, or -1 when all are exhausted.
	private int next() {
		if (!started) {
			started = true;
			for (int c = 0; c < cursors.length; c++) {
				load(c);
			}
		}
		int min = -1;
		for (int c = 0; c < cursors.length; c++) {
			if (bufs[c] != null && (min < 0 || compare(keys[c], keys[min]) < 0)) min = c;
		}
		return min;
	}

	private void advance(int c) {
		if (++pos[c] > bufs[c].length()) {
			load(c);
		} else {
			keys[c] = key(bufs[c].get(pos[c]));
		}
	}

	protected Sequence get(int n) {
		Sequence result = null;
		for (; n > 0; n--) {
			int c = next();
			if (c < 0) break;
			Object mem = bufs[c].get(pos[c]);
			if (mem instanceof BaseRecord) {
				if (result == null) {
					if (dataStruct == null) dataStruct = ((BaseRecord) mem).dataStruct();
					result = new Table(dataStruct);
				}
				((Table) result).newLast(((BaseRecord) mem).getFieldValues());
			} else {
				if (result == null) result = new Sequence();
				result.add(mem);
			}
			advance(c);
		}
		return result;
	}

	protected long skipOver(long n) {
		long k = 0;
		for (int c; k < n && (c = next()) >= 0; k++) {
			advance(c);
		}
		return k;
	}

	public void close() {
		for (int c = 0; c < cursors.length; c++) {
			cursors[c].close();
			bufs[c] = null;
		}
		started = true;
	}
}
