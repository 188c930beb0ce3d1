package com.renrorex.datamine.predict.modelevaluation;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

/**
 * Static helpers for evaluating a binary model. Input tables hold a numeric score in field 1 and a
 * label in field 2, and only the label value 1 counts as positive. Rows and sequence items are
 * addressed from 1.
 */
public class ToolData { 
   
	
	 /**
	  *
	 * @param t_ROC is score's table,include score,true
	 * @param n_threshold is the points' number you need in ROC
	 * @Title: ROC	 
	 * @Description: 计算ROC曲线的绘图数据
	 * @return Table
	  */
	public static Table ROC(Table t_ROC,int n_threshold) {
		String[] colNames = {"1-specificity","sensitivity"};
		Table result = new Table(colNames);
		Sequence seq1 = t_ROC.fieldValues(1);
		Sequence seq2 = t_ROC.fieldValues(2);
		// Holds 1-based row positions ordered by score, not the scores themselves. TP accumulates
		// across segments walked over these positions.
		Sequence seq_sorted = seq1.psort("@z");
		
		/*假设数据类型为为Number，用intValue转为int类型*/
		int  n = seq1.length();//样本数量
		int sum_1 = countPositives(seq2);//sum_1个正样本
		int sum_0 = n - sum_1;//sum_0个负样本
		
		/*按照阈值的数量将score分为n_threshold组，设置每一段的第一个score为阈值点*/
		int distance;//相邻两个阈值之间间隔的score数量
		// Example: n=10 and n_threshold=3 give distance 3, segments 1-3, 4-6 and 7-9, then the
		// tail loop adds position 10, for n_threshold+1 rows. Asking for more points than rows
		// clamps to one point per row. n_threshold must be positive.
		if( (double) n/n_threshold < 1){
			distance = 1;
			n_threshold = n;//阈值点多了，要修改n_threshold=n;预防 n/ n_threshold 为0
		}
		else{
			distance = n/ n_threshold;
		}
		Object[] rowData = new  Object[2];//存放一行数据
		int seg_start = 1;
		int seg_end = distance;
		int TP = 0;
		int FP = 0;
		for(int i=0;i<n_threshold;i++){
			for(int j=seg_start;j<seg_end+1;j++){
				// The label is read at the original row position given by seq_sorted.
				if(((Number)seq2.get(  ((Integer)seq_sorted.get(j)).intValue() )).intValue() == 1){
					TP++;
				}
			}
			// After this segment the first seg_end positions of seq_sorted all count as predicted
			// positive, so any of them that is not a true positive is a false positive.
			FP = seg_end - TP;
			// With no positives or no negatives among the labels this is a double division by
			// zero, which gives NaN or Infinity and does not throw.
			rowData[1] = ((double)TP)/sum_1;
			rowData[0] = ((double)FP)/sum_0;
			result.newLast(rowData);
			seg_start = seg_end + 1;//下一段的起始位置为本段结束位置的下一个
			seg_end = seg_end+distance; //下一段的结束位置等于本段结束位置加上距离点数
		}
		//----------------最后一个阈值点，比如Inf
		for(int j=seg_start;j<n+1;j++){
			if(((Number)seq2.get( ((Integer)seq_sorted.get(j)).intValue() )).intValue() == 1){
				TP++;
			}
		}
		FP = n - TP;
		rowData[1] = ((double)TP)/sum_1;
		rowData[0] = ((double)FP)/sum_0;
		result.newLast(rowData);
		return result;
	}
	
	
	/**
	 * 
	 * @Title: countPositives
	 * @Description: 计算序列中正样本的数量
	 * @param seq2
	 * @return
	 * @return int 
	 */
	private static int countPositives(Sequence seq2) {
		int result =0;
		for(int i =0;i< seq2.length();i++){
			if(((Number)seq2.get(i+1)).intValue() == 1){
				result++;
			};
		}
		return result;
	}
   
	/**
	 * 简单算法，对每个阈值重新计算一次混淆矩阵
	 * @param t_ROC ：table为score和true，还没有分组
	 * @param n_threshold  阈值点数量
	 * @return
	 */
	public static Table ROC1(Table t_ROC,int n_threshold) {
		String[] colNames = {"1-specificity","sensitivity"};
		Table result = new Table(colNames);
		Sequence seq = t_ROC.fieldValues(1);
		Sequence seq_sorted = seq.psort("@z");
		
		/*假设数据类型为为Number，用intValue转为int类型*/
		int  n = seq.length();//样本数量
		/*按照阈值的数量将score分为n_threshold组，设置每一段的阈值*/
		int distance;//相邻两个阈值之间间隔的score数量
		if( (double) n/n_threshold < 1){
			distance = 1;
			n_threshold = n;//阈值点多了，要修改n_threshold=n;预防 n/ n_threshold 为0
		}
		else{
			distance = n/ n_threshold;
		}
		Object[] rowData = new  Object[2];//存放一行数据
		
		double threshold ;//阈值
		// Each point rescans the whole table through getOneMatrix, so the cost grows with n times
		// n_threshold.
		for(int i=0;i<n_threshold;i++){
			//获得阈值
			threshold = ((Number) seq.get( ((Integer)seq_sorted.get(n-i*distance)).intValue()  )).doubleValue();
			//计算混淆矩阵
			int[] matrix = getOneMatrix(t_ROC,threshold);
			//罗列数据
			rowData[0] = specificity_1(matrix[2],matrix[3]);
			rowData[1] = sensitivity(matrix[0],matrix[1]);
			result.newLast(rowData);
		}
		//最后一个阈值点，这里取score最小值,且为double类型
		threshold = ((Number) seq.get( ((Integer)seq_sorted.get(1)).intValue()  )).doubleValue() ;
		int[] matrix = getOneMatrix(t_ROC,threshold);
		rowData[0] = specificity_1(matrix[2],matrix[3]);
		rowData[1] = sensitivity(matrix[0],matrix[1]);
		result.newLast(rowData);
		return result;
	}
  
	
	/**
	 * 
	 * @Title: confusionMatrix
	 * @Description: 混淆矩阵数据
	 * @param t_score
	 * @param max
	 * @param min
	 * @param numPoint
	 * @return
	 * @return Table 
	 */
	public static Table confusionMatrix(Table t_score,double max,double min,int numPoint) {
		String[] colNames = {"v_shreshold","n_TP","n_FN","n_FP","n_TN","1-specificity", "sensitivity"};
		Table result = new Table(colNames);
		double threshold = min;
		Object[] rowData = new  Object[7];//存放一行数据
		// numPoint+1 thresholds from min to max inclusive. Example: min 0, max 1 and numPoint 4
		// give 0, 0.25, 0.5, 0.75 and 1. The threshold is built by repeated addition, so the last
		// one can differ from max by rounding.
		double distance = (max -min)/numPoint;//两个阈值之间的距离
		for(int i=0;i<=numPoint;i++){
			//计算混淆矩阵
			int[] matrix = getOneMatrix(t_score,threshold);
			//罗列数据
			rowData[0] = threshold;
			for(int j=0;j<matrix.length;j++){
				rowData[j+1] = matrix[j];
			};
			rowData[5] = specificity_1(matrix[2],matrix[3]);
			rowData[6] = sensitivity(matrix[0],matrix[1]);
			result.newLast(rowData);
			threshold = threshold+distance;
		}
		return result;
	}

	/** 
	 * @Title: specificity_1
	 * @Description:  计算specificity_1
	 * @param FP
	 * @param TN
	 * @return
	 * @return double 
	 */
	public static double specificity_1(int FP,int TN) {
		double result = 0;
		if((FP+TN)==0){
			return result;
		}else{
			// This is the false positive rate FP/(FP+TN). With no negatives it returns 0.
			result = ((double) FP)/((double)FP+TN);
		}
		return result ;
	}


	/**
	 * 
	 * @Title: sensitivity
	 * @Description:  计算sensitivity
	 * @param TP
	 * @param FN
	 * @return
	 * @return double 
	 */
	public static double sensitivity(int TP ,int FN) {
		double result = 0;
		if((TP+FN)==0){
			return result;
		}else{
			result = ((double) TP)/((double)TP+FN);
		}
		return result;
	}
 
	
	/**
	 * @Title: Accuracy
	 * @Description: 准确率table，表头threshold,accuracy,precision,recall
	 * @param t_accuracy
	 * @param numPoint
	 * @return 
	 */
	public static Table Accuracy(Table t_accuracy,int numPoint) {
		String[] colNames = {"threshold","accuracy","precision","recall"};
		Table result = new Table(colNames);
		int length = t_accuracy.length(); 
		int distance;//相邻阈值之间的间隔
		if((double) length/numPoint < 1){
			distance = 1;
			numPoint = length;//阈值点多了，要修改n_threshold=n;预防 n/ n_threshold 为0
		}else{
			distance = length/ numPoint;
		}
		Object[] rowData = new  Object[4];//存放变量
		//阈值从0.1到0.9
		double threshold = 0.1 ;//阈值
		// numPoint thresholds step up from 0.1 by 0.8/numPoint, then 0.9 is added exactly.
		// Example: numPoint=4 gives 0.1, 0.3, 0.5, 0.7 and 0.9. For an empty table numPoint
		// becomes 0, the loop is skipped, and only the 0.9 row is written, with accuracy 0.
		double dis = 0.8/numPoint;//0.1到0.9范围内numPoint个点。
	    int[] matrix=  new int[4];//返回混淆矩阵
		for(int j=0;j<numPoint;j++){
			matrix = getOneMatrix(t_accuracy,threshold);//求混淆矩阵
			//罗列数据
			rowData[0] = threshold;//阈值
			// The table length is the denominator here, and it equals TP+FN+FP+TN for the same
			// table.
			rowData[1] = accuracy(matrix[0],matrix[3],length);
			rowData[2] = precision(matrix[0],matrix[2]);
			rowData[3] = recall(matrix[0],matrix[1]);
			result.newLast(rowData);
			threshold += dis;
		}
		//得到阈值为0.9的各项数据
		matrix = getOneMatrix(t_accuracy,0.9);//求混淆矩阵
		//罗列数据
		rowData[0] = 0.9;//阈值
		rowData[1] = accuracy(matrix[0],matrix[3],length);
		rowData[2] = precision(matrix[0],matrix[2]);
		rowData[3] = recall(matrix[0],matrix[1]);
		result.newLast(rowData);
		return result;
	}	
	/**
	 * 召回率
	 * @Title: Recall
	 * @Description: 召回率table，表头threshold,recall
	 * @param t_recall
	 * @param numPoint
	 * @return 
	 */
	public static Table recall(Table t_recall,int numPoint) {
		String[] colNames = {"threshold","recall"};
		Table result = new Table(colNames);
		int length = t_recall.length(); 
		int distance;//相邻阈值之间的间隔
		if((double) length/numPoint < 1){
			distance = 1;
			numPoint = length;//阈值点多了，要修改n_threshold=n;预防 n/ n_threshold 为0
		}else{
			distance = length/ numPoint;
		}
		Object[] rowData = new  Object[2];//存放变量
		//阈值从0.1到0.9
		double threshold = 0.1 ;//阈值
		double dis = 0.8/numPoint;//0.1到0.9范围内numPoint个点。
	    int[] matrix=  new int[4];//返回混淆矩阵
		for(int j=0;j<numPoint;j++){
			matrix = getOneMatrix(t_recall,threshold);//求混淆矩阵
			//罗列数据
			rowData[0] = threshold;//阈值
			rowData[1] = recall(matrix[0],matrix[1]);
			result.newLast(rowData);
			threshold += dis;
		}
		//得到阈值为0.9的各项数据
		matrix = getOneMatrix(t_recall,0.9);//求混淆矩阵
		//罗列数据
		rowData[0] = 0.9;//阈值
		rowData[1] = recall(matrix[0],matrix[1]);
		result.newLast(rowData);
		return result;
	}	
	
	/**
	 * @Title: accuracy
	 * @Description: 准确率
	 * @param TP
	 * @param TN
	 * @param all
	 * @return 
	 */
	public static double accuracy(int TP,int TN,int all) {
		double result = 0;
		if(all==0){
			return result;
		}else{
			result = ( (double)TP + TN )/all;
		}
		return result ;
	  
	}

	/**
	 * 精确率
	 * @Title: precision
	 * @Description: 计算precision
	 * @param TP
	 * @param FP
	 * @return
	 * @return double 
	 */
	public static double precision(int TP,int FP) {
		double result = 0;
		if((TP+FP)==0){
			return result;
		}else{
			result = ((double) TP)/((double)TP+FP);
		}
		return result ;
	}
	/**
	 * 召回率
	 * @Title: recall
	 * @Description: 计算recall
	 * @param TP
	 * @param FN
	 * @return
	 * @return double 
	 */
	public static double recall(int TP,int FN) {
		double result = 0;
		if((TP+FN)==0){
			return result;
		}else{
			result = ((double) TP)/((double)TP+FN);
		}
		return result;
	}
 
 
	/**
	 * @Title: getOneMatrix
	 * @Description: 得到阈值threshold的混淆矩阵
	 * @param t_score 为score和true，这里规定阈值threshold，得到该阈值的混淆矩阵，返回int[] matrix = new int[4]{TP,FN,FP,TN}
	 * @param threshold
	 * @return 
	 */
	public static int[] getOneMatrix(Table t_score,double threshold) {
		int TP=0,FN=0,FP=0,TN=0;
		int[] result = new int[4]; 
		for(int i=0;i<t_score.length();i++){
			BaseRecord record = t_score.getRecord(i+1);//获取一行数据
			// A score equal to the threshold counts as predicted positive. The result order {TP,
			// FN, FP, TN} is what confusionMatrix copies into its n_TP..n_TN columns.
			if( ((Number)record.getFieldValue(1)).doubleValue() >= threshold ){
				if( ((Number)record.getFieldValue(2)).intValue() == 1 ){
					TP++;
				}else{
					FP++;
				}
			}else{
				if( ((Number)record.getFieldValue(2)).intValue() == 1 ){
					FN++;
				}else{
					TN++;
				}
			}
		}
		result[0] = TP;
		result[1] = FN;
		result[2] = FP;
		result[3] = TN;
		return result;
	}
	
	/**
	 * 
	 * @Title: getPPecent
	 * @Description: 计算table中"true"的占比
	 * @param t
	 * @return double 
	 */
	public static double getPPecent(Table t) {
		int positive = 0;//正样本
		int n = t.length();
		for(int k=0;k<n;k++){
			BaseRecord record = t.getRecord(k+1);//获取一行数据
			if( ((Number)record.getFieldValue(2)).intValue() == 1){
				positive++;
			}
		}
		// An empty table gives 0.0/0, which is NaN.
		double result = (double) positive / n;
		return result;
	}

	
	/** 
	 * @Title: AUC  
	 * @Description: 计算AUC的值
	 * @param t1 table是的表头是{score,true};
	 * @return 
	 */
	public static double AUC(Table t1) {
		double result = 0.0;
		double sum1 = 0.0;//为秩和Ri之和
		Sequence seq1 = t1.fieldValues(1);//score
		Sequence seq2 = t1.fieldValues(2);//true
		// The loop below reads rows back by position, so it depends on this sort. The positive
		// count taken from seq2 does not depend on row order.
		t1.sortFields(new int[]{1});//按score从小到大排序，第一列score列
		int  n = seq1.length();//样本数量
		int M = countPositives(seq2);//正样本数量
		int N = n -M;  //负样本数量
		for(int i = 1;i< n+1;i++){
			BaseRecord record = t1.getRecord(i);//获取一行数据
			if( ((Number)record.getFieldValue(2)).intValue() == 1){//为正样本，累加秩和
				sum1 += i ;
			}
		}
		// Rank-sum form of AUC: the positives' ranks summed, minus M(M+1)/2, over M*N pairs.
		// Example: ascending labels 0,1,0,1 give ranks 2+4=6, so (6-3)/(2*2)=0.75. Tied scores get
		// consecutive ranks in sorted order, not averaged ranks. With only one class present M*N
		// is 0 and the result is not finite.
		result = (sum1 - ((double)M)*(1+M)/2)/(((double)M)*N) ;
		return result;
	}

	
	/**
	 * 
	 * @Title: GINI
	 * @Description: GINI=2*AUC-1
	 * @param AUC
	 * @return
	 * @return double 
	 */
	
	public static double GINI(double AUC) {
		// Example: AUC 0.75 gives GINI 0.5, and AUC 0.5 gives 0.
		return (2 * AUC -1);
	}


	/**
	 * @Title: sortDescending   
	 * @Description: 将数据从大到小排序
	 * @param numbers
	 * @return 
	 */
	private static double[] sortDescending(double[] numbers) {
		double temp = 0;
		int n = numbers.length;
		for(int i = 0; i < n; i++) {
			for(int j = 0; j < n - i - 1; j++) {
				if(numbers[j] < numbers[j + 1]) { // 交换相邻元素值
					temp = numbers[j];
					numbers[j] = numbers[j + 1];
					numbers[j + 1] = temp;
				}
			}
		}
		return numbers;
	}

	
	  /**
	  * 
	  * @param t_ks
	  * table为score和true，还没有分组
	  * @return KS曲线上的最大值
	  */
	public static double KS1(Table t_ks,int n_group) {
		double result = 0.0;
		Table t = KS(t_ks,n_group);//KS曲线散点图数据
		Sequence seq6 = t.fieldValues(6);//KS列
		result = ((Number) seq6.max()).doubleValue();
		return result;
	}
	
	  /**
	  * 
	  * @param t_ks
	  * table为score和true，还没有分组
	  * @return 需绘制KS曲线的数据
	  */
	public static Table KS(Table t_ks,int groupNum) {
		int n = t_ks.length();
		Sequence seq1 = t_ks.fieldValues(1);//score
		Sequence seq2 = t_ks.fieldValues(2);//true
		/*将table按照score从小到大排序*/
		t_ks.sortFields(new int[]{1}); //第一列score
		int M = countPositives(seq2);//正样本数量
		int N = n - M;
		int num = n/groupNum;//每一组的记录数
		/*构造新表*/
		String[] colNames = {"Decile","Non_Event","Event","Cum%Event","Cum%Non_Event","KS"};
		Table result = new Table(colNames);
		Object[] rowData = new  Object[6];//存放变量
		int sub_M , sub_N,sub_num_0,sub_num_1;//累计的true的数量，false的数量
		sub_M =0; sub_N = 0;
		Table t = new Table(t_ks.dataStruct());
		for(int i=0;i<groupNum-1;i++){
			//从score最高的一组开始获取子表数据
			Sequence seq = t_ks.get(n+1-(i+1)*num ,n+1-i*num);
			t.clear();
			t.addAll(seq);//将分组表提取出来以便进一步操作
			rowData[0] = i+1;// Decile
			//计算子表true的数量及false的数量
			seq2 = t.fieldValues(2);//true
			sub_num_1 = countPositives(seq2);//正样本个数,子表中“true”的数量
			sub_num_0 = t.length() - sub_num_1;//负样本个数，子表中“false”的数量
			sub_N += sub_num_0;//累积的负样本数量
			sub_M += sub_num_1;//累积的正样本数量
			rowData[1] = sub_num_0;// false  Non_Event
			rowData[2] = sub_num_1;// true   Event
			rowData[3] = ((double) sub_M)/M;//累计的正样本占比（实际占比）
			rowData[4] = ((double) sub_N)/N;
			// Cumulative event share minus cumulative non-event share over the top groups so far.
			// The final row is 1-1=0 when both classes occur.
			rowData[5] = ((double) sub_M)/M -((double) sub_N)/N;//KS值
			result.newLast(rowData);
		}
		//剩余的记录作为最后一组
		Sequence seq = t_ks.get(1,n+1-(groupNum-1)*num);
		t.clear();
		t.addAll(seq);		//将分组表提取出来以便进一步操作
		rowData[0] = groupNum;//Decile
		//计算子表true的数量及false的数量
		seq2 = t.fieldValues(2);//true
		sub_num_1 = countPositives(seq2);//正样本个数,子表中“true”的数量
		sub_num_0 = t.length() - sub_num_1;//负样本个数，子表中“false”的数量
		sub_N += sub_num_0;
		sub_M += sub_num_1;
		rowData[1] = sub_num_0;//false  Non_Event
		rowData[2] = sub_num_1;//true   Event
		rowData[3] = ((double) sub_M)/M;//累计的正样本数量占总的正样本数量的占比
		rowData[4] = ((double) sub_N)/N;
		rowData[5] = ((double) sub_M)/M -((double) sub_N)/N;
		result.newLast(rowData);
		return result;
	}

	
	/**
	 *提升度 ,recall
	 * @Title: liftAndRecall    
	 * @Description: 计算各分组的提升度和正样本捕获率
	 * @param HitRate
	 * @return Table 
	 */

	public static Table liftAndRecall(Table HitRate,int n_group){
		String[] title = {"Decile","lift","recall"};
		Table result = new Table(title);
		int n_score = HitRate.length();
		//1、排序
		HitRate.sortFields(new int[]{1});//按HitRate从小到大排序
		//2、分段
		int num = n_score/n_group;//每个分组的数据量
		//3.计算lift和recall
		Sequence seq2 = HitRate.fieldValues(2);//true
		int sum_1 = countPositives(seq2);
		double sample_posPecent = getPPecent(HitRate);//这里假定evaluate后的样本table中，true就是1，false就是0
		Table t = new Table(HitRate.dataStruct());
		Object[] rowData = new  Object[3];//存放变量
		for(int i=0;i<n_group-1;i++){
			//从HitRate最高的一组开始取
			Sequence seq = HitRate.get(n_score+1-(i+1)*num ,n_score+1-i*num);//需要排序，按HitRate从小到大排序
			t.clear();
			t.addAll(seq);//将分组表提取出来以便进一步操作
			rowData[0] = i+1;// Decile
			//计算lift值和recall值
			rowData[1] = getPPecent(t)/sample_posPecent;//占比比例反应提升度lift
			// This is the group's share of all positives, not a running total across groups.
			rowData[2] = positiveRatio(t,sum_1);//正样本捕获率
			result.newLast(rowData);
		}
		Sequence seq = HitRate.get(1 ,n_score+1-(n_group-1)*num);//需要排序，按HitScore从小到大排序
		t.clear();
		t.addAll(seq);//将分组表提取出来以便进一步操作
		rowData[0] = n_group;// Decile
		//计算lift值和recall值
		rowData[1] = getPPecent(t)/sample_posPecent;//占比比例反应提升度lift
		rowData[2] = positiveRatio(t,sum_1);
		result.newLast(rowData);
		return result;
	}

	/**
	 * 计算该表t中正样本的捕获率
	 * @param t table为按HitRate从小到大排序的最后一组
	 * @return 
	 */
    private static double positiveRatio(Table t,int sum_1) {
    	int TP =0;
		for(int i =0;i<t.length();i++){
			BaseRecord record = t.getRecord(i+1);//获取一行数据
			if( ((Number)record.getFieldValue(2)).intValue() ==1 ){
				TP++;
			}
		}
		// With no positives anywhere the rate is 0 rather than a division by zero.
		if(sum_1 == 0){
			return 0;
		}else{
			double result = ((double) TP) /sum_1 ;
			return result;
		}
	}

	/**
	 * catch就是命中率，就是在各个Decile上的true的百分比
	 * @Title: liftAndCatch    
	 * @Description: 计算各分组的提升度和命中率
	 * @param t_score
	 * @param n_group
	 * @return Table 
	 */

	public static Table liftAndCatch(Table t_score,int n_group){
		String[] title = {"Decile","lift","catch_rate"};
		Table result = new Table(title);
		Table t_score2  = sortByScore(t_score);
		int n_score = t_score2.length();
		//2、分段
		int num = n_score/n_group;//每个分组的数据量
		//3.计算lift和catch_rate
		double sample_posPecent = getPPecent(t_score);//这里假定evaluate后的样本table中，true就是1，false就是0
		Table t = new Table(t_score.dataStruct());
		Object[] rowData = new  Object[3];//存放变量
		for(int i=0;i<n_group-1;i++){
			// sortByScore reorders t_score and returns that same table, so the groups run from the
			// top score down. The last group takes the remainder.
			Sequence seq = t_score2.get( 1+i*num , 1+(i+1)*num);//已按score从大到小排序
			t.clear();
			t.addAll(seq);//将分组表提取出来以便进一步操作
			rowData[0] = i+1;// Decile
			//计算lift值和catch_rate值
			rowData[1] = getPPecent(t)/sample_posPecent;//占比比例反应提升度lift
			rowData[2] = getPPecent(t);//真实为1的占比
			result.newLast(rowData);
		}
		Sequence seq = t_score2.get( 1+(n_group-1)*num ,n_score+1 );
		t.clear();
		t.addAll(seq);//将分组表提取出来以便进一步操作
		rowData[0] = n_group;// Decile
		//计算lift值和catch_rate值
		rowData[1] = getPPecent(t)/sample_posPecent;//占比比例反应提升度lift
		rowData[2] = getPPecent(t);
		result.newLast(rowData);
		return result;
	
	}
	/**
	 *仅计算提升度 
	 * @Title: lift    
	 * @Description: 仅计算提升度 
	 * @param t_score
	 * @param n_group 分组数量
	 * @return Table 
	 */

	public static Table lift(Table t_score,int n_group){
		String[] title = {"Decile","lift"};
		Table result = new Table(title);
		Table t_score2  = sortByScore(t_score);
		int n_score = t_score2.length();
		//2、分段
		int num = n_score/n_group;//每个分组的数据量
		//3.计算lift
		double sample_posPecent = getPPecent(t_score);//这里假定evaluate后的样本table中，true就是1，false就是0
		Table t = new Table(t_score.dataStruct());
		Object[] rowData = new  Object[2];//存放变量
		for(int i=0;i<n_group-1;i++){
			Sequence seq = t_score2.get( 1+i*num , 1+(i+1)*num);//已按score从大到小排序
			t.clear();
			t.addAll(seq);//将分组表提取出来以便进一步操作
			rowData[0] = i+1;// Decile
			//计算lift值
			rowData[1] = getPPecent(t)/sample_posPecent;//占比比例反应提升度lift
			result.newLast(rowData);
		}
		Sequence seq = t_score2.get( 1+(n_group-1)*num ,n_score+1 );
		t.clear();
		t.addAll(seq);//将分组表提取出来以便进一步操作
		rowData[0] = n_group;// Decile
		//计算lift值
		rowData[1] = getPPecent(t)/sample_posPecent;//占比比例反应提升度lift
		result.newLast(rowData);
		return result;
	
	}
	
	/**
	 *hitRate 
	 * @Title: catchRate    
	 * @Description: 计算各分组的命中率
	 * @param t_score
	 * @param n_group
	 * @return Table 
	 */

	public static Table catchRate(Table t_score,int n_group){
		String[] title = {"Decile","catch_rate"};
		Table result = new Table(title);
		Table t_score2  = sortByScore(t_score);
		int n_score = t_score2.length();
		//2、分段
		int num = n_score/n_group;//每个分组的数据量
		//3.计算catch_rate
		Table t = new Table(t_score.dataStruct());
		Object[] rowData = new  Object[2];//存放变量
		for(int i=0;i<n_group-1;i++){
			Sequence seq = t_score2.get( 1+i*num , 1+(i+1)*num);//已按score从大到小排序
			t.clear();
			t.addAll(seq);//将分组表提取出来以便进一步操作
			rowData[0] = i+1;// Decile
			rowData[1] = getPPecent(t);//真实为1的占比
			result.newLast(rowData);
		}
		Sequence seq = t_score2.get( 1+(n_group-1)*num ,n_score+1 );
		t.clear();
		t.addAll(seq);//将分组表提取出来以便进一步操作
		rowData[0] = n_group;// Decile
		rowData[1] = getPPecent(t);//真实为1的占比
		result.newLast(rowData);
		return result;
	
	}
	/**
	 * 将数据降序排列
	 * @Title: sortByScore
	 * @param table Score和true
	 * @return
	 */
	private static Table sortByScore(Table table) {
		int n = table.length();
		for (int i = 0; i < n; i++) {  
		      for (int j = 1; j <=n - i - 1; j++) {  
		        if (null == table.getRecord(j).getFieldValue(1)) {
		        	System.out.println("i=" + i+ "--j="+ j);
		        } else if (null == table.getRecord(j + 1).getFieldValue(1)) {
		        	System.out.println(".....i=" + i+ "--j="+ j);
		        } else if (((Number) table.getRecord(j).getFieldValue(1)).doubleValue()
					        <  ((Number) table.getRecord(j + 1).getFieldValue(1)).doubleValue()) {
		          BaseRecord record1 =table.getRecord(j);
		          BaseRecord record2 =table.getRecord(j+1); 
		          table.set(j, record2); 
		          table.set(j+1, record1); 
		       }
		      }  
		    } 
		return table;
	}
	
	/**
	 * 将Table的score列转换为double数组
	 * @param table
	 * @return
	 */
	private static double[] toScoreArray(Table table) {
		int y = table.length();
		double[] scores = new double[y];
		for (int i = 0; i < y; i++) {
			BaseRecord record = table.getRecord(i+1);//获取一行数据
			scores[i] = ((Number)record.getFieldValue(1)).doubleValue();//强制转换为double类型
		}
		return scores;
	}

}
