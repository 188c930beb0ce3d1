/*
 * Mines four-item association rules against one target value of one field. prepare turns each
 * record into a 0/1 vector over every distinct value of every column and splits the vectors by
 * whether they hold the target value. It then reorders vector positions so items ascend by
 * frequency, with the target last. findFrequentSets enumerates four-position combinations over the
 * positive vectors and keeps the top N by count above a 1% support floor; buildRules reports their
 * support, while the 'l' option sends them to buildLiftRules, which also scans the negative
 * vectors and reports lift. prepare must run before either builder, because both read the arrays
 * and stats it fills.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.IParam;
import com.quatafen.expression.TableFunction;
import com.quatafen.resources.EngineMessage;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

    /**
     * Each prepare call overwrites all five fields and the builders read them afterwards, so an
     * instance carries the state of one run at a time.
     */
    public class Association extends TableFunction{
        /**
         * One entry per distinct value of any column; after prepare's sort, vector position p
         * corresponds to columnStats[p], whose column field still holds the value's unsorted
         * global index for addFieldValue.
         */
        private ColumnStat[] columnStats;
        /**
         * Each row is a byte vector of length cols in sorted position order, holding 1 where the
         * record has that value.
         */
        private byte[][] positiveRows;//谓词为正的集合
        private byte[][] negativeRows;//谓词为负的集合

        /**
         * columnValues[c] lists column c's distinct values and columnSizes[c] their number; a
         * value's global index is the sizes of earlier columns plus its position, e.g. sizes [3,2]
         * put column 1's second value at 3+1=4.
         */
        private Object[][] columnValues;
        private int[] columnSizes;

        /**
         * Pairs a global value index with the number of records holding that value; prepare sorts
         * these to choose the vector layout.
         */
        class ColumnStat
        {
            short column = 0;
            int count = 0;//该取值出现的记录数
            public ColumnStat(short v, int p)
            {
                column = v;
                count = p;
            }
        }

        /**
         * Orders Itemsets by descending confidence with nulls last; equal confidences compare as
         * 0.
         */
        class ItemsetConfidenceComparator implements Comparator<Itemset>
        {
            public int compare(Itemset o1, Itemset o2)
            {
                if (o1 == null)
                {
                    if (o2 == null) return 0;
                    return 1;
                }
                if (o2 == null)
                {
                    return - 1;
                }
                if (o1.confidence == o2.confidence) return 0;
                if (o1.confidence > o2.confidence) return -1;
                return 1;
            }
        }

        /**
         * The entry whose v equals Y compares greater and so sorts last; otherwise the larger
         * count compares greater, and equal counts give -1.
         */
        class ColumnCountComparator implements Comparator<ColumnCount>
        {
            int Y = 0;
            public ColumnCountComparator(int y)
            {
                Y = y;
            }

            public int compare(ColumnCount o1, ColumnCount o2)
            {
                if ((o1 == null) || (o2 == null)) return 0;
                if (o1.v == Y) { return 1; }
                if (o2.v == Y) { return -1; }
                if (o1.count > o2.count) return 1;
                return -1;
            }
        }

    /**
         * 获取对标参数values的计算结果
         * @param ctx datamine的上下文环境
         * @return Table
         */
        public Object calculate(Context ctx) {
            // Exactly two sub-parameters are required: the predicate field and the target value.
            if (param == null) { // 参数错误
                throw new RQException(EngineMessage.get().getMessage("function.missingParam"));
            } else if (param.getSubSize() != 2) {
                throw new RQException(EngineMessage.get().getMessage("function.invalidParam"));
            }
            IParam sub = param.getSub(0);
                if (null == sub) { // 谓词字段
                    throw new RQException("asso" + EngineMessage.get().getMessage("function.invalidParam"));
                }
                // The first parameter is read as a bare identifier name and is not evaluated; the
                // second is evaluated in ctx, so it may be any expression.
                String val1 = sub.getLeafExpression().getIdentifierName();
                sub = param.getSub(1);
                if (null == sub) { // 目标命中项
                    throw new RQException("asso" + EngineMessage.get().getMessage("function.invalidParam"));
                }
                Object val2 = sub.getLeafExpression().calculate(ctx);
                    Date dt1 = new Date();
                    System.out.println(dt1 + "  开始整理序表");
                    prepare(this.srcTable, val1, val2);
                    Date dt2 = new Date();
                    // Elapsed seconds are printed as minutes and seconds, e.g. 125 s prints as
                    // 2分5秒.
                    long timediff = (dt2.getTime() - dt1.getTime()) / 1000L;
                    System.out.println(dt2 + "序表整理完毕,时间："+(timediff / 60L) + "分"+(timediff % 60L) + "秒");

                    // An 'l' anywhere in the option string selects the lift table instead of the
                    // support table.
                    if ((this.option != null) && (this.option.indexOf('l') != -1))
                        return buildLiftRules(this.srcTable, val1, val2);
                    else {
                        return buildRules(this.srcTable);
                    }
        }

    /**
         * 关联规则分析
         * @param D      数据序表
         * @param field  谓词字段
         * @param value  目标命中项
         * @param opt 参数  l 计算规则提升度
         * @return
         */
    protected Table asso(Table D, String field, Object value, String opt) {

                // Same flow as calculate, but with the table, field, value and option passed in
                // rather than taken from srcTable, param and option.
                Date dt1 = new Date();
                System.out.println(dt1 + "  开始整理序表");
                prepare(D, field, value);
                Date dt2 = new Date();
                long timediff = (dt2.getTime() - dt1.getTime()) / 1000L;
                System.out.println(dt2 + "序表整理完毕,时间："+(timediff / 60L) + "分"+(timediff % 60L) + "秒");

                if ((opt != null) && (opt.indexOf('l') != -1))//计算提升度
                    return buildLiftRules(D, field, value);
                else {
                    return buildRules(D);
                }
    }

        /**
         * 构建关联规则
         * @param tbl 数据产生表
         * @return  序表
         */
    private Table buildRules(Table tbl)
    {
                // The print loop below is bounded by the literal 200, so it relies on N being at
                // least 200.
                int N = 200;//取前N个频繁项集
                FrequentSet[] sets = findFrequentSets(N);//计算T4的方法

                for (int i = 0; i < 200; i++) { 
                    System.out.println(sets[i].first + " " + sets[i].second + " " + sets[i].third + " " + sets[i].fourth + " " + sets[i].count);
                }

                Table tbl1 = new Table(new String[]{"name", "value", "support", "lift" }, N);

                DataStruct ds = tbl.dataStruct();
                // len counts every record, positive and negative, so support is e.g. 50 matches /
                // 1000 records = 0.05.
                int len = this.negativeRows.length + this.positiveRows.length;
                for (int i = 0; i < N; i++)
                {
                    FrequentSet tmp = sets[i];
                    // Placeholders keep first == second == 0, while every real set has first <
                    // second, so this skips only slots never filled.
                    if (tmp.first == tmp.second) continue;
                    Sequence name = new Sequence(4);
                    Sequence val = new Sequence(4);
                    // Set members are sorted positions; columnStats[pos].column turns each back
                    // into a global value index, which addFieldValue splits into field name and
                    // value.
                    int v = this.columnStats[tmp.first].column;
                    addFieldValue(ds, v, name, val);
                    v = this.columnStats[tmp.second].column;
                    addFieldValue(ds, v, name, val);
                    v = this.columnStats[tmp.third].column;
                    addFieldValue(ds, v, name, val);
                    v = this.columnStats[tmp.fourth].column;
                    addFieldValue(ds, v, name, val);
                    // Support is filled and lift left null in this table.
                    tbl1.insert(0, new Object[] { name, val,Double.valueOf(1.0 * tmp.count / len),null });
                }

                return tbl1;
        }

        /**
         * 查找频繁项集
         * @param N
         * @return
         */
    private FrequentSet[] findFrequentSets(int N) {
        // n is the vector length cols, the count of distinct values over all columns.
        int n = this.positiveRows[0].length;
        Date dt1 = new Date();
        System.out.println(dt1 + "  开始计算T4，T1的长度 n=" + n + " N=" + N);
        int len = this.positiveRows.length;
        // The floor is 1% of all records, truncated, e.g. 250 records give 2, so a set needs at
        // least 3 positive rows.
        int count = (int)((len + this.negativeRows.length) * 0.01D);
        // Reused buffers hold the positive rows containing the first one, two and three items;
        // each level is filtered from the previous one, so inner counts scan only surviving rows.
        byte[][] level1 = new byte[len][];
        byte[][] level2 = new byte[len][];
        byte[][] level3 = new byte[len][];
        FrequentSet[] sets = new FrequentSet[N];
        for (int i = 0; i < N; i++) {
            // The placeholder's count receives the threshold, so only a set above it can enter;
            // placeholders never displaced are skipped when the output is written.
            sets[i] = new FrequentSet(0, 0, 0, 0, 0, count);
        }
        // The bounds n-4, n-3, n-2 and n-1 keep i < j < k < l ≤ n-2, so position n-1, where the
        // sort put the target value, is never an item.
        for (int i = 0; i < n - 4; i++) //固定第1个元素（即计算时除去最后一个属性列）
        {
            int l1 = 0;
            for (int j = 0; j < len; j++) {
                byte[] tmp = this.positiveRows[j];
                if (tmp[i] == 1) {
                    level1[(l1++)] = tmp;
                }
            }//当前项在所有使目标为正的集合中的频次统计
            // Any superset's count is at most this subset's count, so a subset at or below the
            // floor prunes every deeper loop.
            if (l1 > count) {
                for (int j = i + 1; j < n - 3; j++) //固定第2个元素
                {
                    int l2 = 0;
                    for (int k = 0; k < l1; k++) {
                        byte[] tmp = level1[k];
                        if (tmp[j] == 1) {
                            level2[(l2++)] = tmp;
                        }
                    }
                    if (l2 > count) {
                        for (int k = j + 1; k < n - 2; k++) //固定第3个元素
                        {
                            int l3 = 0;
                            for (int l = 0; l < l2; l++) {
                                byte[] tmp = level2[l];
                                if (tmp[k] == 1) {
                                    level3[(l3++)] = tmp;
                                }
                            }
                            if (l3 > count) {
                                for (int l = k + 1; l < n - 1; l++) //固定第4个元素
                                {
                                    int l4 = 0;
                                    for (int m = 0; m < l3; m++) {
                                        if (level3[m][l] == 1) {
                                            l4++;
                                        }
                                    }
                                    if (l4 > count) {
                                        // sets stays sorted by descending count. The smallest
                                        // entry is recycled while smaller entries shift down one
                                        // slot until the insertion point is found, and m == -1
                                        // inserts at the front. E.g. counts [9,7,5] with new 8:
                                        // m=1 shifts 7 down, m=0 stops at 9, giving [9,8,7].
                                        FrequentSet tmp = sets[(N - 1)];
                                        for (int m = N - 2;; m--) {
                                            if ((m != -1) && (l4 > sets[m].count))
                                            {
                                                sets[(m + 1)] = sets[m];
                                            }
                                            else
                                            {
                                                tmp.first = i;
                                                tmp.second = j;
                                                tmp.third = k;
                                                tmp.fourth = l;
                                                tmp.count = l4;
                                                sets[(m + 1)] = tmp;
                                                break;
                                            }
                                        }
                                        // The floor rises to the smallest kept count; with the
                                        // strict > test, a set that only ties it cannot enter.
                                        count = sets[(N - 1)].count;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        Date dt2 = new Date();
        long timediff = (dt2.getTime() - dt1.getTime()) / 1000L;
        System.out.println(dt2 + "  频繁集T4生成完毕" + N + "个,时间：" + timediff / 60L + "分" + timediff % 60L + "秒");

        return sets;
    }

        /**
         * 构建提升系数计算规则表
         * @param tbl
         *             数据序表
         * @param field
         *             目标命中字段
         * @param value
         *             目标命中项
         * @return
         */
        private Table buildLiftRules(Table tbl, String field, Object value)
        {
            // 5000 candidates are ranked by positive count, re-ranked by ratio after the negative
            // scan, and only the top 200 are emitted.
            int N = 5000;//前5000个频繁项集
            FrequentSet[] sets = findFrequentSets(N);
            Date dt1 = new Date();
            int vi = this.negativeRows.length;
            for (int i = 0; i < N; i++)
            {
                int l4 = 0;

                FrequentSet tmp = sets[i];
                // Counts negative rows that contain all four positions of the set.
                for (int j = 0; j < vi; j++) {
                    byte[] v = this.negativeRows[j];
                    if ((v[tmp.first] == 1) && (v[tmp.second] == 1) && (v[tmp.third] == 1) && (v[tmp.fourth] == 1))
                    {
                        l4++;
                    }
                }
                // ratio is the share of matching records that hold the target, e.g. 40 positive
                // and 10 negative matches give 0.8. A placeholder with count 0 and no negative
                // match yields 0/0 = NaN, which FrequentSetComparator places last.
                tmp.totalCount = (l4 + tmp.count);
                tmp.ratio = (1.0D * tmp.count / tmp.totalCount);
            }
            Date dt2 = new Date();
            long timediff = (dt2.getTime() - dt1.getTime()) / 1000L;
            System.out.println(dt2 + "  5000个循环完毕" + "时间：" + timediff / 60L + "分" + timediff % 60L + "秒");

            Arrays.sort(sets, new FrequentSetComparator());
            Table tbl1 = new Table(new String[]{ "name", "value", "support", "lift" }, N);

            DataStruct ds = tbl.dataStruct();
            // After the sort the last columnStats entry is the target value, so its count equals
            // the positive row total and PY is the target's overall rate. Lift is ratio / PY, e.g.
            // 0.8 / 0.2 = 4.
            double PY = 1.0D * this.columnStats[(this.columnStats.length - 1)].count / (this.positiveRows.length + vi);
            for (int i = 0; i < 200; i++) {
                FrequentSet tmp = sets[i];
                if (tmp.first == tmp.second) continue;
                Sequence name = new Sequence(4);
                Sequence val = new Sequence(4);

                int v = this.columnStats[tmp.first].column;
                addFieldValue(ds, v, name, val);
                v = this.columnStats[tmp.second].column;
                addFieldValue(ds, v, name, val);
                v = this.columnStats[tmp.third].column;
                addFieldValue(ds, v, name, val);
                v = this.columnStats[tmp.fourth].column;
                addFieldValue(ds, v, name, val);
                tbl1.insert(0, new Object[] { name, val,null, Double.valueOf(tmp.ratio / PY)});
            }
            return tbl1;
        }


        /**
         * Offsets the field's column by the sizes of all earlier columns, then adds the value's
         * position in that column.
         */
        private int findTargetIndex(Table table,String field, Object value)
        {
            int index = table.dataStruct().getFieldIndex(field);
            int accnum = 0;
            for (int i = 0; i < index; i++) accnum += this.columnSizes[i];
            return findValueIndex(table,index, accnum, value);
        }

        /**
         * Linear scan of the column's distinct values: a null entry matches only a null value, and
         * other entries match through equals. accnum turns the local position into a global index.
         */
        private int findValueIndex(Table table,int colIndex, int accnum, Object value)
        {
            Object[] tmp = this.columnValues[colIndex];
            for (int i = 0; i < tmp.length; i++)
            {
                if (tmp[i] == null)
                {
                    if (value == null) {
                        return accnum + i;
                    }
                }
                else if (tmp[i].equals(value)) return accnum + i;
            }
            return accnum;
        }

        /**
         * Inverse of the global indexing: subtract sizes until the index fits a column, e.g. index
         * 4 with sizes [3,2] gives column 1, value 1. The field name and value are appended, so
         * four calls build a four-item rule.
         */
        private void addFieldValue(DataStruct ds, int index, Sequence name, Sequence value) {
            int i;
            for (i = 0; i < this.columnSizes.length; i++) {
                int tmp = this.columnSizes[i];
                if (index < tmp) break;
                index -= tmp;
            }

            name.add(ds.getFieldName(i));
            value.add(this.columnValues[i][index]);
        }

    /**
     * first to fourth are sorted vector positions; count is the number of positive rows holding
     * all four, and totalCount and ratio are filled only by buildLiftRules.
     */
    class FrequentSet
    {
        int first = 0;
        int second = 0;
        int third = 0;
        int fourth = 0;

        int totalCount = 0;
        int count = 0;

        double ratio = 0.0D;

        /**
         * The fifth argument goes to totalCount and the sixth to count, which is how
         * findFrequentSets seeds placeholders with the floor.
         */
        public FrequentSet(int a, int b, int c, int d, int count4, int count5)
        {
            this.first = a;
            this.second = b;
            this.third = c;
            this.fourth = d;

            this.totalCount = count4;
            this.count = count5;
        }

        public FrequentSet(int a, int b, int c, int d, double confidence)
        {
            this.first = a;
            this.second = b;
            this.third = c;
            this.fourth = d;

            this.ratio = confidence;
        }
    }

    class FrequentSetComparator implements Comparator<FrequentSet>
    {
        /**
         * Sorts by descending ratio, with NaN and nulls last.
         */
        public int compare(FrequentSet o1, FrequentSet o2)
        {
            if (o1 == null)
            {
                if (o2 == null) return 0;
                return 1;
            }
            if (o2 == null)
            {
                return -1;
            }
            // Boolean.compare orders false before true, so a NaN ratio sorts after any number, and
            // two NaNs compare as 0.
            if (Double.isNaN(o1.ratio) || Double.isNaN(o2.ratio))
                return Boolean.compare(Double.isNaN(o1.ratio), Double.isNaN(o2.ratio));
            if (o1.ratio == o2.ratio) return 0;
            if (o1.ratio > o2.ratio) return -1;
            return 1;
        }
    }

    /**
     * Pairs a short value index with a count; ColumnCountComparator orders these.
     */
    class ColumnCount
    {
        short v = 0;
        int count = 0;

        public ColumnCount(short v, int count) { this.v = v;
            this.count = count; }

    }

    /**
     * Holds four indices, two counts and a confidence; ItemsetConfidenceComparator orders these by
     * confidence.
     */
    class Itemset
    {
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;

        int count4 = 0;
        int count5 = 0;

        double confidence = 0.0D;

        public Itemset(int a, int b, int c, int d, int count4, int count5)
        {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;

            this.count4 = count4;
            this.count5 = count5;
        }

        public Itemset(int a, int b, int c, int d, double confidence)
        {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;

            this.confidence = confidence;
        }
    }

    /**
     * prepare uses this order to lay out vectors: non-target values ascend by count, so the rarest
     * take the lowest positions. Arrays.sort on objects is stable, so equal counts keep their
     * index order.
     */
    class ColumnStatComparator implements Comparator<ColumnStat>
    {
        int yIndex = 0;
        public ColumnStatComparator(int Y) {
            this.yIndex = Y;
        }

        /**
         * Returns 0 only for two non-target entries of equal count, and the target column always compares greater,
         * so it ends last. In test(), with target 2, column 2 ends last even though its count of 7
         * is below 8 and 9.
         */
        public int compare(ColumnStat o1, ColumnStat o2)
        {
            if ((o1 == null) || (o2 == null)) return 0;
            if (o1.column == this.yIndex) return 1;
            if (o2.column == this.yIndex) return -1;
            if (o1.count == o2.count) return 0;
            if (o1.count > o2.count) return 1;
            return -1;
        }
    }

        private void prepare(Table table, String field, Object objVal)
        {
                // Both row buffers are sized for every record and are trimmed to the real counts
                // once the split is known.
                int len = table.length();
                byte[][] negRows = new byte[len][];
                byte[][] posRows = new byte[len][];
                int negCount = 0;
                int posCount = 0;

                int colnum = table.dataStruct().getFieldCount();
                this.columnValues = new Object[colnum][];
                this.columnSizes = new int[colnum];

                int cols = 0;
                for (int i = 0; i < colnum; i++) {
                    // Per the existing comment, each column is reduced to its distinct values;
                    // their total cols is the vector length.
                    this.columnValues[i] = table.fieldValues(i).id("u").toArray();
                    this.columnSizes[i] = this.columnValues[i].length;
                    cols += this.columnSizes[i];//去重后的字段值总个数
                }

                // yIndex is in unsorted global index space, matching the vectors built below,
                // which are tested before any reordering.
                int yIndex = findTargetIndex(table, field, objVal);
                System.out.println("Y=" + yIndex);
                this.columnStats = new ColumnStat[cols];
                // ColumnStat stores the index as a short, so the loop counter is a short as well.
                for (short i = 0; i < cols; i++) {
                    this.columnStats[i] = new ColumnStat(i, 0);
                }
                // getMem is indexed from 1 here, hence i runs from 1 to len.
                for (int i = 1; i <= len; i++)//遍历记录，区分正负例
                {
                    byte[] v = new byte[cols];
                    Record r = (Record)table.getMem(i);
                    int accnum = 0;
                    for (int j = 0; j < colnum; j++)
                    {
                        Object value = r.getNormalFieldValue(j);
                        // Each column sets exactly one position per record, so every vector holds
                        // colnum ones, and each value's count grows by one per record holding it.
                        int num = findValueIndex(table, j, accnum, value);//获取字段值的序号
                        v[num] = 1;
                        this.columnStats[num].count += 1;
                        accnum += this.columnSizes[j];
                    }
                    if (v[yIndex] == 1)
                    {
                        posRows[(posCount++)] = v;
                    } else {
                        negRows[(negCount++)] = v;
                    }
                }
                // Once sorted, columnStats[j].column names the old position that new position j
                // reads. E.g. order [1,3,4,0,2] copies old positions 1,3,4,0,2 into new positions
                // 0 to 4.
                Arrays.sort(this.columnStats, new ColumnStatComparator(yIndex));
                this.positiveRows = new byte[posCount][];
                for (int i = 0; i < posCount; i++)
                {
                    byte[] tmp = new byte[cols];
                    byte[] tmp1 = posRows[i];
                    for (int j = 0; j < cols; j++) {
                        tmp[j] = tmp1[this.columnStats[j].column];
                    }
                    this.positiveRows[i] = tmp;
                }
                this.negativeRows = new byte[negCount][];
                for (int i = 0; i < negCount; i++)
                {
                    byte[] tmp = new byte[cols];
                    byte[] tmp1 = negRows[i];
                    for (int j = 0; j < cols; j++) {
                        tmp[j] = tmp1[this.columnStats[j].column];
                    }
                    this.negativeRows[i] = tmp;
                }
        }

        /**
         * Sorting with target 2 prints columns 1, 3, 4, 0, 2. Columns 3 and 4 tie at 8 and keep
         * their input order because the sort is stable.
         */
        public void test()
        {
                ColumnStat[] s1 = new ColumnStat[5];
                s1[0] = new ColumnStat((short)0, 9);
                s1[1] = new ColumnStat((short)1, 3);
                s1[2] = new ColumnStat((short)2, 7);
                s1[3] = new ColumnStat((short)3, 8);
                s1[4] = new ColumnStat((short)4, 8);
                Arrays.sort(s1, new ColumnStatComparator(2));
                for (int i = 0; i < 5; i++)
                    System.out.println(s1[i].column + "  " + s1[i].count);
        }

        public static void main(String[] args)
        {
        }
    }
