/*
 * Min-max scales numeric values into [0,1] and keeps the minimum and range so the same scaling can
 * be reapplied. stnv computes both from the data, overwrites the values, and can store [min,
 * range] in column 13 of a parameter row. The stnvRe methods read such a pair back and apply it to
 * new data, and the Sequence form also clamps the result to [0,1]. A zero range maps every value
 * to 1.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMTable;

/**
 * 对连续型属性的数值缩放至[0,1]
 */
public class Stnv extends MixFunction {

	public Object calculate(Context ctx) {
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("stnv"
					+ mm.getMessage("function.invalidParam"));
		}
		if (!param.isLeaf()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("stnv"
					+ mm.getMessage("function.invalidParam"));
		}
		if (! (srcObj instanceof DMTable)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("stnv"
					+ mm.getMessage("function.invalidParam"));
		}
		String V = param.getLeafExpression().getIdentifierName();
		DMTable D = (DMTable)srcObj;
		//不insert进入param表
		return stnv(D, V, null, 0);
	}

	// 对连续型属性的数值缩放至[0,1]
	protected static DMTable stnv(DMTable D, String V, Table P,
			int vpi) {
		int vi = D.getFieldIndex(V);
		Sequence Vs = D.getCol(vi);
		// Example: values 2, 4 and 6 give mi 2 and range 4, becoming 0, 0.5 and 1.
		double m = ((Number)Vs.max()).doubleValue();
		double mi = ((Number)Vs.min()).doubleValue();
		m -= mi;
		int len = D.length();
		for (int i=1; i<=len; ++i) {
			double cur = ((Number)Vs.get(i)).doubleValue();
			double value = m==0? 1:(cur-mi)/m;
			Vs.set(i, new Double(value));
		}
		if (P!=null) {
			Sequence mima = new Sequence(2);
			mima.add(mi);
			mima.add(m);
			Consts.set(P, vpi, 13, mima);
		}
		return D;
	}
	
	// 按P中记录的最小值和范围缩放
	protected static DMTable stnvRe(DMTable D, String V, Table P,
			int vpi) {
		// Without P the table is returned unscaled.
		if(P==null) {
			return D;
		}
		Sequence se = (Sequence) Consts.get(P, vpi, 13);
		double mi = ((Number) se.get(1)).doubleValue();
		double m = ((Number) se.get(2)).doubleValue();
		
		int col = D.getFieldIndex(V);
		Sequence Vs = D.getCol(col);
		int len = D.length();
		// No clamping here: with stored mi 2 and range 4, a new value 10 becomes 2.0.
		for (int i=1; i<=len; ++i) {
			double cur = ((Number)Vs.get(i)).doubleValue();
			double value = m==0? 1:(cur-mi)/m;
			Vs.set(i, new Double(value));
		}
		
		return D;
	}
	
	// 按给定的最小值和范围缩放Vs，结果截断在[0,1]内
	protected static void stnvRe(Sequence Vs, Sequence mima) {
		if (mima==null) {
			return;
		}
		double mi = ((Number) mima.get(1)).doubleValue();
		double m = ((Number) mima.get(2)).doubleValue();
		int len = Vs.length();
		for (int i=1; i<=len; ++i) {
			double cur = ((Number)Vs.get(i)).doubleValue();
			double value = m==0? 1:(cur-mi)/m; 
			// cur > ma, value>1
			if (value<0) {
				value = 0;
			} else if (value>1) {
				value = 1;
			}
			Vs.set(i, value);
		}
	}
	
	// 对连续型属性的数值按最小值和范围缩放至[0,1]，返回最小值和范围
	protected static Sequence stnv(Sequence Vs) {
		double m = ((Number)Vs.max()).doubleValue();
		double mi = ((Number)Vs.min()).doubleValue();
		m -= mi;
		int len = Vs.length();
		for (int i=1; i<=len; ++i) {
			double cur = ((Number)Vs.get(i)).doubleValue();
			double value = m==0? 1:(cur-mi)/m; 
			Vs.set(i, value);
		}
		// Returns [min, range] in the form stnvRe(Sequence, Sequence) reads back.
		Sequence mima = new Sequence(2);
		mima.add(mi);
		mima.add(m);
		
		return mima;
	}
}
