package com.renrorex.datamine.table;

/**
 * Makes the indexes of a table's sequences. A table gets a new factory whenever its file is
 * closed, so no index of a closed file is kept.
 */
public class DMDataIndexFactory {
	public DMDataIndexFactory() {
	}
}
