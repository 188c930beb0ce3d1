/*
 * Maps importance scores of derived model columns back to the source columns they came from.
 * Importance tables hold the name in field 0 and a numeric importance in field 1. impv and impvMul
 * use the derived-to-source pairs recorded with addCol in the ImpV that a PrepRecord holds: they
 * sum the scores per source and scale them down when the largest exceeds 1. impv2 and
 * getSrcColName instead walk the PrepRecord's VarRec list and look up related names such as "MI_"
 * plus the source name. impv(DataStruct, Table) recovers source names by stripping name prefixes.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.function.prec.SCRec;
import com.renrorex.datamine.function.prec.VarInfo;
import com.renrorex.datamine.function.prec.VarRec;
import com.renrorex.datamine.function.prec.VarSrcInfo;

import java.util.ArrayList;

/**
 * ImpV(impV)
 * Maps importance of derived columns back to their source columns.
 *
 */
public class ImpV {
	// derived column names and the source column each one comes from
	protected ArrayList<String> initCns = new ArrayList<String>(4); 
	/**
	 * Parallel to initCns: the derived name at index i comes from the source name at the same
	 * index.
	 */
	protected ArrayList<String> resCns = new ArrayList<String>(4); 
	/**
	 * Running maximum kept on the instance, so a repeated impv call on the same ImpV starts from
	 * the previous maximum.
	 */
	private double maxImp;
	
	protected ImpV(){}
	protected void addCol(String cn, String srcCn){
		resCns.add(cn);
		initCns.add(srcCn);
	}
	
	/**
	 * Combines, for each variable except the last (the label), the importances of the columns
	 * derived from it, then divides every total by the largest. Example for type 1 with MI: with
	 * an MI score of 0.2, a derived score of 0.3 over 3 names and an own score of 0.4, the total
	 * is 0.5*0.2 + 0.5*0.3/3 + 0.4 = 0.55.
	 */
	public static Table impv2(Table Imps, PrepRecord P){
		ArrayList<VarRec> vrs = P.getVRs();
		int size = vrs.size()-1; // label is not analyzed 

		ArrayList<String> impCns = new ArrayList<String>();
		ArrayList<Double> imp    = new ArrayList<Double>();
		
		double maxImp = 0.0f;
		for(int i=0; i<size; i++) {
			VarRec vr = vrs.get(i);
			VarSrcInfo vi = (VarSrcInfo)vr.getVi();
			if(vi==null)
				continue;
			
			double mvpImp = 0.0f;
			double miImp = 0.0f;
			double importance = 0.0f;
			VarInfo mvpVi = null;
			int mvpSize  = 0;
			byte type = vi.getType();
			double vImp = getImportance(Imps, vi.getName());
			// A missing name counts as 0, because getImportance returns 0 for it.
			if(type == 11 || type == 12 || type == 1) {
				if(vi.hasMI()) {
					miImp = getImportance(Imps, "MI_"+vi.getSrcName());
					mvpVi = vi.getMvpDerived();
					mvpSize = vi.getMvpVarNames().size();
					mvpImp = getImportance(Imps, mvpVi.getName());
					importance = 0.5f*miImp + 0.5f * mvpImp/mvpSize+vImp;
				} else {
					importance = vImp;
				}
				
			} else if(type == 2) {
				if(vi.hasMI()) {
					miImp = getImportance(Imps, "MI_"+vi.getSrcName());
					mvpVi = vi.getMvpDerived();
					mvpSize = vi.getMvpVarNames().size();
					mvpImp = getImportance(Imps, mvpVi.getName());
					importance = miImp;
				}
			} else if(type == 3) {
				// A smoothed variable sums its smoothing columns (or its own score when there are
				// none), plus its SCRec-prefixed column when present, plus the MI and derived
				// shares.
				if(vi.ifSmooth()) {
					ArrayList<VarInfo> smVis = vi.getSmCols();
					if(smVis==null) { 
						importance += vImp;
					} else {
						for(VarInfo smVi: smVis) {
							double smImp = getImportance(Imps, smVi.getName());
							importance += smImp; // may >1 
						}
					}
					
					SCRec scRec = vr.getSCRec();
					if(scRec!= null) {
						String cn = scRec.getPrefix() + vi.getName();
						vImp = getImportance(Imps, cn);
						importance += vImp; 
					}
					
					miImp = getImportance(Imps, "MI_"+vi.getSrcName());
					mvpVi = vi.getMvpDerived();
					mvpSize = vi.getMvpVarNames().size();
					mvpImp = getImportance(Imps, mvpVi.getName());
					importance = 0.5f*miImp + 0.5f * mvpImp/mvpSize + importance;
					
				} else {
					miImp = getImportance(Imps, "MI_"+vi.getSrcName());
					mvpVi = vi.getMvpDerived();
					mvpSize = vi.getMvpVarNames().size();
					mvpImp = getImportance(Imps, mvpVi.getName());
					importance = 0.5f*miImp + 0.5f * mvpImp/mvpSize;// importance
					
					ArrayList<VarInfo> biVis = vi.getBiCols();
					if(biVis==null)
						importance += vImp;
					else {
						for(VarInfo biVi: biVis) {
							double biImp = getImportance(Imps, biVi.getName());
							importance += biImp; // may >1 
						}
					}
				}
			} else if(type == 13) {
				miImp = getImportance(Imps, "MI_"+vi.getSrcName());
				mvpVi = vi.getMvpDerived();
				mvpSize = vi.getMvpVarNames().size();
				mvpImp = getImportance(Imps, mvpVi.getName());
				importance = 0.5f*miImp + 0.5f * mvpImp/mvpSize;
				
				ArrayList<VarSrcInfo> dcVis = vi.getDateCols();
				if(dcVis==null)
					importance += vImp;
				else {
					for(VarSrcInfo dcVi: dcVis) {
						double dcImp = getImportance(Imps, dcVi.getName());
						importance += dcImp;
					}
				}
			}
			
			if(importance>maxImp){
				maxImp = importance;
			}
			// Types not handled above are still listed, with importance 0.
			impCns.add(vi.getSrcName());
			imp.add(importance);
		}
		
		
		int iSize = impCns.size();
		// Normalises so that the largest total becomes 1; for example, totals 0.55 and 0.11 become
		// 1.0 and 0.2.
		for(int i=0; i<iSize; ++i) {
			double d = imp.get(i);
			imp.set(i, d/maxImp);
		}
		
		Table R = Imps.create();
		int iSize1 = impCns.size();
		for(int i=0; i<iSize1; ++i){
			Object []values = new Object[]{impCns.get(i), imp.get(i)};
			R.insert(0, values);
		}
		
		return R;
	}
	
	/**
	 * Returns the source name of each variable (except the label) when its own name, or one of its
	 * related names, appears in impCols. Type 1 goes through the smoothing branch here, unlike in
	 * impv2.
	 */
	public static Sequence getSrcColName(Sequence impCols, PrepRecord P){
		ArrayList<VarRec> vrs = P.getVRs();
		int size = vrs.size()-1; // label is not analyzed 

		Sequence result = new Sequence();
		for(int i=0; i<size; i++) {
			VarRec vr = vrs.get(i);
			VarSrcInfo vi = (VarSrcInfo)vr.getVi();
			if(vi==null)
				continue;
			
			byte type = vi.getType();
			boolean ifImp = containsCol(impCols, vi.getName());
			
			if(ifImp){
				result.add(vi.getSrcName());
			}else {
				if(type == 11 || type == 12 || type == 2) {
					if(vi.hasMI()) {
						ifImp = containsCol(impCols, "MI_"+vi.getSrcName());
					}
				} else if(type == 3 || type == 1) {
					// For a smoothed variable, a match on the SCRec-prefixed name (used when there
					// are no smoothing columns) or on any smoothing column adds the source and
					// skips to the next variable, so it is not added twice.
					if(vi.ifSmooth()) {
						ArrayList<VarInfo> smVis = vi.getSmCols();
						if(smVis==null) { 
							SCRec scRec = vr.getSCRec();
							if(scRec!= null) {
								String cn = scRec.getPrefix() + vi.getName();
								ifImp = containsCol(impCols, cn);
							}
						} else {
							for(VarInfo smVi: smVis) {
								ifImp = containsCol(impCols, smVi.getName());
								if(ifImp){
									break;
								}
							}
						}
						
						if(ifImp){
							result.add(vi.getSrcName());
							continue;
						}
						// Falls back to the MI column; a match is added after the branches.
						ifImp = containsCol(impCols, "MI_"+vi.getSrcName());// importance
						
					} else {
						// Checks the MI column first and then any BI column, stopping at the first
						// match.
						ifImp = containsCol(impCols, "MI_"+vi.getSrcName());// importance
						if(!ifImp) {
							ArrayList<VarInfo> biVis = vi.getBiCols();
							if(biVis!=null) {
								for(VarInfo biVi: biVis) {
									ifImp = containsCol(impCols, biVi.getName());
									if(ifImp){
										break;
									}
								}
							}
						}
					}
				} else if(type == 13) {
					ifImp = containsCol(impCols, "MI_"+vi.getSrcName());
					if(!ifImp) {
						ArrayList<VarSrcInfo> dcVis = vi.getDateCols();
						if(dcVis!=null) {
							for(VarSrcInfo dcVi: dcVis) {
								ifImp = containsCol(impCols, dcVi.getName());
								if(ifImp){
									break;
								}
							}
						}
					}
				}
				if(ifImp) {
					result.add(vi.getSrcName());
				}
			}
		}
		
		return result;
	}

	/**
	 * Scans the sequence, which is 1-based, comparing the toString of each member; a null name or
	 * a null sequence gives false.
	 */
	private static boolean containsCol(Sequence cns, String cn) {
		if(cn==null)
			return false;
		
		int size = cns==null?0:cns.length();
		for(int i=1; i<=size; ++i) {
			String impcn = cns.get(i).toString();
			if(cn.equals(impcn))
				return true;
		}
		return false;
	}
	
	/**
	 * Linear scan that returns the score of the first record whose name is cn and whose importance
	 * is a Number. A name that is absent, null or only paired with a non-number gives 0.
	 */
	private static double getImportance(Table t, String cn) {
		double imp = 0.0f;
		if(cn==null)
			return imp;
		int size = t==null?0:t.length();
		for(int i=1; i<=size; ++i){
			BaseRecord r = t.getRecord(i);
			String vn = (String)r.getFieldValue(0);
			if(cn.equals(vn)){
				Object impRec = r.getFieldValue(1);
				if(impRec instanceof Number){
					return ((Number)impRec).doubleValue();
				}
			}
		}
		
		return 0.0f;
	}
	
	/**
	 * Returns null when no derived column was recorded. Rows whose name was not recorded are
	 * dropped, and the rest are summed per source. Example: A1 0.6 and A2 0.7 from A, and B1 0.3
	 * from B, give A 1.3 and B 0.3; the maximum of 1.3 then scales these to 1.0 and about 0.23.
	 */
	public static Table impv(Table iT, PrepRecord P){
		ImpV iv = P.getImpV();
		if(iv.resCns==null || iv.resCns.size()<1)
			return null;
		
		int size = iT.length();
		ArrayList<String> impCns = new ArrayList<String>();
		ArrayList<Double> imp    = new ArrayList<Double>();
		
		for(int r=1; r<=size; ++r) {
			BaseRecord rec = iT.getRecord(r);
			Object v = rec.getFieldValue(0);
			if(v instanceof String) {
				String cn = (String)v;
				// indexOf takes the first pair recorded for a derived name.
				int loc = iv.resCns.indexOf(cn);
				if(loc>=0) {
					String initCn = iv.initCns.get(loc);
					Object impRec = rec.getFieldValue(1);
					double thisImp = 0.0f;
					if(impRec instanceof Number){
						thisImp = ((Number)impRec).doubleValue();
					}
					
					int ri = impCns.indexOf(initCn);
					if(ri<0){
						impCns.add(initCn);
						imp.add(thisImp);
					} else {
						double impO = imp.get(ri);
						thisImp += impO;
						imp.set(ri, thisImp);
					}
					
					if(thisImp>iv.maxImp){
						iv.maxImp = thisImp;
					}
				}
			}
		}
		
		// Scales only when a total exceeds 1, so totals of 1 or less are kept as they are.
		if(iv.maxImp>1)
		{
			int iSize = impCns.size();
			for(int i=0; i<iSize; ++i) {
				double d = imp.get(i);
				imp.set(i, d/iv.maxImp);
			}
		}
		
		Table R = iT.create();
		int iSize = impCns.size();
		for(int i=0; i<iSize; ++i){
			Object []values = new Object[]{impCns.get(i), imp.get(i)};
			R.insert(0, values);
		}
		
		return R;
	}
	
	/**
	 * Like impv, but sums by source name across all models together. It returns null as soon as
	 * any PrepRecord has no pairs recorded. iTs needs at least one table for each PrepRecord, and
	 * iTs[0] is always used to create the result.
	 */
	public static Table impvMul(Table[] iTs, PrepRecord[] Ps){
		int iSize = Ps==null?0:Ps.length;
		ArrayList<String> impCns = new ArrayList<String>();
		ArrayList<Double> imp    = new ArrayList<Double>();
		double maxMul = 0;
		for(int i=0; i<iSize; ++i){
			ImpV iv = Ps[i].getImpV();
			if(iv.resCns==null || iv.resCns.size()<1)
				return null;
			
			int size = iTs[i].length();
			for(int r=1; r<=size; ++r) {
				BaseRecord rec = iTs[i].getRecord(r);
				Object v = rec.getFieldValue(0);
				if(v instanceof String) {
					String cn = (String)v;
					int loc = iv.resCns.indexOf(cn);
					if(loc>=0) {
						String initCn = iv.initCns.get(loc);
						Object impRec = rec.getFieldValue(1);
						double thisImp = 0.0f;
						if(impRec instanceof Number){
							thisImp = ((Number)impRec).doubleValue();
						}
						
						int ri = impCns.indexOf(initCn);
						if(ri<0){
							impCns.add(initCn);
							imp.add(thisImp);
						} else {
							double impO = imp.get(ri);
							thisImp += impO;
							imp.set(ri, thisImp);
						}
						
						// A local maximum over all models, so ImpV.maxImp is not touched.
						if(thisImp>maxMul)
							maxMul = thisImp;
					}
				}
			}// end of r
		}// end of iSize
		
		iSize = impCns.size();
		Table R = iTs[0].create();
		for(int i=0; i<iSize; ++i){
			double d = imp.get(i);
			if(maxMul>1.0)
				d /= maxMul;
			Object []values = new Object[]{impCns.get(i), d};
			R.insert(0, values);
		}
		return R;
	}	
	
	/**
	 * Keeps each row whose stripped name is a field of ds and copies its importance unchanged.
	 * Nothing is summed, so a source with several derived columns appears once per row.
	 */
	public static Table impv(DataStruct ds, Table iT){
		if(ds == null) return null;
		
		int size = iT.length();
		Table R = iT.create();
		for(int r=1; r<=size; ++r) {
			BaseRecord rec = iT.getRecord(r);
			Object v = rec.getFieldValue(0);
			if(v instanceof String) {
				String cn = toSrcName((String)v);
				int loc = ds.getFieldIndex(cn);
				if(loc>=0) {
					Object []values = new Object[]{cn, rec.getFieldValue(1)};
					R.insert(0, values);
				}
			}
		}
		
		return R;
	}
	/**
	 * Examples: "BI_Age_3" gives "Age" (cut at the last underscore, so at least one must follow
	 * the prefix), "Rank_Smooth_Age" gives "Age", and "Pow_2_Age" gives "Age", because a digit
	 * after the first cut triggers a second cut. Names without a known prefix are returned as they
	 * are.
	 */
	private static String toSrcName(String cn) {
		if(cn==null ){
			return cn; 
		}else if(cn.startsWith("BI_")) {
			String rmvBi = cn.substring(3);
			int last = rmvBi.lastIndexOf("_");
			return rmvBi.substring(0, last);
		}else if(cn.startsWith("MI_")) {
			return cn.substring(3);
		}else if(cn.startsWith("Rank_")) {
			return stripSmooth(cn.substring(5));
		}else if(cn.startsWith("Ln_")) {
			return stripSmooth(cn.substring(3));
		}else if(cn.startsWith("Log_")) {
			return stripSmooth(cn.substring(4));
		}else if(cn.startsWith("Pow")) {
			
			int f1 = cn.indexOf("_");
			if(f1>=0) {
				cn = cn.substring(f1+1);
			}
			if(Character.isDigit(cn.charAt(0))) {
				f1 = cn.indexOf("_");
				if(f1>=0) {
					cn = cn.substring(f1+1);
				}
			}
			
			return stripSmooth(cn);
		}else {
			return cn;
		}
	}
	/**
	 * Removes one leading "Smooth_", if present.
	 */
	private static String stripSmooth(String cn) {
		if(cn==null) {
			return cn;
		} else if(cn.startsWith("Smooth_")) {
			return cn.substring(7);
		} else {
			return cn;
		}
	}
}
