// Stand-in for the engine's com.quatafen.expression.Function: only the members this project calls.
package com.quatafen.expression;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;

/**
 * A function plugged into the expression language (see FunctionLib). Before calculate is called
 * the evaluator sets param (the parsed arguments, null for "f()") and option (the letters after
 * '@', or null).
 */
public class Function {
	public IParam param;
	public String option;

	/** Overridden by every function class. */
	public Object calculate(Context ctx) {
		throw new RQException(getClass().getName() + ": calculate is not implemented");
	}
}
