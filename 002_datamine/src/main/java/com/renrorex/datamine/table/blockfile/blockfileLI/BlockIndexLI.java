package com.renrorex.datamine.table.blockfile.blockfileLI;

/**
 * Address of a block: its number in the block file.
 */
public class BlockIndexLI {
	protected int block;

	public BlockIndexLI(int block) {
		this.block = block;
	}

	public int getBlock() {
		return block;
	}
}
