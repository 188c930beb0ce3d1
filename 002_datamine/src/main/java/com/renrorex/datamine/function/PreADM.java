/*
 * Advisor preparation like PreA, with an extra filter in the first pass that drops weak fields by
 * marking them type 31 in both P and Vts. A discrete field is dropped when Freq.freq exceeds 0.95
 * or it has more than 512 categories. A continuous field is dropped when Freq.freq exceeds
 * Clcv.MISSING_MAX. Surviving fields are filled, high-cardinality discrete fields are converted
 * and retyped to 12, and continuous fields are segmented. The result Sequence holds the DMTable
 * itself, P and the target type.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMTable;

import java.util.ArrayList;

public class PreADM {
	
	public static Sequence preaDM(Table tab, byte[] Vts, int ti, Context ctx){ //Vts类型定义向量,存放每个字段的类型值  ti目标变量索引  ctx上下文
		DMTable D = new DMTable(tab, false);
		if(D == null || D.length() == 0){
			return null;
		}
		return preaDM(D, Vts, ti, ctx);		
	}
	
	/**
	 * Vts is rewritten in place with both 31 for dropped fields and 12 for converted ones, so
	 * later passes and the caller use the new types.
	 */
	public static Sequence preaDM(DMTable D, byte[] Vts, int ti, Context ctx){ //D变量表   Vts类型定义向量,存放每个字段的类型值  ti目标变量索引  ctx上下文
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
		byte tt = Vts[ti];
		String T = Vns[ti];         // 获得目标变量字段名
		Consts.set(P, ti, 14, Integer.valueOf(1)); // 目标字段置为1 
		System.out.println("Advisor data preparing start");
		for(int i=0;i<Vns.length;i++){
			if(i == ti) continue; //目标字段不处理
			byte Vt = Vts[i];
			String V = Vns[i];                 // V 字段名
			int vi = D.getFieldIndex(V);       // 字段名在D变量表中的索引值
			Sequence Vs = D.getCol(vi);        // 获取D表中字段值
			if(Consts.isDispersed(Vt)){  // 离散型字段处理
               // 计算Vs中众数出现的频率
				double freq = Freq.freq(Vs, null);
				// 如果该字段中众数占比超过0.95,或者类别数超过512则该字段不被记录
				if(freq > 0.95
						|| (Card.card(Vs) > 512)){
					// The type is written to both P and Vts; the second and third passes read Vts,
					// so they act on 31 rather than on the original type.
					Consts.set(P, i, 0, Byte.valueOf((byte)31));	 // 相当于该字段被弃用   不被记录
					Vts[i] = (byte)31;
				}else{
				  Clcv.clcv(D, vi, P, i);         // 处理离散型字段缺失值
				}
			}else if(Consts.isContinuous(Vt)){ // Clnv 连续型字段处理方式
				// The same Freq.freq call is used for continuous fields, but the threshold is
				// Clcv.MISSING_MAX instead of 0.95.
				double freq = Freq.freq(Vs, null);
				if(freq > Clcv.MISSING_MAX){
					Consts.set(P, i, 0, Byte.valueOf((byte)31));	 // 相当于该字段被弃用   不被记录
					Vts[i] = (byte)31;
				}else{
					// Averaged before clearNA and clnv run, so the fill value comes from the
					// original column.
					Object avg = Vs.average(); // 平均值
					Clnv.clearNA(D, V); // 清除D表缺失值
					// For example an average of 7.5 becomes 8, stored as a long.
					if(Vt == 12)  avg = Math.round(((Number)avg).doubleValue()); // 类型12做四舍五入处理
					Consts.set(P, i, 4, avg);   // 将第i个字段填写缺失值的字段存入P表中
					Clnv.clnv(D, V, avg);//用平均值填补缺失值
				}
			}
		}
		System.out.println("Advisor data preparing...30%");
		for(int i=0;i<Vns.length;i++){
			if(i == ti) continue;
			byte Vt = Vts[i];
			if(Consts.isDispersed(Vt) && Vt != 1){
				String V = Vns[i];              
				int vi = D.getFieldIndex(V);
				Sequence Vs = D.getCol(vi);
				Sequence X = Vs.id(null);        // 去重,失去顺序 X为离散型字段的去重数据
				// Counted on the column after the first pass filled its missing values.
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
		// Includes the target field, and uses the types updated by the earlier passes.
		for(int i=0;i<size;i++){
            byte Vt = Vts[i];
			if(Consts.isContinuous(Vt)){    // 连续型字段
				String V = Vns[i];     
                System.out.println("Segment Variable: "+ V);
				D = Sgnv.sgnv(D, V, ctx, P, i);   // 返回新的D表
			}
		}
		Sequence result = new Sequence(3);
		// Returned as a DMTable, unlike PreA, which converts to Table.
		result.add(D);
		result.add(P);
		result.add(tt);
		return result;
	}
 
}
