/*
 * Draws random index samples from rows grouped by label, so that large classes can be cut down
 * toward the size of the smallest class. Results go into a one-row table whose columns S1 to S5
 * hold five independent draws and, in the later variants, a validate column. Each variant splits
 * row indexes by label through Clcv.group and takes k as the smallest group size. It then calls
 * randomPerm, which returns 1..n in random order, and reads the first or last positions of that
 * permutation to pick a random subset. The delete helpers return the indexes to drop, callers
 * store them (sometimes with a fixed kept set) in each S column, and a null from a helper ends the
 * filling loop early.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.DMTable;
import com.renrorex.datamine.ide.config.ConfigOptions;

import java.util.ArrayList;

/**
 * 在各个分组中随机抽样
 * 返回5次抽样结果，以及验证序列
 */
public class Smct extends MixFunction {

	/**
	 * Accepts one plain identifier naming the label column and requires the source to be a
	 * DMTable; anything else raises the invalid-parameter error.
	 */
	public Object calculate(Context ctx) {
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("smt" + mm.getMessage("function.invalidParam"));
		}
		if (!param.isLeaf()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("smt" + mm.getMessage("function.invalidParam"));
		}
		if (! (srcObj instanceof DMTable)) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("smt" + mm.getMessage("function.invalidParam"));
		}
		DMTable D = (DMTable)srcObj;
		String T = param.getLeafExpression().getIdentifierName();
		return smct(D, T, ctx);
	}
	
	// 以标签T为参照，在D中抽入子集，返回各抽样索引序列组成的Table
	protected static Table smct(DMTable D, String T, Context ctx) {
		int n = D.length();
		int ti = D.getFieldIndex(T);
		// 标签序列
		Sequence Ts = D.getCol(ti);
		// 互不相同的标签数
		int K = Card.card(Ts);
		// 分别按照类别分组
		ArrayList<ArrayList<Integer>> groupIs = Clcv.group(Ts);
		// 找出最小的样本量
		int k = n;
		// k starts at n so any non-empty group lowers it, and it ends as the size of the smallest
		// label group.
		int glen = groupIs.size();
		for (int i=0; i<glen;++i) {
			ArrayList<Integer> gis = groupIs.get(i);
			int len = gis.size();
			if (len<k) {
				k = len;
			}
		}
		String[] ss = new String[] {"S1", "S2", "S3", "S4", "S5"};
		// The table has a single record; column i of that record receives the i-th draw.
		Table indexSeq = new Table(ss);
		BaseRecord r = indexSeq.newLast();
		for (int i=0; i<5; ++i) {
			// 如果k<n/2/K，就要抽
			Sequence indexOne = null;
			// Sampling happens only when the smallest group is under n/2/K in integer arithmetic;
			// for n=100 and K=2 the bound is 25, so k=10 draws and k=30 does not, leaving indexOne
			// null.
			if (k<n/2/K) {
				if (glen == 2) {
					// For two groups the larger one keeps up to balance times k rows rather than
					// exactly k.
					int balance = ConfigOptions.iBalanceParam;
					// 逻辑别类的规模差异小于balance倍，直接按照最小的样本量抽取
					// 差异较大时，必要时大的一方部分冗余
					indexOne = delIndexesScaled(k, glen, groupIs, balance, ctx);
				} else {
					indexOne = delIndexes(k, glen, groupIs, ctx);
				}
			}
			// Any null, whether from the bound check or from a helper finding nothing to drop,
			// discards the whole table and the caller gets null.
			if (indexOne == null) {
				return null;
			}
			r.set(i, indexOne);
			
		}
		return indexSeq;
	}
	
	// 由索引序列Is去掉随机的一些元素，留k个索引
	private static Sequence delIndexes(int k, int glen, ArrayList<ArrayList<Integer>> groupIs, Context ctx) {
		Sequence indexSeq = new Sequence();
		for (int i=0; i<glen; ++i) {
			ArrayList<Integer> gis = groupIs.get(i);
			int len = gis.size();
			// Groups no larger than k contribute nothing.
			if (len>k) {
				Sequence sel = randomPerm(len, ctx);
				Sequence delRecord = new Sequence();
				// Positions k+1..len of the permutation name the rows to drop, so k random members
				// survive; with sizes 3 and 10 and k=3 the second group yields 7 indexes. The
				// permutation is 1-based and gis is a 0-based ArrayList, hence di-1.
				for (int ki=k+1; ki<=len; ++ki) {
					int di = ((Number)sel.get(ki)).intValue();
					delRecord.add(gis.get(di-1)); 
				}
				// With two groups at most one can be larger than the minimum k, so its list is
				// returned flat; with more groups each list becomes one nested element of
				// indexSeq.
				if (glen == 2) {
					return delRecord;
				}
				indexSeq.add(delRecord);
			}
		}
		if (indexSeq.length()>0) {
			return indexSeq;
		} else {
			return null;
		}
	}

	// 留几倍于最小样本量的样本量
	private static Sequence delIndexesScaled(int k, int glen, ArrayList<ArrayList<Integer>> groupIs, int n, Context ctx) {
		Sequence indexSeq = new Sequence();
		for (int i=0; i<glen; ++i) {
			ArrayList<Integer> gis = groupIs.get(i);
			int len = gis.size();
			// Here n is the balance multiplier: a group is cut only when it has more than k*n
			// members, and then exactly k*n survive; for k=10 and n=3 a group of 50 yields 20
			// indexes to drop.
			if (len>k&&len>k*n) {
				Sequence sel = randomPerm(len, ctx);
				Sequence delRecord = new Sequence();
				for (int ki=k*n+1; ki<=len; ++ki) {
					int di = ((Number)sel.get(ki)).intValue();
					delRecord.add(gis.get(di-1)); 
				}
				if (glen == 2) {
					return delRecord;
				}
				indexSeq.add(delRecord);
			}
		}
		if (indexSeq.length()>0) {
			return indexSeq;
		} else {
			return null;
		}
	}

	// 留几倍于最小样本量的样本量
	private static Sequence delOneGroup(int k, Sequence gis, int n, Context ctx) {		
		// gis is an engine Sequence read with 1-based get, so di indexes it directly. A group of
		// 56 with k=14 and n=2 returns 28 indexes; with n=4 it returns null because 56 is not
		// above 56.
		int len = gis.length();
		if (len<=k*n) {
			return null;
		}
		Sequence sel = randomPerm(len, ctx);		
		
		Sequence delRecord = new Sequence();
		for (int ki=k*n+1; ki<=len; ++ki) {
			int di = ((Number)sel.get(ki)).intValue();
			delRecord.add(gis.get(di)); 
		}
		if (delRecord.length()>0) { 
			return delRecord;
		}
		return null;
	}
	
	// 在逻辑别类的规模差异较大的情况下，必要删掉一部分
	// 需要考虑到剩下的样本量的问题
	private static Sequence delIndexesBalanced(Sequence lessGis, Sequence moreGis, SampleSetting ss, Context ctx) {
		int lesslen = lessGis.length();
		int morelen = moreGis.length();
		Sequence delRecord = new Sequence();
		// 若阈值threshold给定，考虑抽样后的样本量
		int threshold = ss.getThreshold();
		int q = ss.getQ();
		// A q of zero shares threshold between the two classes in proportion to their sizes:
		// threshold 100, lesslen 40 and morelen 160 give lesskeep 20 and morekeep 80, so 20 and 80
		// indexes are dropped. A keep count at or above a class size drops nothing from that
		// class.
		if (q==0) { // 只根据比例的规则抽取
			int lesskeep = threshold*lesslen/(lesslen+morelen);
            int morekeep = threshold - lesskeep;
            Sequence sel = randomPerm(lesslen, ctx);
            for (int ki=lesskeep+1; ki<=lesslen; ++ki) {
                int di = ((Number)sel.get(ki)).intValue();
                delRecord.add(lessGis.get(di));
            }
            sel = randomPerm(morelen, ctx);
            for (int ki=morekeep+1; ki<=morelen; ++ki) {
                int di = ((Number)sel.get(ki)).intValue();
                delRecord.add(moreGis.get(di));
            }			
		} else { // 类别不平衡的情况下，较大的一方为较少的一方的q倍，平衡的情况下，两方的样本量差异相用机会大于q
			// When the small class plus q times its size fits within threshold, the small class
			// stays whole and the large one is cut to q times the small one: lesslen 10, q 3,
			// threshold 50 and morelen 100 drop 70.
			if (lesslen*(1+q)<=threshold) {
				if (morelen>lesslen*q) { // 只有大的一方超过了阈值,且超过了q倍
					Sequence sel = randomPerm(morelen, ctx);
					for (int ki=lesslen*q+1; ki<=morelen; ++ki) {
						int di = ((Number)sel.get(ki)).intValue();
						delRecord.add(moreGis.get(di));
					}
				} else {// 如果两方都不超过抽样阈值，无需抽样
					return null;
				}
			} else { // 两方都超过了抽样阈值，考虑现有阈值threshold
				// Otherwise threshold is split 1:q; threshold 100 and q 3 keep 25 small and 75
				// large members, with integer division rounding the small share down.
				int lesskeep = threshold/(1+q);
				int morekeep = lesskeep*q;
				Sequence sel = randomPerm(lesslen, ctx);
				for (int ki=lesskeep+1; ki<=lesslen; ++ki) {
					int di = ((Number)sel.get(ki)).intValue();
					delRecord.add(lessGis.get(di));
				}
				sel = randomPerm(morelen, ctx);
				for (int ki=morekeep+1; ki<=morelen; ++ki) {
					int di = ((Number)sel.get(ki)).intValue();
					delRecord.add(moreGis.get(di));
				}
			}
		}
		// Returns null when nothing is dropped, which makes callers stop drawing.
		if (delRecord.length() > 0) {
			return delRecord;
		}
		return null;
	}
	
	/**
	 * Column names of the later result tables; index 5 is the validate column written by r.set(5,
	 * ...).
	 */
	private final static String[] indexNames = new String[] {"S1", "S2", "S3", "S4", "S5", "validate"};
	
	// 在各个分组中随机抽样，返回5次抽样结果，以及验证序列 适用于算法设定阈值
	// 返回结果表格中仍足以记录索引号，调用者可以根据索引号拾取数据
	// 统一列定义方式
	protected static Table smct(Sequence Ts, SampleSetting ss, boolean isBinary) {
		if (!isBinary) { // 非二分类采用原来的smct()
			return smct(Ts, ss);
		}
		int n = Ts.length();
		
		// 分别按照类别分组
		ArrayList<ArrayList<Integer>> groupIs = Clcv.group(Ts);
		// 找出最小的样本量
		int k = n;
		int glen = groupIs.size();
		for (int i=0; i<glen; ++i) {
			ArrayList<Integer> gis = groupIs.get(i);
			int len = gis.size();
			if (len<k) {
				k = len;
			}
		}
		
		// 结果记录表
		Table indexSeq = new Table(indexNames);
		BaseRecord r = indexSeq.newLast();
		Context ctx = new Context();
		// 分别按比例的分配测试集和验证集
		int tsize = (int) (n*ss.getP());
		int t1 = (int) (k*ss.getP());
		int t2 = tsize - t1;
		int vsize = n - tsize;
		
		// 按比例从各个类别中随机抽取样本
		// 记录验证样本：5次的反集，验证集应当相同
		Sequence validateRec = new Sequence();
		Sequence moreISeq = new Sequence();
		Sequence lessISeq = new Sequence();

		// 测试集
		Sequence testSeq = new Sequence();
		boolean iniT1 = true; // 类别间不平衡时，小类持有的索引数为T1
		for (int gi=0; gi<2; ++gi) {
			ArrayList<Integer> gis = groupIs.get(gi);
			int len = gis.size();
			// The first group whose size equals k takes the t1 share, and iniT1 makes a second
			// group of the same size take t2 instead. In the example the small group sends 14 to
			// testSeq and 6 to lessISeq, the group of 80 sends 56 to testSeq and 24 to moreISeq,
			// and those 30 remainders form validateRec.
			if (iniT1&&len == k) { // t1
				Sequence sel = randomPerm(k, ctx);
				for (int ki=1; ki<=t1; ++ki) {
					int di = ((Number)sel.get(ki)).intValue();
					testSeq.add(gis.get(di-1)); 
				}
				// 之后才存在数据分布的倾斜
				for (int ki=t1+1; ki<=k; ++ki) {
					int di = ((Number)sel.get(ki)).intValue();
					lessISeq.add(gis.get(di-1));
					validateRec.add(gis.get(di-1));
				}
				iniT1 = false;
			} else {
				Sequence sel = randomPerm(len, ctx);
				for (int ki=1; ki<=t2; ++ki) {
					int di = ((Number)sel.get(ki)).intValue();
					testSeq.add(gis.get(di-1)); 
				}
				// 之后才存在数据分布的倾斜
				for (int ki=t2+1; ki<=len; ++ki) {
					int di = ((Number)sel.get(ki)).intValue();
					moreISeq.add(gis.get(di-1));
					validateRec.add(gis.get(di-1));
				}
			}
		}
		// The validate column is written before the five draws, so it is present even when a draw
		// ends the method early.
		r.set(5, validateRec);
		
		int q = ss.getQ();
		int threshold = ss.getThreshold();
		//一方超倍数的几倍,或者用绝对值
		if (q!=0||vsize>threshold) { // 类别不平衡或超过阈值的情况下，必要丢弃
			for (int i=0;i<5; ++i) {
				Sequence indexOne = null;
				indexOne = delIndexesBalanced(lessISeq, moreISeq, ss, ctx);

				if (indexOne == null) {
					return indexSeq;
				}
				// Each S column holds the indexes returned from the remainders plus all of
				// testSeq.
				indexOne.addAll(testSeq);
				r.set(i, indexOne);
			}
		}
		return indexSeq;
	}
	
	// 在各个分组中随机抽样，返回5次抽样结果，以及验证序列
	// 仅在不Group的情况下，即数值预测中使用
	// 注意：不需要比较分组！
	protected static Table smct(Sequence Ts, SampleSetting ss) {
		
		int n = Ts.length();
		
		// 结果记录表
		Table indexSeq = new Table(indexNames);
		BaseRecord r = indexSeq.newLast();
		Context ctx = new Context();
		// 分别按比例的分配测试集和验证集
		int vsize = (int) (n*ss.getP()); // 验证集（训练集+测试集）
		
		// 按比例从各个类别中随机抽取样本
		// 记录验证样本：5次的反集，验证集应当相同
		Sequence validateRec = new Sequence();
		// 训练+测试集
		Sequence testSeq = new Sequence();
		//通过选择测试集索引和验证集索引实现，全部索引中的随机抽样, 
		Sequence sel = randomPerm(n, ctx);
		// No grouping is done here, so the permutation values themselves are the stored row
		// positions; the first vsize go to testSeq and the rest to validateRec.
		for (int ki=1; ki<=vsize; ++ki) {
			int di = ((Number)sel.get(ki)).intValue();
			testSeq.add(di); 
		}
		// ki从vsize+1开始，之后的索引存入验证集
		for (int ki=vsize+1; ki<=n; ++ki) {
			int di = ((Number)sel.get(ki)).intValue();
			validateRec.add(di);
		}
		r.set(5, validateRec);
		
		int threshold = ss.getThreshold();
		//一方超倍数的几倍,或者用绝对值 超过阈值的情况下，必要丢弃
		if (vsize>threshold) {
			for (int i=0;i<5; ++i) {
				// 当前次的训练集
				Sequence delRecord = new Sequence();
				sel = randomPerm(vsize, ctx);// 验证集
				// testSeq当前的元素抽threshold留几个
				for (int ki=threshold+1; ki<=vsize; ++ki) {
	                int di = ((Number)sel.get(ki)).intValue();
	                delRecord.add(validateRec.get(di));
	            }
				if (delRecord.length()<1) {
					return indexSeq;
				}
				delRecord.addAll(testSeq);
				r.set(i, delRecord);
			}
		}
		return indexSeq;
	}
	
	// 输出1~n的随机序列
	private static Sequence randomPerm(int n, Context ctx) {
		// 以标签Ts随机排序
		Expression exp = new Expression("to("+n+").sort(rand())");
		// Evaluates an engine expression that sorts 1..n by random keys in the given context;
		// callers read the result with 1-based get.
		return (Sequence) exp.calculate(ctx);
	}
	
	// 随机抽样
	protected static Table smct(Sequence Ts, int balance) {
		int n = Ts.length();
		
		// 互不相同的标签数
		int K = Card.card(Ts);
		// 分别按照类别分组
		ArrayList<ArrayList<Integer>> groupIs = Clcv.group(Ts);
		// 找出最小的样本量
		int k = n;
		int glen = groupIs.size();
		for (int i=0; i<glen;++i) {
			ArrayList<Integer> gis = groupIs.get(i);
			int len = gis.size();
			if (len<k) {
				k = len;
			}
		}
		
		Table indexSeq = new Table(indexNames);
		BaseRecord r = indexSeq.newLast();
		Context ctx = new Context();
		// 分别按0.3的比例的分配测试集和验证集
		int vsize = n*3/10;
		int v1 = k*3/10;
		int v2 = vsize - v1;
		
		// 按比例从各个类别中随机抽取样本
		// 记录验证样本：5次的反集，验证集应当相同
		Sequence validateRec = new Sequence();
		Sequence toDelSeq = new Sequence();// 待减少的抽样元素
		Sequence keepSeq = new Sequence();// 仅供验证
		boolean iniV1 = true; // 第一个成员为小类持有的索引数为V1
		for (int gi=0; gi<2; ++gi) {
			ArrayList<Integer> gis = groupIs.get(gi);
			int len = gis.size();
			// The smallest group sends v1 random members to keepSeq and its other 14 to
			// validateRec; the other group sends v2 to keepSeq and the rest, 56 for a group of 80,
			// to both toDelSeq and validateRec.
			if (iniV1&&len == k) { // v1
				Sequence sel = randomPerm(k, ctx);
				for (int ki=1; ki<=v1; ++ki) {
					int di = ((Number)sel.get(ki)).intValue();
					keepSeq.add(gis.get(di-1)); 
				}
				// 之后索引进入验证集
				for (int ki=v1+1; ki<=k; ++ki) {
					int di = ((Number)sel.get(ki)).intValue();
					validateRec.add(gis.get(di-1));
				}
				iniV1 = false;
			} else {
				Sequence sel = randomPerm(len, ctx);
				for (int ki=1; ki<=v2; ++ki) {
					int di = ((Number)sel.get(ki)).intValue();
					keepSeq.add(gis.get(di-1)); 
				}
				// 之后才存在数据分布的倾斜
				for (int ki=v2+1; ki<=len; ++ki) {
					int di = ((Number)sel.get(ki)).intValue();
					toDelSeq.add(gis.get(di-1));
					validateRec.add(gis.get(di-1));
				}
			}
		}
		r.set(5, validateRec);
		
		// Uses the same n/2/K bound as the table variant, limited to two groups; n=100, K=2 and
		// k=20 pass because 20<25.
		if (k<n/2/K&&glen==2) { // 类别不平衡或超过阈值的情况下，必要丢弃
			for (int i=0;i<5; ++i) {
				Sequence indexOne = null;
				
				// k-v1 is the small group's validation count, 14 in the example, so delOneGroup
				// keeps 14 times balance members of toDelSeq and returns the rest; if that keeps
				// everything it returns null and the S columns stay unset.
				indexOne = delOneGroup(k-v1, toDelSeq, balance, ctx);

				if (indexOne == null) {
					return indexSeq;
				}
				
				indexOne.addAll(keepSeq);
				r.set(i, indexOne);
			}
		}
		
		return indexSeq;
	}
	
	// 在各个分组中随机多样本均衡策略,仅所有关乎保留样本的之前数据及索引，
	// 仅供验证随机程度
	protected static Table smct(Sequence Ts) {
		int n = Ts.length();
		
		// 结果记录表
		Table indexSeq = new Table(indexNames);
		BaseRecord r = indexSeq.newLast();
		Context ctx = new Context();
		// 分别按比例的分配测试集和验证集
		int vsize = n*3/10; // 验证集
		
		Sequence validateRec = new Sequence();
		//通过选择测试集索引和验证集索引实现，全部索引中的随机抽样, 
		Sequence sel = randomPerm(n, ctx);
		
		// vsize+1从而大于1获得了验证集
		for (int ki=vsize+1; ki<=n; ++ki) {
			int di = ((Number)sel.get(ki)).intValue();
			validateRec.add(di);
		}
		r.set(5, validateRec);
		
		return indexSeq;
	}
}
