// Stand-in for the engine's com.quatafen.dm.ILineInput: only the members this project calls.
package com.quatafen.dm;

import java.io.IOException;

/**
 * A source of lines, each an array of field values.
 */
public interface ILineInput {
	/** Returns the next line, or null at the end. */
	Object[] readLine() throws IOException;

	/** Skips a line; returns false when there was none left. */
	boolean skipLine() throws IOException;

	void close() throws IOException;
}
