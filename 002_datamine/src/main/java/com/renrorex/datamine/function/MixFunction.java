package com.renrorex.datamine.function;

import com.quatafen.expression.MemberFunction;

/**
 * 混合方式总控，含辅助函数
 */
public abstract class MixFunction extends MemberFunction {
	/**
	 * Holds the left-of-dot value from setDotLeftObject until releaseDotLeftObject clears it.
	 */
	protected Object srcObj;

	// 将dot左边的值传给函数
	public void setDotLeftObject(Object obj) {
		srcObj = obj;
	}
	
	public void releaseDotLeftObject() {
		srcObj = null;
	}
	
	public boolean isLeftNeedIntSeries() {
		return true;
	}

	// 是否允许类型匹配
	public boolean isLeftTypeMatch(Object obj) {
		// Returns false here; subclasses may override it to accept a left operand.
		return false;
	}

}
