package com.renrorex.datamine.function;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.comparator.BaseComparator;
import com.quatafen.util.Variant;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMTable;
import com.renrorex.datamine.function.prec.DiMvpRec;
import com.renrorex.datamine.function.prec.NumStatis;
import com.renrorex.datamine.function.prec.SCRec;
import com.renrorex.datamine.function.prec.VarInfo;
import com.renrorex.datamine.function.prec.VarRec;
import com.renrorex.datamine.function.prec.VarSrcInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TreeMap;

/**
 * Prepares one source column for model building and replays that preparation at prediction.
 * <p>
 * Training (prepare, or prepare1 and prepare2 around the imputation) reads column ci of the source
 * file, counting from 1, and records in a VarRec what it did; prediction (reprepare, or reprepare1
 * and reprepare2) reads column ci counting from 0 (-1: the column is missing and reads as nulls)
 * and repeats it from the VarRec only. The derived columns are MI_x (missing indicator), BI_x_v
 * (indicator of category v), Smooth_x[_c] (category smoothed with the target, one per target class
 * c of a categorical target), [Ln_|Pow_p_]x (numbers, skew corrected, then through Sert),
 * Year_x/Month_x/Day_x/Week_x/Hour_x (date parts); the ID column's processor derives DI_a_b (days
 * between the date columns a and b) and MVP (number of missing indicators set in a row).
 * <p>
 * What prediction needs is kept in the prec classes: the fill value, the kept categories and the
 * skew conversion of a column in its VarSrcInfo and SCRec; the category each BI_ column indicates
 * in the keepValues of its VarSrcInfo (in getBiCols); the smoothed value of each category in the
 * keepValues of the Smooth_ column's VarSrcInfo (in getSmCols), in the order of the categories in
 * the column's keepValues; the fill value of each date part and interval in its VarSrcInfo (in
 * getDateCols). A column sent to the imputation has VarRec.ifImpute, an unused one VarRec.ifDel.
 * <p>
 * One processor serves one thread; the PrepRecord is shared, so its unsynchronized writers are
 * called under its lock.
 */
public class ColProcessor {
	private static final String MI = "MI_";
	private static final String BI = "BI_";
	private static final String SMOOTH = "Smooth_";
	private static final String INTERVAL = "DI_";
	private static final String MVP = "MVP";
	private static final String AUTO_IMPUTE = "$YM_Auto_Impute$";
	// more categories than this are smoothed instead of getting BI_ columns
	private static final int BI_MAX = 10;
	// numbers more skewed than this are converted
	private static final double SKEW_LIMIT = 1.0;
	private static final double DAY = 86400000.0;
	private static final String[] DATE_PARTS = { "Year_", "Month_", "Day_", "Week_", "Hour_" };
	private static final int[] DATE_FIELDS = { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
			Calendar.DAY_OF_WEEK, Calendar.HOUR_OF_DAY };

	// how a column is handled
	private static final int K_OTHER = 0;
	private static final int K_NUM = 1;
	private static final int K_BIN = 2;
	private static final int K_CAT = 3;
	private static final int K_DATE = 4;

	private int ci;
	private String cn;
	private byte type;

	protected ColProcessor(int ci, String cn, byte type) {
		set(ci, cn, type);
	}

	/**
	 * Points the processor at another column (MulThread reuses one per worker).
	 */
	protected void set(int ci, String cn, byte type) {
		this.ci = ci;
		this.cn = cn;
		this.type = type;
	}

	/////////////////////////////// training ///////////////////////////////

	/**
	 * Prepares the column in one pass, missing values filled.
	 */
	protected VarRec prepare(PrepRecord P) throws Exception {
		return prepare(P, false);
	}

	/**
	 * First pass of the preparation with imputation: numbers go to the impute table with their
	 * missing values and wait for prepare2; the other columns are prepared at once.
	 */
	protected VarRec prepare1(PrepRecord P) throws Exception {
		return prepare(P, true);
	}

	/**
	 * Second pass: a column that went to the imputation is completed with the imputed values.
	 */
	protected void prepare2(PrepRecord P, VarRec vr) throws Exception {
		if (vr == null || !vr.ifImpute()) {
			return;
		}
		VarSrcInfo vsi = (VarSrcInfo) vr.getVi();
		Sequence vals = numbers(P.getSrcTable().getCol(ci));
		fillFrom(vals, P.getImputeTable().getCol(vsi.getSrcName()));
		fillNulls(vals, vsi.getMedian());
		fitNumber(P, vals, vr, vsi);
		addNumber(P, vals, vsi);
	}

	private VarRec prepare(PrepRecord P, boolean impute) throws Exception {
		VarSrcInfo vsi = new VarSrcInfo(cn, type);
		int kind = kind(type);
		Sequence raw = P.getSrcTable().getCol(ci);
		Sequence vals = kind == K_NUM ? numbers(raw) : (kind == K_DATE ? dates(raw) : values(raw));
		int n = vals.length();
		int nulls = countNulls(vals);
		double missRate = n == 0 ? 0.0 : (double) nulls / n;
		vsi.setMissingRate(missRate);
		if (kind == K_OTHER) {
			return new VarRec(false, true, vsi);
		}

		Sequence distinct = distinct(vals);
		int card = distinct.length();
		if (kind == K_BIN && card > 2) {
			kind = K_CAT;
		}
		if (kind == K_BIN || kind == K_CAT) {
			vsi.setCategory(card);
		}
		byte status = 0;
		if (missRate > P.getMaxMi()) {
			status = 2;
		} else if (type == 2 || card <= 1) {
			status = 3;
		} else if (kind == K_CAT && card > P.getMaxEnum()) {
			status = 11;
		} else if (kind == K_CAT && card > P.getM() && card >= n - nulls - P.getM()) {
			// nearly every value differs: an identifier
			status = 1;
		}
		vsi.setStatus(status);
		if (status != 2 && nulls < n && missRate >= Clcv.MISSING_MIN) {
			Sequence mi = missing(vals);
			boolean added;
			synchronized (P) {
				added = P.addMICol(MI + cn, mi, ci, cn);
			}
			vsi.setMI(added);
		}
		if (status != 0) {
			return new VarRec(false, true, vsi);
		}

		if (kind == K_NUM) {
			Number median = median(vals, type == 12);
			vsi.setMedian(median);
			if (impute) {
				if (nulls > 0) {
					vsi.setFillMissing(AUTO_IMPUTE);
				}
				synchronized (P) {
					P.addImputeCol(cn, copy(vals), type);
				}
				return new VarRec(true, false, vsi);
			}
			if (nulls > 0) {
				vsi.setFillMissing(median);
			}
			fillNulls(vals, median);
			VarRec vr = new VarRec(false, false, vsi);
			fitNumber(P, vals, vr, vsi);
			addNumber(P, vals, vsi);
			return vr;
		} else if (kind == K_BIN) {
			return fitBinary(P, vals, vsi, distinct);
		} else if (kind == K_CAT) {
			return fitCategory(P, vals, missRate, vsi);
		} else {
			return fitDate(P, vals, vsi);
		}
	}

	/**
	 * Chooses the skew conversion of the filled numbers, then converts them in place as
	 * prediction will (applyNumber).
	 */
	private void fitNumber(PrepRecord P, Sequence vals, VarRec vr, VarSrcInfo vsi) {
		double skew0 = Skew.skew(vals);
		vsi.setSkewness0(skew0);
		double min = new NumStatis(vals).getMin();
		SCRec sc = new SCRec();
		Sequence conv = null;
		if (!Double.isNaN(skew0) && Math.abs(skew0) > SKEW_LIMIT) {
			double p;
			if (skew0 < 0) {
				p = 2.0;
			} else if (P.isAdvanced()) {
				p = searchPower(vals, min);
			} else {
				// the logarithm ln(1+x) needs x > -1, otherwise the root of the shifted values
				p = min > -1.0 ? 0.0 : 0.5;
			}
			conv = copy(vals);
			Pts.ptsSeq(conv, min, p, false);
			double skew1 = Skew.skew(conv);
			if (!Double.isNaN(skew1) && Math.abs(skew1) < Math.abs(skew0)) {
				sc.setMode((byte) (p == 0.0 ? 4 : (p == 2.0 ? 3 : 2)));
				sc.setP(p);
				sc.setPrefix(conv);
				vsi.setSkewness1(skew1);
			} else {
				conv = null;
			}
		}
		sc.setNumStatis(conv == null ? new NumStatis(vals) : new NumStatis(conv, min));
		vsi.setSkewMode(sc.getMode());
		vsi.setName(sc.getPrefix() + cn);
		vr.setSCRec(sc);
		applyNumber(vals, sc, vsi);
	}

	/**
	 * The power in (0, 1] of the shifted values whose skew is nearest 0 (bisection).
	 */
	private static double searchPower(Sequence vals, double min) {
		double low = 0.05;
		double high = 1.0;
		if (powerSkew(vals, min, low) > 0) {
			return low;
		}
		for (int i = 0; i < 30; i++) {
			double p = (low + high) / 2;
			if (powerSkew(vals, min, p) > 0) {
				high = p;
			} else {
				low = p;
			}
		}
		return Math.round((low + high) / 2 * 10000) / 10000.0;
	}

	private static double powerSkew(Sequence vals, double min, double p) {
		Sequence conv = copy(vals);
		Pts.ptsSeq(conv, min, p, false);
		return Skew.skew(conv);
	}

	/**
	 * Two values: the column becomes the indicator of the larger one.
	 */
	private VarRec fitBinary(PrepRecord P, Sequence vals, VarSrcInfo vsi, Sequence distinct) throws Exception {
		if (countNulls(vals) > 0) {
			vsi.setFillMissing(byFrequency(vals).get(1));
		}
		vsi.setKeepValues(distinct);
		Sequence ind = binary(vals, vsi);
		synchronized (P) {
			P.addCol(cn, ind, ResultCol.CL_BI, ci, (byte) 0, cn);
		}
		P.addBinary(cn);
		return new VarRec(false, false, vsi);
	}

	/**
	 * Rare values and missing values are merged (Clcv), then each category gets a BI_ column or,
	 * with more than BI_MAX of them, the column is smoothed with the target.
	 */
	private VarRec fitCategory(PrepRecord P, Sequence vals, double missRate, VarSrcInfo vsi) throws Exception {
		Sequence coded = copy(vals);
		Sequence rec = Clcv.clcv(coded, missRate);
		if (rec == null) {
			vsi.setStatus((byte) (distinct(coded).length() <= 1 ? 3 : 11));
			return new VarRec(false, true, vsi);
		}
		int n = vals.length();
		for (int i = 1; i <= n; i++) {
			if (vals.get(i) == null) {
				vsi.setFillMissing(coded.get(i));
				break;
			}
		}
		// the categories, most frequent first, but led by the one that takes values not seen in
		// training: the one rare values were merged into when there is one
		Sequence cats = byFrequency(coded);
		Object setting = ((Sequence) rec.get(2)).get(1);
		int s = cats.firstIndexOf(setting);
		if (s > 1) {
			Sequence lead = new Sequence(cats.length());
			lead.add(cats.get(s));
			cats.delete(s);
			lead.addAll(cats);
			cats = lead;
		}
		int size = cats.length();
		if (size <= BI_MAX) {
			vsi.setKeepValues((Sequence) rec.get(3));
			ArrayList<VarInfo> bis = new ArrayList<VarInfo>(size);
			for (int k = 1; k <= size; k++) {
				VarSrcInfo bi = new VarSrcInfo(BI + cn + "_" + cats.get(k), (byte) 1);
				Sequence v = new Sequence(1);
				v.add(cats.get(k));
				bi.setKeepValues(v);
				bis.add(bi);
			}
			vsi.setBiCols(bis);
			writeCategory(P, vals, vsi, true);
			return new VarRec(false, false, vsi);
		}

		// smoothing: (sum of the target over the category + sf * overall mean) / (count + sf), per
		// class of a categorical target
		vsi.setKeepValues(cats);
		Sequence tvs = P.getTvs();
		boolean perClass = P.getTargetType() == 3;
		Sequence classes = perClass ? distinct(tvs) : null;
		int ccount = perClass ? maxCode(classes) + 1 : 1;
		double sf = P.getSf();
		double[] count = new double[size];
		double[][] sum = new double[ccount][size];
		double[] total = new double[ccount];
		double rows = 0;
		TreeMap<Object, Integer> index = index(cats);
		for (int i = 1; i <= n; i++) {
			Object t = tvs.get(i);
			if (!(t instanceof Number)) {
				continue;
			}
			Integer pos = index.get(coded.get(i));
			if (pos == null) {
				continue;
			}
			int k = pos.intValue();
			count[k]++;
			rows++;
			if (perClass) {
				int c = ((Number) t).intValue();
				if (c >= 0 && c < ccount) {
					sum[c][k]++;
					total[c]++;
				}
			} else {
				sum[0][k] += ((Number) t).doubleValue();
				total[0] += ((Number) t).doubleValue();
			}
		}
		ArrayList<VarInfo> sms = new ArrayList<VarInfo>(ccount);
		for (int c = 0; c < ccount; c++) {
			if (perClass && classes.firstIndexOf(Integer.valueOf(c)) < 1) {
				sms.add(null);
				continue;
			}
			double prior = rows == 0 ? 0.0 : total[c] / rows;
			Sequence smoothed = new Sequence(size);
			for (int k = 0; k < size; k++) {
				smoothed.add(Double.valueOf((sum[c][k] + sf * prior) / (count[k] + sf)));
			}
			VarSrcInfo sm = new VarSrcInfo(SMOOTH + cn + (perClass ? "_" + c : ""), (byte) 11);
			sm.setKeepValues(smoothed);
			sm.setAverage(prior);
			sms.add(sm);
		}
		vsi.setSmooth(true);
		vsi.setSmCols(sms);
		vsi.setName(perClass ? SMOOTH + cn : sms.get(0).getName());
		writeCategory(P, vals, vsi, true);
		return new VarRec(false, false, vsi);
	}

	/**
	 * The date becomes its parts that vary (year, month, day, weekday, hour); the column is
	 * recorded for the intervals that the ID column derives.
	 */
	private VarRec fitDate(PrepRecord P, Sequence vals, VarSrcInfo vsi) throws Exception {
		Calendar cal = Calendar.getInstance();
		long min = Long.MAX_VALUE, max = Long.MIN_VALUE;
		int n = vals.length();
		for (int i = 1; i <= n; i++) {
			Object o = vals.get(i);
			if (o != null) {
				min = Math.min(min, ((Long) o).longValue());
				max = Math.max(max, ((Long) o).longValue());
			}
		}
		vsi.setMinDate(new Date(min));
		vsi.setMaxDate(new Date(max));
		ArrayList<VarSrcInfo> parts = new ArrayList<VarSrcInfo>();
		for (int k = 0; k < DATE_PARTS.length; k++) {
			Sequence seq = datePart(vals, k, cal);
			if (distinct(seq).length() < 2) {
				continue;
			}
			VarSrcInfo part = new VarSrcInfo(DATE_PARTS[k] + cn, (byte) 12);
			Number median = median(seq, true);
			part.setMedian(median);
			part.setFillMissing(median);
			parts.add(part);
		}
		vsi.setDateCols(parts);
		P.addDate(Integer.valueOf(P.getIniCns().indexOf(cn)));
		writeDate(P, vals, vsi, true);
		return new VarRec(false, false, vsi);
	}

	private void addNumber(PrepRecord P, Sequence vals, VarSrcInfo vsi) throws Exception {
		synchronized (P) {
			P.addCol(vsi.getName(), vals, ResultCol.CL_NORMAL, ci, (byte) 0, vsi.getSrcName());
		}
		P.addNum(vsi.getName());
	}

	/////////////////////////////// prediction ///////////////////////////////

	/**
	 * Replays the preparation of the column in one pass.
	 */
	protected void reprepare(PrepRecord P, VarRec vr) throws Exception {
		replay(P, vr, 0);
	}

	/**
	 * First pass with imputation: a column imputed in training goes to the impute table.
	 */
	protected void reprepare1(PrepRecord P, VarRec vr) throws Exception {
		replay(P, vr, 1);
	}

	/**
	 * Second pass: the imputed columns are completed.
	 */
	protected void reprepare2(PrepRecord P, VarRec vr) throws Exception {
		replay(P, vr, 2);
	}

	private void replay(PrepRecord P, VarRec vr, int pass) throws Exception {
		if (vr == null || !(vr.getVi() instanceof VarSrcInfo)) {
			return;
		}
		VarSrcInfo vsi = (VarSrcInfo) vr.getVi();
		boolean imputed = vr.ifImpute();
		if (pass == 2 && !imputed) {
			return;
		}
		int kind = replayKind(vr, vsi);
		Sequence raw = predictCol(P);
		Sequence vals = kind == K_NUM ? numbers(raw) : (kind == K_DATE ? dates(raw) : values(raw));
		if (pass != 2 && vsi.hasMI()) {
			P.addCol2(MI + vsi.getSrcName(), missing(vals));
		}
		if (vr.ifDel()) {
			return;
		}
		if (kind == K_NUM) {
			if (imputed && pass == 1) {
				P.addImputeCol2(vsi.getSrcName(), copy(vals));
				return;
			}
			if (imputed && pass == 2) {
				fillFrom(vals, imputeCol(P, vsi.getSrcName()));
			}
			Object fill = vsi.getFillMissing();
			fillNulls(vals, fill instanceof Number ? (Number) fill : vsi.getMedian());
			applyNumber(vals, vr.getSCRec(), null);
			P.addCol2(vsi.getName(), vals);
		} else if (kind == K_BIN) {
			P.addCol2(vsi.getName(), binary(vals, vsi));
		} else if (kind == K_CAT) {
			writeCategory(P, vals, vsi, false);
		} else if (kind == K_DATE) {
			writeDate(P, vals, vsi, false);
		}
	}

	private static int replayKind(VarRec vr, VarSrcInfo vsi) {
		if (vr.getSCRec() != null) {
			return K_NUM;
		}
		if (vsi.getBiCols() != null || vsi.ifSmooth()) {
			return K_CAT;
		}
		int kind = kind(vsi.getType());
		return kind == K_CAT ? K_OTHER : kind;
	}

	/**
	 * Numbers unrestored for display: a source column's values converted as its prepared column
	 * (skew conversion and Sert), missing values left missing; values of columns that are not
	 * prepared numbers are left as they are.
	 */
	public static void transValues(Sequence vals, PrepRecord P, String srcName) {
		ArrayList<VarRec> vrs = P.getVRs();
		int size = vrs == null ? 0 : vrs.size() - 1;
		for (int i = 0; i < size; i++) {
			VarRec vr = vrs.get(i);
			if (vr != null && vr.getSCRec() != null && vr.getVi() instanceof VarSrcInfo
					&& ((VarSrcInfo) vr.getVi()).getSrcName().equals(srcName)) {
				Sequence nums = numbers(vals);
				SCRec sc = vr.getSCRec();
				NumStatis ns = sc.getNumStatis();
				if (sc.getMode() == 2 || sc.getMode() == 3 || sc.getMode() == 4) {
					Pts.ptsSeq(nums, ns.getMin(), sc.getP(), false);
				}
				Sert.sert(nums, vals, ns.getAvg(), ns.getSd(nums), null);
				return;
			}
		}
	}

	/////////////////////////////// ID column: date intervals and missing-value pattern ///////////////////////////////

	protected void deriveInterval(PrepRecord P, DiMvpRec dmr) throws Exception {
		intervals(P, dmr, 0);
	}

	/**
	 * Intervals with missing values go to the impute table.
	 */
	protected void deriveInterval1(PrepRecord P, DiMvpRec dmr) throws Exception {
		intervals(P, dmr, 1);
	}

	protected void deriveInterval2(DiMvpRec dmr, PrepRecord P) throws Exception {
		intervals(P, dmr, 2);
	}

	private void intervals(PrepRecord P, DiMvpRec dmr, int pass) throws Exception {
		VarSrcInfo idv = (VarSrcInfo) dmr.getVi();
		ArrayList<String> names = dateNames(P);
		ArrayList<Sequence> dates = new ArrayList<Sequence>(names.size());
		for (String name : names) {
			dates.add(dates(P.getSrcTable().getCol(name)));
		}
		ArrayList<VarSrcInfo> ivs = pass == 2 ? idv.getDateCols() : new ArrayList<VarSrcInfo>();
		for (int a = 0; a < names.size(); a++) {
			for (int b = a + 1; b < names.size(); b++) {
				String name = INTERVAL + names.get(a) + "_" + names.get(b);
				Sequence seq = interval(dates.get(a), dates.get(b));
				if (pass == 2) {
					VarSrcInfo iv = find(ivs, name);
					if (iv == null || !AUTO_IMPUTE.equals(iv.getFillMissing())) {
						continue;
					}
					fillFrom(seq, P.getImputeTable().getCol(name));
					fillNulls(seq, iv.getMedian());
					addInterval(P, name, seq, names.get(a), names.get(b));
					continue;
				}
				int nulls = countNulls(seq);
				if (nulls == seq.length() || distinct(seq).length() < 2) {
					continue;
				}
				VarSrcInfo iv = new VarSrcInfo(name, (byte) 11);
				iv.setMissingRate((double) nulls / seq.length());
				Number median = median(seq, false);
				iv.setMedian(median);
				ivs.add(iv);
				if (pass == 1 && nulls > 0) {
					iv.setFillMissing(AUTO_IMPUTE);
					synchronized (P) {
						P.addImputeCol(name, seq, (byte) 11);
					}
					continue;
				}
				if (nulls > 0) {
					iv.setFillMissing(median);
				}
				fillNulls(seq, median);
				addInterval(P, name, seq, names.get(a), names.get(b));
			}
		}
		idv.setDateCols(ivs);
	}

	private void addInterval(PrepRecord P, String name, Sequence seq, String a, String b) throws Exception {
		synchronized (P) {
			P.addCol(name, seq, ResultCol.CL_DATE, ci, (byte) 0, new String[] { a, b });
		}
		P.addNum(name);
	}

	/**
	 * With several missing indicators, MVP counts the indicators set in each row; every column
	 * with an indicator records the pattern (a single indicator stands for itself), a column
	 * without one its own indicator, which does not exist (ImpV reads both for every column).
	 */
	protected void deriveMVP(PrepRecord P, DiMvpRec dmr) throws Exception {
		VarSrcInfo idv = (VarSrcInfo) dmr.getVi();
		ArrayList<String> mis = new ArrayList<String>(P.getMiCns());
		ArrayList<String> srcs = new ArrayList<String>();
		ArrayList<VarSrcInfo> withMI = new ArrayList<VarSrcInfo>();
		for (VarRec vr : P.getVRs()) {
			if (vr == null || vr.ift() || vr == dmr || !(vr.getVi() instanceof VarSrcInfo)) {
				continue;
			}
			VarSrcInfo vsi = (VarSrcInfo) vr.getVi();
			if (vsi.hasMI()) {
				withMI.add(vsi);
				srcs.add(vsi.getSrcName());
			} else {
				ArrayList<String> own = new ArrayList<String>(1);
				own.add(vsi.getSrcName());
				vsi.setMvpDerived(new VarInfo(MI + vsi.getSrcName()));
				vsi.setMvpVarNames(own);
			}
		}
		if (mis.isEmpty()) {
			return;
		}
		VarInfo mvp;
		if (mis.size() > 1) {
			DMCTable res = P.getResTable();
			String name = MVP;
			for (int i = 1; res.getColIndex(name) > 0; i++) {
				name = MVP + "_" + i;
			}
			Sequence cnt = countSet(mis, res, null);
			synchronized (P) {
				P.addCol(name, cnt, ResultCol.CL_MI, ci, (byte) 0, srcs.toArray(new String[srcs.size()]));
			}
			P.addNum(name);
			mvp = new VarInfo(name);
			idv.setMvpDerived(mvp);
		} else {
			mvp = new VarInfo(mis.get(0));
		}
		idv.setMvpVarNames(srcs);
		for (VarSrcInfo vsi : withMI) {
			vsi.setMvpDerived(mvp);
			vsi.setMvpVarNames(srcs);
		}
	}

	/**
	 * Intervals and pattern in one pass.
	 */
	protected void reprepareDMR(DiMvpRec dmr, PrepRecord P) throws Exception {
		replayIntervals(P, dmr, 0);
		reprepareMVP(dmr, P);
	}

	protected void reprepareDI1(DiMvpRec dmr, PrepRecord P) throws Exception {
		replayIntervals(P, dmr, 1);
	}

	protected void reprepareDI2(DiMvpRec dmr, PrepRecord P) throws Exception {
		replayIntervals(P, dmr, 2);
	}

	protected void reprepareMVP(DiMvpRec dmr, PrepRecord P) throws Exception {
		VarInfo mvp = ((VarSrcInfo) dmr.getVi()).getMvpDerived();
		if (mvp == null) {
			return;
		}
		P.addCol2(mvp.getName(), countSet(P.getMiCns(), P.getResTable(), P.getResTable2()));
	}

	private void replayIntervals(PrepRecord P, DiMvpRec dmr, int pass) throws Exception {
		ArrayList<VarSrcInfo> ivs = ((VarSrcInfo) dmr.getVi()).getDateCols();
		if (ivs == null || ivs.isEmpty()) {
			return;
		}
		ArrayList<String> names = dateNames(P);
		for (int a = 0; a < names.size(); a++) {
			for (int b = a + 1; b < names.size(); b++) {
				String name = INTERVAL + names.get(a) + "_" + names.get(b);
				VarSrcInfo iv = find(ivs, name);
				if (iv == null) {
					continue;
				}
				boolean imputed = AUTO_IMPUTE.equals(iv.getFillMissing());
				if (pass == 2 && !imputed) {
					continue;
				}
				Sequence seq = interval(dates(srcCol(P, names.get(a))), dates(srcCol(P, names.get(b))));
				if (imputed && pass == 1) {
					P.addImputeCol2(name, seq);
					continue;
				}
				if (imputed && pass == 2) {
					fillFrom(seq, imputeCol(P, name));
				}
				Object fill = iv.getFillMissing();
				fillNulls(seq, fill instanceof Number ? (Number) fill : iv.getMedian());
				P.addCol2(name, seq);
			}
		}
	}

	/**
	 * Names of the date columns in use, in the order of the prepared columns.
	 */
	private static ArrayList<String> dateNames(PrepRecord P) {
		ArrayList<Integer> locs = new ArrayList<Integer>(P.getDateLocs());
		Collections.sort(locs);
		ArrayList<String> names = new ArrayList<String>(locs.size());
		for (Integer loc : locs) {
			names.add(P.getIniCns().get(loc.intValue()));
		}
		return names;
	}

	private static Sequence interval(Sequence from, Sequence to) {
		int n = from.length();
		Sequence seq = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			Object a = from.get(i);
			Object b = to.get(i);
			seq.add(a == null || b == null ? null
					: Double.valueOf((((Long) b).longValue() - ((Long) a).longValue()) / DAY));
		}
		return seq;
	}

	private static Sequence countSet(ArrayList<String> cns, DMCTable res, DMTable res2) throws Exception {
		Sequence cnt = null;
		for (String name : cns) {
			Sequence mi = res2 != null ? res2.getCol2(name) : res.getCol(name);
			int n = mi.length();
			if (cnt == null) {
				cnt = new Sequence(n);
				for (int i = 1; i <= n; i++) {
					cnt.add(Integer.valueOf(0));
				}
			}
			for (int i = 1; i <= n; i++) {
				Object o = mi.get(i);
				if (o instanceof Number && ((Number) o).intValue() != 0) {
					cnt.set(i, Integer.valueOf(((Integer) cnt.get(i)).intValue() + 1));
				}
			}
		}
		return cnt;
	}

	private static VarSrcInfo find(ArrayList<VarSrcInfo> vsis, String name) {
		if (vsis != null) {
			for (VarSrcInfo vsi : vsis) {
				if (vsi != null && name.equals(vsi.getName())) {
					return vsi;
				}
			}
		}
		return null;
	}

	/////////////////////////////// the conversions, shared by training and prediction ///////////////////////////////

	/**
	 * Skew conversion (Pts), values outside its domain set to the average of the converted
	 * training values, then Sert with the training statistics (as the target gets it).
	 */
	private static void applyNumber(Sequence vals, SCRec sc, VarInfo vi) {
		NumStatis ns = sc.getNumStatis();
		byte mode = sc.getMode();
		if (mode == 2 || mode == 3 || mode == 4) {
			Pts.ptsSeq(vals, ns.getMin(), sc.getP(), false);
		}
		fillNulls(vals, Double.valueOf(ns.getAvg()));
		Sert.sert(vals, vals, ns.getAvg(), ns.getSd(vals), vi);
	}

	private static Sequence binary(Sequence vals, VarSrcInfo vsi) {
		Object one = vsi.getKeepValues().get(2);
		Object fill = vsi.getFillMissing();
		int n = vals.length();
		Sequence ind = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			Object v = vals.get(i);
			if (v == null) {
				v = fill;
			}
			ind.add(Integer.valueOf(Variant.isEquals(v, one) ? 1 : 0));
		}
		return ind;
	}

	/**
	 * Maps each value to its category (a kept value, the fill of missing values, else the first
	 * category) and writes the BI_ or Smooth_ columns.
	 */
	private void writeCategory(PrepRecord P, Sequence vals, VarSrcInfo vsi, boolean train) throws Exception {
		boolean smooth = vsi.ifSmooth();
		Sequence cats;
		if (smooth) {
			cats = vsi.getKeepValues();
		} else {
			ArrayList<VarInfo> bis = vsi.getBiCols();
			cats = new Sequence(bis.size());
			for (VarInfo bi : bis) {
				cats.add(((VarSrcInfo) bi).getKeepValues().get(1));
			}
		}
		Object fill = vsi.getFillMissing();
		TreeMap<Object, Integer> keepIndex = index(vsi.getKeepValues());
		TreeMap<Object, Integer> catIndex = index(cats);
		int n = vals.length();
		int[] pos = new int[n];
		for (int i = 1; i <= n; i++) {
			Object v = vals.get(i);
			if (v == null) {
				v = fill;
			} else if (!keepIndex.containsKey(v)) {
				v = null;
			}
			Integer k = v == null ? null : catIndex.get(v);
			pos[i - 1] = k == null ? 0 : k.intValue();
		}

		ArrayList<VarInfo> cols = smooth ? vsi.getSmCols() : vsi.getBiCols();
		ArrayList<String> names = new ArrayList<String>(cols.size());
		for (int c = 0; c < cols.size(); c++) {
			VarSrcInfo col = (VarSrcInfo) cols.get(c);
			if (col == null) {
				names.add(null);
				continue;
			}
			Sequence seq = new Sequence(n);
			for (int i = 0; i < n; i++) {
				if (smooth) {
					seq.add(col.getKeepValues().get(pos[i] + 1));
				} else {
					seq.add(Integer.valueOf(pos[i] == c ? 1 : 0));
				}
			}
			names.add(col.getName());
			if (!train) {
				P.addCol2(col.getName(), seq);
			} else {
				byte level = smooth ? ResultCol.CL_NORMAL : ResultCol.CL_BI;
				synchronized (P) {
					P.addCol(col.getName(), seq, level, ci, (byte) c, vsi.getSrcName());
				}
			}
		}
		if (train) {
			if (!smooth) {
				P.addBi(names);
			} else if (names.size() > 1 || P.getTargetType() == 3) {
				P.addSmDerive(names);
			} else {
				P.addNum(names.get(0));
			}
		}
	}

	private void writeDate(PrepRecord P, Sequence vals, VarSrcInfo vsi, boolean train) throws Exception {
		ArrayList<VarSrcInfo> parts = vsi.getDateCols();
		if (parts == null) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		for (VarSrcInfo part : parts) {
			int k = 0;
			while (!part.getName().startsWith(DATE_PARTS[k])) {
				k++;
			}
			Sequence seq = datePart(vals, k, cal);
			fillNulls(seq, (Number) part.getFillMissing());
			if (!train) {
				P.addCol2(part.getName(), seq);
				continue;
			}
			synchronized (P) {
				P.addCol(part.getName(), seq, ResultCol.CL_DATE, ci, (byte) k, vsi.getSrcName());
			}
			P.addNum(part.getName());
		}
	}

	private static Sequence datePart(Sequence vals, int k, Calendar cal) {
		int n = vals.length();
		Sequence seq = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			Object o = vals.get(i);
			if (o == null) {
				seq.add(null);
				continue;
			}
			cal.setTimeInMillis(((Long) o).longValue());
			int v = cal.get(DATE_FIELDS[k]);
			seq.add(Integer.valueOf(k == 1 ? v + 1 : v));
		}
		return seq;
	}

	/////////////////////////////// columns and values ///////////////////////////////

	/**
	 * Prediction: column ci (from 0) of the data to predict; a missing column reads as nulls.
	 */
	private Sequence predictCol(PrepRecord P) throws Exception {
		Sequence seq = null;
		if (ci >= 0) {
			if (P.getSrcTable2() != null) {
				seq = P.getSrcTable2().getCol(ci);
			} else {
				seq = P.getSrcTable().getCol(ci + 1);
			}
		}
		return seq == null ? nulls(P.length2()) : seq;
	}

	/**
	 * Prediction: a source column by name; a missing column reads as nulls.
	 */
	private static Sequence srcCol(PrepRecord P, String name) throws Exception {
		Sequence seq = P.getSrcTable2() != null ? P.getSrcTable2().getCol2(name) : P.getSrcTable().getCol(name);
		return seq == null ? nulls(P.length2()) : seq;
	}

	private static Sequence imputeCol(PrepRecord P, String name) throws Exception {
		return P.getImputeTable2() != null ? P.getImputeTable2().getCol2(name) : P.getImputeTable().getCol(name);
	}

	private static int kind(byte type) {
		switch (type) {
		case 11:
		case 12:
			return K_NUM;
		case 1:
			return K_BIN;
		case 2:
		case 3:
			return K_CAT;
		case 13:
			return K_DATE;
		default:
			return K_OTHER;
		}
	}

	/**
	 * A copy; blank text counts as missing (null).
	 */
	private static Sequence values(Sequence src) {
		int n = src.length();
		Sequence seq = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			Object o = src.get(i);
			if (o instanceof String && ((String) o).trim().length() == 0) {
				o = null;
			}
			seq.add(o);
		}
		return seq;
	}

	/**
	 * The numbers as Double; anything else is missing.
	 */
	private static Sequence numbers(Sequence src) {
		int n = src.length();
		Sequence seq = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			seq.add(toDouble(src.get(i)));
		}
		return seq;
	}

	private static Double toDouble(Object o) {
		if (o instanceof String) {
			o = Variant.parseNumber(((String) o).trim());
		}
		if (o instanceof Number) {
			double d = ((Number) o).doubleValue();
			if (!Double.isNaN(d) && !Double.isInfinite(d)) {
				return Double.valueOf(d);
			}
		}
		return null;
	}

	/**
	 * Dates as milliseconds (Long); anything else is missing.
	 */
	private static Sequence dates(Sequence src) {
		int n = src.length();
		Sequence seq = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			Object o = src.get(i);
			if (o instanceof String) {
				o = ((String) o).trim().length() == 0 ? null : Variant.parse(((String) o).trim());
			}
			if (o instanceof Date) {
				seq.add(Long.valueOf(((Date) o).getTime()));
			} else if (o instanceof Number) {
				seq.add(Long.valueOf(((Number) o).longValue()));
			} else {
				seq.add(null);
			}
		}
		return seq;
	}

	private static Sequence copy(Sequence src) {
		Sequence seq = new Sequence(src.length());
		seq.addAll(src);
		return seq;
	}

	private static Sequence nulls(int n) {
		Sequence seq = new Sequence(n);
		for (int i = 0; i < n; i++) {
			seq.add(null);
		}
		return seq;
	}

	private static Sequence missing(Sequence vals) {
		int n = vals.length();
		Sequence mi = new Sequence(n);
		for (int i = 1; i <= n; i++) {
			mi.add(Integer.valueOf(vals.get(i) == null ? 1 : 0));
		}
		return mi;
	}

	private static int countNulls(Sequence vals) {
		int count = 0;
		for (int i = 1, n = vals.length(); i <= n; i++) {
			if (vals.get(i) == null) {
				count++;
			}
		}
		return count;
	}

	private static void fillNulls(Sequence vals, Number fill) {
		if (fill == null) {
			return;
		}
		Double d = Double.valueOf(fill.doubleValue());
		for (int i = 1, n = vals.length(); i <= n; i++) {
			if (vals.get(i) == null) {
				vals.set(i, d);
			}
		}
	}

	/**
	 * Missing values taken from the imputed column (same rows).
	 */
	private static void fillFrom(Sequence vals, Sequence imputed) {
		if (imputed == null) {
			return;
		}
		for (int i = 1, n = Math.min(vals.length(), imputed.length()); i <= n; i++) {
			if (vals.get(i) == null) {
				vals.set(i, toDouble(imputed.get(i)));
			}
		}
	}

	/**
	 * The distinct values but null, sorted.
	 */
	private static Sequence distinct(Sequence vals) {
		Sequence ids = vals.id(null);
		if (ids.length() > 0 && ids.get(1) == null) {
			ids.delete(1);
		}
		return ids;
	}

	/**
	 * The distinct values but null, the most frequent first (ties in value order).
	 */
	private static Sequence byFrequency(Sequence vals) {
		final TreeMap<Object, int[]> counts = new TreeMap<Object, int[]>(new BaseComparator());
		for (int i = 1, n = vals.length(); i <= n; i++) {
			Object o = vals.get(i);
			if (o == null) {
				continue;
			}
			int[] c = counts.get(o);
			if (c == null) {
				c = new int[1];
				counts.put(o, c);
			}
			c[0]++;
		}
		ArrayList<Object> keys = new ArrayList<Object>(counts.keySet());
		Collections.sort(keys, new java.util.Comparator<Object>() {
			public int compare(Object a, Object b) {
				return counts.get(b)[0] - counts.get(a)[0];
			}
		});
		Sequence seq = new Sequence(keys.size());
		for (Object k : keys) {
			seq.add(k);
		}
		return seq;
	}

	private static TreeMap<Object, Integer> index(Sequence seq) {
		TreeMap<Object, Integer> map = new TreeMap<Object, Integer>(new BaseComparator());
		for (int i = seq.length(); i >= 1; i--) {
			map.put(seq.get(i), Integer.valueOf(i - 1));
		}
		return map;
	}

	private static int maxCode(Sequence codes) {
		int max = 0;
		for (int i = 1, n = codes.length(); i <= n; i++) {
			Object o = codes.get(i);
			if (o instanceof Number) {
				max = Math.max(max, ((Number) o).intValue());
			}
		}
		return max;
	}

	/**
	 * Median of the numbers of vals, rounded to a Long when round is set; null without numbers.
	 */
	private static Number median(Sequence vals, boolean round) {
		ArrayList<Double> ds = new ArrayList<Double>();
		for (int i = 1, n = vals.length(); i <= n; i++) {
			Object o = vals.get(i);
			if (o instanceof Number) {
				ds.add(Double.valueOf(((Number) o).doubleValue()));
			}
		}
		if (ds.isEmpty()) {
			return null;
		}
		Collections.sort(ds);
		int m = ds.size();
		double med = m % 2 == 1 ? ds.get(m / 2).doubleValue() : (ds.get(m / 2 - 1).doubleValue() + ds.get(m / 2).doubleValue()) / 2;
		if (round) {
			return Long.valueOf(Math.round(med));
		}
		return Double.valueOf(med);
	}
}
