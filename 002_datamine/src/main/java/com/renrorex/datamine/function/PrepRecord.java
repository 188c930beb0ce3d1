/*
 * Collects what a data-preparation pass learns about a data set so the same steps can be replayed
 * later: per-variable records, lists of missing-indicator, binary, numeric, transformed and
 * smoothed columns, output column order, deleted columns and impute columns. The training
 * constructor binds column-store tables and size-based thresholds, and the add methods write
 * columns into the result or impute tables while recording them here. setPredict later rebinds the
 * tables for scoring. writeExternal and readExternal persist the recorded state under a version
 * byte, and createReportInfo turns the records and an optional dictionary into a report.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMTable;
import com.renrorex.datamine.dictionary.Dict;
import com.renrorex.datamine.dictionary.DictField;
import com.renrorex.datamine.function.prec.VarInfo;
import com.renrorex.datamine.function.prec.VarRec;
import com.renrorex.datamine.function.prec.VarSrcInfo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

public class PrepRecord implements Externalizable {
	private static final long serialVersionUID = -2407201427582565745L;
	
	/**
	 * The column-store tables (DMCTable fields) are bound by the constructor. setPredict binds
	 * either these or the in-memory DMTable fields and nulls the other kind, so addCol2 and
	 * addImputeCol2 can pick their target by checking resTable and imputeTable for null.
	 */
	private DMCTable srcCTable;//源数据列存储文件
	private DMCTable resCTable;//结果列存储文件
	private DMTable srcTable;//源数据集
	private DMTable resTable;//结果数据集
	
	private String tempPath;//临时目录

	private byte targetType;//目标字段类型

	/**
	 * Set from outside through setTargetSkewConvert; it is persisted from version 5 on.
	 */
	private boolean targetSkewConvert = false;
	/**
	 * Target values; their length fixes recLength in the constructor and is the first choice in
	 * length().
	 */
	private Sequence tvs;//目标字段数据

	/**
	 * Per-variable records indexed by position; setVR pads with null, so gaps may hold null
	 * entries, which getVarSrcInfo skips.
	 */
	private ArrayList<VarRec> vrs;//变量信息记录


	private ArrayList<String> miCns = new ArrayList<String>();//缺失值字段
	private ArrayList<Integer> dateLocs = new ArrayList<Integer>();//日期字段位置记录
	private ArrayList<ArrayList<String>> biCns = new ArrayList<ArrayList<String>>();//变换的字段
	private ArrayList<String> binaryCns = new ArrayList<String>();//二值字段
	private ArrayList<String> numCns = new ArrayList<String>();//连续值字段
	private ArrayList<ArrayList<String>> smDeriveCns = new ArrayList<ArrayList<String>>();//平滑处理


	/**
	 * Stays null until the first addSortedCol call; entries are kept ordered by level, then source
	 * position, then index.
	 */
	private ArrayList<ResultCol> sortedCns = null;//用于记录列排序
	private ArrayList<String> delCns = null;//用于记录需要删除的字段
	
	private DMCTable imputeCTable;//补缺列存储文件
	private DMTable imputeTable;//补缺数据集
	private ArrayList<Byte> imputeTypes;//补缺字段类型
	private ArrayList<String> imputeCns;//字段名称
	/**
	 * Column names handed to the constructor; writeExternal reads its size directly, so it must be
	 * non-null when the object is serialized.
	 */
	private ArrayList<String> iniCns = null;//用于训练集解析后的所有字段记录
	
	/**
	 * Links each produced column to its source column names; filled by addImpVCol and addMICol.
	 */
	private ImpV impV = new ImpV();
	
	private boolean advanced;//高级模式
	
	private boolean ignStrAssociation = true;//是否忽略强关联字段
	private ArrayList<String> ignStrAssCns;//忽略强关联的字段
	
	/**
	 * Row count fixed from tvs at construction and persisted from version 4 on; length() falls
	 * back to it when tvs is null or empty.
	 */
	private int recLength;//数据集长度
	
	/**
	 * Externalizable deserialization creates the object through this public no-arg constructor
	 * before readExternal runs, so the field initializers give the defaults for sections an older
	 * stream lacks.
	 */
	public PrepRecord(){
		
	}
	
	//cols为字段数
	protected PrepRecord(DMCTable srcTable, DMCTable resTable, DMCTable imputeTable, int cols, String tempPath, Sequence tvs, byte targetType, int length, ArrayList<String> cns, boolean ignoreStrongAssociation, boolean advanced){
		this.vrs = new ArrayList<VarRec>(cols);//容量
		this.srcCTable = srcTable;
		this.resCTable = resTable;
		this.imputeCTable = imputeTable;
		this.imputeTypes = new ArrayList<Byte>();
		this.imputeCns = new ArrayList<String>();
		this.tempPath = tempPath;
		this.tvs = tvs;
		this.targetType = targetType;
		
		// initParams uses the length argument, not tvs, so the thresholds follow the caller's
		// record count.
		initParams(length);//初始化各项检测参数
		this.iniCns = cns;
		this.ignStrAssociation = ignoreStrongAssociation;
		this.advanced = advanced;
		this.recLength = tvs.length();//初始即指定数据长度
	}
	
	/**
	 * Switches to prediction on in-memory tables; the column-store fields are nulled, so
	 * getResTable returns null and addCol2 writes to resTable.
	 */
	protected void setPredict(DMTable srcTable, DMTable resTable, DMTable imputeTable, String tempPath){
		this.srcTable = srcTable;
		this.resTable = resTable;
		this.imputeTable = imputeTable;
		this.tempPath = tempPath;
		
		this.srcCTable = null;
		this.resCTable = null;
		this.imputeCTable = null;
	}
	
	/**
	 * Column-store counterpart: binds the DMCTable fields and nulls the in-memory ones, so addCol2
	 * and addImputeCol2 fall through to resCTable and imputeCTable.
	 */
	protected void setPredict(DMCTable srcTable, DMCTable resTable, DMCTable imputeTable, String tempPath){
		this.srcCTable = srcTable;
		this.resCTable = resTable;
		this.imputeCTable = imputeTable;
		this.tempPath = tempPath;
		
		this.srcTable = null;
		this.resTable = null;
		this.imputeTable = null;
	}
	
	/**
	 * Writes the column straight into resCTable, so that table must be bound. It then inserts the
	 * column's ResultCol into the ordered list and links it to its source names in impV.
	 */
	protected void addCol(String cn, Sequence cvs, byte level, int ci, Object srcCn) throws Exception{
		this.resCTable.addCol(cn, cvs);

		ResultCol rc = new ResultCol(cn, level, ci);
		addSortedCol(rc);
		
		addImpVCol(cn, srcCn);
	}
	
	/**
	 * Same as the other overload, but with an index that breaks ties between columns of equal
	 * level and source position in addSortedCol.
	 */
	protected void addCol(String cn, Sequence cvs, byte level, int ci, byte index, Object srcCn) throws Exception{
		this.resCTable.addCol(cn, cvs);

		ResultCol rc = new ResultCol(cn, level, ci, index);
		addSortedCol(rc);

		addImpVCol(cn, srcCn);
	}
	
	/**
	 * Accepts one source name or an array of them and links each to cn; any other type, null
	 * included, is ignored.
	 */
	private void addImpVCol(String cn, Object srcCn){
		if(srcCn instanceof String)
			impV.addCol(cn, (String)srcCn);
		else if(srcCn instanceof String[]){
			String[] cns = (String[])srcCn;
			for(int i=0, iSize=cns.length; i<iSize; i++)
				impV.addCol(cn, cns[i]);
		}
	}

	/**
	 * 向结果数据集补列，有结果数据集时加入结果数据集，否则加入结果列存储文件
	 */
	protected synchronized void addCol2(String cn, Sequence cvs) throws Exception{
		// Synchronized on this instance, so concurrent callers add columns one at a time.
		if(resTable!=null)
			resTable.addCol(cn, cvs);
		else
			resCTable.addCol(cn, cvs);
	}
	
	protected void setImputeTab(DMCTable tab) throws Exception{
		this.imputeCTable = tab;
	}
	
	protected boolean isAdvanced(){
		return this.advanced;
	}
	
	protected boolean ignStrAssociation(){
		return this.ignStrAssociation;
	}
	
	protected ImpV getImpV(){
		return this.impV;
	}
	
	protected void setImputeTab2(DMTable tab) throws Exception{
		this.imputeTable = tab;
	}
	
	/**
	 * 添加填补缺失值的新列
	 */
	protected void addImputeCol(String cn, Sequence cvs, byte type) throws Exception{
		// Type and name are appended in the same order as the columns, so imputeTypes and
		// imputeCns stay parallel by position.
		imputeCTable.addCol(cn, cvs);
		imputeTypes.add(type);
		this.imputeCns.add(cn);
	}
	
	/**
	 * 添加忽略强关联的列名
	 */
	protected void addIgnStrAssCol(String cn) throws Exception{
		// The list is created lazily, so getIgnStrAssCns returns null until the first call, unless
		// readExternal with version 3 or later has filled it.
		if(ignStrAssCns==null)
			ignStrAssCns = new ArrayList<String>();
		ignStrAssCns.add(cn);
	}
	
	/**
	 * 向补缺数据集补列，有补缺数据集时加入补缺数据集，否则加入补缺列存储文件
	 */
	protected void addImputeCol2(String cn, Sequence cvs) throws Exception{
		if(imputeTable!=null)
			imputeTable.addCol(cn, cvs);
		else
			imputeCTable.addCol(cn, cvs);
	}
	
	/**
	 * 添加MI列，并返回是否添加成功
	 * @param ci 源字段序号
	 */
	protected boolean addMICol(String micn, Sequence micvs, int ci, String srcCn) throws Exception{
		// resCTable.addCol receives the current MI names and reports whether the column was added.
		// Only on true is the column recorded as missing-indicator and binary, placed at level 2
		// in the ordering and linked to srcCn.
		boolean add = resCTable.addCol(micn, micvs, this.getMiCns());
		
		if(add){
			addMI(micn);
			addBinary(micn);//因为缺失值字段都为二值型，因此加到binaryCns中
			
			ResultCol rc = new ResultCol(micn, (byte) 2, ci);
			addSortedCol(rc);	
			
			impV.addCol(micn, srcCn);
		}
		
		return add;
	}
	
	public DMCTable getSrcTable(){
		return this.srcCTable;
	}
	
	protected DMTable getSrcTable2(){
		return this.srcTable;
	}
	
	public DMCTable getResTable(){
		return this.resCTable;
	}
	
	public DMTable getResTable2(){
		return this.resTable;
	}
	
	public DMCTable getImputeTable(){
		return this.imputeCTable;
	}
	
	protected DMTable getImputeTable2(){
		return this.imputeTable;
	}
	
	public ArrayList<Byte> getImputeTypes(){
		return this.imputeTypes;
	}
	
	public ArrayList<String> getImputeCns(){
		return this.imputeCns;
	}
	
	public ArrayList<String> getIgnStrAssCns(){
		return this.ignStrAssCns;
	}
	
	protected String getPath(){
		return this.tempPath;
	}
	
	protected Sequence getTvs(){
		return this.tvs;
	}
	
	//记录数
	protected int length(){
		// Prefers the target length; with no or empty target values it returns recLength, which
		// readExternal restores only for version 4 or later.
		int len = tvs==null?0:tvs.length();
		if(len>0) return len;
		else return getRecLength();
	}
	
	protected int length2() throws Exception{
		// Uses the first column of the in-memory source table when present, otherwise the column
		// store's length.
		int len = srcTable==null ? srcCTable.length() : srcTable.getCol(0).length();
		// A column store that reports zero rows is re-measured from column 1, because column 0 may
		// be empty; this branch needs srcCTable to have a second column.
		if(len==0 && srcTable==null)
			len = srcCTable.getCol(1).length();//可能第0列为空
		
		return len;
	}
	
	protected byte getTargetType(){
		return this.targetType;
	}

	/**
	 * 基于目标均衡转换的考虑
	 */
	public void setTargetSkewConvert(boolean b){targetSkewConvert=b;}
	public boolean ifTargetSkewConvert(){return targetSkewConvert;}
	
	//参数控制相关变量
	private double maxMi = 0.95;//最大互信息量
	private int maxEnum = 1024;//最大类别数
	private double m = 50;//用于连续性判断的容忍数
	private double check = 0.05d;//检测阈值
	private double sf = 5.0d;//平滑因子
	
	/**
	 * Filled only by readExternal; when it is null, getPreparedCols recomputes from sortedCns and
	 * delCns.
	 */
	private ArrayList<String> preparedCols;//用于记录初始整理后的所有字段
	
	/**
	 * 根据数据量的不同设定不同检测参数
	 * @param length 数据量
	 */
	private void initParams(int length){
		// The test level and smoothing factor come from Consts as functions of the row count.
		check = Consts.getPLevel(length);
		sf = Consts.getSmoothFactor(length);
		
		// Above 51,200 rows m grows with the data size: 60,000 rows gives 60000/1024 = 58.6;
		// 200,000 gives 195.3, capped to 150; 2,000,000 gives 2,000,000 × 0.00015 = 300, capped to
		// 250. At or below 51,200 rows it stays 50.
		m = 50;
		if(length > 1000000){//100w
			m = length * 0.00015;
			if(m > 250.0) m = 250.0;
		}else if(length > 100*1024){//10w
			m = length / (double)1024.0;
			if(m > 150.0) m = 150.0;
		}else if(length > 50*1024){//5w
			m = length / (double)1024.0;
		}
		
		// Three bands: under 400,000 rows gives 0.95 and 1024 categories, over 1,600,000 gives
		// 0.975 and 2048, and the middle band, 400,000 included, gives 0.99 and 4096.
		if(length < 400000){//40w
			maxMi = 0.95;
			maxEnum = 1024;
		}else if(length > 1600000){//160w
			maxMi = 0.975;
			maxEnum = 2048;
		}else{//40-160w
			maxMi = 0.99;
			maxEnum = 4096;
		}
	}
	
	public double getM(){
		return m;
	}
	
	public double getCheck(){
		return check;
	}
	
	public double getSf(){
		return sf;
	}
	
	public double getMaxMi(){
		return maxMi;
	}
	
	public int getMaxEnum(){
		return maxEnum;
	}
	
	
	/**
	 * Sets by position and grows the list as needed: with 2 entries and loc 5, three nulls are
	 * appended at indexes 2 to 4 and vr lands at 5. Synchronized so parallel workers can fill
	 * slots in any order.
	 */
	protected synchronized void setVR(int loc, VarRec vr){
		int len = vrs.size();
		if(loc >= len){//需要添加null填充
			int insert = loc-len;
			for(int i=0; i<insert; i++) vrs.add(null);
			
			vrs.add(vr);
		}else{
			vrs.set(loc, vr);
		}
	}

	protected ArrayList<VarRec> getVRs(){
		return this.vrs;
	}

	/**
	 * The adders below are synchronized on this instance, while the getters return the live lists
	 * rather than copies.
	 */
	protected synchronized void addMI(String cn){
		this.miCns.add(cn);
	}
	
	protected ArrayList<String> getMiCns(){
		return this.miCns;
	}
	

	protected synchronized void addBi(ArrayList<String> cns){
		this.biCns.add(cns);
	}

	public ArrayList<ArrayList<String>> getBiCns(){
		return this.biCns;
	}

	
	protected synchronized void addSmDerive(ArrayList<String> cns){
		this.smDeriveCns.add(cns);
	}

	public ArrayList<ArrayList<String>> getSmDeriveCns(){
		return this.smDeriveCns;
	}
	
	
	protected synchronized void addBinary(String cn){
		this.binaryCns.add(cn);
	}
	
	public ArrayList<String> getBinaryCns(){
		return this.binaryCns;
	}
	
	
	protected synchronized void addNum(String cn){
		this.numCns.add(cn);
	}

	public ArrayList<String> getNumCns(){
		return this.numCns;
	}

	protected synchronized void addDate(Integer index){
		this.dateLocs.add(index);
	}
	
	public ArrayList<Integer> getDateLocs(){
		return this.dateLocs;
	}
	
	/**
	 * Inserts rc before the first entry whose (level, loc, index) is strictly greater, so equal
	 * keys keep their insertion order, provided the list is already sorted; level 6 skips the
	 * search and is appended at the end. Example: list [(1,0,0),(2,3,0)] and new (2,1,0): entry 0
	 * has a lower level and is passed, entry 1 has the same level but loc 3 > 1, so the loop
	 * breaks and rc goes to index 1.
	 */
	private synchronized void addSortedCol(ResultCol rc){
		if(sortedCns==null){
			sortedCns = new ArrayList<ResultCol>();
			sortedCns.add(rc);
			return;
		}
		
		int size = sortedCns.size();
		byte level = rc.getLevel();
		
		if(level==6){//置于最后
			sortedCns.add(rc);
			return;
		}
		
		int loc = rc.getLoc();
		byte index = rc.getIndex();
		int i = 0;
		for(; i<size; i++){
			ResultCol rc0 = sortedCns.get(i);
			// Entries of lower level are passed over; at equal level a lower loc is passed; at
			// equal level and loc an index not above the new one is passed.
			if(rc0.getLevel()>=level){//大于或等于当前处理级别不在处理之列
				if(rc0.getLevel()>level) break;
				if(rc0.getLoc()>=loc){//源字段位置不能大于等于当前列
					if(rc0.getLoc()>loc) 
						break;
					
					if(rc0.getIndex()>=index){//当前列index不能大于rc0的index
						if(rc0.getIndex()>index) break;
					}
				}
			}
		}//for
		
		sortedCns.add(i, rc);
	}
	
	public ArrayList<ResultCol> getSortedCns(){
		return this.sortedCns;
	}
	
	public ArrayList<String> getDelCns(){
		return this.delCns;
	}
	
	public ArrayList<String> getIniCns(){
		return this.iniCns;
	}
	
	public void setDelCns(ArrayList<String> cns){
		this.delCns = cns;
	}
	
	//初始整理后的所有字段
	public ArrayList<String> getPreparedCols(){
		// A list restored by readExternal wins; otherwise the remaining names are recomputed on
		// each call without being cached.
		if(preparedCols!=null) return preparedCols;
		
		//生成剩余字段
		int size = sortedCns==null ? 0 : sortedCns.size();
		// delCns must be set, since its size is read without a null check. Example: 5 sorted
		// columns and 2 deleted give a capacity of 3; if the deletions equal or outnumber the
		// sorted columns, null is returned.
		int dSize = delCns.size();
		int remainSize = size-dSize;
		if(remainSize<1) return null;
		
		ArrayList<String> remainCns = new ArrayList<String>(remainSize);
		for(int i=0; i<size; i++){
			ResultCol rc = sortedCns.get(i);
			String cn = rc.getName();
			if(!delCns.contains(cn)) remainCns.add(cn);
		}
		
		return remainCns;
	}
	
	/**
	 * 根据源字段或处理后的中间字段名称返回VarSrcInfo
	 * @param name 字段名称
	 * @param ifsrc 是否按源字段名称查找
	 */
	public VarSrcInfo getVarSrcInfo(String name, boolean ifsrc){
		// Linear scan returning the first VarSrcInfo whose source name (ifsrc true) or processed
		// name matches. Null entries and records of other VarInfo types are skipped, and no match
		// gives null.
		if(name==null || vrs==null) return null;
		
		VarSrcInfo vsi;
		for(VarRec vr : vrs){
			if(vr==null) continue;
			VarInfo vi = vr.getVi();
			if(vi instanceof VarSrcInfo){
				vsi = (VarSrcInfo)vi;

				if(ifsrc){
					if(name.equals(vsi.getSrcName())) return vsi;//源字段
				}else{
					if(name.equals(vsi.getName())) return vsi;//中间字段
				}
			}
		}
		
		return null;
	}
	
	protected ReportInfo createReportInfo(){
		return createReportInfo(null);
	}
	
	/**
	 * Works in two passes: first it counts the dictionary fields by type code and used flag, then
	 * it builds one ReportColInfo per variable record. Returns null when there are no records.
	 */
	public ReportInfo createReportInfo(Dict dict){
		int size = vrs==null ? 0 : vrs.size();
		if(size<1) return null;
		
		ReportInfo ri = new ReportInfo();

		VarRec vr;
		ReportColInfo rci;
		ArrayList<ReportColInfo> rcis = new ArrayList<ReportColInfo>(size);
		
		int missingCount = 0;
		int unaryCount = 0;
		int binaryCount = 0;
		int enumCount = 0;
		int numCount = 0;
		int countCount = 0;
		int dateCount = 0;
		
		int unaryUCount = 0;
		int binaryUCount = 0;
		int enumUCount = 0;
		int numUCount = 0;
		int countUCount = 0;
		int dateUCount = 0;
		int varsUnused = 0;
		
		List<DictField> dfs = dict==null ? null : dict.getFieldList();
		int size0 = dfs==null ? 0 : dfs.size();
		ri.setVarNum0(size0);
		ri.setCount1(recLength);
		if(dict!=null && dict.getRecordNumber()>0) ri.setCount0(dict.getRecordNumber());
		DictField df;
		byte type;
		// Type codes: 2 unary, 1 binary, 3 categorical, 11 numeric, 12 count, 13 datetime. A field
		// with any other code still counts toward varsUnused when unused, but lands in no type
		// bucket.
		for(int i=0; i<size0; i++){
			df = dfs.get(i);
			type = df.getType();
			if(!df.isUsed()) ++varsUnused;
			if(type==2){
				if(df.isUsed()) ++unaryCount;
				else ++unaryUCount;
			}else if(type==1){
				if(df.isUsed()) ++binaryCount;
				else ++binaryUCount;
			}else if(type==3){
				if(df.isUsed()) ++enumCount;
				else ++enumUCount;
			}else if(type==11){
				if(df.isUsed()) ++numCount;
				else ++numUCount;
			}else if(type==12){
				if(df.isUsed()) ++countCount;
				else ++countUCount;
			}else if(type==13){
				if(df.isUsed()) ++dateCount;
				else ++dateUCount;
			}
		}
		ri.setVarsUsedUnary(unaryCount);
		ri.setVarsUnusedUnary(unaryUCount);
		ri.setVarsUsedBinary(binaryCount);
		ri.setVarsUnusedBinary(binaryUCount);
		ri.setVarsUsedCategory(enumCount);
		ri.setVarsUnusedCategory(enumUCount);
		ri.setVarsUsedNumerical(numCount);
		ri.setVarsUnusedNumerical(numUCount);
		ri.setVarsUsedCount(countCount);
		ri.setVarsUnusedCount(countUCount);
		ri.setVarsUsedDatetime(dateCount);
		ri.setVarsUnusedDatetime(dateUCount);
		ri.setVarsUnused(varsUnused);
		
		for(int i=0; i<size; i++){
			// The entry is added before the type check, so rcis stays aligned with vrs; records
			// that are not VarSrcInfo leave an empty entry.
			rci = new ReportColInfo();
			rcis.add(rci);
			
			vr = vrs.get(i);
			VarInfo vi0 = vr.getVi();
			if(vi0==null || !(vi0 instanceof VarSrcInfo)) continue;
			//只能从源字段中描述其信息
			
			VarSrcInfo vsi = (VarSrcInfo)vi0;
			String name = vsi.getSrcName();
			rci.setVarName(name);
			type = vsi.getType();
			
			// Without a dictionary df is null, so category fill values are not mapped and no
			// target is set.
			df = dict==null ? null : dict.getField(name);//以缺失值替换时填充的值来获取正确值
			
			rci.setVarType(type);
			rci.setStatus(vsi.getStatus());
			
			double mr = vsi.getMissingRate();//缺失率
			// Only variables with a positive missing rate count toward missVarNum0 and get the
			// rate set.
			if(mr>0.0){
				++missingCount;
				rci.setMissingRate(mr);
			}
			rci.setFillMissing(vsi.getFillMissing());
			
			if(type==2){//unary
				fillCategoryInfo(rci, vsi, df);
			}else if(type==1){//binary
				fillCategoryInfo(rci, vsi, df);
			}else if(type==3){//categorical enum
				fillCategoryInfo(rci, vsi, df);
			}else if(type==11){//numeric
				fillNumInfo(rci, vsi);
			}else if(type==12){//count
				fillNumInfo(rci, vsi);
			}else if(type==13){//datetime
				fillDateInfo(rci, vsi);
			}else if(type==20){//ID
				ri.setID(name);
				
				fillDateInfo(rci, vsi);
				
			}
				
			if(df!=null && df.isTarget()) ri.setTarget(name);
		}//for
		
		ri.setRcis(rcis);
		ri.setVarNum1(size);
		ri.setMissVarNum0(missingCount);
		
		return ri;
	}
	
	//取得缺失填充值，并将数字映射为真正值
	private void fillCategoryInfo(ReportColInfo rci, VarSrcInfo vsi, DictField df){
		// Reads the fill value set on rci just before and maps numeric codes to text. The others
		// constant becomes "others" and the null constant is kept. Any other number indexes the
		// dictionary's map values, falling back to the null constant when no map exists or the
		// index is past its end.
		if(df!=null){//取得填补时的值
			Object fm = rci.getFillMissing();
			if(fm instanceof Number){
				if(Consts.CONST_OTHERNUMS.equals(fm))
					rci.setFillMissing("others");
				else if(Consts.CONST_NULLNUM.equals(fm))
					rci.setFillMissing(Consts.CONST_NULLNUM);
				else{
					int fmIndex = ((Number)fm).intValue();
					String[] mvs = df.getMapValues();
					if(mvs!=null && fmIndex<mvs.length)
						rci.setFillMissing(mvs[fmIndex]);
					else
						rci.setFillMissing(Consts.CONST_NULLNUM);
				}
			}
		}
		
		rci.setCategory(vsi.getCategory());
		// Smoothed variables report their own processed name; otherwise the names of the getBiCols
		// entries are reported.
		if(vsi.ifSmooth()){
			rci.setDerivedVN_Smooth(vsi.getName());
		}else{
			ArrayList<VarInfo> vis = vsi.getBiCols();
			
			Sequence keep = vsi.getKeepValues();
			// The low-frequency count is the number of categories minus the kept values, e.g. 10
			// categories with 7 kept gives 3. It is set before the early return, so it survives
			// when there are no derived columns.
			if(keep!=null)
				rci.setLowFrequencyCount(vsi.getCategory()-keep.length());
			
			int size = vis==null ? 0 : vis.size();
			if(size<1) return;
			
			ArrayList<String> bicns = new ArrayList<String>(size);
			for(VarInfo vi : vis) bicns.add(vi.getName());
			rci.setDerivedVNS_BI(bicns);
		}		
	}
	
	private void fillNumInfo(ReportColInfo rci, VarSrcInfo vsi){
		rci.setAverage(vsi.getAverage());
		rci.setMedian(vsi.getMedian());
		rci.setVariance(vsi.getVariance());
		
		byte skewMode = vsi.getSkewMode();
		// Skewness is reported only when the skew mode is not 1, the mode marked as flat.
		if(skewMode!=1){//非平坦
			rci.setSkewness0(vsi.getSkewness0());
			rci.setSkewness1(vsi.getSkewness1());
		}
		
		rci.setCleanCount(vsi.getCleanCount());
	}
	
	private void fillDateInfo(ReportColInfo rci, VarSrcInfo vsi){
		rci.setMinDate(vsi.getMinDate());
		rci.setMaxDate(vsi.getMaxDate());
	}
	
	public int getRecLength(){
		return recLength;
	}
	
	/**
	 * 2：添加imputeCns
	 * 3：添加ignStrAssociation、ignStrAssCns
	 * 4：添加recLength
	 * 5：添加targetSkewConvert
	 */
	private byte version = 5;
	
	/**
	 * Writes the version byte, then each collection as an int count followed by its items, in a
	 * fixed order that readExternal mirrors. Every list except ignStrAssCns and the prepared list
	 * must be non-null. The prepared list comes from getPreparedCols, so a count of 0 stands for
	 * null. The version-gated tail is imputeCns, the strong-association flag and names,
	 * targetSkewConvert, then recLength.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(version);
		
		int len;
		
		out.writeByte(targetType);

		len = vrs.size();
		out.writeInt(len);
		for(int i=0; i<len; i++){
			VarRec vr = vrs.get(i);
			out.writeObject(vr);
		}

		len = miCns.size();
		out.writeInt(len);
		for(int i=0; i<len; i++)
			out.writeObject(miCns.get(i));
		
		len = dateLocs.size();
		out.writeInt(len);
		for(int i=0; i<len; i++)
			out.writeInt(dateLocs.get(i));
		
		len = biCns.size();
		out.writeInt(len);
		for(int i=0; i<len; i++){
			ArrayList<String> gcns = biCns.get(i);
			int gLen = gcns.size();
			out.writeInt(gLen);
			for(int gi=0; gi<gLen; gi++){
				out.writeObject(gcns.get(gi));
			}
		}

		
		len = binaryCns.size();
		out.writeInt(len);
		for(int i=0; i<len; i++)
			out.writeObject(binaryCns.get(i));
		
		len = numCns.size();
		out.writeInt(len);
		for(int i=0; i<len; i++)
			out.writeObject(numCns.get(i));
		
		ArrayList<String> prepCols = getPreparedCols();
		len = prepCols==null ? 0 : prepCols.size();
		out.writeInt(len);
		for(int i=0; i<len; i++)
			out.writeObject(prepCols.get(i));
		
		
		len = delCns.size();
		out.writeInt(len);
		for(int i=0; i<len; i++)
			out.writeObject(delCns.get(i));
		
		
		len = imputeTypes.size();
		out.writeInt(len);
		for(int i=0; i<len; i++)
			out.writeByte(imputeTypes.get(i));
		
		len = iniCns.size();
		out.writeInt(len);
		for(int i=0; i<len; i++){
			out.writeObject(iniCns.get(i));
		}
		
		len = imputeCns.size();
		out.writeInt(len);
		for(int i=0; i<len; i++){
			out.writeObject(imputeCns.get(i));
		}
		
		out.writeBoolean(this.ignStrAssociation);
		len = ignStrAssCns==null ? 0 : ignStrAssCns.size();
		out.writeInt(len);
		for(int i=0; i<len; i++)
			out.writeObject(ignStrAssCns.get(i));
		
		out.writeBoolean(targetSkewConvert);
		
		out.writeInt(recLength);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int size;
		
		// The version decides which trailing sections exist: 2 adds imputeCns, 3 the
		// strong-association fields, 4 recLength and 5 targetSkewConvert. A section absent from an
		// older stream leaves its field at the default.
		byte ver = in.readByte();
		
		targetType = in.readByte();
		
		size = in.readInt();
		// An empty record list is restored as null, so later users of vrs must handle null;
		// preparedCols likewise comes back null on zero, while the other lists come back empty.
		if(size>0){
			vrs = new ArrayList<VarRec>(size);
			for(int i=1; i<=size; i++){
				vrs.add((VarRec)in.readObject());
			}
		}else{
			vrs = null;
		}

		size = in.readInt();
		if(size>0){
			miCns = new ArrayList<String>(size);
			for(int i=1; i<=size; i++){
				miCns.add((String)in.readObject());
			}
		}else{
			miCns = new ArrayList<String>();
		}
		
		size = in.readInt();
		if(size>0){
			dateLocs = new ArrayList<Integer>(size);
			for(int i=1; i<=size; i++){
				dateLocs.add(in.readInt());
			}
		}else{
			dateLocs = new ArrayList<Integer>();
		}
		
		size = in.readInt();
		if(size>0){
			biCns = new ArrayList<ArrayList<String>>(size);
			
			for(int gi=1; gi<=size; gi++){
				int glen = in.readInt();
				if(glen>0){
					ArrayList<String> groupCns = new ArrayList<String>(glen);
					for(int i=1; i<=glen; i++){
						groupCns.add((String)in.readObject());
					}
					biCns.add(groupCns);
				}else{
					ArrayList<String> groupCns = new ArrayList<String>();
					biCns.add(groupCns);
				}
			}
		}else{
			biCns = new ArrayList<ArrayList<String>>();
		}
		
		size = in.readInt();
		if(size>0){
			binaryCns = new ArrayList<String>(size);
			for(int i=1; i<=size; i++){
				binaryCns.add((String)in.readObject());
			}
		}else{
			binaryCns = new ArrayList<String>();
		}
		
		size = in.readInt();
		if(size>0){
			numCns = new ArrayList<String>(size);
			for(int i=1; i<=size; i++){
				numCns.add((String)in.readObject());
			}
		}else{
			numCns = new ArrayList<String>();
		}
		
		size = in.readInt();
		// sortedCns is not persisted, so when this count is zero getPreparedCols on the restored
		// object yields null.
		if(size>0){
			preparedCols = new ArrayList<String>(size);
			for(int i=1; i<=size; i++){
				preparedCols.add((String)in.readObject());
			}
		}else{
			preparedCols = null;
		}
		
		size = in.readInt();
		if(size>0){
			delCns = new ArrayList<String>(size);
			for(int i=1; i<=size; i++){
				delCns.add((String)in.readObject());
			}
		}else{
			delCns = new ArrayList<String>();
		}
		
		size = in.readInt();
		if(size>0){
			imputeTypes = new ArrayList<Byte>(size);
			for(int i=1; i<=size; i++)
				imputeTypes.add(in.readByte());
		}else{
			imputeTypes = new ArrayList<Byte>();
		}

		size = in.readInt();
		if(size>0){
			iniCns = new ArrayList<String>(size);
			for(int i=1; i<=size; i++){
				iniCns.add((String)in.readObject());
			}
		}else{
			iniCns = new ArrayList<String>();
		}
		
		if(ver>1){
			size = in.readInt();
			if(size>0){
				imputeCns = new ArrayList<String>(size);
				for(int i=1; i<=size; i++){
					imputeCns.add((String)in.readObject());
				}
			}else{
				imputeCns = new ArrayList<String>();
			}
		}
		
		if(ver>2){
			this.ignStrAssociation = in.readBoolean();
			size = in.readInt();
			if(size>0){
				ignStrAssCns = new ArrayList<String>(size);
				for(int i=1; i<=size; i++){
					ignStrAssCns.add((String)in.readObject());
				}
			}else{
				ignStrAssCns = new ArrayList<String>();
			}
		}
		// targetSkewConvert is written before recLength, so the version-5 check comes before the
		// version-4 read to match the stream order.
		if(ver>4){
			this.targetSkewConvert = in.readBoolean();
		}
		if(ver>3){
			recLength = in.readInt();
		}
	}
	
	/**
	 * Copies references rather than contents, so the copy shares every list and record with this
	 * instance. Tables, tvs, thresholds, impV and tempPath are not carried over and keep their
	 * defaults.
	 */
	public PrepRecord deepClone(){
		PrepRecord pr = new PrepRecord();
		
		pr.targetType = this.targetType;
		pr.vrs = this.vrs;
		pr.miCns = this.miCns;
		pr.dateLocs = this.dateLocs;
		pr.biCns = this.biCns;
		pr.binaryCns = this.binaryCns;
		pr.numCns = this.numCns;
		pr.preparedCols = this.preparedCols;
		pr.delCns = this.delCns;
		pr.imputeTypes = this.imputeTypes;
		pr.iniCns = this.iniCns;
		pr.imputeCns = this.imputeCns;
		pr.ignStrAssociation = this.ignStrAssociation;
		pr.ignStrAssCns = this.ignStrAssCns;
		pr.recLength = this.recLength;
		pr.targetSkewConvert = this.targetSkewConvert;
		pr.sortedCns = this.sortedCns;
		
		return pr;
	}
}
