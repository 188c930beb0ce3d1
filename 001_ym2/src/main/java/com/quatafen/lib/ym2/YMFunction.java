package com.quatafen.lib.ym2;

import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.expression.FunctionLib;
import com.quatafen.expression.IParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the ym2 script functions. calculate evaluates the parameters in order into an Object[]
 * and passes it to doQuery: f(a,b;c) gives {a, b, c}, an empty item gives null and f() an empty
 * array. The options after '@' are in option.
 */
public abstract class YMFunction extends Function {
	protected String name; // function name, for error texts

	/**
	 * Registers the ym2 functions with the engine. A host calls it once before it runs scripts.
	 */
	public static void register() {
		FunctionLib.addFunction("ym2_result", YMResult.class.getName());
		FunctionLib.addFunction("ym2_predict", YMPredict.class.getName());
		FunctionLib.addFunction("ym2_python", YMPythonExec.class.getName());
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object calculate(Context ctx) {
		List<Object> objs = new ArrayList<Object>();
		if (param != null) {
			addParam(param, ctx, objs);
		}
		return doQuery(objs.toArray());
	}

	private static void addParam(IParam p, Context ctx, List<Object> objs) {
		if (p == null) {
			objs.add(null);
		} else if (p.isLeaf()) {
			objs.add(p.getLeafExpression().calculate(ctx));
		} else {
			for (int i = 0; i < p.getSubSize(); i++) {
				addParam(p.getSub(i), ctx, objs);
			}
		}
	}

	/**
	 * @param objs the evaluated parameters
	 * @return the value of the function
	 */
	public abstract Object doQuery(Object[] objs);
}
