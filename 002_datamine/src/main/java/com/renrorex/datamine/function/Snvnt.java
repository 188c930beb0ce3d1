/*
 * Treats two sequences as related when the absolute Pearson or Spearman coefficient reaches check,
 * so strong negative correlation counts too.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;

/**
 * 根据输入的相关性的系数阈值，判断两个序列是否相关
 */
public class Snvnt {
	
	protected static boolean snvnt(Sequence Vs, Sequence Ts, double check) {
		// 将负相关性的情况也包含了
		double pearson = Math.abs(Pearson.pearson(Vs, Ts));
		
		double spearman = Math.abs(Spearman.spearman(Vs, Ts));
		return pearson>=check||spearman>=check;
	}
}
