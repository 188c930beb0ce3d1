/*
 * Folds rare values and nulls of a column into a catch-all value and reports which values were
 * kept or merged. Both clcv overloads call group to get runs of equal values. Each run is then
 * classed as null, small (below a threshold) or kept, and the largest kept run is tracked. The
 * DMTable overload edits the column and stores its results through Consts.set. The Sequence
 * overload edits the sequence and returns a record, or null.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMTable;

import java.util.ArrayList;

public class Clcv {
	/**
	 * Limits on the freq passed to the Sequence overload: at or above MISSING_MAX, or at or below
	 * MISSING_MIN, nulls are overwritten with the most frequent value.
	 */
	protected static double MISSING_MAX = 0.95;
	protected static double MISSING_MIN = 0.05;

	/**
	 * Uses a fixed threshold of 100 rows. Example: runs A=500, B=30, C=20 plus 10 nulls give 50
	 * small rows and 10 nulls, and 60 < 100, so all 60 rows become A and A is stored under key 4.
	 * With 150 nulls instead, the nulls become the missing label, the B and C rows become A, and
	 * the pair (A, missing) goes under key 4.
	 */
	protected static void clcv(DMTable table, int colIndex, Table target,int fieldIndex){
		int threshold = 100;
		int maxGroupSize = 0;
		Object maxValue = null;
		ArrayList<Integer> nullIndexes = new ArrayList<Integer>();
		ArrayList<Integer> smallIndexes = new ArrayList<Integer>();
		Sequence column = table.getCol(colIndex);
		ArrayList<ArrayList<Integer>> groups = group(column);
		int len = (groups == null) ? 0 : groups.size();
		Object setting="others";
		Object missing="missing";
		Sequence keepValues = new Sequence();
		Sequence otherValues = new Sequence();
		boolean setOthers=true;
		for (int i=0;i<len;i++){
			ArrayList<Integer> thisg = groups.get(i);
			int size = thisg.size();
			if (size<1)
				continue;
			Integer index = thisg.get(0);
			Object value = column.get(index);
			// The type of the first non-null value met in sorted order sets the labels for the
			// whole column. A Number switches both labels to the Consts number constants.
			if (setOthers && value!=null){
				if (value instanceof Number){
					setting=Consts.CONST_OTHERNUMS;
					missing=Consts.CONST_NULLNUM;
				}
				setOthers=false;
			}
			
			
			if (value==null){
				
				for (int ri=0;ri<size;ri++){
					index = thisg.get(ri);
					nullIndexes.add(index);
				}
			}
			else if (size<threshold){
				otherValues.add(value);
				
				for (int ri=0;ri<size;ri++){
					index = thisg.get(ri);
					smallIndexes.add(index);
				}
			}
			else{
				keepValues.add(value);
				if (maxGroupSize<size){
					maxGroupSize=size;
					maxValue = value;
				}
			}
			
		}
		
		
		len=smallIndexes.size();
		
		if (nullIndexes.size()<threshold){
			// When nulls and rare rows together stay under the threshold, they join the largest
			// kept value and nothing is stored under key 7. Otherwise the merged values plus a
			// null entry are stored there.
			if (len+nullIndexes.size()<threshold && maxValue!=null){
				setting = maxValue;
			}
			else{
				otherValues.add(null);
				Consts.set(target, fieldIndex, 7, otherValues);
			}
			
		for (Integer index:nullIndexes){
			column.set(index, setting);
		}
		
		for (Integer index:smallIndexes){
			column.set(index, setting);
		}
		Consts.set(target, fieldIndex, 4, setting);
		}
		else{
			if (len<threshold && maxValue!=null){
				setting = maxValue;
			}					
			else
				Consts.set(target, fieldIndex, 7, otherValues);
			
			for (Integer index:nullIndexes){
				column.set(index, missing);
			}
			

			for (Integer index:smallIndexes){
				column.set(index, setting);
			}
			Sequence set2 = new Sequence(2);
			set2.add(setting);set2.add(missing);
			Consts.set(target, fieldIndex, 4, set2);
		}
		
		Consts.set(target, fieldIndex, 1, keepValues);
	}

	// groups the positions of equal values, walking the values in sorted order
	protected static ArrayList<ArrayList<Integer>>group(Sequence values) {
		int size = values.length();
		ArrayList<ArrayList<Integer>> result = new ArrayList<ArrayList<Integer>>(size/4);
		if (size <1)
			return result;
		// psort(null) gives positions in sorted value order, read from 1 to size. Each change of
		// value, as judged by Variant.isEquals, starts a new group, so equal values must sort
		// together. An empty input returns an empty list.
		Sequence psorts = values.psort(null);
			Object prev = values.get((Integer)psorts.get(1));
	 ArrayList<Integer> group = new ArrayList<Integer>(7);
	 	group.add((Integer)psorts.get(1));
			result.add(group);
			for (int i=2;i<=size;i++){
				Integer pos = (Integer)psorts.get(i);
				Object cur = values.get(pos);
				if (Variant.isEquals(prev, cur)){
					group.add(pos);
				}
				else{
					prev =cur;
					group.trimToSize();
					group= new ArrayList<Integer>(7);
					group.add(pos);
					result.add(group);
				}
			}
			result.trimToSize();
		return result;
	}
	
	protected static Sequence clcv(Sequence values,double freq){
		double threshold = 50; //groups smaller than this are merged into others
		int size = values.length();
		// The threshold grows with size. 2,000,000 rows give 300, capped at 250. 500,000 give
		// about 488, capped at 150. 80,000 give 78.125. 51,200 rows or fewer keep 50.
		if (size>1000000){
			threshold = size * 0.00015;
			if ( threshold > 250) threshold =250;
		}
		else{
			if (size>102400){
				threshold = size / 1024.0;
				if (threshold>150) threshold =150;
			}
			else{
				if (size>51200){
					threshold = size /1024.0;
				}
			}
		}
		
		int maxGroupSize = 0;
		Object maxValue = null;
		ArrayList<Integer> nullIndexes = new ArrayList<Integer>();
		ArrayList<Integer> smallIndexes = new ArrayList<Integer>();
		ArrayList<ArrayList<Integer>> groups = group(values);
		int len = (groups == null) ? 0 : groups.size();
		// Returns null, with nothing changed, when the average run is 50 rows or fewer, e.g. 1,000
		// rows over 20 distinct values.
		if ((size*1.0)/len<=50) return null;
		int check=6; //with this few distinct values every value is kept
		// With threshold 1, no non-null run counts as small, since every run has at least one row.
		if (freq>0 && (freq >= MISSING_MAX || freq <= MISSING_MIN) && len<=7){
			check++;
		}
		if (len <= check )
			threshold =1;				
		Object setting="others"; //field to store others value
		Object missing="missing"; //field to store null value if there are lots of them
		Sequence keepValues = new Sequence(); //special values which would be retained
		Sequence otherValues = new Sequence(); //any values belonging to others
		boolean setOthers=true;
		for (int i=0;i<len;i++){
			ArrayList<Integer> thisg = groups.get(i);
			size = thisg.size();
			if (size<1)
				continue;
			Integer index = thisg.get(0);
			Object value = values.get(index);
			if (setOthers && value!=null){
				if (value instanceof Number){
					setting=Consts.CONST_OTHERNUMS;
					missing=Consts.CONST_NULLNUM;
				}
				setOthers=false;
			}
			
			
			if (value==null){
				
				for (int ri=0;ri<size;ri++){
					index = thisg.get(ri);
					nullIndexes.add(index);
				}
			}
			else if (size<threshold){
				otherValues.add(value);
				
				for (int ri=0;ri<size;ri++){
					index = thisg.get(ri);
					smallIndexes.add(index);
				}
			}
			else{
				keepValues.add(value);
				if (maxGroupSize<size){
					maxGroupSize=size;
					maxValue = value;
				}
			}
			
		}
		
		
		len=smallIndexes.size();
		
		// The record holds the merged values (or null), then the pair (setting, missing), then the
		// kept values.
		Sequence record = new Sequence(3);
		
		// There is no freq>0 test here, so a freq of 0 also enters this branch. When any null
		// exists, missing becomes maxValue. The null list is emptied so the branches below see no
		// nulls.
		if (freq>= MISSING_MAX || freq <= MISSING_MIN){ 
			// extreme missing frequency: nulls take the most frequent value
			for (Integer index:nullIndexes){
				missing=maxValue;
				values.set(index, maxValue); //set values 
			}
			nullIndexes.clear();
		}
		
		if (nullIndexes.size()<threshold){
			if (len+nullIndexes.size()<threshold && maxValue!=null){ //if the other values of others are too less and there are max value then
				setting = maxValue;
				record.add(null);
			}
			else{
				if (nullIndexes.size()>0){
					otherValues.add(null);
				}
				record.add(otherValues);
			}
		
		for (Integer index:nullIndexes){
			values.set(index, setting);
		}
		
		for (Integer index:smallIndexes){
			values.set(index, setting);
		}
		Sequence set2 = new Sequence(2);
		set2.add(setting);set2.add(missing);
		record.add(set2);
		}
		else{
			if (len<threshold && maxValue!=null){ //if the other values of others are too less and there are max value then
				setting = maxValue;
				record.add(null);
			}
			else {
				record.add(otherValues);
			}
			for (Integer index:nullIndexes){
				values.set(index, missing);
			}
			
			for (Integer index:smallIndexes){
				values.set(index, setting);
			}
			Sequence set2 = new Sequence(2);
			set2.add(setting);set2.add(missing);
			record.add(set2);
		}
		record.add(keepValues);		
		// The values have already been rewritten when this returns null.
		if (Card.card(values)==1){
			return null;
		}
		return record;
	}
}
