package com.renrorex.datamine.table.blockfile;

/**
 * An entry of a table's link list: it owns one block chain, where its data is stored.
 */
public class BlockLink {
	protected BlockLinkBase blockLink = null;

	public void setBlockLink(BlockLinkBase link) {
		blockLink = link;
	}

	public BlockLinkBase getBlockLink() {
		return blockLink;
	}
}
