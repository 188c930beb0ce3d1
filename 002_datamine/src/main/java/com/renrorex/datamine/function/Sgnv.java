/*
 * Splits values into four groups at quartile cut points taken from the sorted data, replacing each
 * value by a group number 0 to 3. The table and sequence versions share the same steps: sort, pick
 * three cuts, map each value through findPart, then either regroup the items stored for vi in P
 * into four lists, when slot 3 holds a Sequence, or store the three cuts in slots 8, 6 and 7.
 * getPart later reads those stored cuts to place a single value.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMTable;

public class Sgnv {
	//按四分位数把列离散化为四组
	protected static DMTable sgnv(DMTable D, String V, Context ctx, Table P, int vi) {
		double n = D.length();
		// An empty table is returned unchanged; n is a double so the cut positions below use real
		// division.
		if (n < 1) return D;

		int col = D.getFieldIndex(V);
		Sequence X = D.getCol(col);
		Sequence sort = X.sort(null);
		
		int k = 4;
		Sequence parts = new Sequence(k - 1);
		Sequence ids = new Sequence(k);
		for (int i = 1; i < k; i++) {
			// Sequence positions start at 1; with n = 10 the cuts are sorted items 2, 5 and 7
			// (2.5, 5 and 7.5 truncated), and max keeps the position at least 1 when n is below 4.
			parts.add(sort.get(Math.max(1, (int)(n * i / k))));
		}
		for (int i = 0; i < k; i++) {
			ids.add(new Integer(i));
		}
		
		for (int i = 1; i <= n; i ++) {
			Object x = X.get(i);
			int part = findPart(x, parts);
			// The sorted copy is overwritten in original row order with group ids, so after the
			// loop it no longer holds sorted values.
			sort.set(i, ids.get(part + 1));
		}
		
		// The variable's column now holds group numbers instead of its raw values.
		D.setCol(col, sort);
		
        Object item = Consts.get(P, vi, 3);
		if (item instanceof Sequence) {			
			Sequence X1 = (Sequence)item;
			X = (Sequence)Consts.get(P, vi, 2);
			Object others = (Sequence)Consts.get(P, vi, 7);
			
			Sequence rec = new Sequence(k);
			for (int i = 0; i < k; i++) {
				rec.add(new Sequence());
			}
			
			n = X.length();			
			for (int i = 1; i <= n; i++) {
				// Slot 3 supplies the value that picks the group and slot 2 the item placed there,
				// walked in parallel up to slot 2's length.
				Object v = X1.get(i);
				int part = findPart(v, parts);
				Sequence seq = (Sequence)rec.get(1 + part);
				Object vo = X.get(i);
				
				// The text "others" expands to the stored others list and "missing" becomes null;
				// numeric items do the same with the CONST_OTHERNUMS and CONST_NULLNUM markers,
				// and any other item is copied into its group.
				if (vo instanceof String) {
					if (vo.equals("others")) {
						if (others instanceof Sequence) {
							seq.addAll((Sequence)others);
						}
					} else if (vo.equals("missing")) {
						seq.add(null);
					} else {
						seq.add(vo);
					}
				} else {					
					if (vo.equals(Consts.CONST_OTHERNUMS)) {
						if (others instanceof Sequence) 
							seq.addAll((Sequence)others);
					} else if (vo.equals(Consts.CONST_NULLNUM)) {
						seq.add(null);
					} else {
						seq.add(vo);
					}
				}
			}
			// Slot 2 is replaced by the four lists, group i at position i+1.
			Consts.set(P, vi, 2, rec);
		} else if (P != null) {
			//在Table中存储分组
			Consts.set(P, vi, 8, parts.get(1));
			// Slot 6 takes the middle cut and slot 7 the upper, after slot 8 took the lower;
			// getPart reads them back in those roles.
			Consts.set(P, vi, 6, parts.get(2));
			Consts.set(P, vi, 7, parts.get(3));		
		}		
		return D;
	}

	//按四分位数把序列离散化为四组，返回各值的组号
	protected static Sequence sgnv(Sequence Vs, Context ctx, Table P, int vi) {		
		double n = Vs.length();
		// Same quartile steps as the table version, but the result is a new sequence of group ids
		// in input order.
		if (n < 1) return Vs;

		Sequence sort = Vs.sort(null);
		
		int k = 4;
		Sequence parts = new Sequence(k - 1);
		Sequence ids = new Sequence(k);
		for (int i = 1; i < k; i++) {
			parts.add(sort.get(Math.max(1, (int)(n * i / k))));
		}
		for (int i = 0; i < k; i++) {
			ids.add(new Integer(i));
		}
		
		for (int i = 1; i <= n; i ++) {
			Object x = Vs.get(i);
			int part = findPart(x, parts);
			sort.set(i, ids.get(part + 1));
		}
		
        Object item = Consts.get(P, vi, 3);
		if (item instanceof Sequence) {			
			Sequence X1 = (Sequence)item;
			// Vs is reassigned to the stored items, so from here it no longer refers to the input.
			Vs = (Sequence)Consts.get(P, vi, 2);
			Object others = (Sequence)Consts.get(P, vi, 7);
			
			Sequence rec = new Sequence(k);
			for (int i = 0; i < k; i++) {
				rec.add(new Sequence());
			}
			
			n = Vs.length();			
			for (int i = 1; i <= n; i++) {
				Object v = X1.get(i);
				int part = findPart(v, parts);
				Sequence seq = (Sequence)rec.get(1 + part);
				Object vo = Vs.get(i);
				
				if (vo instanceof String) {
					if (vo.equals("others")) {
						if (others instanceof Sequence) {
							seq.addAll((Sequence)others);
						}
					} else if (vo.equals("missing")) {
						seq.add(null);
					} else {
						seq.add(vo);
					}
				} else {					
					if (vo.equals(Consts.CONST_OTHERNUMS)) {
						if (others instanceof Sequence) 
							seq.addAll((Sequence)others);
					} else if (vo.equals(Consts.CONST_NULLNUM)) {
						seq.add(null);
					} else {
						seq.add(vo);
					}
				}
			}
			Consts.set(P, vi, 2, rec);
		} else if (P != null) {
			//在Table中存储分组
			Consts.set(P, vi, 8, parts.get(1));
			Consts.set(P, vi, 6, parts.get(2));
			Consts.set(P, vi, 7, parts.get(3));		
		}		
		// Returns the id sequence built from the sorted copy, not Vs.
		return sort;
	}
	
	protected static int getPart(Object v, Table P, int vi) {
		Object low = Consts.get(P, vi, 8);
		Object med = Consts.get(P, vi, 6);
		Object up = Consts.get(P, vi, 7);
		
		// Values at or below the lower cut go to 0, then 1 and 2 for the middle and upper cuts,
		// anything above to 3; with cuts 2, 5, 7, v = 5 gives 1 and v = 8 gives 3.
		int part = 3;
		if (Variant.compare(v, low) <= 0) part = 0;
		else if (Variant.compare(v, med) <= 0) part = 1;
		else if (Variant.compare(v, up) <= 0) part = 2;
		
		return part;
	}
	
	/**
	 * Returns the index of the first cut that v does not exceed, or the cut count when v is above
	 * all; with cuts 2, 5, 7, v = 6 gives 2 and v = 9 gives 3, so ties fall into the lower group
	 * as in getPart.
	 */
	private static int findPart(Object v, Sequence parts) {
		int part, n = parts.length();
		part = n;
		for (int i = 0; i < n; i ++) {
			if (Variant.compare(v, parts.get(i + 1)) <= 0) {
				part = i;
				break;
			}
		}
		return part;
	}
}
