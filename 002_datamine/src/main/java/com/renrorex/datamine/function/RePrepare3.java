/*
 * Re-applies a stored preparation configuration (PrepRecord) to new data held either in memory
 * (Table/DMTable) or in file-backed DMCTable tables. The grouped entry points walk a GroupInfo
 * chain to pick one configuration per record, spread the rows into one table per group, and pass
 * each group to reprepare. For file-backed input, reprepare cuts tables longer than
 * predictThreshold into chunk files, processes each chunk and appends every chunk's result table
 * into the first one. Each run then takes a predict-only path or an impute-then-predict path.
 * Progress goes through outPercent, whose scale and part arguments map nested splits onto one
 * 0–100 range.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.Logger;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.FileCursor;
import com.quatafen.dm.cursor.ICursor;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMTable;
import com.renrorex.datamine.function.prec.DiMvpRec;
import com.renrorex.datamine.function.prec.NumStatis;
import com.renrorex.datamine.function.prec.SCRec;
import com.renrorex.datamine.function.prec.VarRec;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.EngineMessage;
import com.renrorex.datamine.resources.MessageManager;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.table.DMDataTableReader;
import com.renrorex.datamine.table.DMDataTableWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 用预处理配置项目预处理后数据表，支持大数据
 */

public class RePrepare3 {
	//大于该值时，会把数据分为多份来处理
	private static int predictThreshold = 50000000;
	
	/**
	 * predictThreshold的setter方法
	 * @param size predictThreshold将被设置为size
	 */
	public static void setPredictThreshold(int size){
		// A value of 0 or below turns chunking off, because reprepare only splits when
		// predictThreshold > 0.
		predictThreshold = size;
	}

	/**
	 * predictThreshold的getter方法
	 * @return predictThreshold的值
	 */
	public static int getPredictThreshold(){
		return predictThreshold;
	}

	/**
	 * Routes every record of D to one of Ps.length in-memory tables and runs each group's
	 * configuration over its table. Each group gets scale 1/size and part i+1, so with 4 groups
	 * the second group reports progress from 25 to 50.
	 */
	public static void reprepareBig(Table D, GroupInfo gi, 
			String []outNames, PrepRecord[] Ps, String exportOpt, String charset,
			boolean isImpute, String tmpDir, String []imputeDirs, 
			String procID, MessageHandler mh, String logFile, int threads, int chunkSize)throws Exception{
		int len = D.length();
		int size = Ps.length;
		Table tabs[] = new Table[size];
		
		for(int i = 0; i < size; i++){
			Table tab = D.create();
			tabs[i] = tab;
		}
		
		for(int i = 1; i <= len; i++){
			BaseRecord rec = D.getRecord(i);
			// getGroupIndex is 1-based, so it is shifted to an array index; unresolved values come
			// back as 1 and land in the first group.
			int index = getGroupIndex(rec, gi, mh) - 1;
			tabs[index].add(rec);
		}
		
		double scale = 1.0 / size;
		for(int i = 0; i < size; i++){
			reprepare(tabs[i], outNames[i], Ps[i], exportOpt, charset,
					isImpute, 
					tmpDir, imputeDirs[i], procID, mh, scale, i + 1,
					logFile, threads, chunkSize);
		}
	}
	
	/**
	 * Runs the file-backed grouping over the full progress range (scale 1, part 1).
	 */
	public static void reprepareBig(DMCTable D, GroupInfo gi, 
			String []outNames, PrepRecord[] P, String exportOpt, String charset,
			boolean isImpute, String tmpDir, String []imputeDirs, 
			String procID, MessageHandler mh, String logFile, int threads, int chunkSize)throws Exception{
		reprepareBig(D, gi, outNames, P, exportOpt, charset, 
				isImpute, tmpDir, imputeDirs, procID, mh, 1, 1, 
				logFile, threads, chunkSize);
	}
	
	/**
	 * File-backed grouping: rows are streamed once from D and appended to one temporary .mtx table
	 * per group, then each group table is prepared and closed in order.
	 */
	public static void reprepareBig(DMCTable D, GroupInfo gi, 
			String []outNames, PrepRecord[] P, String exportOpt, String charset,
			boolean isImpute, String tmpDir, String []imputeDirs, 
			String procID, MessageHandler mh, double scale, int part, 
			String logFile, int threads, int chunkSize)throws Exception{
		int size = P.length;
		DMCTable tabs[] = new DMCTable[size];
		DMDataTableWriter writers[] = new DMDataTableWriter[size];
		
		// UUID.toString() is 36 characters, so the name always takes the last 12, keeping temp
		// file names short but different between runs.
		String tmp = UUID.randomUUID().toString();
		int tlen = tmp.length();
		if (tlen > 12) {
			tmp = tmp.substring(tlen - 12, tlen);
		}
		
		for(int i = 0; i < size; i++){
			String fn = new File(tmpDir, "PredSub" + tmp + (i + 1) + ".mtx").getAbsolutePath();
			DMCTable tab = new DMCTable(fn);
			Prepare3.initDMCTable(tab, D);
			tabs[i] = tab;
			writers[i] = new DMDataTableWriter(tab);
		}
		
		DMDataTableReader reader = new DMDataTableReader(D);
		// Shared across all rows so each bad group value is reported once per column instead of
		// once per row.
		HashMap<String, ArrayList<Object>> errorRec = new HashMap<String, ArrayList<Object>>();
		while(reader.hasNext()){
			Object[] row = reader.next();
			int index = getGroupIndex(D, row, gi, mh, errorRec) - 1;
			writers[index].add(row);
		}
		
		// Every writer must finish and every table must save its file info before reprepare reads
		// the group tables.
		for(int i = 0; i < size; i++){
			writers[i].finish();
			tabs[i].saveFileInfo();
		}
		reader.finish();
		
		// Nests progress inside the caller's range: with scale 0.5, part 2 and 2 groups, newScale
		// is 0.25 and the groups become parts 3 and 4, reporting 50–75 and 75–100.
		double newScale = scale / size;
		int newPart = (part - 1) * size + 1;
		
		for(int i = 0; i < size; i++){
			try{
				reprepare(tabs[i], outNames[i], P[i], exportOpt, charset,
						isImpute, 
						tmpDir, imputeDirs[i], procID, mh, newScale, i + newPart, logFile,
						threads, chunkSize);
			}catch(Exception e){
				// On failure the current table and all not-yet-processed ones are closed before
				// rethrowing; earlier ones were already closed after success.
				for(int j = i; j < size; j++){
					tabs[j].close();
				}
				throw e;
			}
			tabs[i].close();
		}
	}
	
	/**
	 * Single-record variant: wraps the record in a one-row table and uses the chosen group's
	 * configuration with imputeDir suffixed by "_" and the zero-based group index.
	 */
	public static void reprepareBig1(BaseRecord rec, GroupInfo gi, 
			String outName, PrepRecord[] P, String exportOpt, String charset,
			boolean isImpute, String tmpDir, String imputeDir, 
			String procID, MessageHandler mh, String logFile, int threads, int chunkSize)throws Exception{
		int index = getGroupIndex(rec, gi, mh) - 1;
		Table tab = new Table(rec.dataStruct());
		tab.add(rec);
		reprepare(tab, outName, P[index], exportOpt, charset,
				isImpute, 
				tmpDir, imputeDir + "_" + index, procID, mh, 1, 1, logFile, threads, chunkSize);
	}
	
	/**
	 * Follows the GroupInfo chain: each level resolves its column name to a field index once and
	 * caches it with setCi, reads the record's value, and getID returns either the next GroupInfo
	 * or a terminal id. Only a positive Number is a valid group; anything else is reported and
	 * mapped to group 1.
	 */
	private static int getGroupIndex(BaseRecord rec, GroupInfo gi, MessageHandler mh){
		Object id = gi;
		Object v = null;
		String cn = "";
		
		while(id instanceof GroupInfo){
			int ci = ((GroupInfo)id).getCi();
			cn = ((GroupInfo)id).getCn();
			if(ci < 0){
				// Because the index is cached in the GroupInfo, later records must share this
				// record's field layout.
				int index = rec.dataStruct().getFieldIndex(cn);
				((GroupInfo)id).setCi(index);
				ci = index;
			}
			v = rec.getFieldValue(ci);
			id = ((GroupInfo)id).getID(v);
		}
		
		if(id instanceof Number){
			int index = ((Number)id).intValue();
			if(index > 0) return index;
		}
		
		MessageManager mm = EngineMessage.get();
		mh.output(mm.getMessage("reprep.bigdataWrongValue", v, cn));
		return 1;
	}
	
	/**
	 * Transforms target values in place with the last VarRec of P. Power modes 2, 3 and 4 first
	 * apply Pts.ptsSeq with the stored minimum and exponent; standardisation with the stored
	 * average and standard deviation follows for every mode that has an SCRec.
	 */
	public static void transTarget(Sequence tvs, PrepRecord P){
		ArrayList<VarRec> vrs = P.getVRs();
		if(vrs == null || vrs.size() == 0) return;
		VarRec tvr = vrs.get(vrs.size() - 1);
		
		if (tvr != null) {
			SCRec scRec = tvr.getSCRec();
			if (scRec != null) {
				NumStatis ns = scRec.getNumStatis();
				byte mode = scRec.getMode();
	
				if (mode != 1 && mode != 5) {
					if (mode == 4 || mode == 2 || mode == 3) {
						double m = ns.getMin();
						double p = scRec.getP();
						try {
							// A failure here is logged together with the 1-based positions of null
							// values, and processing continues to the standardisation step.
							Pts.ptsSeq(tvs, m, p, true);
						} catch (Exception e) {
							MessageManager mm = EngineMessage.get();
							Logger.error(mm.getMessage("prep.powerError", "Statistics Target", p));
							for (int i = 0; i < tvs.length(); i++) {
								if (tvs.get(i + 1) == null)
									Logger.error(mm.getMessage("prep.powerNull", (i + 1)));
							}
						}
					}
				}
	
				Sert.sert(tvs, tvs, ns.getAvg(), ns.getSd(tvs), null);
			}
		}
	}
	
	/**
	 * Array-row variant used while streaming a DMCTable; getColIndex is 1-based, hence the minus
	 * one before caching.
	 */
	private static int getGroupIndex(DMCTable D, Object []vs, GroupInfo gi, MessageHandler mh, HashMap<String, ArrayList<Object>> errorRec){
		Object id = gi;
		Object v = null;
		String cn = "";
		
		while(id instanceof GroupInfo){
			int ci = ((GroupInfo)id).getCi();
			cn = ((GroupInfo)id).getCn();
			if(ci < 0){
				ci = D.getColIndex(cn) - 1;
				((GroupInfo)id).setCi(ci);
			}
			v = vs[ci];
			id = ((GroupInfo)id).getID(v);
		}
		
		if(id instanceof Number){
			int index = ((Number)id).intValue();
			if(index > 0) return index;
		}
		
		// errorRec maps a column name to values already reported for it; equality is by equals via
		// indexOf, so the first bad value of a column is always reported.
		if(errorRec != null){
			ArrayList<Object> errCvs = errorRec.get(cn);
			int errIndex = -1;
			if(errCvs == null){
				errCvs = new ArrayList<Object>();
				errorRec.put(cn, errCvs);
			}
			else{
				errIndex = errCvs.indexOf(v);
			}
			
			if(errIndex < 0){
				MessageManager mm = EngineMessage.get();
				mh.output(mm.getMessage("reprep.bigdataWrongValue", v, cn));
				//记录最多1000个错误值用以判断输出，防止输出过多
				if(errCvs.size() < 1000) errCvs.add(v);
			}
		}
		else{
			MessageManager mm = EngineMessage.get();
			mh.output(mm.getMessage("reprep.bigdataWrongValue", v, cn));
		}
		
		return 1;
	}

	/**
	 * 预测，不需要导出
	 * @param D 需要预处理的数据表
	 * @param outName 输出的结果表名
	 * @param P 需要使用的预处理配置信息
	 * @param tmpDir 临时目录
	 * @param mh 监听预处理过程消息
	 * @throws exception
	 */
	public static void reprepare(DMCTable D, String outName, PrepRecord P, 
			String exportOpt, String charset,
			boolean isImpute, String tmpDir, String imputeDir, 
			String procID, MessageHandler mh, String logFile, int threads, int chunkSize) throws Exception {	
		// Runs the file-backed preparation over the full progress range.
		reprepare(D, outName, P, exportOpt, charset,
				isImpute, 
				tmpDir, imputeDir, procID, mh, 1, 1, logFile, threads, chunkSize);
	}
	
	/**
	 * Empty or null input still emits 25, 50, 75 and 100 so the caller's progress completes.
	 * Longer input is cut into chunks of predictThreshold rows, each run through reprepareByImpute
	 * with its own slice of the progress range.
	 */
	public static void reprepare(DMCTable D, String outName, PrepRecord P, 
			String exportOpt, String charset,
			boolean isImpute, String tmpDir, String imputeDir, 
			String procID, MessageHandler mh, double scale, int part, String logFile, int threads, int chunkSize) throws Exception {	
		int len = D == null ? 0 : D.length();
		
		if(len < 1) {
			MessageManager mm = EngineMessage.get();
			outPercent(mh, mm, 25, scale, part);
			outPercent(mh, mm, 50, scale, part);
			outPercent(mh, mm, 75, scale, part);
			outPercent(mh, mm, 100, scale, part);
			return;
		}
		
		//如果长度大于分隔条件，预测数据将被分为多个子文件来处理
		if(predictThreshold > 0 && len > predictThreshold){
			int curr = 0;
			DMDataTableReader reader = new DMDataTableReader(D);
			DMCTable result = null;
			
			// Ceiling division: 120,000,000 rows with a threshold of 50,000,000 give partAll 3.
			int partAll = len / predictThreshold;
			if(len % predictThreshold > 0) partAll++;
			
			double newScale = scale / partAll;
			int newPart = (part - 1) * partAll + 1;
			
			while(curr * predictThreshold < len){
				// Chunk files use fixed names Sub1.mtx, Sub2.mtx… in tmpDir.
				String fn = new File(tmpDir, "Sub" + (curr + 1) + ".mtx").getAbsolutePath();
				DMCTable tab = new DMCTable(fn);
				Prepare3.initDMCTable(tab, D);
				DMDataTableWriter writer = new DMDataTableWriter(tab);
				
				// The one reader continues where the previous chunk stopped; the last chunk may be
				// shorter.
				for(int i = 0; i < predictThreshold; i++){
					if(!reader.hasNext()) break;
					Object row[] = reader.next();
					writer.add(row);
				}
				writer.finish();
				tab.saveFileInfo();
				
				reprepareByImpute(tab, outName, P, exportOpt, charset,
						isImpute, 
						tmpDir, imputeDir, procID, mh, newScale, newPart + curr, logFile, threads, chunkSize);
				
				// The first chunk's result table becomes the accumulator; later results are
				// appended to it and closed.
				DMCTable thisResult = P.getResTable();
				if(result == null){
					result = thisResult;
				}
				else{
					DMDataTableWriter writer0 = new DMDataTableWriter(result);
					DMDataTableReader reader0 = new DMDataTableReader(thisResult);
					while(reader0.hasNext()){
						Object row[] = reader0.next();
						writer0.add(row);
					}
					
					writer0.finish();
					reader0.finish();
					thisResult.close();
					writer0 = null;
					reader0 = null;
				}
				tab.close();
				
				curr++;
			}
			reader.finish();
			// After all chunks, P is pointed at the whole input and the merged result, with no
			// impute table.
			P.setPredict(D, result, null, imputeDir);
		}
		else{
			reprepareByImpute(D, outName, P, exportOpt, charset,
					isImpute, 
					tmpDir, imputeDir, procID, mh, scale, part, logFile, threads, chunkSize);
		}
	}
	
	private static void reprepareByImpute(DMCTable D, String outName, PrepRecord P, 
			String exportOpt, String charset,
			boolean isImpute, String tmpDir, String imputeDir, 
			String procID, MessageHandler mh, double scale, int part, String logFile, int threads, int chunkSize) throws Exception {	
		// nmnvDir is the parent of imputeDir: a backslash separator is preferred, otherwise a
		// slash, so "tmp/model/imp" gives "tmp/model"; without a separator imputeDir is used
		// unchanged.
		int last = imputeDir.lastIndexOf("\\");
		if (last < 0) {
			last = imputeDir.lastIndexOf("/");
		}
		String nmnvDir = imputeDir;
		if (last > -1) {
			nmnvDir = imputeDir.substring(0, last);
		}
		
		//是否填补
		if(!isImpute){
			//不填补，只预测
			repreparePredictOnly(D, outName, P, exportOpt, charset, tmpDir, nmnvDir, mh, scale, part, 
					threads);
		}
		else{
			//填补后预测
			repreparePredictImpute(D, outName, P, exportOpt, charset, tmpDir, imputeDir, procID, nmnvDir, mh, scale, part,
					logFile, threads, chunkSize);
		}
	}
	
	//填补后预测
	private static void repreparePredictImpute(DMCTable D, String outName, PrepRecord P, 
			String exportOpt, String charset,
			String tmpDir, String imputeDir, 
			String procID, String nmnvDir, MessageHandler mh, double scale, int part, 
			String logFile, int threads, int chunkSize)throws Exception{
		// Two column passes around an external impute step: reprepare1 per column, the first
		// imputation stage for the ID column, impute prediction to a CSV, reload of that CSV as
		// the impute table, reprepare2 per column, then the second imputation stage and
		// missing-value prediction. Progress runs 10, 30, 40, 80, 90, 100.
		MessageManager mm = EngineMessage.get();
		outPercent(mh, mm, 10, scale, part);
		
		ArrayList<String> prepCns = P.getIniCns();
		int printPer = 10;
		// The last configured column name is left out of the mapping. With names [id, a, b,
		// target], srcColCount is 3 and the column loops cover a and b.
		int srcColCount = prepCns.size() - 1;
		int []prepCis = new int[srcColCount];
		for (int i = 0; i < srcColCount; i++) {
			// A missing column is reported but processing continues with index -1.
			int ci = D.getColIndex(prepCns.get(i)) - 1;//列号从0开始，列名从1开始，因此减一
			if (ci < 0) {
				mh.output(mm.getMessage("prep.nonCol", prepCns.get(i)));
			}
			prepCis[i] = ci;
		}
		
		String tname = UUID.randomUUID().toString();
		String fn = new File(tmpDir, "res" + tname + "." + "mtx")
				.getAbsolutePath();
		DMCTable resDT = new DMCTable(fn);
		
		fn = new File(tmpDir, "res" + tname + "imp1." + "mtx")
				.getAbsolutePath();
		DMCTable imputeDT = new DMCTable(fn);
		P.setPredict(D, resDT, imputeDT, nmnvDir);
		
		//看下ID列在不在原数据里面
		String cn = prepCns.get(0);
		int ci = prepCis[0];
		Sequence cvs = null;
		// Without an ID column in the data, IDs 1..len are generated.
		if(ci < 0){
			int len = D.length();
			cvs = new Sequence(len);
			for(int i = 1; i <= len; i++){
				//默认ID列从1开始
				cvs.add(i);
			}
		}
		else{
			cvs = D.getCol(ci + 1);
		}
		// Both tables receive the same Sequence object as their ID column.
		resDT.addCol(cn, cvs);
		imputeDT.addCol(cn, cvs);
		
		if (threads <= 1) {//单线程
			for(int c = 1; c < srcColCount; c++){
				cn = prepCns.get(c);
				ci = prepCis[c];
				
				ColProcessor cp = new ColProcessor(ci, cn, (byte) 1);
				cp.reprepare1(P, P.getVRs().get(c));
				
				// The division is integer before widening; with 5 columns, c=3 gives 12 and
				// reports 20, c=4 gives 16 and reports nothing, so this pass reports at most 20.
				double percent = 20 * c / srcColCount;
				if(percent >= printPer){
					printPer += 10;
					outPercent(mh, mm, printPer, scale, part); 
				}
			}
		} else { //多线程
			// The multithreaded path receives the same column range 1..srcColCount and progress
			// arguments.
			MulThread mt = new MulThread(null, prepCns, prepCis, 1, srcColCount, (byte) 31, P, mh, scale, part, threads);
			mt.prepare();
		}
		
		ArrayList<VarRec> vrs = P.getVRs();
		DiMvpRec dmr = null;
		ColProcessor cp0 = null;
		VarRec vr = vrs.get(0);
				
		//如果ID列有差补缺失值，则进行缺失值差补
		if (vr instanceof DiMvpRec) {
			dmr = (DiMvpRec)vr;
			cp0 = new ColProcessor(prepCis[0], prepCns.get(0), (byte) 20);
			cp0.reprepareDI1(dmr, P);
		}

		outPercent(mh, mm, 30, scale, part); 
		
		//填补，输出填补的结果
		File tmpPath = new File(tmpDir);
		String imputeFile = IDEUtils.createTempFile(tmpPath, "impute",
				".csv").getAbsolutePath();
		DMCTable result = P.getImputeTable();
		// The 'q' option is stripped only for reading the CSV back: "cq" becomes "c", read with
		// "ct", while imputePredict still gets the original exportOpt; a null option reads with
		// "t".
		String opt = exportOpt;
		if (opt == null) opt = "";
		if (opt.indexOf('q') != -1)
			opt = opt.replaceAll("q", "");
		imputePredict(result, imputeDir, imputeFile, tmpDir, procID, copyCnsExceptLast(P.getImputeCns()), mh, exportOpt, logFile, chunkSize);
		
		FileObject impBack = new FileObject(imputeFile, charset, null, null);
		// If the impute model wrote no file, both temp tables are closed before the error is
		// thrown.
		if (!impBack.isExists()) {
			resDT.close();
			imputeDT.close();
			throw new RQException(mm.getMessage("prep.noImputeRes"));
		}
		
		Context ctx = new Context();
		// The impute table is closed and reopened on the same file, filled from the CSV cursor.
		ICursor impCursor = new FileCursor(impBack, 1, 1, null, opt + "t", ctx);
		imputeDT.close();
		imputeDT = new DMCTable(fn, impCursor);
		P.setImputeTab(imputeDT);
		
		outPercent(mh, mm, 40, scale, part); 
		printPer = 10;
		
		if (threads <= 1) {//单线程
			for(int c = 1; c < srcColCount; c++){
				cn = prepCns.get(c);
				ci = prepCis[c];
				
				ColProcessor cp = new ColProcessor(ci, cn, (byte) 1);
				cp.reprepare2(P, P.getVRs().get(c));
				
				// Second pass reports printPer+30, so its messages fall between 40 and 70.
				double percent = 40 * c / srcColCount;
				if(percent >= printPer){
					printPer += 10;
					outPercent(mh, mm, printPer + 30, scale, part); 
				}
			}
		} else { //多线程
			MulThread mt = new MulThread(null, prepCns, prepCis, 1, srcColCount, (byte) 32, P, mh, scale, part, threads);
			mt.prepare();
		}		
		
		outPercent(mh, mm, 80, scale, part); 
		
		//差补缺失值
		if (dmr != null && cp0 != null) {			
			cp0.reprepareDI2(dmr, P);
			cp0.reprepareMVP(dmr, P);
		}
	
		outPercent(mh, mm, 90, scale, part); 
		// The impute table is saved and closed, while resDT is saved and left open.
		imputeDT.saveFileInfo();
		imputeDT.close();
		resDT.saveFileInfo();
		
		Prepare3.gc();
		outPercent(mh, mm, 100, scale, part); 
	}
	
	/**
	 * In-memory overload: passes the table without a column list or export option.
	 */
	private static void imputePredict(Table imputeTab, String mpath, String oFn, String tmpDir, String procID, 
			MessageHandler mh, String logFile, int chunkSize) throws Exception {
		DMUtils.imputePredict(procID, tmpDir, imputeTab, mpath, oFn, mh, logFile, chunkSize);
	}
	/**
	 * File-backed overload: also passes the column list and export option to DMUtils.
	 */
	private static void imputePredict(DMCTable imputeTab, String mpath, String oFn, String tmpDir, String procID, 
			List<String> cols, MessageHandler mh, String exportOpt, String logFile, int chunkSize) throws Exception {
		DMUtils.imputePredict(procID, tmpDir, imputeTab, mpath, oFn, cols, mh, exportOpt, logFile, chunkSize);
	}
	
	/**
	 * 不进行缺失值填补，只预测
	 * @throws Exception 
	 */
	private static void repreparePredictOnly(DMCTable D, String outName, PrepRecord P, 
			String exportOpt, String charset,
			String tmpDir, String nmnvDir, MessageHandler mh, double scale, int part, int threads) throws Exception {
		// Predict-only path: one reprepare pass per column, then the ID column's imputation, then
		// the result table is saved.
		MessageManager mm = EngineMessage.get();
		outPercent(mh, mm, 10, scale, part); 
		ArrayList<String> prepCns = P.getIniCns();
		int printPer = 10;
		int srcColCount = prepCns.size() - 1;
		int []prepCis = new int[srcColCount];
		for (int i = 0; i < srcColCount; i++) {
			int ci = D.getColIndex(prepCns.get(i)) - 1;//列号从0开始，列名从1开始，因此减一
			if (ci < 0) {
				mh.output(mm.getMessage("prep.nonCol", prepCns.get(i)));
			}
			prepCis[i] = ci;
		}
		
		String tname = UUID.randomUUID().toString();
		String fn = new File(tmpDir, "res" + tname + "." + "mtx")
				.getAbsolutePath();
		DMCTable resDT = new DMCTable(fn);
		
		P.setPredict(D, resDT, null, nmnvDir);
		
		String cn = prepCns.get(0);
		int ci = prepCis[0];
		Sequence cvs = null;
		if(ci < 0){
			int len = D.length();
			cvs = new Sequence(len);
			for(int i = 1; i <= len; i++){
				//默认ID列从1开始
				cvs.add(i);
			}
		}
		else{
			cvs = D.getCol(ci + 1);
		}
		resDT.addCol(cn, cvs);
		
		if (threads <= 1) {//单线程
			for(int c = 1; c < srcColCount; c++){
				cn = prepCns.get(c);
				ci = prepCis[c];
				
				ColProcessor cp = new ColProcessor(ci, cn, (byte) 1);
				cp.reprepare(P, P.getVRs().get(c));
				
				// Integer division again; this single pass spreads its reports up to 70.
				double percent = 70 * c / srcColCount;
				if(percent >= printPer){
					printPer += 10;
					outPercent(mh, mm, printPer, scale, part); 
				}
			}
		} else { //多线程
			MulThread mt = new MulThread(null, prepCns, prepCis, 1, srcColCount, (byte) 21, P, mh, scale, part, threads);
			mt.prepare();
		}
				
		outPercent(mh, mm, 80, scale, part); 
		
		ArrayList<VarRec> vrs = P.getVRs();
		VarRec vr = vrs.get(0);
				
		//如果ID列有差补缺失值，则进行缺失值差补
		if (vr instanceof DiMvpRec) {
			DiMvpRec dmr = (DiMvpRec)vr;
			ColProcessor cp = new ColProcessor(prepCis[0], prepCns.get(0), (byte) 20);
			cp.reprepareDMR(dmr, P);
		}

		outPercent(mh, mm, 90, scale, part); 
		resDT.saveFileInfo();
		
		Prepare3.gc();
		
		outPercent(mh, mm, 100, scale, part); 
	}
	
	public static void reprepare(Table tab, String outName, PrepRecord P, 
			String exportOpt, String charset,
			boolean isImpute, String tmpDir, String imputeDir, 
			String procID, MessageHandler mh, String logFile, int threads, int chunkSize) throws Exception {
		// Runs the in-memory preparation over the full progress range.
		reprepare(tab, outName, P, exportOpt, charset,
				isImpute, 
				tmpDir, imputeDir, procID, mh, 1, 1, logFile, threads, chunkSize);
	}
	
	public static void reprepare(Table tab, String outName, PrepRecord P, 
			String exportOpt, String charset,
			boolean isImpute, String tmpDir, String imputeDir, 
			String procID, MessageHandler mh, double scale, int part, String logFile, int threads, int chunkSize) throws Exception {
		// Same parent-directory derivation as reprepareByImpute.
		int last = imputeDir.lastIndexOf("\\");
		if (last < 0) {
			last = imputeDir.lastIndexOf("/");
		}
		String nmnvDir = imputeDir;
		if (last > -1) {
			nmnvDir = imputeDir.substring(0, last);
		}
		
		DMTable D = new DMTable(tab, false);
		
		// Unlike the file-backed path, an empty table returns without any progress messages.
		if(D == null || D.length() == 0){
			return;
		}
		
		if(!isImpute){
			repreparePredictOnly(D, outName, P, exportOpt, charset, nmnvDir, mh, scale, part, 
					threads);
		}
		else{
			repreparePredictImpute(D, outName, P, exportOpt, charset,
					tmpDir, imputeDir, procID, nmnvDir, mh, scale, part, logFile, threads, chunkSize);
		}
	}
	
	private static void repreparePredictOnly(DMTable D, String outName, PrepRecord P, 
			String exportOpt, String charset,
			String nmnvDir, MessageHandler mh, double scale, int part, int threads) throws Exception{
		// In-memory predict-only path; getFieldIndex and getCol are used without the minus-one
		// shift of the file-backed variant, and the columns from P.getDelCns() are dropped from
		// the result at the end.
		MessageManager mm = EngineMessage.get();
		outPercent(mh, mm, 10, scale, part); 
		ArrayList<String> prepCns = P.getIniCns();
		int printPer = 10;
		int srcColCount = prepCns.size() - 1;
		int []prepCis = new int[srcColCount];
		for (int i = 0; i < srcColCount; i++) {
			int ci = D.getFieldIndex(prepCns.get(i));
			if (ci < 0) {
				mh.output(mm.getMessage("prep.nonCol", prepCns.get(i)));
			}
			prepCis[i] = ci;
		}
		
		DMTable resDT = new DMTable();
		P.setPredict(D, resDT, null, nmnvDir);
		
		String cn = prepCns.get(0);
		int ci = prepCis[0];
		Sequence cvs = null;
		if(ci < 0){
			int len = D.length();
			cvs = new Sequence(len);
			for(int i = 1; i <= len; i++){
				//默认ID列从1开始
				cvs.add(i);
			}
		}
		else{
			cvs = D.getCol(ci);
		}
		resDT.addCol(cn, cvs);
		
		if (threads <= 1) {
			for(int c = 1; c < srcColCount; c++){
				cn = prepCns.get(c);
				ci = prepCis[c];
				
				ColProcessor cp = new ColProcessor(ci, cn, (byte) 1);
				cp.reprepare(P, P.getVRs().get(c));
				
				double percent = 70 * c / srcColCount;
				if(percent >= printPer){
					printPer += 10;
					outPercent(mh, mm, printPer, scale, part); 
				}
			}
		} else { //多线程
			MulThread mt = new MulThread(null, prepCns, prepCis, 1, srcColCount, (byte) 21, P, mh, scale, part, threads);
			mt.prepare();
		}
		
		outPercent(mh, mm, 80, scale, part); 
		
		ArrayList<VarRec> vrs = P.getVRs();
		VarRec vr = vrs.get(0);
		//如果ID列有差补缺失值，则进行缺失值差补
		if (vr instanceof DiMvpRec) {
			DiMvpRec dmr = (DiMvpRec)vr;
			ColProcessor cp = new ColProcessor(prepCis[0], prepCns.get(0), (byte) 20);
			cp.reprepareDMR(dmr, P);
		}
		ArrayList<String> deleteCns = P.getDelCns();
		
		outPercent(mh, mm, 90, scale, part); 
		resDT.delCols(deleteCns);
		
		Prepare3.gc();
		outPercent(mh, mm, 100, scale, part); 
	}
	
	/**
	 * Requires at least one element: for an empty list the capacity len - 1 is -1, which makes
	 * ArrayList throw IllegalArgumentException.
	 */
	private static ArrayList<String> copyCnsExceptLast(ArrayList<String> cns){
		int len = cns.size();
		ArrayList<String> result = new ArrayList<String>(len - 1);
		
		for(int i = 0; i < len - 1; i++){
			result.add(cns.get(i));
		}
		
		return result;
	}
	
	private static void repreparePredictImpute(DMTable D, String outName, PrepRecord P, 
			String exportOpt, String charset,
			String tmpDir, String imputeDir, 
			String procID, String nmnvDir, MessageHandler mh, double scale, int part, 
			String logFile, int threads, int chunkSize) throws Exception{
		// In-memory impute path: same stages as the file-backed version, but the impute table is
		// converted to a Table of all impute columns except the last, the CSV is read whole with
		// importSeries, and columns from P.getDelCns() are removed from the result.
		MessageManager mm = EngineMessage.get();
		outPercent(mh, mm, 10, scale, part); 
		ArrayList<String> prepCns = P.getIniCns();
		int printPer = 10;
		int srcColCount = prepCns.size() - 1;
		int []prepCis = new int[srcColCount];
		for (int i = 0; i < srcColCount; i++) {
			int ci = D.getFieldIndex(prepCns.get(i));
			if (ci < 0) {
				mh.output(mm.getMessage("prep.nonCol", prepCns.get(i)));
			}
			prepCis[i] = ci;
		}
		
		DMTable resDT = new DMTable();
		DMTable imputeDT = new DMTable();
		
		P.setPredict(D, resDT, imputeDT, nmnvDir);
		
		String cn = prepCns.get(0);
		int ci = prepCis[0];
		Sequence cvs = null;
		if(ci < 0){
			int len = D.length();
			cvs = new Sequence(len);
			for(int i = 1; i <= len; i++){
				//默认ID列从1开始
				cvs.add(i);
			}
		}
		else{
			cvs = D.getCol(prepCis[0]);
		}
		resDT.addCol(cn, cvs);
		imputeDT.addCol(cn, cvs);
		
		if (threads <= 1) {
			for(int c = 1; c < srcColCount; c++){
				cn = prepCns.get(c);
				ci = prepCis[c];
				
				ColProcessor cp = new ColProcessor(ci, cn, (byte) 1);
				cp.reprepare1(P, P.getVRs().get(c));
				
				double percent = 20 * c / srcColCount;
				if(percent >= printPer){
					printPer += 10;
					outPercent(mh, mm, printPer, scale, part); 
				}
			}
		} else { //多线程
			MulThread mt = new MulThread(null, prepCns, prepCis, 1, srcColCount, (byte) 31, P, mh, scale, part, threads);
			mt.prepare();
		}
				
		ArrayList<VarRec> vrs = P.getVRs();
		DiMvpRec dmr = null;
		ColProcessor cp0 = null;
		VarRec vr = vrs.get(0);
		//如果ID列有差补缺失值，则进行缺失值差补
		if (vr instanceof DiMvpRec) {
			dmr = (DiMvpRec)vr;
			cp0 = new ColProcessor(prepCis[0], prepCns.get(0), (byte) 20);
			cp0.reprepareDI1(dmr, P);
		}

		outPercent(mh, mm, 30, scale, part); 
		File tmpPath = new File(tmpDir);
		String imputeFile = IDEUtils.createTempFile(tmpPath, "impute",
				".csv").getAbsolutePath();
		Table result = P.getImputeTable2().toTable(copyCnsExceptLast(P.getImputeCns()));
		String opt = exportOpt;
		if (opt == null) opt = "";
		if (opt.indexOf('q') != -1)
			opt = opt.replaceAll("q", "");
		imputePredict(result, imputeDir, imputeFile, tmpDir, procID, mh, logFile, chunkSize);
		
		FileObject impBack = new FileObject(imputeFile, charset, null, null);
		if (!impBack.isExists()) {
			throw new RQException(mm.getMessage("prep.noImputeRes"));
		}
		
		Table impTable = null;
		try {
			// Only IOException is printed before rethrowing; other failures propagate directly.
			impTable = (Table)impBack.importSeries(opt + "t");
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		
		imputeDT = new DMTable(impTable, false);
		P.setImputeTab2(imputeDT);

		outPercent(mh, mm, 40, scale, part); 
		printPer = 10;
		
		if (threads <= 1){//单线程
			for(int c = 1; c < srcColCount; c++){
				cn = prepCns.get(c);
				ci = prepCis[c];
				
				ColProcessor cp = new ColProcessor(ci, cn, (byte) 1);
				cp.reprepare2(P, P.getVRs().get(c));
				
				double percent = 40 * c / srcColCount;
				if(percent >= printPer){
					printPer += 10;
					outPercent(mh, mm, printPer + 30, scale, part); 
				}
			}
		} else { //多线程
			MulThread mt = new MulThread(null, prepCns, prepCis, 1, srcColCount, (byte) 32, P, mh, scale, part, threads);
			mt.prepare();
		}
		
		outPercent(mh, mm, 80, scale, part); 
		
		//差补缺失值
		if (dmr != null && cp0 != null) {			
			cp0.reprepareDI2(dmr, P);
			cp0.reprepareMVP(dmr, P);
		}
		
		ArrayList<String> deleteCns = P.getDelCns();
		
		outPercent(mh, mm, 90, scale, part); 
		resDT.delCols(deleteCns);		
		Prepare3.gc();
		
		outPercent(mh, mm, 100, scale, part); 
	}
	
	protected static void outPercent(MessageHandler mh, MessageManager mm, 
			int percent, double scale, int part){
		// Maps a local percent into the caller's slice: round(100·scale·(part−1)) plus
		// percent·scale, truncated. With scale 1/3, part 2 and percent 10 this gives 33 + 3.33 =
		// 36.
		mh.output(mm.getMessage("reprep.percent", (int)(Math.round(100 * scale * (part - 1)) + percent * scale)));
	}

}
