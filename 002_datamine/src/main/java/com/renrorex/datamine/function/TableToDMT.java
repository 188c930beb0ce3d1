/*
 * Wraps the function's source table in a new DMTable, passing true to its constructor.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.expression.TableFunction;
import com.renrorex.datamine.DMTable;

public class TableToDMT extends TableFunction {

	public Object calculate(Context ctx) {
		return new DMTable(srcTable, true);
	}
}
