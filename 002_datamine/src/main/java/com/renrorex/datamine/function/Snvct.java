/*
 * Drops nominal attribute columns whose Fisher test p-value against the label column reaches a
 * significance level derived from the row count. calculate parses a comma list whose first item
 * names the label and whose other items name attributes, then calls snvct without a parameter
 * table. snvct tests each named column that exists, collects the names to drop, and deletes them
 * together at the end, optionally marking each dropped attribute in P.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.IParam;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMTable;

import java.util.ArrayList;

/**
 * 对D中所有的严重不相关的nominal属性列，按照置信度要求以Fisher_p计算确定该列，执行删除操作
 */
public class Snvct extends MixFunction {

	public Object calculate(Context ctx) {
		// At least two comma items are required, each attribute item must be a plain identifier,
		// and an empty table is returned unchanged.
		if (param != null && param.getType() == ',') {
			if (param.getSubSize() < 2) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("snvct"
						+ mm.getMessage("function.invalidParam"));
			}
			if (param.isLeaf()) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("snvct"
						+ mm.getMessage("function.invalidParam"));
			}
			if (! (srcObj instanceof DMTable)) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("snvct"
						+ mm.getMessage("function.invalidParam"));
			}

			DMTable D = (DMTable)srcObj;
			if (D == null || D.length() == 0) {
				return D;
			}
			IParam paramT = param.getSub(0);
			if (paramT == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("snvct"
						+ mm.getMessage("function.invalidParam"));
			}
			// 从0开始标号
			String T = paramT.getLeafExpression().getIdentifierName();
			
			int size = param.getSubSize() - 1; // 其后全部是V
			String[] Vs = null;
			Vs = new String[size];
			for (int f = 1; f <= size; ++f) {
				IParam sub = param.getSub(f);
				if (sub == null || !sub.isLeaf()) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("snvct"
							+ mm.getMessage("function.invalidParam"));
				}
				Vs[f-1] = sub.getLeafExpression().getIdentifierName();
			}
			return snvct(D, T, Vs, null, null);
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("snvct" + mm.getMessage("function.invalidParam"));
		}
	}
	// 对D中的nominal属性列，按照置信度要求以Fisher_p计算，删除不相关的列
	protected static DMTable snvct (DMTable D, String T, String[] Vns, Table P, int[] svis) {
		double Check = Consts.getPLevel(D.length());
		int vlen = Vns==null?0:Vns.length;
		ArrayList<String> delCols = new ArrayList<String>();
		Sequence Ts = D.getCol2(T);
		for (int vi=0; vi<vlen; ++vi) {
			String colName = Vns[vi];
			int col = D.getFieldIndex(colName);
			// Names absent from D are skipped without error.
			if (col>=0) {
				Sequence Vs = D.getCol(col);
				double f = Fisher_p.fisher_p(Vs, Ts);
				if (f>=Check) { // Fisher_p大于check,排除
					delCols.add(colName);
					if (P!=null) {
						// svis must line up with Vns whenever P is given; byte 33 goes to column 0
						// of that attribute's row.
						Consts.set(P, svis[vi], 0, Byte.valueOf((byte) 33));
					}
				}
			}
		}
		// Deletion happens once, after all tests, so every test runs against the table as given.
		D.delCols(delCols);
		return D;
	}
	
}
