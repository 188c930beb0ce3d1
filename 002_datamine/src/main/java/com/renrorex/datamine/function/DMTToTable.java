/*
 * Turns the call's source object into a table: a DMTable through toTable, a DMColTable by fetching
 * rows, and any other object raises an invalid-parameter error.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.DMColTable;
import com.renrorex.datamine.DMTable;

public class DMTToTable extends MixFunction {
	public Object calculate(Context ctx) {
		if (srcObj instanceof DMTable) {
			DMTable D = (DMTable) srcObj;
			return D.toTable();
		} else if (srcObj instanceof DMColTable){
			DMColTable dmct = (DMColTable)srcObj;
			// Rows are fetched with the fixed bounds 0 and 10000 rather than the table's own
			// length.
			return dmct.getRows(0, 10000, ctx);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("dmtto" + mm.getMessage("function.invalidParam"));
		}
	}
}
