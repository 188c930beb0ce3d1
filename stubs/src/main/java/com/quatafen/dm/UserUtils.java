// Stand-in for the engine's com.quatafen.dm.UserUtils: only the members this project calls.
package com.quatafen.dm;

import com.quatafen.dm.cursor.FileCursor;
import com.quatafen.dm.cursor.ICursor;

/** Helpers for code that supplies its own data. */
public class UserUtils {
	/**
	 * A cursor over the lines of in, each line a record; option t: the first line holds the field
	 * names (else the fields are _1, _2 ...). Lines shorter than the first are padded with nulls.
	 */
	public static ICursor newCursor(ILineInput in, String opt) {
		return new FileCursor(in, opt);
	}
}
