/*
 * Implements scvnt: calculate requires a comma parameter of exactly two parts over a DMTable
 * source, reads a target column name and one or more variable names, and hands them to the static
 * scvnt. That method chi-square tests each named column against the target, using a p-level chosen
 * from the table length, and deletes the named columns only when every one found passes. A second
 * overload bounds a t-test p-value on both sides.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.expression.IParam;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMTable;

import java.util.ArrayList;

public class Scvnt extends MixFunction {
	public Object calculate(Context ctx) {
		if (param == null || param.getType() != ',') {
			MessageManager mm = EngineMessage.get();
			throw new RQException("scvnt" + mm.getMessage("function.invalidParam"));
		}
		
		if (param.isLeaf()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("scvnt" + mm.getMessage("function.invalidParam"));
		}
		if (param.getSubSize() != 2) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("scvnt" + mm.getMessage("function.invalidParam"));			
		}		
		if (!(this.srcObj instanceof DMTable)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("scvnt" + mm.getMessage("function.invalidParam"));
		}
		
		DMTable D = (DMTable) this.srcObj;

		IParam paramT = param.getSub(0);
		if (paramT == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("scvnt" + mm.getMessage("function.invalidParam"));
		}
		String T = paramT.getLeafExpression().getIdentifierName();			
		
		String[] Vs = null;
		IParam paramsV = param.getSub(1);
		// A single leaf gives one name; a sub-list must hold only leaves, otherwise the call
		// fails.
		if (paramsV != null) {
			if (paramsV.isLeaf()) {
				Vs = new String[1];
				Vs[0] = paramsV.getLeafExpression().getIdentifierName();
			} else {
				int size = paramsV.getSubSize();
				Vs = new String[size];
				for (int f = 0; f < size; f++) {
					IParam sub = paramsV.getSub(f);
					if (sub == null || !sub.isLeaf()) {
						MessageManager mm = EngineMessage.get();
						throw new RQException("scvnt" + mm.getMessage("function.invalidParam"));
					}
					Vs[f] = sub.getLeafExpression().getIdentifierName();
				}
			}
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("scvnt" + mm.getMessage("function.invalidParam"));
		}

		return scvnt(D, T, Vs);
	}
		
	//用卡方检验衡量变量与目标变量的相关性，全部相关时删除这些列
	protected static DMTable scvnt(DMTable D, String T, String[] Vs) {
		// The threshold depends only on the row count, so all columns are judged against the same
		// level.
		double Check = Consts.getPLevel(D.length());
		Sequence DcT = D.getCol2(T);
		int vlen = Vs.length;
		ArrayList<String> delCols = new ArrayList<String>();

		for (int vi = 0; vi < vlen; vi ++) { 
			int col = D.getFieldIndex(Vs[vi]);
			// Names not present in the table are skipped and never deleted.
			if (col < 0) continue;
			Sequence DcV = D.getCol(col);			
			double chi_s = Chi_s.chi_s(DcT, DcV);
			// For example, card values 3 and 4 give f = 2 * 3 = 6.
			double f = (Card.card(DcT) - 1) * (Card.card(DcV) - 1);
			double chi_p = Chi_p.chi_p(chi_s, f);
			
			// One column above the level stops the loop and returns D with nothing deleted, even
			// if earlier columns passed.
			if (chi_p > Check) return D;
			delCols.add(Vs[vi]);
		}
		
		D.delCols(delCols);
		return D;
	}		
	
	protected static boolean scvnt(Sequence Vs, Sequence Ts, double check) {
		double tp = TTest_p.ttest_p(Ts, Vs);
		// True only when tp lies within [-check, check].
		return tp <= check && tp >= -check;
	}
}
