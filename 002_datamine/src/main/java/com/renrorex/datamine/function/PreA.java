/*
 * Prepares a table for the advisor in three passes, recording per-field settings in the P table
 * built by Consts.ptt. The first pass stores each field's type and fills missing values: discrete
 * fields through Clcv, continuous fields with their column average. The second pass converts
 * discrete fields other than type 1 that have more than 5 distinct values, choosing the converter
 * by the target's type, and retypes them to 12. The third pass runs Sgnv segmentation on
 * continuous fields. It returns a three-element Sequence holding the data as a Table, P, and the
 * target type.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMTable;

import java.util.ArrayList;

public class PreA {

	/**
	 * Returns null when the table has no rows.
	 */
	public static Sequence prea(Table tab, byte[] Vts, int ti, Context ctx){
		DMTable D = new DMTable(tab, false);
		if(D == null || D.length() == 0){
			return null;
		}
		return prea(D, Vts, ti, ctx);
	}

	/**
	 * Vts is modified in place (converted fields become 12), so the caller sees the final types.
	 * Field names are taken by position from the first Vts.length names of D.
	 */
	public static Sequence prea(DMTable D, byte[] Vts, int ti, Context ctx){
		int size = Vts.length;
		Table P = Consts.ptt(size);   // 类型定义表,用来存储每个字段的预处理信息
		int id = -1;

		String []Vns = new String[size]; // 字符串数组保存字段名
		ArrayList<String> DNs = D.getFieldNames();
		for(int f=0;f<size;f++){   // 第一次初始化循环
			Vns[f] = DNs.get(f); // 获得字段名
			byte vt = Vts[f];    // Vts为类型定义向量,里面每个元素存放每个字段的类型值, vt为f字段的类型值
			if(id == -1 && vt == 20) id = f;		// 获得id列
			Consts.set(P, f, 0, Byte.valueOf(vt)); // 记录第f个字段的类型
		}

		// Read before any pass runs; the target index is skipped by the first two passes, so this
		// value stays valid.
		byte tt = Vts[ti];
		String T = Vns[ti];         // 获得目标变量字段名
		Consts.set(P, ti, 14, Integer.valueOf(1)); // 目标字段置为1
		System.out.println("Advisor data preparing start");
		for(int i=0;i<Vns.length;i++){
			if(i == ti) continue; //目标字段不处理
			byte Vt = Vts[i];
			String V = Vns[i];
			int vi = D.getFieldIndex(V);
			Sequence Vs = D.getCol(vi);
			if(Consts.isDispersed(Vt)){  // 离散型字段处理
				Clcv.clcv(D, vi, P, i);
			}else if(Consts.isContinuous(Vt)){ // Clnv 连续型字段处理方式
				// The average is taken before clearNA and clnv change the column, so it reflects
				// the original values.
				Object avg = Vs.average(); // 平均值
				Clnv.clearNA(D, V); 
				// Math.round returns a long, so for example 3.6 becomes 4 and is stored in P as an
				// integer value.
				if(Vt == 12)  avg = Math.round(((Number)avg).doubleValue()); // 类型12做四舍五入处理
				Consts.set(P, i, 4, avg);   // 将第i个字段填写缺失值的字段存入P表中
				Clnv.clnv(D, V, avg);
			}
		}
		System.out.println("Advisor data preparing...30%");
		// Reads Vts after the first pass; the converters return a new D, which is why the field
		// index is looked up again by name.
		for(int i=0;i<Vns.length;i++){
			if(i == ti) continue;
			byte Vt = Vts[i];
			if(Consts.isDispersed(Vt) && Vt != 1){
				String V = Vns[i];
				int vi = D.getFieldIndex(V);
				Sequence Vs = D.getCol(vi);
				Sequence X = Vs.id(null);        // 去重,失去顺序 X为离散型字段的去重数据
				int card = X.length();                   // 获取离散型字段去重后的长度
				if(card > 5){  //离散型字段枚举变量类别超过5改为数值型字段处理
					// 按目标变量类型选择转换方法,返回转换后的D表
					if(tt == 1){
						D = Smbtcv.smbtcv(D, V, T, P, i, null, i, 25.0);
					}else if(Consts.isDispersed(tt)){ //若目标变量为离散型
						D = Smctcv.smctcv(D, V, T, P, i, null, i);
					}else{
						D = Smntcv.smntcv(D, V, T, P, i, null, i, 25.0);
					}
					Vts[i] = 12;	   // 该字段类型改为12
				}
			}
		}
		System.out.println("Advisor data preparing...60%");
		// Unlike the first two passes, this loop does not skip the target field, and it sees the
		// types rewritten to 12.
		for(int i=0;i<size;i++){
            byte Vt = Vts[i];
			if(Consts.isContinuous(Vt)){    // 连续型字段
				String V = Vns[i];
				D = Sgnv.sgnv(D, V, ctx, P, i);   // 返回新的D表
			}
		}
		Sequence result = new Sequence(3);
		// Converted back to a Table here, whereas PreADM returns the DMTable itself.
		result.add(D.toTable());
		result.add(P);
		result.add(tt);
		return result;
	}
}
