// Stand-in for the engine's com.quatafen.expression.MemberFunction: only the members this project calls.
package com.quatafen.expression;

/**
 * A function called as x.f(...). The evaluator calls setDotLeftObject(x) before calculate and
 * releaseDotLeftObject() after it; subclasses keep the left value themselves.
 */
public class MemberFunction extends Function {
	/** Receives the value left of the dot; subclasses store it. */
	public void setDotLeftObject(Object obj) {
	}

	public void releaseDotLeftObject() {
	}

	/**
	 * Whether this function handles the left value. When it does not and a built-in member function
	 * of the same name exists, the built-in is used instead; otherwise this function is still called.
	 */
	public boolean isLeftTypeMatch(Object obj) {
		return true;
	}

	/** True when an integer n left of the dot is to be passed as the sequence 1..n. */
	public boolean isLeftNeedIntSeries() {
		return false;
	}
}
