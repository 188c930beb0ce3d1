/*
 * Wraps one arbitrary object for transfer under a single DataFlavor whose representation class is
 * TransferableObject. getTransferData returns the wrapped object for that flavor and null, not an
 * exception, for any other.
 */
package com.renrorex.datamine.ide.control;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class TransferableObject implements Transferable {
	private Object object;
	public final static DataFlavor objectFlavor = new DataFlavor(
			TransferableObject.class, "object");
	/**
	 * The same array is returned to every caller, so changing it affects all instances.
	 */
	static DataFlavor flavors[] = { objectFlavor };

	public TransferableObject(Object object) {
		this.object = object;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return flavors;
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return flavor.equals(objectFlavor);
	}

	public synchronized Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException {
		if (flavor.equals(objectFlavor)) {
			return object;
		} else {
			return null;
		}
	}
}
