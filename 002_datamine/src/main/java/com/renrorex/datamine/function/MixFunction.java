package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.IParam;
import com.quatafen.expression.MemberFunction;
import com.quatafen.resources.EngineMessage;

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

	/**
	 * The values a function of a column works on when the left operand is a sequence: for a
	 * sequence of records (a table) the first parameter item evaluated on each member, as
	 * T.avg(x) does; otherwise the members themselves. Null when the left operand is a single
	 * value.
	 */
	protected Sequence getSrcValues(String fn, Context ctx) {
		if (!(srcObj instanceof Sequence)) {
			return null;
		}
		Sequence seq = (Sequence) srcObj;
		if (!isRecordSequence(seq)) {
			return seq;
		}
		IParam[] items = getItems(param);
		if (items.length == 0 || items[0] == null) {
			throw missingParam(fn);
		}
		return calcValues(seq, items[0], ctx);
	}

	/**
	 * The parameter items that are arguments of the function: all of them, except for a sequence
	 * of records, whose first item gives the values (getSrcValues).
	 */
	protected IParam[] getArgs() {
		IParam[] items = getItems(param);
		if (srcObj instanceof Sequence && isRecordSequence((Sequence) srcObj) && items.length > 0) {
			IParam[] args = new IParam[items.length - 1];
			System.arraycopy(items, 1, args, 0, args.length);
			return args;
		}
		return items;
	}

	protected boolean hasOption(char c) {
		return option != null && option.indexOf(c) != -1;
	}

	/**
	 * The items of a parameter separated by ',' (one item without a ','), none without a
	 * parameter. An empty item is null.
	 */
	protected static IParam[] getItems(IParam param) {
		if (param == null) {
			return new IParam[0];
		}
		if (param.getType() != ',') {
			return new IParam[] { param };
		}
		IParam[] items = new IParam[param.getSubSize()];
		for (int i = 0; i < items.length; i++) {
			items[i] = param.getSub(i);
		}
		return items;
	}

	/**
	 * The value of an item holding one expression; null for an empty item.
	 */
	protected static Object calcItem(IParam item, Context ctx) {
		return item == null ? null : item.getLeafExpression().calculate(ctx);
	}

	/**
	 * Whether the members of seq are records, whose values the functions take from an expression.
	 */
	protected static boolean isRecordSequence(Sequence seq) {
		return seq instanceof Table || seq.dataStruct() != null;
	}

	/**
	 * The value of the expression of item for each member of seq.
	 */
	protected static Sequence calcValues(Sequence seq, IParam item, Context ctx) {
		Object[] vals = item.getLeafExpression().calcEach(seq, ctx);
		Sequence result = new Sequence(vals.length);
		for (Object v : vals) {
			result.add(v);
		}
		return result;
	}

	/**
	 * The two sequences of a function of two columns: f(A, B) with two sequences, or f(T, x, y)
	 * with x and y evaluated on each member of T.
	 */
	protected static Sequence[] calcPair(String fn, IParam param, Context ctx) {
		IParam[] items = getItems(param);
		if (items.length < 2) {
			throw missingParam(fn);
		}
		for (IParam item : items) {
			if (item == null) {
				throw invalidParam(fn);
			}
		}
		Object first = calcItem(items[0], ctx);
		if (items.length == 2) {
			Object second = calcItem(items[1], ctx);
			if (first instanceof Sequence && second instanceof Sequence) {
				return new Sequence[] { (Sequence) first, (Sequence) second };
			}
		} else if (items.length == 3 && first instanceof Sequence && isRecordSequence((Sequence) first)) {
			Sequence seq = (Sequence) first;
			return new Sequence[] { calcValues(seq, items[1], ctx), calcValues(seq, items[2], ctx) };
		}
		throw paramTypeError(fn);
	}

	/**
	 * Rejects a sequence holding a member that is neither a number nor null.
	 */
	protected static void checkNumbers(Sequence seq, String fn) {
		for (int i = 1, n = seq.length(); i <= n; i++) {
			Object o = seq.get(i);
			if (o != null && !(o instanceof Number)) {
				throw paramTypeError(fn);
			}
		}
	}

	/**
	 * A copy of seq, for the functions that convert values in place.
	 */
	protected static Sequence copy(Sequence seq) {
		Sequence result = new Sequence(seq.length());
		result.addAll(seq);
		return result;
	}

	protected static RQException invalidParam(String fn) {
		MessageManager mm = EngineMessage.get();
		return new RQException(fn + mm.getMessage("function.invalidParam"));
	}

	protected static RQException missingParam(String fn) {
		MessageManager mm = EngineMessage.get();
		return new RQException(fn + mm.getMessage("function.missingParam"));
	}

	protected static RQException paramTypeError(String fn) {
		MessageManager mm = EngineMessage.get();
		return new RQException(fn + mm.getMessage("function.paramTypeError"));
	}
}
