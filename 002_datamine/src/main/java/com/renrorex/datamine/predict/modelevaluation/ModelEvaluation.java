/*
 * Computes evaluation measures for a two-field model result table, where field 1 holds the model's
 * score or prediction and field 2 the observed value. The constructor sorts rows on field 1 and
 * keeps field 2 as observed. For code 1 it precomputes positive and negative counts; for code 11
 * it precomputes the observed sum, SSE and SST; any other code prints a message and leaves these
 * at zero. Binary measures read the counts and walk rows by position from the end, while
 * regression measures read the cached sums, so each depends on that constructor branch and on the
 * sort order.
 */
package com.renrorex.datamine.predict.modelevaluation;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

public class ModelEvaluation
{
    Table table;
    byte type;
    int rowCount;
    /**
     * Field 2 values in sorted order; every method reads them by 1-based position matching the
     * table rows.
     */
    Sequence observed;
    /**
     * Set only for code 1; every row whose label is not 1 counts toward negativeCount.
     */
    int positiveCount;
    int negativeCount;

    //回归模型用
    double sse = 0.0;
    /**
     * sse, sst and sumObserved are filled only in the code 11 branch; for other codes they stay 0
     * while squareR, MSE, SSCT and the Gini measures still read them.
     */
    double sst = 0.0;
    double sumObserved = 0.0;

    public ModelEvaluation(Table table, byte Type){
        // Sorting happens before fieldValues(2) is taken, so observed lines up with the sorted
        // rows that later positional walks rely on.
        table.sortFields(new int[]{1});
        this.table = table;
        this.type=Type;
        this.rowCount = table.length();
        this.observed = table.fieldValues(2);

        // F_TWO_VALUE is the int constant 1, so this branch matches type code 1, the same code
        // ModelDraw accepts.
        if (Type == F_TWO_VALUE){
            this.positiveCount = countPositives(observed);
            this.negativeCount = rowCount-positiveCount;
        }else if(Type==11){
            sumObserved = 0;
            for (int i = 1; i < rowCount + 1; i++)
            {
                sumObserved += ((Number)observed.get(i)).doubleValue();
            }
            this.sse = SSE();
            this.sst = SSCT();
        }else{
            System.out.println("F_TYPE_ERROR");
        }

    }
    
    //ROC ： 模型准确率的评估指标(F_TWO_VALUE)
    //n_threshold: 等分份数
    public Table ROC(int n_threshold)
    {
        String[] colNames = { "1-specificity", "sensitivity" };
        Table result = new Table(colNames);

        int distance;
        // When there are fewer rows than requested steps, each step covers one row and the step
        // count drops to rowCount.
        if((double)rowCount/n_threshold < 1){
            distance = 1;
            n_threshold = rowCount;
        }else{
            distance =  (rowCount/n_threshold);
        }
        Object[] rowData = new Object[2];
        // Steps move from the last rows toward the first, each covering distance rows. TP is never
        // reset, so each point treats every row from seg_start to the end as predicted positive.
        // Example: 10 rows and 3 steps give distance 3 and windows 8–10, 5–7 and 2–4; the loop
        // after adds row 1, giving four points.
        int seg_start = rowCount+1-distance;
        int seg_end = rowCount;
        int TP = 0;
        int FP = 0;
        for(int i = 0; i< n_threshold; i++){
            for(int j = seg_start; j < seg_end+1; j++){
                if(((Number)observed.get(j)).intValue()==1) TP++;
            }
            // Rows from seg_start to rowCount number rowCount+1-seg_start, and those not positive
            // are false positives; seg_start 5 with 10 rows gives 6 minus TP.
            FP = rowCount+1-seg_start-TP;
            rowData[1]= (double)TP/positiveCount;
            rowData[0]= (double)FP/negativeCount;
            result.newLast(rowData);

            seg_end = seg_start-1;
            seg_start =  seg_start - distance;
        }
        // Adds the rows left over by the integer division, so the final point treats all rows as
        // positive and lands at (1, 1).
        for(int j = 1; j < seg_end+1; j++){
            if(((Number)observed.get(j)).intValue()==1) TP++;
        }
        FP = rowCount-TP;

        rowData[1]= (double)TP/positiveCount;
        rowData[0]= (double)FP/negativeCount;
        result.newLast(rowData);
        return result;

    }



    /*
    **计算Y列元素中，等于1的个数(F_TWO_VALUE)
    */
    private int countPositives(Sequence seq2){
        int result = 0;
        for (int i = 0; i < seq2.length(); i++){
            // intValue truncates, so a label of 1.7 also counts as 1, while 0 or 2 do not.
            if(((Number)seq2.get(i+1)).intValue()==1) result +=1;
        }
        return result;
    }

    /*
    //Accuracy ： 模型准确率的评估指标(F_TWO_VALUE)
    //n_threshold: 等分间距份数
    //accuracy  准确率
    //precision  精确率
    //recall  召回率
	*/
	
    public Table Accuracy(double min, double max,int n_threshold){
        String[] colNames = { "threshold","accuracy", "precision", "recall" };
        Table result = new Table(colNames);
        Object[] rowData = new Object[4];
        // Example: min 0, max 1 and n_threshold 4 give thresholds 0, 0.25, 0.5 and 0.75, then the
        // row after the loop uses max itself, for n_threshold+1 rows. Using max directly keeps the
        // last threshold free of drift from repeated addition.
        double threshold = min;
        double distance= (max-min)/(n_threshold);
        int[] matrix = new int[4];
        for(int i = 0; i < n_threshold; i++){
            matrix = getOneMatrix(threshold);
            rowData[0]= threshold;
            rowData[1]= accuracy(matrix[0],matrix[3],rowCount);
            rowData[2]= precision(matrix[0],matrix[2]);
            rowData[3]= recall (matrix[0],matrix[1]);
            result.newLast(rowData);
            threshold += distance;
        }
        matrix = getOneMatrix(max);
        rowData[0]= max;
        rowData[1]= accuracy(matrix[0],matrix[3],rowCount);
        rowData[2]= precision(matrix[0],matrix[2]);
        rowData[3]= recall (matrix[0],matrix[1]);
        result.newLast(rowData);
        return result;
    }
    
  //recall ： 模型准确率的评估指标(F_TWO_VALUE)
    //n_threshold: 等分间距份数
    //recall  召回率
    public Table recall (int n_threshold){
        String[] colNames = {"threshold","recall"};
        Table result = new Table(colNames);
        Object[] rowData = new Object[2];
        // The range is fixed at 0.1 to 0.9; with n_threshold 4, d is 0.2 and the thresholds are
        // 0.1, 0.3, 0.5 and 0.7, then 0.9 after the loop.
        double threshold = 0.1;
        double d = 0.8/ (n_threshold);
        int[] matrix = new int[4];

        for(int i = 0; i < n_threshold; i++){
            matrix = getOneMatrix(threshold);
            rowData[0]= threshold;
            rowData[1]= recall (matrix[0],matrix[1]);
            result.newLast(rowData);
            threshold += d;
        }
        matrix = getOneMatrix(0.9);
        rowData[0]= 0.9;
        rowData[1]= recall (matrix[0],matrix[1]);
        result.newLast(rowData);
        return result;
    }



    //准确率
    private double accuracy(int TP ,int TN ,int all ){
        // all is 0 only for an empty table; returning 0 avoids 0/0.
        if(all == 0) return 0;
        return (double)(TP+TN)/all;
    }
    //精确率
    public static double precision(int TP ,int FP ){
        if((TP+FP) == 0) return 0;
        return TP/((double)TP+FP);
    }
    //召回率(灵敏度)
    public static double recall (int TP ,int FN ){
        if((TP+FN) == 0) return 0;
        return TP/((double)TP+FN);
    }
    //获得TP,FN, FP, TN
    public int[] getOneMatrix(double threshold) {
        int tp = 0;
        int fn = 0;
        int fp = 0;
        int tn = 0;
        // The order is tp, fn, fp, tn, and Accuracy and recall index into the result by this
        // order.
        int[] result = new int[4];
        for (int i = 0; i < table.length(); i++) {
            BaseRecord record = (BaseRecord)table.getRecord(i+1);
            // A score at or above the threshold counts as predicted positive, so equality goes to
            // the positive side.
            if (((Number)record.getFieldValue(1)).doubleValue() >= threshold) {
                if (((Number)record.getFieldValue(2)).intValue() != 1) {
                    fp++;
                } else {
                    tp++;
                }
            } else if (((Number)record.getFieldValue(2)).intValue() != 1) {
                tn++;
            } else {
                fn++;
            }
        }

        result[0] = tp;
        result[1] = fn;
        result[2] = fp;
        result[3] = tn;

        return result;
    }


    /**********************以下为离散型评估指标*****/
    //Y列为 1 的 占比,计算观测值占比
    //返回1值在 total中所占比例
    public double getPPecent(Table table){
        int positive = 0;
        // An empty table gives 0/0, which is NaN in double arithmetic.
        int n =table.length();
        for(int i = 0 ;i<n; i++){
            BaseRecord record = (BaseRecord)table.getRecord(i+1);
            if(((Number)record.getFieldValue(2)).intValue() == 1) positive++;
        }
        double result = (double)positive/n;
        return result;
    }

    


    //AUC ： 模型区分效果 (F_TWO_VALUE)
    public double AUC(){
        double result = 0.0;
        double sum1 = 0.0;
        //对第一列排序即可：如果有相同则用平均值代替,序号保留小数
        Sequence seq1= table.fieldValues(1);
        // Rank-sum form of AUC: subtract P(P+1)/2, the smallest possible rank sum for P positives,
        // then divide by P·N, taking ranks to run upward from 1 on the score. Example: 5 rows with
        // positives at ranks 4 and 5 give (9 − 3)/6 = 1.
        Sequence ranks = seq1.ranks("s");
        for (int i = 1; i < rowCount + 1; i++)
        {
            if ((((Number)observed.get(i)).intValue() == 1))
            {
                sum1 += ((Number)ranks.get(i)).doubleValue();
            }
        }
        result = (sum1 - (double)positiveCount * (1 + positiveCount) / 2.0) / ((double)positiveCount*(double)negativeCount);
        return result;
    }
    //gini：
    //AUC * 2 -1
    public double GINI(double AUC){
        // AUC 0.5 gives 0 and AUC 1 gives 1.
        return 2.0* AUC -1.0;
    }
    public double GINI(){
        return GINI(AUC());
    }




    //KS ： 模型区分效果
    //n_group: 组数
    //得到最大KS值
    public double KS1(int n_group){
        double result = 0.0;
        Table t = KS(n_group);
        // Rebuilds the whole group table through KS and takes the maximum of field 5 in it.
        Sequence seq5 = t.fieldValues(5);
        result = ((Number)seq5.max()).doubleValue();
        return result;
    }

    //KS ： 模型区分效果 (F_TWO_VALUE)
    public Table KS(int n_group){
        // Each group holds num rows, taken backward from the end of the sorted table. The last
        // group starts at row 1, so it also holds the rowCount % n_group leftover rows. Example:
        // 23 rows and 5 groups give num 4; the first group's bounds are 20 and 24, the last's 1
        // and 8.
        int num = rowCount / n_group;
        String[] colNames = {"Decile", "Non_Event", "Event","Cum%Event","Cum%Non_Event","KS" };
        Table result = new Table(colNames);
        Object[] rowData = new Object[6];
        int sub_M = 0;
        int sub_N = 0;
        // t is one scratch table with the source's structure, cleared and refilled for each group.
        Table t = new Table(table.dataStruct());
        for(int i = 0;i<n_group-1 ;i++){
            Sequence seq = table.get(rowCount+1-(i+1)*num,rowCount+1-i*num);
            t.clear();
            t.addAll(seq);
            rowData[0]= i+1;

            Sequence sub2 = t.fieldValues(2);
            int sub_num_1 = countPositives(sub2);
            int sub_num_0 = t.length()-sub_num_1;


            // sub_N and sub_M accumulate across groups, so the cumulative columns and KS grow
            // group by group while columns 1 and 2 stay per group.
            sub_N+=sub_num_0;
            sub_M+=sub_num_1;

            //rowData前两列不考虑占比
            rowData[1]= sub_num_0;
            rowData[2]= sub_num_1;
            rowData[3]= (double)sub_M/positiveCount;
            rowData[4]= (double)sub_N/negativeCount;
            rowData[5]= (double)sub_M/positiveCount-(double)sub_N/negativeCount;
            result.newLast(rowData);
        }
        // Repeats the loop body for the final group, whose range reaches down to row 1.
        Sequence seq = table.get(1,rowCount+1-(n_group-1)*num);
        t.clear();
        t.addAll(seq);
        rowData[0]= n_group;

        Sequence sub2 = t.fieldValues(2);
        int sub_num_1 = countPositives(sub2);
        int sub_num_0 = t.length()-sub_num_1;



        sub_N+=sub_num_0;
        sub_M+=sub_num_1;

        //rowData前两列不考虑占比
        rowData[1]= sub_num_0;
        rowData[2]= sub_num_1;
        rowData[3]= (double)sub_M/positiveCount;
        rowData[4]= (double)sub_N/negativeCount;
        rowData[5]= (double)sub_M/positiveCount-(double)sub_N/negativeCount;
        result.newLast(rowData);

        return result;

    }


    //lift ： 模型提升度
    //n_group:组数
    public Table liftAndRecall(int n_group){
        String[] colNames = {"Decile", "lift","recall"};
        Table result = new Table(colNames);
        int num = rowCount / n_group;
        // Lift compares a group's positive share with the whole table's. For example, 20 positives
        // in 100 rows gives 0.2; a group with 5 positives in 10 rows then has lift 0.5/0.2 = 2.5
        // and recall 5/20 = 0.25. Recall here is per group, not cumulative.
        double wholePecent = (double)positiveCount / rowCount;
        Table t = new Table(table.dataStruct());

        Object[] rowData = new Object[3];
        for(int i = 0;i<n_group-1 ;i++){
            Sequence seq = table.get(rowCount+1-(i+1)*num,rowCount+1-i*num);
            t.clear();
            t.addAll(seq);
            rowData[0]= i+1;
            rowData[1]= getPPecent(t)/wholePecent;
            rowData[2]= positiveRatio(t,positiveCount);
            result.newLast(rowData);
        }
        Sequence seq = table.get(1,rowCount+1-(n_group-1)*num);
        t.clear();
        t.addAll(seq);
        rowData[0]= n_group;
        rowData[1]= getPPecent(t)/wholePecent;
        rowData[2]= positiveRatio(t,positiveCount);
        result.newLast(rowData);

        return result;
    }

    private double positiveRatio(Table table, int sum_1){
        int TP = 0;
        for(int i = 0; i< table.length();i++){
            BaseRecord record = (BaseRecord)table.getRecord(i+1);
            if(((Number)record.getFieldValue(2)).intValue() ==1) TP++;  //Y
        }
        // Zero positives in the whole table returns 0 instead of dividing by zero.
        if(sum_1==0) return 0;
        double result = (double)TP/sum_1;
        return result;
    }

    /***************以下为连续变量评估指标*************/
    //SSCT ：均方总离差（连续性变量）
    public double SSCT(){
        double result = 0.0;
        // Relies on sumObserved from the constructor, which is 0 unless the code 11 branch ran.
        double mean = sumObserved / rowCount;
        for (int i = 1; i < rowCount + 1; i++)
        {
            double d = ((Number)observed.get(i)).doubleValue()- mean;
            result += d * d;
        }
        return result;
    }

    //SSE ：误差平方和（残差平方和、离差平方和）(连续性变量)
    public double SSE(){
        double result = 0.0;
        Sequence seq1= table.fieldValues(1);
        for (int i = 1; i < rowCount + 1; i++)
        {
            // The residual is observed minus field 1, the same sign used by SAE, standResidual and
            // residual.
            double d = ((Number)observed.get(i)).doubleValue() - ((Number)seq1.get(i)).doubleValue();
            result += d * d;
        }
        return result;
    }
    //误差绝对值之和SAE(连续性变量)
    public double SAE(){
        double result = 0.0;
        Sequence seq1= table.fieldValues(1);
        for (int i = 1; i < rowCount + 1; i++)
        {
            double d = ((Number)observed.get(i)).doubleValue() - ((Number)seq1.get(i)).doubleValue();
            result += Math.abs(d);
        }
        return result;
    }
    //平均绝对误差MAE(连续性变量)
    public double MAE(){
        return SAE()/rowCount;
    }

    /**
     * Written by SAPE and read by MAPE; it holds the number of observed zeros from the last SAPE
     * call.
     */
    private int zeroCount = 0;
    //绝对百分比误差之和SAPE(连续性变量)
    public double SAPE(){
        double result = 0.0;
        zeroCount = 0;
        Sequence seq1= table.fieldValues(1);
        for (int i = 1; i < rowCount + 1; i++)
        {
            double yi = ((Number)observed.get(i)).doubleValue();
            // Zero observed values are skipped because the percentage would divide by zero; they
            // are counted so MAPE can shrink its denominator.
            if(yi ==0.0){
                zeroCount++;
            }else{
                double d = yi - ((Number)seq1.get(i)).doubleValue();
                result += Math.abs(d/yi);
            }
        }
        return result;
    }
    //平均百分比MAPE
    public double MAPE(){
        // Java evaluates SAPE() before the divisor, so zeroCount is current. Example: observed 2,
        // 0, 4 with field 1 values 1, 5, 3 give SAPE 0.5 + 0.25 = 0.75 and one zero, so MAPE is
        // 75/2 = 37.5.
        return SAPE()*100/(rowCount-zeroCount);
    }


    //R_squre(连续性变量)
    public double squareR(){
        double result = 1.0;
        // Uses sse and sst cached at construction; if all observed values are equal, sst is 0 and
        // the quotient is not finite.
        return result-sse/sst;
    }
    //MSE就是sse/rowCount(连续性变量)
    public double MSE(){
        return sse/rowCount;
    }
    //RMSE就是sqrt(MSE)
    public double RMSE(double MSE){
        // Takes the square root of its argument only and does not read sse, so callers pass MSE()
        // themselves.
        return Math.sqrt(MSE);
    }


    //标准化残差residuals(连续性变量)
    public Table standResidual(double RMSE){
        String[] colNames = {"Yi","stand_residual"};
        Table result = new Table(colNames);

        Object[] rowData = new Object[2];
        Sequence seq1= table.fieldValues(1);

        double sum_residual = 0.0;
        for (int i = 1; i < rowCount + 1; i++)
        {
            double residual = ((Number)observed.get(i)).doubleValue() - ((Number)seq1.get(i)).doubleValue();;
            sum_residual += residual;
        }
        // Residuals are centred on their mean before being divided by the caller's RMSE;
        // standResidual() without arguments does the same with RMSE derived from sse.
        double mean_residual = sum_residual / rowCount;

        for (int i = 1; i < rowCount + 1; i++)
        {
            double Yi = ((Number)observed.get(i)).doubleValue();
            double residual = Yi - ((Number)seq1.get(i)).doubleValue();
            rowData[0] = Yi;
            rowData[1] = (residual - mean_residual) / RMSE;
            result.newLast(rowData);
        }
        return result;
    }


     public double numGINI(){
        double result =0;
        double sum_numerator = 0;
        for (int i = 1; i < rowCount + 1; i++)
        {
            // Weights each observed value by its 1-based sorted position.
            double numerator = ((Number)observed.get(i)).doubleValue() * i;
            sum_numerator += numerator;
        }
        // Example: two rows with observed 1 and 3 give a weighted sum of 7 and a total of 4, so
        // numGINI is 1 − 2·(2 − 1.75) = 0.5. In general it equals allGINI times n/(n − 1).
        result = 1.0 - 2.0 / (rowCount - 1) * (rowCount - sum_numerator / sumObserved);
        return result;
     }
     public double allGINI(){
         double result =0;
         double sum_numerator = 0;
         for (int i = 1; i < rowCount + 1; i++)
         {
             double numerator = ((Number)observed.get(i)).doubleValue() * i;
             sum_numerator += numerator;
         }
         // For the same two rows, allGINI is 14/8 − 3/2 = 0.25.
         result = 2.0 * sum_numerator / (rowCount * sumObserved) -  (rowCount + 1.0) / rowCount;
         return result;
     }

     
    //标准化残差：由MSE计算RMSE
    public Table standResidual(){
        double MSE = MSE();
        double RMSE = RMSE(MSE);
        String[] colNames = {"Yi","stand_residual"};
        Table result = new Table(colNames);

        Object[] rowData = new Object[2];
        Sequence seq1= table.fieldValues(1);

        double sum_residual = 0.0;
        for (int i = 1; i < rowCount + 1; i++)
        {
            double residual = ((Number)observed.get(i)).doubleValue() - ((Number)seq1.get(i)).doubleValue();;
            sum_residual += residual;
        }
        double mean_residual = sum_residual / rowCount;

        for (int i = 1; i < rowCount + 1; i++)
        {
            double Yi = ((Number)observed.get(i)).doubleValue();
            double residual = Yi - ((Number)seq1.get(i)).doubleValue();
            rowData[0] = Yi;
            rowData[1] = (residual - mean_residual) / RMSE;
            result.newLast(rowData);
        }
        return result;
    }
    //residual ： 残差
    public Table residual(){
        String[] colNames = {"Yi","residual"};
        Table result = new Table(colNames);

        Object[] rowData = new Object[2];
        Sequence seq1= table.fieldValues(1);

        for (int i = 1; i < rowCount + 1; i++)
        {
            double Yi = ((Number)observed.get(i)).doubleValue();
            double Y = ((Number)seq1.get(i)).doubleValue();
            double residual = Yi - Y;
            // The first column, named Yi, holds the field 1 value; the second holds observed minus
            // field 1.
            rowData[0] = Y;
            rowData[1] = residual;
            result.newLast(rowData);
        }
        return result;
    }


    
    
    /*评估模型用常量 */
    private final int F_TWO_VALUE= 1;
    private final int F_NUMBER= 2;
    

    
}
