/*
 * Mines four-item association rules toward one target value in the last column of a DMColTable.
 * prepare turns every row into a bit array with one bit per entry of each column's value list,
 * reorders the bits by ascending item count with the target item moved to the last bit, and splits
 * the rows into trueRows (target bit set) and falseRows. Every later step reads the fields prepare
 * fills, so it must run first. findFrequentSets then counts each ascending combination of four
 * non-target bits over trueRows only and keeps the ones with the highest support. Without option l
 * the top 200 are returned with a support ratio; with l, 5000 are scored for confidence against
 * falseRows, sorted, and the top 200 are returned with lift.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.IParam;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.DMColTable;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

@SuppressWarnings("all")
public class AssociationDMCT extends MixFunction {
	/**
	 * Rows in the sorted bit layout whose last bit (the target item) is set; support is counted
	 * only over these.
	 */
	private byte[][] trueRows;
	/**
	 * Rows without the target bit; only buildRankedRules scans them, to count antecedent matches.
	 */
	private byte[][] falseRows;
	/**
	 * One entry per item, holding its original bit index and row count; after prepare sorts it,
	 * entry j describes the item stored at bit j of trueRows and falseRows.
	 */
	private ColumnItem[] columnItems;
	/**
	 * Value list per column; an item's original index is the sum of earlier column sizes plus its
	 * position here.
	 */
	private Object[][] colValues;
	private int[] colSizes;

	/**
	 * Pairs an item number with a count; ItemComparator orders these.
	 */
	class Item1 {
		short item = 0; // Item的编号
		int count = 0; // 数量

		public Item1(short item, int count) {
			super();
			this.item = item;
			this.count = count;
		}

	}

	/**
	 * Orders the target item after every other item and the rest by ascending count; for two
	 * distinct non-target items it never returns 0.
	 */
	class ItemComparator implements Comparator<Item1> {
		int target;

		public ItemComparator(int target) {
			super();
			this.target = target;
		}

		public int compare(Item1 o1, Item1 o2) {
			if (o1 == null || o2 == null)
				return 0;
			if (o1.item == target) {
				return 1;
			} else if (o2.item == target) {
				return -1;
			} else {
				if (o1.count > o2.count)
					return 1;
				else
					return -1;
			}
		}
	}

	public Object calculate(Context ctx) {
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("function.missingParam"));
		} else if (param.getSubSize() != 2) {
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("function.invalidParam"));
		} else {
			IParam sub1 = param.getSub(0);
			// Only the second parameter is evaluated, giving the value of the last column that
			// counts as the target.
			sub1 = param.getSub(1);
			if (sub1 == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("supportdmct" + mm.getMessage("function.invalidParam"));
			} else {
				Object n = sub1.getLeafExpression().calculate(ctx);
				if (srcObj instanceof DMColTable) {
					DMColTable t = (DMColTable) srcObj;
					Date startTime = new Date();
					System.out.println(startTime + "  开始整理外存列表");
					int cols = prepare(t, n);
					Date finishTime = new Date();
					long time = (finishTime.getTime() - startTime.getTime()) / 1000;
					System.out.println(finishTime + "外存列表表整理完毕,时间：" + time / 60 + "分" + (time % 60) + "秒");
					// Option l selects confidence-ranked rules with lift; any other option gives
					// support-ranked rules.
					if (option != null && option.indexOf('l') != -1) {
						Table table = buildRankedRules(t, n, cols);
						return table;
					} else {
						Table table = buildTopRules(t, cols);
						return table;
					}
				} else {
					MessageManager mm = EngineMessage.get();
					throw new RQException("supportdmct" + mm.getMessage("function.invalidParam"));
				}
			}
		}
	}

	/**
	 * Same pipeline as calculate, but with the target value and option passed in directly.
	 */
	protected Table asso(DMColTable dmct, Object n, String opt) {
		Date startTime = new Date();
		System.out.println(startTime + "  开始整理外存列表");
		int cols = prepare(dmct, n);
		Date finishTime = new Date();
		long time = (finishTime.getTime() - startTime.getTime()) / 1000;
		System.out.println(finishTime + "外存列表整理完毕,时间：" + time / 60 + "分" + (time % 60) + "秒");
		if (opt != null && opt.indexOf('l') != -1) {
			Table table = buildRankedRules(dmct, n, cols);
			return table;
		} else {
			Table table = buildTopRules(dmct, cols);
			return table;
		}
	}

	private Table buildTopRules(DMColTable dmct, int cols) {
		int count = 200;
		FrequentSet4[] candidates = findFrequentSets(count, cols);
		// 前N的规则
		Table table = new Table(new String[] { "name", "value", "support", "lift" }, count);
		// Support is divided by all rows, not just true rows: a set found in 50 of 1000 rows gives
		// 0.05.
		int total = trueRows.length + falseRows.length;
		for (int i = 0; i < count; i++) {
			FrequentSet4 f = candidates[i];
			Sequence name = new Sequence(4);
			Sequence value = new Sequence(4);
			// byte*8+bit is the position in the sorted layout, and columnItems maps it back to the
			// original item index that addItem decodes.
			short item = columnItems[f.byte1*8 + f.bit1].item;
			addItem(dmct,item, name, value);

			item = columnItems[f.byte2*8 + f.bit2].item;
			addItem(dmct,item, name, value);

			item = columnItems[f.byte3*8 + f.bit3].item;
			addItem(dmct,item, name, value);

			item = columnItems[f.byte4*8 + f.bit4].item;
			addItem(dmct,item, name, value);
			
			// The lift column is left null here; only buildRankedRules fills it.
			table.insert(0, new Object[] { name, value, ((double) f.support) / total, null });
		}
		return table;
	}
	
	/**
	 * Keeps the n highest-support four-item sets in descending support order, using nested
	 * filtering so each level scans only the rows that survived the previous bit.
	 */
	private FrequentSet4[] findFrequentSets(int n, int cols) {
		Date startTime = new Date();
		System.out.println(startTime + "  开始计算T4，T1的长度 n=" + cols + " N=" + n);
		// Starting threshold is 1% of all rows, truncated: 2500 rows gives 25, and a set needs
		// strictly more to count.
		int minSupport = (int) ((trueRows.length + falseRows.length) * 0.01);
		int c2 = 0, c3 = 0, c4 = 0, c5 = 0;
		int size = trueRows.length;
		int bit2 = 0, byte2 = 0;
		int bit3 = 0, byte3 = 0;
		int bit4 = 0, byte4 = 0;
		byte[][] set1 = new byte[size][], set2 = new byte[size][];
		byte[][] set3 = new byte[size][];
		FrequentSet4[] candidates = new FrequentSet4[n];
		for (int i = 0; i < n; i++) {
			// Placeholders carry support equal to the threshold, so any real set that passes the
			// threshold displaces them.
			candidates[i] = new FrequentSet4(0, 0, 0, 0, 0, 0, 0, 0, 0, minSupport);
		}
		// Upper bounds keep i<j<k<l and stop before bit cols-1, so the target bit is never part of
		// a set.
		for (int i = 0; i < cols - 4; i++, c2 = 0) {
			c2 = 0;
			int bit1 = i % 8;
			int byte1 = i / 8;
			for (int j = 0; j < size; j++) {
				byte[] row = trueRows[j];
				if ((row[byte1] & (1 << bit1)) == (1 << bit1)) {
					set1[c2++] = row;
				}
			}
			// A superset can never have more support than this subset, so the deeper loops are
			// skipped once the count is too low.
			if (c2 > minSupport) {
				for (int j = i + 1; j < cols - 3; j++, c3 = 0) {
					c3 = 0;
					bit2 = j % 8;
					byte2 = j / 8;
					for (int k = 0; k < c2; k++) {
						byte[] row = set1[k];
						if ((row[byte2] & (1 << bit2)) == (1 << bit2)) {
							set2[c3++] = row;
						}
					}
					if (c3 > minSupport) {
						for (int k = j + 1; k < cols - 2; k++, c4 = 0) {
							c4 = 0;
							bit3 = k % 8;
							byte3 = k / 8;
							for (int l = 0; l < c3; l++) {
								byte[] row = set2[l];
								if ((row[byte3] & (1 << bit3)) == (1 << bit3)) {
									set3[c4++] = row;
								}
							}
							if (c4 > minSupport) {
								for (int l = k + 1; l < cols - 1; l++, c5 = 0) {
									c5 = 0;
									bit4 = l % 8;
									byte4 = l / 8;
									for (int m = 0; m < c4; m++) {
										if ((set3[m][byte4] & (1 << bit4)) == (1 << bit4)) {
											c5++;
										}
									}
									if (c5 > minSupport) {
										// 按支持度降序插入，挤掉最后一个
										FrequentSet4 c = candidates[n - 1];
										for (int m = n - 2; m >= -1; m--) {
											if (m != -1 && c5 > candidates[m].support) {
												candidates[m + 1] = candidates[m];
											} else {
												c.bit1 = bit1;
												c.byte1 = byte1;
												c.bit2 = bit2;
												c.byte2 = byte2;
												c.bit3 = bit3;
												c.byte3 = byte3;
												c.bit4 = bit4;
												c.byte4 = byte4;
												c.support = c5;
												candidates[m + 1] = c;
												break;
											}
										}
										// The threshold becomes the n-th best support, so later
										// sets must strictly beat it; ties keep the earlier set.
										minSupport = candidates[n - 1].support;

									}
								}
							}
						}
					}
				}
			}
		}
		Date finishTime = new Date();
		long time = (finishTime.getTime() - startTime.getTime()) / 1000;
		System.out.println(finishTime + "  频繁集T4生成完毕" + n + "个,时间：" + time / 60 + "分" + (time % 60) + "秒");
		return candidates;
	}

	// 每个规则再扫描False行，求前件总数和置信度
	private Table buildRankedRules(DMColTable dmct,Object n, int cols) {
		int initial = 5000;
		FrequentSet4[] candidates = findFrequentSets(initial, cols);
		
		Date startTime = new Date();
		int allAnteceden = falseRows.length;
		for (int i = 0; i < initial; i++) {
			int count2 = 0;
			FrequentSet4 f = candidates[i];
			for (int j = 0; j < allAnteceden; j++) {
				byte[] row = falseRows[j]; // 第j行
				if ((row[f.byte1] & (1 << f.bit1)) == (1 << f.bit1) && (row[f.byte2] & (1 << f.bit2)) == (1 << f.bit2)
						&& (row[f.byte3] & (1 << f.bit3)) == (1 << f.bit3)
						&& (row[f.byte4] & (1 << f.bit4)) == (1 << f.bit4)) {
					count2++;
				}
			}
			// Antecedent rows are false-row matches plus true-row support; 40 support and 60 false
			// matches give confidence 0.4, and 0/0 gives NaN.
			f.antecedentCount = (count2 + f.support);
			f.confidence = 1.0 * f.support / f.antecedentCount;
		}
		Date finishTime = new Date();
		long time = (finishTime.getTime() - startTime.getTime()) / 1000;
		System.out.println(finishTime + "  5000个循环完毕" + "时间：" + time / 60 + "分" + (time % 60) + "秒");
		
		// Sorts by descending confidence, with NaN confidences at the end.
		Arrays.sort(candidates, new FrequentSet4Comparator());
		Table table = new Table(new String[] { "name", "value", "support", "lift" }, initial);
		// Base rate of the target item over all rows; lift = confidence / base rate, so 0.4 with a
		// base rate of 0.1 gives 4.0.
		double y_support = (1.0 * (columnItems[columnItems.length - 1].count)) / (trueRows.length + allAnteceden);
		// Assumes at least 200 candidates, which the 5000 above guarantees.
		for (int i = 0; i < 200; i++) {
			FrequentSet4 f = candidates[i];
			Sequence name = new Sequence(4);
			Sequence value = new Sequence(4);
			short item = columnItems[f.byte1*8 + f.bit1].item;
			addItem(dmct,item, name, value);

			item = columnItems[f.byte2*8 + f.bit2].item;
			addItem(dmct,item, name, value);

			item = columnItems[f.byte3*8 + f.bit3].item;
			addItem(dmct,item, name, value);

			item = columnItems[f.byte4*8 + f.bit4].item;
			addItem(dmct,item, name, value);
			
			table.insert(0, new Object[] { name, value, null, f.confidence / y_support });
		}
		return table;
	}

	/**
	 * A four-item set where each item is a byte index and a bit index into the sorted row layout,
	 * plus its support, antecedent count and confidence.
	 */
	class FrequentSet4 {
		int bit1 = 0;
		int byte1 = 0;
		int bit2 = 0;
		int byte2 = 0;
		int bit3 = 0;
		int byte3 = 0;
		int bit4 = 0;
		int byte4 = 0;
		int antecedentCount = 0;
		int support = 0;
		double confidence = 0;

		public FrequentSet4(int bit1, int byte1, int bit2, int byte2, int bit3, int byte3, int bit4, int byte4,
				int antecedentCount, int support) {
			super();
			this.bit1 = bit1;
			this.byte1 = byte1;
			this.bit2 = bit2;
			this.byte2 = byte2;
			this.bit3 = bit3;
			this.byte3 = byte3;
			this.bit4 = bit4;
			this.byte4 = byte4;
			this.antecedentCount = antecedentCount;
			this.support = support;
		}

		public FrequentSet4(int bit1, int byte1, int bit2, int byte2, int bit3, int byte3, int bit4, int byte4,
				double confidence) {
			super();
			this.bit1 = bit1;
			this.byte1 = byte1;
			this.bit2 = bit2;
			this.byte2 = byte2;
			this.bit3 = bit3;
			this.byte3 = byte3;
			this.bit4 = bit4;
			this.byte4 = byte4;
			this.confidence = confidence;
		}

	}

	/**
	 * Same layout as FrequentSet4, ordered by Candidate4Comparator.
	 */
	class Candidate4 {
		int bit1 = 0;
		int byte1 = 0;
		int bit2 = 0;
		int byte2 = 0;
		int bit3 = 0;
		int byte3 = 0;
		int bit4 = 0;
		int byte4 = 0;
		int antecedentCount = 0;
		int support = 0;
		double confidence = 0;

		public Candidate4(int bit1, int byte1, int bit2, int byte2, int bit3, int byte3, int bit4, int byte4,
				int antecedentCount, int support) {
			super();
			this.bit1 = bit1;
			this.byte1 = byte1;
			this.bit2 = bit2;
			this.byte2 = byte2;
			this.bit3 = bit3;
			this.byte3 = byte3;
			this.bit4 = bit4;
			this.byte4 = byte4;
			this.antecedentCount = antecedentCount;
			this.support = support;
		}

		public Candidate4(int bit1, int byte1, int bit2, int byte2, int bit3, int byte3, int bit4, int byte4,
				double confidence) {
			super();
			this.bit1 = bit1;
			this.byte1 = byte1;
			this.bit2 = bit2;
			this.byte2 = byte2;
			this.bit3 = bit3;
			this.byte3 = byte3;
			this.bit4 = bit4;
			this.byte4 = byte4;
			this.confidence = confidence;
		}

	}

	/**
	 * Puts a NaN confidence after any non-NaN one; otherwise it orders by descending confidence.
	 */
	class FrequentSet4Comparator implements Comparator<FrequentSet4> {
		public int compare(FrequentSet4 o1, FrequentSet4 o2) {
			if (o1 == null && o2 == null)
				return 0;
			else if (Double.isNaN(o1.confidence) || Double.isNaN(o2.confidence))
				return Boolean.compare(Double.isNaN(o1.confidence), Double.isNaN(o2.confidence));
			else
				return Double.compare(o2.confidence, o1.confidence);
		}
	}

	/**
	 * Orders by descending confidence but never returns 0 for two non-null items, so equal
	 * confidences compare as -1 both ways.
	 */
	class Candidate4Comparator implements Comparator<Candidate4> {
		public int compare(Candidate4 o1, Candidate4 o2) {
			if (o1 == null && o2 == null)
				return 0;
			else if (o1.confidence >= o2.confidence)
				return -1;
			else
				return 1;
		}
	}
	
	/**
	 * Linear search of the column's value list, with null matching only null; returns start plus
	 * the position, or start itself (the column's first item) when nothing matches.
	 */
	private int findItemIndex(int index,int start,Object item){
		Object[] arr = colValues[index];
		int size = arr.length;
		for(int i=0;i<size;i++){
			if(arr[i] == null){
				if(item == null)
					return start+i;
			}else{
				if((arr[i].equals(item))){
					return start+i;
				}
			}
		}
		return start;
	}
	
	/**
	 * Turns an original item index into its column and value by subtracting column sizes: with
	 * sizes {2,3,2}, item 4 becomes column 1, value 2.
	 */
	private void addItem(DMColTable dmct,int value,Sequence name,Sequence value1){
		int i=0;
		for(;i<colSizes.length;i++){
			int s = colSizes[i];
			if(value < s)
				break;
			else
				value -= s;
		}
		name.add(dmct.getColInfo(i).getColName());
		value1.add(colValues[i][value]);
	}
	/**
	 * Builds the bit rows, item counts and sorted layout, and returns the total item count, which
	 * callers use as the bit count.
	 */
	private int prepare(DMColTable dmct,Object t){
		int totalBitSize = dmct.length();
		byte[][] rows = new byte[totalBitSize][];
		int posSize = 0, negSize = 0;		//True大小，False大小
		int Y = 0;
		//整理每一列的元素值
		int totalColumns = dmct.getColCount();
		colValues = new Object[totalColumns][];
		colSizes = new int[totalColumns];
		int itemTotal = 0;
		for(int i=0;i<totalColumns;i++){			
			// Each column's value list defines its items, and itemTotal sums their sizes.
			colValues[i]  =  dmct.getCol(i).id("u").toArray();
			colSizes[i] = colValues[i].length;
			itemTotal += colSizes[i];
		}
		//设置totalBitSize行，itemTotal列的bit数组
		int bit8 = 0;
		// Bytes per row, rounded up: 13 items need 2 bytes.
		if(itemTotal % 8 > 0){
			bit8 = itemTotal/8+1;
		}else{
			bit8 = itemTotal/8;
		}
		for(int i=0;i<totalBitSize;i++){
			rows[i] = new byte[bit8];
		}	
		columnItems = new ColumnItem[itemTotal];
		for(short i=0;i<itemTotal;i++){
			columnItems[i] = new ColumnItem(i,0);
		}
		int start = 0;
		for(int x=0;x<totalColumns;x++){
			Sequence col = dmct.getCol(x);	//按列读
			//是否是Y列，如果是Y列，求正例数量
			if (x == totalColumns - 1) {
				
				// Original index of the target value in the last column, used to send that item to
				// the end of the sort.
				Y = findItemIndex(x, start, t);
								
				// Rows whose last column equals the target; this sizes trueRows, and the rest size
				// falseRows.
				Sequence trueIndex = (Sequence)col.pos(t, "a");
				if(trueIndex == null)
					posSize = 0;
				else
					posSize = trueIndex.length();
				negSize = totalBitSize - posSize;
			}
			// Sets one bit per column in each row and counts how many rows hold each item.
			for(int j=0;j<totalBitSize;j++){
				//每一列上元素的个数，大多是二值型，也有多值离散型
				Object v = col.get(j+1);					
				int index = findItemIndex(x,start,v);
				int bit = index%8;
				int byte1 = index/8;
				rows[j][byte1] |= (1<<bit);
				columnItems[index].count++;
			}	
			start += colSizes[x];
		}
		System.out.println("Y="+Y);
		// After sorting, the target item sits at the last position.
		Arrays.sort(columnItems, new ItemComparatorColumn(Y));
		
		trueRows = new byte[posSize][];
		falseRows = new byte[negSize][];
		
		int x = 0, y = 0;
		// Copies each original bit into its sorted position j, so that findFrequentSets indexes
		// items in ascending-count order.
		for (int i = 0; i < totalBitSize; i++) {
			 //用排好后的列来整理数据行集合
			byte[] row = new byte[bit8];
			byte[] row0 = rows[i];
			for (int j = 0; j < itemTotal; j++) {
				int bit = j%8;
				int byte2 = j/8;
				int b = columnItems[j].item % 8;
				int b1 = columnItems[j].item / 8;
				
				int a = (row0[b1] >> b) & 1;
				if (a == 1) {
					row[byte2] |= (1 << bit);
				}
			}
			//是True
			int bit = (itemTotal-1)%8;
			int byte1 = (itemTotal-1)/8;
			if (((row[byte1] >> bit) & 1) == 1) {
				trueRows[x++] = row;
			} else {
				falseRows[y++] = row;
			}
		}
		return itemTotal;
	}
	
	/**
	 * An item's original bit index and the number of rows that contain it.
	 */
	class ColumnItem{
		short item = 0;  //Item的编号
		int count = 0;    //数量
		
		public ColumnItem(short item, int count) {
			super();
			this.item = item;
			this.count = count;
		}			
	}
	
	/**
	 * Same ordering as ItemComparator: the target goes last and the rest sort by ascending count.
	 */
	class ItemComparatorColumn implements Comparator<ColumnItem>{
		int target;
		
		public ItemComparatorColumn(int target) {
			super();
			this.target = target;
		}

		public int compare(ColumnItem o1, ColumnItem o2) {
			if(o1==null || o2==null)
				return 0;
			if(o1.item == target){
				return 1;
			}else if(o2.item == target){
				return -1;
			}else{
				if(o1.count > o2.count)
					return 1;
				else
					return -1;
			}
		}
	}
}
