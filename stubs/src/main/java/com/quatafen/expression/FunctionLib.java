// Stand-in for the engine's com.quatafen.expression.FunctionLib: only the members this project calls.
package com.quatafen.expression;

import java.util.concurrent.ConcurrentHashMap;

import com.quatafen.common.RQException;

/**
 * Registry of plug-in functions by name. The classes are named as strings and instantiated by
 * reflection (public no-arg constructor) each time the function is called, so a call never shares
 * state with another. Registered names take precedence over the built-in functions.
 */
public class FunctionLib {
	private static final ConcurrentHashMap<String, String> FUNCTIONS = new ConcurrentHashMap<String, String>();
	private static final ConcurrentHashMap<String, String> MEMBER_FUNCTIONS = new ConcurrentHashMap<String, String>();

	/** name(...): className must extend Function. */
	public static void addFunction(String name, String className) {
		FUNCTIONS.put(name, className);
	}

	/** x.name(...): className must extend MemberFunction (or TableFunction). */
	public static void addMemberFunction(String name, String className) {
		MEMBER_FUNCTIONS.put(name, className);
	}

	/** A new instance of the function registered as name, or null. */
	static Function newFunction(String name) {
		String cls = FUNCTIONS.get(name);
		return cls == null ? null : (Function) instantiate(name, cls, Function.class);
	}

	/** A new instance of the member function registered as name, or null. */
	static MemberFunction newMemberFunction(String name) {
		String cls = MEMBER_FUNCTIONS.get(name);
		return cls == null ? null : (MemberFunction) instantiate(name, cls, MemberFunction.class);
	}

	private static Object instantiate(String name, String className, Class<?> base) {
		Object o;
		try {
			o = Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new RQException("Function " + name + ": cannot create " + className + ": " + e, e);
		}
		if (!base.isInstance(o)) {
			throw new RQException("Function " + name + ": " + className + " does not extend " + base.getName());
		}
		return o;
	}
}
