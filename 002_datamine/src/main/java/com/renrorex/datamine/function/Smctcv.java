/*
 * Replaces a categorical column with a smoothed log ratio comparing how often each value occurs
 * under a row's label against the last label. smctcv gathers the distinct values X and labels C,
 * label frequencies R through Freq.freq and per-label value counts N through Smbtcv.calcN.
 * smoothValues then overwrites the column in place with m fixed at 25, so the statistics must be
 * gathered first. When P is given, C, R and N are stored for that attribute, and selVs receives
 * the column's new name.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMTable;

/**
 * 计算categorical属性和categorical标签整合
 * 返回平滑后的Table
 */
public class Smctcv {
	
	// 以标签T为参照，将D的分类属性列V用平滑后的对数概率比替换
	protected static DMTable smctcv(DMTable D, String V, String T,
			Table P, int vi, String[] selVs, int i) {
		
		if (D.length()<1) {
			return D;
		}
		int colV = D.getFieldIndex(V);
		int colT = D.getFieldIndex(T);

		Sequence Vs = D.getCol(colV);
		Sequence Ts = D.getCol(colT);
		Sequence X = Vs.id(null);
		Sequence C = Ts.id(null);

		Sequence R = freqs(Ts, C);
		Sequence N = countsN(D, C, X, colV, colT);
		// Must follow freqs and countsN, since it replaces the original values those counts were
		// built from.
		smoothValues(D, colV, colT, X, C, N, R, 25);
		if (P!=null) {
			Sequence freq = new Sequence(3);
			freq.add(C);
			freq.add(R);
			freq.add(N);
			Consts.set(P, vi, 3, freq);
		}
		
		if (selVs != null) {
			String newn = "Smooth"+
					        "_"+V;
			D.setColName(colV, newn);
			selVs[i] = newn;
		}
		return D;
	}

	// 遍历C中元素以freq计算频率Pr(c)，存在R中返回
	private static Sequence freqs(Sequence Ts, Sequence C) {
		int clen = C==null?0:C.length();
		Sequence res = new Sequence(clen);
		for (int c=1; c<=clen; ++c) {
			Object v = C.get(c);
			double freq = Freq.freq(Ts, v);
			res.add(new Double(freq));
		}
		return res;
	}
	
	// 遍历C中元素以Smbtcv中calcN计算，存在N中返回
	private static Sequence countsN(DMTable D, Sequence C, Sequence X, int colV, int colT) {
		int clen = C==null?0:C.length();
		Sequence res = new Sequence(clen);
		for (int c=1; c<=clen; ++c) {
			Object v = C.get(c);
			res.add(Smbtcv.calcN(D, X, colV, colT, v));
		}
		return res;
	}
	
	// 利用平滑将分类属性转化为数值
	// 由D，以c=Ts.uniqueValues，x=Vs.uniqueValues，N[j][k]为类别Ts.uniqueValues[j]中属性Vs.uniqueValues[k]
	// 的频数, 利用D中个属性列值的关联，
	// 相当于converting categorical 变量为数值变量
	// 结果写回属性列Vvs
	private static void smoothValues(DMTable D, int colV, int colT, Sequence X, Sequence C, Sequence N, Sequence R, int m) {
		int dlen = D==null?0:D.length();
		int k = C==null?0:C.length();
		// 数值变换后的属性列
		Sequence Vvs = D.getCol(colV);
		// 标签列
		Sequence Tvs = D.getCol(colT);
		
		// 将D中每个记录中具体Vs的值转化为 计算得到的某个条件下的概率数
		// 采用平滑的方法处理，避免零频数问题，平滑也可以克服小样本数据产生的随机波动
		for (int d=1; d<=dlen; ++d) {
			Object V = Vvs.get(d);
			Object T = Tvs.get(d);
			// 求出T在C中的索引i
			int i = ((Number)C.pos(T, null)).intValue();
			// 求出V在X中的索引j
			int j = ((Number)X.pos(V, null)).intValue();
			// 平滑法处理，以最后一个类别k为参照
			double ln = Math.log((((Number)((Sequence)N.get(i)).get(j)).doubleValue() + m*((Number)R.get(i)).doubleValue())/
					(((Number)((Sequence)N.get(k)).get(j)).doubleValue() + m*((Number)R.get(k)).doubleValue()));
			Vvs.set(d, new Double(ln));
		}
		
	}
	
}
