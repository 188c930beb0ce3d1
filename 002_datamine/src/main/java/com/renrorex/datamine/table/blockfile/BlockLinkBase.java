package com.renrorex.datamine.table.blockfile;

/**
 * A chain of blocks in a block file. The manager that allocates its blocks decides the layout.
 */
public abstract class BlockLinkBase {
	/**
	 * The manager that owns this chain.
	 */
	public abstract Object getManager();
}
