/*
 * Helpers that rebuild an in-memory Table without some columns, or overwrite one column in place.
 * The deleting methods build a new DataStruct from the kept field names and copy each record's
 * values into a new table of the same length.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

import java.util.ArrayList;

public class DMineTools {
/** cols中包含的列要删除，返回新表
 * @param tab 表
 * @param cols 要删除列的序号列表
 * @return 新的表
 */
	protected static Table delSelCols(Table tab, ArrayList<Integer> cols) {
		// A null or empty table is returned unchanged, whereas deleteCol returns null in that
		// case.
		if (tab == null || tab.length() < 1) {
			return tab;
		}
		String[] cols0 = tab.dataStruct().getFieldNames();

		int len0 = cols0.length;
		int dlen = cols.size();
		// cols must hold distinct indexes within the field range, because the kept arrays are
		// sized as field count minus cols.size().
		int[] cols1 = new int[len0 - dlen];
		String[] cns1 = new String[len0 - dlen];
		int del = 0;
		// cols1 maps each kept position to its source field, shifting left by the number deleted
		// so far: 5 fields with cols [1,3] give cols1 [0,2,4].
		for (int i = 0; i < len0; i++) {
			if (cols.indexOf(new Integer(i)) < 0) {
				cols1[i - del] = i;
				cns1[i - del] = cols0[i];
			} else {
				del++;
			}
		}
		int len = tab.length();

		DataStruct ds = new DataStruct(cns1);
		Table table = new Table(ds, len);

		for (int i = 1; i <= len; i++) {
			BaseRecord r = table.newLast();
			BaseRecord r0 = tab.getRecord(i);
			Object[] vs = r0.getFieldValues();
			for (int c = 0; c < len0 - dlen; c++) {
				r.setNormalFieldValue(c, vs[cols1[c]]);
			}

		}
		return table;
	}
	
	/**
	 * 将原表中的某列替换成新值
	 * @param D
	 * @param col
	 * @param val
	 */
	protected static Table setColValue(Table D, int col, Sequence val){
		// Changes D in place and returns the same object; record i gets val.get(i), so val is read
		// with the same 1-based positions as the records, and a negative col leaves every record
		// unchanged.
		int len = D.length();
		for (int i = 1; i <= len; i++) {
			BaseRecord r = D.getRecord(i);
			if(col>=0){
			r.setNormalFieldValue(col, val.get(i));
			}
		}
		return D;
	}


	protected static Table deleteCol(Table tab, int delCol) {
		if (tab == null || tab.length() < 1) {
			return null;
		}
		DataStruct ds0 = tab.dataStruct();
		String[] cols0 = ds0.getFieldNames();

		int len0 = cols0.length;
		String[] cols1 = new String[len0 - 1];
		// The two copies skip index delCol, which must lie within the fields: fields [a,b,c,d]
		// with delCol 1 give [a,c,d].
		System.arraycopy(cols0, 0, cols1, 0, delCol);
		System.arraycopy(cols0, delCol + 1, cols1, delCol, len0 - 1 - delCol);
		int len = tab.length();

		DataStruct ds = new DataStruct(cols1);
		Table table = new Table(ds, len);

		for (int i = 1; i <= len; i++) {
			BaseRecord r = table.newLast();
			BaseRecord r0 = tab.getRecord(i);
			Object[] vs = r0.getFieldValues();
			for (int c = 0; c < delCol; c++) {
				r.setNormalFieldValue(c, vs[c]);
			}
			for (int c = delCol + 1; c < len0; c++) {
				r.setNormalFieldValue(c - 1, vs[c]);
			}

		}
		return table;
	}

}
