/*
 * Mines association rules between four column values and one target value of one column of a
 * DMTable. prepareBitmaps turns every row into a bitmap with one bit per distinct value of every
 * column. It renumbers the bits so the target value takes the last bit and the rest run from
 * fewest to most rows, then splits rows into matchedRows and otherRows by that bit.
 * generateFrequentSets searches the matched rows for four-item sets with the highest support;
 * buildTopRules reports them, or buildLiftTable also counts them in the other rows to rank by
 * confidence and give lift. All builders read the fields prepareBitmaps fills, so it must run
 * first, and each run overwrites them.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.expression.IParam;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.DMTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class AssociationBit extends MixFunction {
	/**
	 * After prepareBitmaps sorts it, symbols[k].value is the original symbol number of renumbered
	 * bit k, and the last entry is the target value.
	 */
	private SymbolStat[] symbols;
	// 存放含目标值的行和其余行的位图
	private byte[][] matchedRows, otherRows;
	// 存放各列的所有唯一值（带NULL）
	private Object[][] columnValues;
	// 存放各列的唯一值的个数（带NULL）
	private int[] columnSizes;

	/**
	 * Puts the higher confidence first.
	 */
	class C4YComparator implements Comparator<C4Y> {
		public int compare(C4Y o1, C4Y o2) {
			if (o1 == null && o2 == null)
				return 0;
			if (o1.confidence >= o2.confidence)
				return -1;
			else
				return 1;
		}
	}

	/**
	 * Same ordering idea as SymbolStatComparator over SymbolCount: the entry whose v equals target
	 * sorts last, the rest by rising count.
	 */
	class SymbolCountComparator implements Comparator<SymbolCount> {
		int target = 0;

		public SymbolCountComparator(int target) {
			this.target = target;
		}

		@Override
		public int compare(SymbolCount o1, SymbolCount o2) {
			if (o1 == null || o2 == null) {
				return 0;
			} else {
				if (o1.v == target) {
					return 1;
				} else if (o2.v == target) {
					return -1;
				} else {
					if (o1.count > o2.count)
						return 1;
					else
						return -1;
				}
			}
		}
	}

	/**
	 * Needs exactly two parameters: a bare identifier naming the Y column, and an expression
	 * evaluated in ctx for the target value; the source object must be a DMTable. Option l selects
	 * the confidence and lift table, anything else the top-support table.
	 */
	public Object calculate(Context ctx) {
		if (param == null) { // 缺少参数
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("function.missingParam"));
		} else if (param.getSubSize() != 2) { // 参数个数不对
			MessageManager mm = EngineMessage.get();
			throw new RQException(mm.getMessage("function.invalidParam"));
		}

		String field;
		Object value;
		IParam sub = param.getSub(0);
		if (sub == null) { // 参数不能为空
			MessageManager mm = EngineMessage.get();
			throw new RQException("asso" + mm.getMessage("function.invalidParam"));
		} else {
			Expression exp = sub.getLeafExpression();
			field = exp.getIdentifierName();
		}

		sub = param.getSub(1);
		if (sub == null) { // 参数不能为空
			MessageManager mm = EngineMessage.get();
			throw new RQException("asso" + mm.getMessage("function.invalidParam"));
		} else {
			Expression exp = sub.getLeafExpression();
			value = exp.calculate(ctx);
		}

		if (!(srcObj instanceof DMTable)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("prepare" + mm.getMessage("function.invalidParam"));
		}
		DMTable srcTable = (DMTable) srcObj;

		java.util.Date dtst = new java.util.Date();
		System.out.println(dtst + "  开始整理序表");
		int cols = prepareBitmaps(srcTable, field, value);
		java.util.Date dted = new java.util.Date();
		// Elapsed milliseconds become whole seconds, then minutes and seconds for the log, e.g.
		// 125 s prints as 2分5秒.
		long l = (dted.getTime() - dtst.getTime()) / 1000;
		System.out.println(dted + "序表整理完毕,时间：" + (l / 60) + "分" + (l % 60) + "秒");

		if (option != null && option.indexOf('l') != -1) {
			return buildLiftTable(srcTable, field, value, cols);
		} else {
			return buildTopRules(srcTable, cols);
		}
	}

	/**
	 * Runs the same pipeline as calculate for a caller that already holds the table, field, value
	 * and option, with no parameter parsing.
	 */
	protected Table asso(DMTable tbl, String field, Object value, String opt) {
		java.util.Date dtst = new java.util.Date();
		System.out.println(dtst + "  开始整理序表");
		int cols = prepareBitmaps(tbl, field, value);
		java.util.Date dted = new java.util.Date();
		long l = (dted.getTime() - dtst.getTime()) / 1000;
		System.out.println(dted + "序表整理完毕,时间：" + (l / 60) + "分" + (l % 60) + "秒");

		if (opt != null && opt.indexOf('l') != -1) {
			return buildLiftTable(tbl, field, value, cols);
		} else {
			return buildTopRules(tbl, cols);
		}
	}

	/**
	 * Keeps the 200 best-supported four-item sets and writes each as four column names and values
	 * with support as a share of all rows; lift stays null.
	 */
	private Table buildTopRules(DMTable tbl, int cols) {
		int topN = 200; // 最后保留的记录数
		ItemSet4[] topSets = generateFrequentSets(topN, cols);

		Table result = new Table(new String[] { "name", "value", "support", "lift" }, topN);
		ArrayList<String> fieldNames = tbl.getFieldNames();
		// Support is divided by all rows, not just matched ones, e.g. 6000 of 500000 rows gives
		// 0.012.
		int total = matchedRows.length + otherRows.length;
		for (int i = 0; i < topN; i++) {
			ItemSet4 set = topSets[i];
			if (set.p1 == set.p2 && set.o1 == set.o2)
				continue;
			Sequence names = new Sequence(4), values = new Sequence(4);
			// Set positions are in renumbered order; symbols maps each back to its original
			// symbol, which appendItem turns into a column and a value.
			int symbolIndex = symbols[set.p1 * 8 + set.o1].value;
			appendItem(fieldNames, symbolIndex, names, values);
			symbolIndex = symbols[set.p2 * 8 + set.o2].value;
			appendItem(fieldNames, symbolIndex, names, values);
			symbolIndex = symbols[set.p3 * 8 + set.o3].value;
			appendItem(fieldNames, symbolIndex, names, values);
			symbolIndex = symbols[set.p4 * 8 + set.o4].value;
			appendItem(fieldNames, symbolIndex, names, values);
			result.insert(0, new Object[] { names, values, 1.0d * set.support / total, null });
		}
		return result;
	}

	/**
	 * Depth-first search over bit positions i<j<k<l, each level keeping only the matched rows that
	 * hold every bit chosen so far. The loop bounds keep l below n-1, so the target bit is never
	 * an item. Support counts matched rows only, so it is how often the four items occur together
	 * with the target value.
	 */
	private ItemSet4[] generateFrequentSets(int topN, int n) {
		java.util.Date dtst = new java.util.Date();
		System.out.println(dtst + "  开始计算T4，T1的长度 n=" + n + " N=" + topN);
		int len = matchedRows.length;
		// The starting threshold is 1% of all rows, truncated, e.g. 500000 rows gives 5000.
		int minSupport = (int) ((len + otherRows.length) * 0.01d);
		// 存放按列切割后的数据
		byte[][] sub1 = new byte[len][], sub2 = new byte[len][], sub3 = new byte[len][];
		ItemSet4[] topSets = new ItemSet4[topN];
		// Placeholder sets carry the threshold as support and point at bit 0; any that are never
		// displaced are skipped when the output is written.
		for (int i = 0; i < topN; i++)
			topSets[i] = new ItemSet4(0, 0, 0, 0, 0, 0, 0, 0, 0, minSupport);// 默认置频繁集支持数1%
		int c1, o1, p1, c2, o2, p2, c3, o3, p3, c4, o4, p4;
		for (int i = 0; i < n-4; i++) {
			c1 = 0;
			o1 = i % 8;
			p1 = i / 8;
			for (int j = 0; j < len; j++) {
				byte[] rowBits = matchedRows[j];
				if ((rowBits[p1] & (1 << o1)) == (1 << o1))
					sub1[c1++] = rowBits;
			}
			// Adding bits can only shrink a count, so a branch at or below the threshold is
			// dropped; the test is strict, so a count equal to the weakest kept support never
			// enters.
			if (c1 > minSupport) {
				for (int j = i + 1; j < n-3; j++) {
					c2 = 0;
					o2 = j % 8;
					p2 = j / 8;
					for (int k = 0; k < c1; k++) {
						byte[] rowBits = sub1[k];
						if ((rowBits[p2] & (1 << o2)) == (1 << o2))
							sub2[c2++] = rowBits;
					}
					if (c2 > minSupport) {
						for (int k = j + 1; k < n-2; k++) {
							c3 = 0;
							o3 = k % 8;
							p3 = k / 8;
							for (int l = 0; l < c2; l++) {
								byte[] rowBits = sub2[l];
								if ((rowBits[p3] & (1 << o3)) == (1 << o3))
									sub3[c3++] = rowBits;
							}
							if (c3 > minSupport) {
								for (int l = k + 1; l < n-1; l++) {// 各项两两组合
									c4 = 0;
									o4 = l % 8;
									p4 = l / 8;
									for (int m = 0; m < c3; m++) {
										byte[] rowBits = sub3[m];
										if ((rowBits[p4] & (1 << o4)) == (1 << o4))
											c4++;
									}
									if (c4 > minSupport) {
										// 按支持数降序插入频繁集
										ItemSet4 set = topSets[topN - 1];
										int m = topN - 2;
										for (;; m--) {
											if (m != -1 && c4 > topSets[m].support) {
												topSets[m + 1] = topSets[m];
											} else {
												set.o1 = o1;
												set.p1 = p1;
												set.o2 = o2;
												set.p2 = p2;
												set.o3 = o3;
												set.p3 = p3;
												set.o4 = o4;
												set.p4 = p4;
												set.support = c4;
												topSets[m + 1] = set;
												break;
											}
										}
										// The threshold rises to the weakest kept support, which
										// prunes later branches that cannot beat it.
										minSupport = topSets[topN - 1].support;
									}
								}
							}
						}
					}
				}
			}
		}
		java.util.Date dted = new java.util.Date();
		long l = (dted.getTime() - dtst.getTime()) / 1000;
		System.out.println(dted + "  频繁集T4生成完毕" + topN + "个,时间：" + (l / 60) + "分" + (l % 60) + "秒");
		return topSets;
	}

	/**
	 * Takes the 5000 best-supported sets, counts other rows holding all four items, and sets
	 * confidence to support over all rows holding them. After sorting, the first 200 are written
	 * with lift = confidence / prior, prior being the share of all rows with the target value,
	 * e.g. 0.6 / 0.2 = 3.0.
	 */
	private Table buildLiftTable(DMTable tbl, String field, Object value, int cols) {
		int topN = 5000; // 对度最大的前TOP取置信度
		ItemSet4[] topSets = generateFrequentSets(topN, cols);
		java.util.Date dtst = new java.util.Date();
		int otherCount = otherRows.length;
		for (int i = 0; i < topN; i++) {
			int extra = 0;
			ItemSet4 set = topSets[i];
			for (int j = 0; j < otherCount; j++) {
				byte[] row = otherRows[j];
				if ((row[set.p1] & (1 << set.o1)) == (1 << set.o1)) {
					if ((row[set.p2] & (1 << set.o2)) == (1 << set.o2)) {
						if ((row[set.p3] & (1 << set.o3)) == (1 << set.o3)) {
							if ((row[set.p4] & (1 << set.o4)) == (1 << set.o4))
								extra++;
						}
					}
				}
			}
			// E.g. support 600 plus 400 other rows gives antecedent 1000 and confidence 0.6.
			set.antecedent = extra + set.support;
			set.confidence = 1.0d*set.support / set.antecedent;
		}
		java.util.Date dted = new java.util.Date();
		long l = (dted.getTime() - dtst.getTime()) / 1000;
		System.out.println(dted + "  5000个循环完毕" + "时间：" + (l / 60) + "分" + (l % 60) + "秒");
		Arrays.sort(topSets, new ItemSet4Comparator());
		Table result = new Table(new String[] { "name", "value", "support", "lift" }, topN);
		ArrayList<String> fieldNames = tbl.getFieldNames();
		// The sort in prepareBitmaps puts the target symbol last, so its count is the number of
		// rows holding the target value.
		double prior = 1.0d * symbols[symbols.length - 1].count / (matchedRows.length + otherCount);
		for (int i = 0; i < 200; i++) {
			ItemSet4 set = topSets[i];
			if (set.p1 == set.p2 && set.o1 == set.o2)
				continue;
			Sequence names = new Sequence(4), values = new Sequence(4);
			int symbolIndex = symbols[set.p1 * 8 + set.o1].value;
			appendItem(fieldNames, symbolIndex, names, values);
			symbolIndex = symbols[set.p2 * 8 + set.o2].value;
			appendItem(fieldNames, symbolIndex, names, values);
			symbolIndex = symbols[set.p3 * 8 + set.o3].value;
			appendItem(fieldNames, symbolIndex, names, values);
			symbolIndex = symbols[set.p4 * 8 + set.o4].value;
			appendItem(fieldNames, symbolIndex, names, values);
			result.insert(0, new Object[] { names, values, null, set.confidence / prior });
		}
		return result;
	}
	
	/**
	 * Linear search over the column's distinct values, null matching only null; returns accnum
	 * plus the position, accnum being the symbol count of all earlier columns. A value not found
	 * maps to accnum, the column's first symbol.
	 */
	private int findValueIndex(DMTable table, int colIndex, int accnum, Object value) {
		Object[] values = columnValues[colIndex];
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				if (value == null)
					return accnum + i;
			} else if (values[i].equals(value)) {
				return accnum + i;
			}
		}
		return accnum;
	}

	/**
	 * Finds the column by subtracting column sizes in order, e.g. sizes {3,2,4} and index 6 give
	 * 6-3=3, 3-2=1, so column 2 and its value at position 1.
	 */
	private void appendItem(ArrayList<String> fieldNames, int index, Sequence names, Sequence values) {
		int col = 0;
		for (; col < columnSizes.length; col++) {
			int size = columnSizes[col];
			if (index < size)
				break;
			else
				index -= size;
		}
		names.add(fieldNames.get(col));
		values.add(columnValues[col][index]);
	}

	class SymbolCount {
		short v = 0;
		int count = 0;

		public SymbolCount(short v, int count) {
			this.v = v;
			this.count = count;
		}
	}

	/**
	 * 为关联分析生成位图数据，返回位图的总位数
	 */
	private int prepareBitmaps(DMTable table, String field, Object objVal) {
		// Fills columnValues, columnSizes, symbols, matchedRows and otherRows, and throws when no
		// row holds objVal in the field.
		int rowCount = table.length();

		byte[][] bitmap = new byte[rowCount][];
		int otherCount = 0, matchedCount = 0;

		// 计算总列数
		int target = 0, colCount = table.getFieldCount();
		columnValues = new Object[colCount][];
		columnSizes = new int[colCount];
		int cols = 0;

		for (int i = 0; i < colCount; ++i) {
			// 对每一列的所有唯一值（带NULL）
			columnValues[i] = table.getCol(i).id("u").toArray();
			columnSizes[i] = columnValues[i].length;
			// Each distinct value of each column, null included, gets its own bit, so cols is the
			// total bit count.
			cols += columnSizes[i];
		}
		int bytesPerRow;
		// Rounds up to whole bytes, e.g. 20 bits need 3 bytes.
		if (cols % 8 > 0)
			bytesPerRow = cols / 8 + 1;
		else
			bytesPerRow = cols / 8;
		for (int i = 0; i < rowCount; i++) {
			bitmap[i] = new byte[bytesPerRow];
		}
		// 计算总元素个数
		symbols = new SymbolStat[cols];
		// Symbols are numbered column by column, matching the accnum offsets used below.
		for (short i = 0; i < cols; i++) {
			symbols[i] = new SymbolStat(i, 0);
		}
		int fieldIndex = table.getFieldIndex(field); // Y列
		int j = 0, accnum = 0;
		for (; j < colCount; j++) {
			Sequence col = table.getCol(j);
			// 统计Y列
			if (j == fieldIndex) {
				target = findValueIndex(table, fieldIndex, accnum, objVal);
				// With option a, pos gives every matching position; null or empty means no row
				// holds the target, and no rule can be mined, so it throws.
				Sequence matches = (Sequence) col.pos(objVal, "a");
				if (matches == null)
					matchedCount = 0;
				else
					matchedCount = matches.length();
				otherCount = rowCount - matchedCount;
				if (matchedCount == 0) {
					MessageManager mm = EngineMessage.get();
					throw new RQException("asso" + mm.getMessage("function.invalidParam"));
				}
			}
			for (int row = 0; row < rowCount; row++) {
				Object cell = col.get(row + 1);
				int symbol = findValueIndex(table, j, accnum, cell);
				int bit = symbol % 8;
				int byteIndex = symbol / 8;
				// Symbol s sets bit s%8 of byte s/8, e.g. symbol 10 sets bit 2 of byte 1.
				bitmap[row][byteIndex] = (byte) (bitmap[row][byteIndex] | (1 << bit));
				symbols[symbol].count++;
			}
			// Advancing accnum makes the next column's symbols follow this column's.
			accnum += columnSizes[j];
		}
		System.out.println("Y=" + target);
		// Puts the target symbol last and orders the rest by rising row count; the bit remapping
		// below depends on this order.
		Arrays.sort(symbols, new SymbolStatComparator(target));

		// 物理排序,连续符标签上浮
		matchedRows = new byte[matchedCount][];
		otherRows = new byte[otherCount][];
		int y = 0;
		int x = 0;
		// 将某些上浮按位置进行前移
		for (int k = 0; k < rowCount; k++) {
			byte[] row = new byte[bytesPerRow];
			byte[] bits = bitmap[k];
			for (int l = 0; l < cols; l++) {
				int m = l % 8;
				int n = l / 8;
				int m1 = symbols[l].value % 8;
				int n1 = symbols[l].value / 8;
				int v = (bits[n1] >> m1) & 1;// 依次取出每一位
				if (v == 1) {
					row[n] = (byte) (row[n] | (1 << m));// 将1写入位图对应位置
				}
			}
			// The last bit is the target value after the sort, so it decides whether the row
			// counts as matched.
			int m = (cols - 1) % 8;
			int n = (cols - 1) / 8;
			if (((row[n] >> m) & 1) == 1) {
				matchedRows[y] = row;
				y++;
			} else {
				otherRows[x] = row;
				x++;
			}
		}
		return cols;
	}

	/**
	 * value is an original symbol number and count the number of rows holding it.
	 */
	class SymbolStat {
		short value = 0;
		int count = 0;

		public SymbolStat(short value, int count) {
			this.value = value;
			this.count = count;
		}
	}

	// 自定义比较的方法 计数
	class SymbolStatComparator implements Comparator<SymbolStat> {
		int target = 0;

		public SymbolStatComparator(int target) {
			this.target = target;
		}

		/**
		 * Any entry whose value is target compares as greater and sorts to the end; the others
		 * compare by count, fewest first.
		 */
		@Override
		public int compare(SymbolStat o1, SymbolStat o2) {
			if (o1 == null || o2 == null) {
				return 0;
			} else {
				if (o1.value == target) {
					return 1;
				} else if (o2.value == target) {
					return -1;
				} else {
					if (o1.count > o2.count)
						return 1;
					else if (o1.count < o2.count)
						return -1;
					else
						return 0;
				}
			}
		}
	}

	/**
	 * Four bit positions, each split into byte index p and bit offset o, with counts or a
	 * confidence; C4YComparator orders these by confidence.
	 */
	class C4Y {
		// itemset-->4
		int o1 = 0; // 组内偏移值
		int p1 = 0; // 索引组数位置 x=o+p*8
		int o2 = 0;
		int p2 = 0;
		int o3 = 0;
		int p3 = 0;
		int o4 = 0;
		int p4 = 0;
		int count4 = 0;
		int count5 = 0;

		double confidence = 0;

		public C4Y(int o1, int p1, int o2, int p2, int o3, int p3, int o4, int p4, int count4, int count5) {
			this.o1 = o1;
			this.p1 = p1;
			this.o2 = o2;
			this.p2 = p2;
			this.o3 = o3;
			this.p3 = p3;
			this.o4 = o4;
			this.p4 = p4;
			this.count4 = count4;
			this.count5 = count5;
		}

		public C4Y(int o1, int p1, int o2, int p2, int o3, int p3, int o4, int p4, double confidence) {
			this.o1 = o1;
			this.p1 = p1;
			this.o2 = o2;
			this.p2 = p2;
			this.o3 = o3;
			this.p3 = p3;
			this.o4 = o4;
			this.p4 = p4;
			this.confidence = confidence;
		}
	}

	/**
	 * Four positions in renumbered bitmap order; support is filled by generateFrequentSets,
	 * antecedent and confidence only by buildLiftTable.
	 */
	class ItemSet4 {
		int o1 = 0; // 组内偏移值
		int p1 = 0; // 索引组数位置 x=o+p*8
		int o2 = 0;
		int p2 = 0;
		int o3 = 0;
		int p3 = 0;
		int o4 = 0;
		int p4 = 0;

		int antecedent = 0;// 前置条件集T4的度
		int support = 0; // T1、T2、T3、T4同时出现的次数

		double confidence = 0;

		public ItemSet4(int o1, int p1, int o2, int p2, int o3, int p3, int o4, int p4, int antecedent, int support) {
			this.o1 = o1;
			this.p1 = p1;
			this.o2 = o2;
			this.p2 = p2;
			this.o3 = o3;
			this.p3 = p3;
			this.o4 = o4;
			this.p4 = p4;
			this.antecedent = antecedent;
			this.support = support;
		}

		public ItemSet4(int o1, int p1, int o2, int p2, int o3, int p3, int o4, int p4, double confidence) {
			this.o1 = o1;
			this.p1 = p1;
			this.o2 = o2;
			this.p2 = p2;
			this.o3 = o3;
			this.p3 = p3;
			this.o4 = o4;
			this.p4 = p4;
			this.confidence = confidence;
		}
	}

	/**
	 * Orders by descending confidence, NaN last; equal confidences compare as 0.
	 */
	class ItemSet4Comparator implements Comparator<ItemSet4> {
		public int compare(ItemSet4 o1, ItemSet4 o2) {
			if (o1 == null && o2 == null)
				return 0;
			// NaN comes from 0/0, e.g. a placeholder whose support is 0 when the table has under
			// 100 rows and no other row holds bit 0.
			if (Double.isNaN(o1.confidence) || Double.isNaN(o2.confidence))
				return Boolean.compare(Double.isNaN(o1.confidence), Double.isNaN(o2.confidence));
			return Double.compare(o2.confidence, o1.confidence);
		}
	}

	/**
	 * Arrays.sort on objects is stable, so this prints values 1, 3, 4, 0, 2: the two counts of 8
	 * keep their input order and target 2 comes last.
	 */
	public void test() {
		SymbolStat[] Stats = new SymbolStat[5];
		Stats[0] = new SymbolStat((short) 0, 9);
		Stats[1] = new SymbolStat((short) 1, 3);
		Stats[2] = new SymbolStat((short) 2, 7);
		Stats[3] = new SymbolStat((short) 3, 8);
		Stats[4] = new SymbolStat((short) 4, 8);
		Arrays.sort(Stats, new SymbolStatComparator(2));
		for (int i = 0; i < 5; i++) {
			System.out.println(Stats[i].value + "  " + Stats[i].count);
		}
	}

	/**
	 * Builds a random 26-column, 500000-row table and runs the lift analysis for column a equal to
	 * 0.
	 */
	public static void main(String[] args) {
		String[] s = "a,b,c,d,e,f,g,h,i,j,k,l,m,n,o,p,q,r,s,t,u,v,w,x,y,z".split(",");
		DMTable table = new DMTable(s);
		int coln = s.length;
		int rows = 500000;
		int[] vals = { 0, 1, 2, 3, 4, 5 };
		for (int i = 0; i < coln; i++) {
			// n is 2 to 5; the n-1 sorted random cut points in r are what pseg uses to map each
			// random draw to an index into vals.
			int n = (int) (Math.random() * 4) + 2;
			Sequence r = new Sequence(n - 1);
			for (int j = 1; j <= n - 1; j++) {
				r.set(j, Math.random());
			}
			r.sort("");
			// 定义一些唯一值，生成随机序列时按概率落在一个区间的用这里啊面对应的值
			// 生成列数据
			Sequence cvs = new Sequence(rows);
			for (int j = 1; j <= rows; j++) {
				double d = Math.random();
				int pos = r.pseg(d, "");
				cvs.set(j, vals[pos]);
			}
			table.setCol2(s[i], cvs);
		}
		AssociationBit asso = new AssociationBit();
		asso.asso(table, "a", 0, "l");

	}
}
