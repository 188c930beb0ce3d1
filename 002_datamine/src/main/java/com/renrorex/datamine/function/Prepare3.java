/*
 * Prepares a data table's columns against a target column, the last name in prepCns, for mining.
 * Each input column goes through a ColProcessor into a shared PrepRecord, which builds a result
 * table, and the outcome comes back as a PrepInfo. prepare picks one of two paths. The one-pass
 * path works on the result table only. The two-pass path also writes an impute table, runs
 * DMUtils.imputeTrain on it, reloads the imputed CSV and makes a second column pass. prepareBig
 * first splits the rows into groups, and prepareEnumTar first swaps the target for Bi.ifValue of
 * each of its values; both call prepare once per piece with an even share of the progress range.
 * Results wider than 200 columns are trimmed by tests against the target, and a type-11 target can
 * first get a skew transform.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.FileCursor;
import com.quatafen.dm.cursor.ICursor;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.function.prec.DiMvpRec;
import com.renrorex.datamine.function.prec.NumStatis;
import com.renrorex.datamine.function.prec.SCRec;
import com.renrorex.datamine.function.prec.VarInfo;
import com.renrorex.datamine.function.prec.VarRec;
import com.renrorex.datamine.function.prec.VarSrcInfo;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.resources.EngineMessage;
import com.renrorex.datamine.resources.MessageManager;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.table.DMDataTableReader;
import com.renrorex.datamine.table.DMDataTableWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Prepare3 {

    /**
     * Runs the full prepareBig with scale 1.0 and part 1, so its progress messages cover the whole
     * 0 to 100 range.
     */
    public static Sequence prepareBig(DMCTable D, ArrayList<String> splitCns, String outName, ArrayList<String> prepCns, byte[] Vts, Context ctx, String exportOpt, String charset, int balance, boolean advSelect,
                                      boolean isImpute, String tmpDir, String imputeDir, String logFn, String procID, int t, double p, MessageHandler mh, int max, int min, boolean ignStrAss, int threads, boolean advanced, boolean transTv) throws Exception {
        return prepareBig(D, splitCns, outName, prepCns, Vts, ctx, exportOpt, charset, balance, advSelect, isImpute, tmpDir, imputeDir, logFn, procID, t, p,
                mh, max, min, 1.0, 1, ignStrAss, threads, advanced, transTv);
    }

    /**
     * 按splitCns分组拆分D，再对每个分组分别准备
     * @param splitCns 分组用的列名
     * @param max      每组最大记录数
     * @param min      每组最小记录数
     * @param scale    进度比例
     * @param part     进度中本任务的序号
     * @return 第一个成员为分组信息，其后为各组的准备结果
     * @throws Exception
     */
    public static Sequence prepareBig(DMCTable D, ArrayList<String> splitCns, String outName, ArrayList<String> prepCns, byte[] Vts, Context ctx, String exportOpt, String charset, int balance, boolean advSelect,
                                      boolean isImpute, String tmpDir, String imputeDir, String logFn, String procID, int t, double p, MessageHandler mh, int max, int min, double scale, int part, boolean ignStrAss, int threads, boolean advanced, boolean transTv) throws Exception {
        // GroupSplitter's record limits are set through static setters, so they are shared by
        // every splitter and must be set before group runs. group fills resultGs with one
        // GroupLocs per group and returns the group description that becomes the first member of
        // the result.
        GroupSplitter gs = new GroupSplitter(D);
        GroupSplitter.setMaxRecord(max);
        GroupSplitter.setMinRecord(min);
        ArrayList<GroupLocs> resultGs = new ArrayList<GroupLocs>();
        GroupInfo gi = gs.group(splitCns, tmpDir, resultGs, advanced);
        int size = resultGs.size();
        // Each group gets one writer, one split table and one pending row number. locs[i] holds
        // the next row number, as given by GroupLocs.next, that belongs to group i.
        DMDataTableWriter[] writers = new DMDataTableWriter[size];
        int[] locs = new int[size];
        DMCTable[] Ds = new DMCTable[size];
        for (int i = 0; i < size; i++) {
            // Split tables are named Split1.mtx, Split2.mtx and so on in tmpDir. Each one gets D's
            // column names through initDMCTable before any row is written.
            String fn = new File(tmpDir, "Split" + (i + 1) + ".mtx").getAbsolutePath();
            DMCTable tab = new DMCTable(fn);
            initDMCTable(tab, D);
            writers[i] = new DMDataTableWriter(tab);
            Ds[i] = tab;
            locs[i] = resultGs.get(i).next();
        }
        // n counts rows from 1 as they are read, and each row is matched against the pending row
        // numbers of all groups.
        DMDataTableReader reader = new DMDataTableReader(D);
        int n = 0;
        while (reader.hasNext()) {
            n++;
            Object[] row = reader.next();
            int i;
            // Finds the first group whose pending row number equals n. A row that matches no group
            // goes to the last group; for example, with locs {1, 3}, row 2 matches neither and
            // goes to group 1.
            for (i = 0; (i < size) && (n != locs[i]); i++) {
                ;
            }
            if (i >= size) {
                i = size - 1;
            }
            // Only the group that took the row moves to its next row number; the other groups keep
            // waiting for theirs.
            locs[i] = resultGs.get(i).next();
            writers[i].add(row);
        }
        // Every writer must be finished and every split table's file info saved before prepare
        // reads these tables below.
        for (int i = 0; i < size; i++) {
            writers[i].finish();
            Ds[i].saveFileInfo();
        }
        // Sized for the group info plus one PrepInfo per group, in group order.
        Sequence bigRes = new Sequence(size + 1);
        bigRes.add(gi);
        // createDir is imputeDir cut at its last separator. A backslash is searched first, and a
        // slash only when there is no backslash; for example a\b\impute gives a\b. A path with no
        // separator is used whole.
        int last = imputeDir.lastIndexOf("\\");
        if (last < 0) {
            last = imputeDir.lastIndexOf("/");
        }
        String createDir = imputeDir;
        if (last > -1) {
            createDir = imputeDir.substring(0, last);
        }
        // Splits this task's progress share evenly. With scale 1.0, part 1 and 4 groups, each
        // group gets scale 0.25 and parts 1 to 4, so group 3 reports between 50 and 75.
        double newScale = scale / size;
        int newPart = (part - 1) * size + 1;
        for (int i = 0; i < size; i++) {
            // Each group imputes under its own directory g_0, g_1 and so on inside createDir. The
            // missing directory is created before prepare needs it.
            File subImpDir = new File(createDir, "g_" + i);
            if (!subImpDir.exists()) {
                subImpDir.mkdirs();
            }
            // The impute path handed to prepare is g_i/impute, so prepare's own parent cut lands
            // back on the g_i directory.
            String subPath = new File(subImpDir.getAbsolutePath(), "impute").getAbsolutePath();
            // Each group's result is named outName with _i appended, where i counts from 0 in the
            // same order as the group info.
            PrepInfo back =
                    prepare(Ds[i], outName + "_" + i, prepCns, Vts, ctx, exportOpt, charset, balance, advSelect, isImpute,
                            tmpDir, subPath, logFn, procID, t, p, mh, newScale, newPart + i, ignStrAss, threads, advanced, transTv);
            bigRes.add(back);
        }
        return bigRes;
    }

    /**
     * Runs the full prepare with scale 1.0 and part 1.
     */
    public static PrepInfo prepare(DMCTable D, String outName, ArrayList<String> prepCns, byte[] Vts, Context ctx, String exportOpt, String charset, int balance, boolean advSelect, boolean isImpute, String tmpDir, String imputeDir, String logFn,
                                   String procID, int t, double p, MessageHandler mh, boolean ignStrAss, int threads, boolean advanced, boolean transTv) throws Exception {
        return prepare(D, outName, prepCns, Vts, ctx, exportOpt, charset, balance, advSelect, isImpute, tmpDir, imputeDir, logFn, procID, t, p, mh, 1.0, 1, ignStrAss,
                threads, advanced, transTv);
    }

    /**
     * @param D          待准备的dmc
     * @param outName    返回结果的名字
     * @param prepCns    D中需要准备的列名，最后一列为目标
     * @param exportOpt  写文件的参数
     * @param charset    插补结果文件的编码
     * @param isImpute   是否做缺失值插补
     * @param procID     标记本次任务的进程ID
     * @param scale      进度比例
     * @param part       进度中本任务的序号
     * @param ignStrAss  是否忽略强相关
     * @param threads    线程数
     * @param advanced   是否使用高级模式
     * @param transTv    设置为true执行目标偏度转化
     * @return
     * @throws Exception
     */
    public static PrepInfo prepare(DMCTable D, String outName, ArrayList<String> prepCns, byte[] Vts, Context ctx, String exportOpt, String charset, int balance, boolean advSelect,
                                   boolean isImpute, String tmpDir, String imputeDir, String logFn, String procID, int t, double p, MessageHandler mh, double scale,
                                   int part, boolean ignStrAss, int threads, boolean advanced, boolean transTv) throws Exception {
        // Same parent cut as in prepareBig: the last backslash or, failing that, the last slash.
        // The one-pass path gets only this parent, while the impute path gets both imputeDir and
        // the parent.
        int last = imputeDir.lastIndexOf("\\");
        if (last < 0) {
            last = imputeDir.lastIndexOf("/");
        }
        String createDir = imputeDir;
        if (last > -1) {
            createDir = imputeDir.substring(0, last);
        }
        // Option t is appended when exportOpt lacks it, so exportOpt must not be null at this
        // point. The impute path hands this string on unchanged to imputeTrain.
        if (!exportOpt.contains("t")) {
            exportOpt = exportOpt + "t";
        }
        // isImpute picks the one-pass path on the result table alone or the two-pass path with an
        // impute table.
        if (!isImpute) {
            return prepareWithoutImpute(D, outName, prepCns, Vts, ctx, exportOpt, charset, balance, advSelect, tmpDir, logFn, procID, t, p, createDir, mh,
                    scale, part, ignStrAss, threads, advanced, transTv);
        } else {
            return prepareWithImpute(D, outName, prepCns, Vts, ctx, exportOpt, charset, balance, advSelect, tmpDir, imputeDir, logFn, procID, t, p, createDir, mh,
                    scale, part, ignStrAss, threads, advanced, transTv);
        }
    }

    private static PrepInfo prepareWithoutImpute(DMCTable D, String outName, ArrayList<String> prepCns, byte[] Vts, Context ctx, String exportOpt, String charset, int balance, boolean advSelect, String tmpDir, String logFn,
                                                 String procID, int t, double p, String createDir, MessageHandler mh, double scale, int part, boolean ignStrAss, int threads, boolean advanced, boolean transTv) throws Exception {
        // printPer is the next progress step, in tens, that the column loop reports.
        int printPer = 10;
        int srcColCount = prepCns.size();
        MessageManager mm = EngineMessage.get();
        // Vts must hold one type code per name in prepCns, the last being the target's. A count
        // mismatch is reported through mh and yields null rather than an exception.
        if (Vts.length != srcColCount) {
            mh.output(mm.getMessage("prep.countError", srcColCount, Vts.length));
            return null;
        }
        // tt is the target's type code; code 11 is the only one that allows the skew transform
        // below.
        byte tt = Vts[srcColCount - 1];
        outPercent(mh, mm, 10, scale, part);
        String tname = UUID.randomUUID().toString();
        // The result table gets a random UUID name in tmpDir, so runs sharing tmpDir get distinct
        // files.
        String fn = new File(tmpDir, "res" + tname + "." + "mtx").getAbsolutePath();
        //初始化返回的结果表
        DMCTable resTab = new DMCTable(fn);
        int length = D.length();
        String cn = prepCns.get(srcColCount - 1);
        // Record for the target column, marked with setIft(true). It is stored at the last index
        // after the optional transform has been attached to it.
        VarInfo vi = new VarSrcInfo(cn, tt);
        VarRec vr = new VarRec(false, false, vi);
        vr.setIft(true);
        int[] prepCis = new int[srcColCount];
        //获取需要准备的列的索引
        for (int i = 0; i < srcColCount; i++) {
            int ci = D.getColIndex(prepCns.get(i));
            // Column indexes are 1-based, so a value below 1 means the name is absent from D.
            // resTab is closed before the exception leaves the method.
            if (ci < 1) {
                resTab.close();
                throw new RQException(mm.getMessage("prep.nonCol", prepCns.get(i)));
            }
            prepCis[i] = ci;
        }
        // tvs is the target's value sequence. The skew transform below may replace its members,
        // and the same sequence becomes the result's target column at the end.
        Sequence tvs = D.getCol(prepCis[srcColCount - 1]);
        String tPrefix = "";
        // PrepRecord gathers the per-column records and result columns. Passing null as the impute
        // table is what separates this path from prepareWithImpute.
        PrepRecord P = new PrepRecord(D, resTab, null, srcColCount, createDir, tvs, tt, length, prepCns, ignStrAss, advanced);
        // The target is transformed only when it is of type 11 and transTv is set. The statistics
        // are then recomputed on the transformed values, keeping the original minimum when the
        // chosen transform recorded statistics. Sert.sert gets their mean and standard deviation,
        // with tvs as both its input and its output.
        if (tt == 11 && transTv) {
            SCRec scRec = chooseSkewTransform(tvs, cn, mh);
            vr.setSCRec(scRec);
            tPrefix = scRec.getPrefix();
            NumStatis ns = scRec.getNumStatis();
            if (ns != null) {
                ns = new NumStatis(tvs, ns.getMin());
            } else {
                ns = new NumStatis(tvs);
            }
            scRec.setNumStatis(ns);
            Sert.sert(tvs, tvs, ns.getAvg(), ns.getSd(tvs), vi);
            // Mode 1 is what chooseSkewTransform returns when it leaves the target unchanged, so
            // any other mode marks P as holding a converted target.
            if (scRec != null && scRec.getMode() != 1) {
                P.setTargetSkewConvert(true);
            }
        }
        P.setVR(srcColCount - 1, vr);
        // The first listed column skips the per-column loop. It is added to the result now as type
        // 1 at position 1, and it gets its own interval and MVP record only after the loop.
        Sequence cvs = D.getCol(prepCis[0]);
        cn = prepCns.get(0);
        int ci = prepCis[0];
        P.addCol(cn, cvs, (byte) 1, 1, null);

        // The loop covers the middle columns only, indexes 1 to srcColCount - 2; the first column
        // and the target are handled separately.
        if (threads <= 1) {
            for (int c = 1; c < srcColCount - 1; c++) {
                byte ctype = Vts[c];
                cn = prepCns.get(c);
                ci = prepCis[c];
                ColProcessor cp = new ColProcessor(ci, cn, ctype);
                vr = cp.prepare(P);
                P.setVR(c, vr);
                // 70 * c / srcColCount is integer division, so progress rises in whole steps and
                // at most one message comes per column. With 20 columns, c = 3 gives 10, which
                // reaches printPer 10 and reports 20.
                double percent = 70 * c / srcColCount;
                if (percent >= printPer) {
                    printPer += 10;
                    outPercent(mh, mm, printPer, scale, part);
                }
            }
        } else {
            // MulThread gets the bounds 1 and srcColCount - 1 with mode byte 1. The impute path
            // passes 11 and 12 for its two passes.
            MulThread mt = new MulThread(Vts, prepCns, prepCis, 1, srcColCount - 1, (byte) 1, P, mh, scale, part, threads);
            mt.prepare();
        }
        outPercent(mh, mm, 80, scale, part);

        // The first column's record is built only here, after every other column has gone through
        // P, and it is stored at index 0.
        ColProcessor cp = new ColProcessor(1, prepCns.get(0), (byte) 20);
        VarSrcInfo vsi = new VarSrcInfo(prepCns.get(0), (byte) 20);
        DiMvpRec dmr = new DiMvpRec(vsi);
        cp.deriveInterval(P, dmr);
        cp.deriveMVP(P, dmr);
        P.setVR(0, dmr);
        // The target is appended last, as type 6 at position srcColCount. Its result name carries
        // the transform prefix, and its original name is passed along as well.
        P.addCol(tPrefix + prepCns.get(srcColCount - 1), tvs, (byte) 6, srcColCount, prepCns.get(srcColCount - 1));
        ArrayList<String> deleteCns = new ArrayList<String>();
        // colsAll counts every column now in the result table; only above 200 are columns dropped
        // for a weak association with the target.
        int colsAll = resTab.getColNames().length;
        ArrayList<ArrayList<String>> biCns = P.getBiCns();
        ArrayList<ArrayList<String>> smdCns = P.getSmDeriveCns();
        ArrayList<String> binaryCns = P.getBinaryCns();
        ArrayList<String> numCns = P.getNumCns();
        ImpV iv = P.getImpV();
        //超过200列时按相关性筛选列
        if (colsAll > 200) {
            // Each bi group is kept or dropped as a whole. Its columns are tested in order: one
            // SEL_SUCCESS keeps the group, while a SEL_STR_ACC, or no success at all, drops every
            // column in it.
            int size = biCns.size();
            // delDerive starts true and is set back to true only by a strong-association hit. So
            // addIgnStrAssCol receives the first column of the first dropped group, and of each
            // group dropped for strong association, but not of later groups dropped for lack of
            // success.
            boolean delDerive = true;
            for (int i = 0; i < size; i++) {
                ArrayList<String> biGroup = biCns.get(i);
                int gSize = biGroup.size();
                boolean keep = false;
                for (int c = 0; c < gSize; c++) {
                    cn = biGroup.get(c);
                    ci = resTab.getColIndex(cn);
                    cvs = resTab.getCol(ci);
                    byte sc = selectColumn(cvs, true, P);
                    if (sc == SEL_SUCCESS) {
                        keep = true;
                        break;
                    } else if (sc == SEL_STR_ACC) {
                        keep = false;
                        delDerive = true;
                        // The report names the input column behind a result column when ImpV lists
                        // it in resCns, using the initCns entry at the same index. Otherwise it
                        // names the result column itself.
                        int loc = iv.resCns.indexOf(cn);
                        if (loc > -1) {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                        } else {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                        }
                        break;
                    }
                }
                if (!keep) {
                    for (int c = 0; c < gSize; c++) {
                        deleteCns.add(biGroup.get(c));
                        if (delDerive) {
                            delDerive = false;
                            P.addIgnStrAssCol(biGroup.get(c));
                        }
                    }
                }
            }
            // Binary columns are judged one by one. No association drops the column; strong
            // association drops it, registers it with P and reports it.
            size = binaryCns.size();
            for (int i = 0; i < size; i++) {
                cn = binaryCns.get(i);
                ci = resTab.getColIndex(cn);
                cvs = resTab.getCol(ci);
                byte sc = selectColumn(cvs, true, P);
                if (sc == SEL_FALSE) {
                    deleteCns.add(cn);
                } else if (sc == SEL_STR_ACC) {
                    deleteCns.add(cn);
                    P.addIgnStrAssCol(cn);
                    int loc = iv.resCns.indexOf(cn);
                    if (loc > -1) {
                        mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                    } else {
                        mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                    }
                }
            }
            // Each column in a derived group is tested against the target binarized on the
            // column's position c in its group. Null entries are skipped.
            size = smdCns.size();
            delDerive = true;
            for (int i = 0; i < size; i++) {
                ArrayList<String> smdGroup = smdCns.get(i);
                int gSize = smdGroup.size();
                for (int c = 0; c < gSize; c++) {
                    cn = smdGroup.get(c);
                    if (cn != null) {
                        ci = resTab.getColIndex(cn);
                        cvs = resTab.getCol(ci);
                        byte sc = selectColumnForTv(cvs, P, c);
                        if (sc == SEL_FALSE) {
                            deleteCns.add(cn);
                        }
                        if (sc == SEL_STR_ACC) {
                            deleteCns.add(cn);
                            P.addIgnStrAssCol(cn);
                            int loc = iv.resCns.indexOf(cn);
                            if (loc > -1) {
                                mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                            } else {
                                mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                            }
                        }
                    }
                }
            }
            // Planned deletions are subtracted. Numeric columns are screened fully only if more
            // than 200 columns would still remain; otherwise, with strong-association checking on,
            // only strongly associated numeric columns are dropped.
            colsAll = colsAll - deleteCns.size();
            if (colsAll > 200) {
                size = numCns.size();
                for (int i = 0; i < size; i++) {
                    cn = numCns.get(i);
                    ci = resTab.getColIndex(cn);
                    cvs = resTab.getCol(ci);
                    // isBinary false makes selectColumn use the numeric tests, chosen by the
                    // target type.
                    byte sc = selectColumn(cvs, false, P);
                    if (sc == SEL_FALSE) {
                        deleteCns.add(cn);
                    } else if (sc == SEL_STR_ACC) {
                        deleteCns.add(cn);
                        P.addIgnStrAssCol(cn);
                        int loc = iv.resCns.indexOf(cn);
                        if (loc > -1) {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                        } else {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                        }
                    }
                }
            } else if (P.ignStrAssociation()) {
                size = numCns.size();
                for (int i = 0; i < size; i++) {
                    cn = numCns.get(i);
                    ci = resTab.getColIndex(cn);
                    cvs = resTab.getCol(ci);
                    byte sc = selectColumn(cvs, false, P);
                    if (sc == SEL_STR_ACC) {
                        deleteCns.add(cn);
                        P.addIgnStrAssCol(cn);
                        int loc = iv.resCns.indexOf(cn);
                        if (loc > -1) {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                        } else {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                        }
                    }
                }
            }
        } else {
            // With at most 200 columns nothing is dropped for weak association. Only when P's
            // strong-association checking is on are strongly associated columns removed; a bi
            // group then loses all its columns, and each of them is registered with P.
            if (P.ignStrAssociation()) {
                int size = biCns.size();
                for (int i = 0; i < size; i++) {
                    ArrayList<String> biGroup = biCns.get(i);
                    int gSize = biGroup.size();
                    boolean keep = true;
                    for (int c = 0; c < gSize; c++) {
                        cn = biGroup.get(c);
                        ci = resTab.getColIndex(cn);
                        cvs = resTab.getCol(ci);
                        byte sc = selectColumn(cvs, true, P);
                        if (sc == SEL_STR_ACC) {
                            keep = false;
                            int loc = iv.resCns.indexOf(cn);
                            if (loc > -1) {
                                mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                            } else {
                                mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                            }
                            break;
                        }
                    }
                    if (!keep) {
                        for (int c = 0; c < gSize; c++) {
                            deleteCns.add(biGroup.get(c));
                            P.addIgnStrAssCol(biGroup.get(c));
                        }
                    }
                }
                // Binary columns here are dropped only for strong association; a failed test keeps
                // them.
                size = binaryCns.size();
                for (int i = 0; i < size; i++) {
                    cn = binaryCns.get(i);
                    ci = resTab.getColIndex(cn);
                    cvs = resTab.getCol(ci);
                    byte sc = selectColumn(cvs, true, P);
                    if (sc == SEL_STR_ACC) {
                        deleteCns.add(cn);
                        P.addIgnStrAssCol(cn);
                        int loc = iv.resCns.indexOf(cn);
                        if (loc > -1) {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                        } else {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                        }
                    }
                }
                // Numeric columns likewise are dropped only for strong association.
                size = numCns.size();
                for (int i = 0; i < size; i++) {
                    cn = numCns.get(i);
                    ci = resTab.getColIndex(cn);
                    cvs = resTab.getCol(ci);
                    byte sc = selectColumn(cvs, false, P);
                    if (sc == SEL_STR_ACC) {
                        deleteCns.add(cn);
                        P.addIgnStrAssCol(cn);
                        int loc = iv.resCns.indexOf(cn);
                        if (loc > -1) {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                        } else {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                        }
                    }
                }
            }
        }

        Sequence delCns = new Sequence();
        for (String colname : deleteCns) {
            delCns.add(colname);
        }
        // With advSelect the deletion list is discarded and never given to P. Columns already
        // passed to addIgnStrAssCol stay registered either way.
        if (advSelect) {
            deleteCns = new ArrayList<String>();
        } else {
            P.setDelCns(deleteCns);
        }
        outPercent(mh, mm, 90, scale, part);
        // The PrepInfo is built from P before the result table's file info is saved.
        PrepInfo pi = new PrepInfo(P, outName);
        resTab.saveFileInfo();
        // Only a request for a collection after the column work; the JVM may ignore it.
        gc();
        outPercent(mh, mm, 100, scale, part);
        return pi;
    }


    private static PrepInfo prepareWithImpute(DMCTable D, String outName, ArrayList<String> prepCns, byte[] Vts, Context ctx, String exportOpt, String charset, int balance, boolean advSelect, String tmpDir, String imputeDir, String logFn,
                                              String procID, int t, double p, String createDir, MessageHandler mh, double scale, int part, boolean ignStrAss, int threads, boolean advanced, boolean transTv) throws Exception {
        // printPer is the next progress step for the first pass; it is reset before the second
        // pass.
        int printPer = 10;
        int srcColCount = prepCns.size();
        MessageManager mm = EngineMessage.get();
        // Same contract as the one-pass path: a mismatch between type codes and names is reported
        // and yields null.
        if (Vts.length != srcColCount) {
            mh.output(mm.getMessage("prep.countError", srcColCount, Vts.length));
            return null;
        }
        byte tt = Vts[srcColCount - 1];
        int[] prepCis = new int[srcColCount];
        // Unlike the one-pass path, column names are checked before any table is created, so a
        // missing name needs no table closed.
        for (int i = 0; i < srcColCount; i++) {
            int ci = D.getColIndex(prepCns.get(i));
            if (ci < 1) {
                throw new RQException(mm.getMessage("prep.nonCol", prepCns.get(i)));
            }
            prepCis[i] = ci;
        }
        outPercent(mh, mm, 10, scale, part);
        String tname = UUID.randomUUID().toString();
        String fn = new File(tmpDir, "res" + tname + "." + "mtx").getAbsolutePath();
        DMCTable resTab = new DMCTable(fn);
        // The impute table shares the result table's UUID with imp1 appended. fn keeps this path
        // because the table is rebuilt at it after imputation.
        fn = new File(tmpDir, "res" + tname + "imp1." + "mtx").getAbsolutePath();
        DMCTable impTab = new DMCTable(fn);
        int length = D.length();
        Sequence tvs = D.getCol(prepCis[srcColCount - 1]);
        String tPrefix = "";
        String cn = prepCns.get(srcColCount - 1);
        VarInfo vi = new VarSrcInfo(cn, tt);
        VarRec vr = new VarRec(false, false, vi);
        vr.setIft(true);
        // Here P is given the impute table as well as the result table; the target record and the
        // optional skew transform follow the one-pass rules.
        PrepRecord P = new PrepRecord(D, resTab, impTab, srcColCount, createDir, tvs, tt, length, prepCns, ignStrAss, advanced);
        if (tt == 11 && transTv) {
            SCRec scRec = chooseSkewTransform(tvs, cn, mh);
            vr.setSCRec(scRec);
            tPrefix = scRec.getPrefix();
            NumStatis ns = scRec.getNumStatis();
            if (ns != null) {
                ns = new NumStatis(tvs, ns.getMin());
            } else {
                ns = new NumStatis(tvs);
            }
            scRec.setNumStatis(ns);
            Sert.sert(tvs, tvs, ns.getAvg(), ns.getSd(tvs), vi);
            if (scRec != null && scRec.getMode() != 1) {
                P.setTargetSkewConvert(true);
            }
        }
        P.setVR(srcColCount - 1, vr);
        Sequence cvs = D.getCol(prepCis[0]);
        cn = prepCns.get(0);
        int ci = prepCis[0];
        // The first column goes to the impute table as type 20 and to the result as type 1. As in
        // the one-pass path, it stays out of both column loops.
        P.addImputeCol(cn, cvs, (byte) 20);
        P.addCol(cn, cvs, (byte) 1, 1, null);
        if (threads <= 1) {
            // First pass: prepare1 builds each middle column's record and P stores it at index c.
            // The second pass fetches the record at the same index from P.getVRs().
            for (int c = 1; c < srcColCount - 1; c++) {
                byte ctype = Vts[c];
                cn = prepCns.get(c);
                ci = prepCis[c];
                ColProcessor cp = new ColProcessor(ci, cn, ctype);
                vr = cp.prepare1(P);
                P.setVR(c, vr);
                // 30 * c / srcColCount stays below 30, so this pass reports at most 20 and 30
                // before the fixed 40.
                double percent = 30 * c / srcColCount;
                if (percent >= printPer) {
                    printPer += 10;
                    outPercent(mh, mm, printPer, scale, part);
                }
            }
        } else {
            // Threaded first pass; mode byte 11 here, and 12 for the second pass below.
            MulThread mt = new MulThread(Vts, prepCns, prepCis, 1, srcColCount - 1, (byte) 11, P, mh, scale, part, threads);
            mt.prepare();
        }
        // cp0 is built with column index 0, where the one-pass path uses 1. Its interval work is
        // split between deriveInterval1 before imputation and deriveInterval2 after it, and the
        // same dmr is handed to both.
        ColProcessor cp0 = new ColProcessor(0, prepCns.get(0), (byte) 20);
        VarSrcInfo vsi0 = new VarSrcInfo(prepCns.get(0), (byte) 20);
        DiMvpRec dmr = new DiMvpRec(vsi0);
        cp0.deriveInterval1(P, dmr);
        // The target, with any transform prefix, is the last impute column and keeps its original
        // type code tt.
        P.addImputeCol(tPrefix + prepCns.get(srcColCount - 1), tvs, tt);
        outPercent(mh, mm, 40, scale, part);
        ArrayList<String> deleteCns = new ArrayList<String>();
        // opt is the option string for reading the imputed CSV back: null becomes empty, every q
        // is removed and t is appended at the cursor. imputeTrain still receives exportOpt itself.
        String opt = exportOpt;
        if (opt == null) {
            opt = "";
        }
        if (opt.indexOf('q') != -1) {
            opt = opt.replaceAll("q", "");
        }
        File tmpPath = new File(tmpDir);
        // The imputed output goes to a fresh temporary .csv file in tmpDir.
        String imputeFile = IDEUtils.createTempFile(tmpPath, "impute", ".csv").getAbsolutePath();
        // Impute type codes are unboxed into a byte array in P's order. They are passed alongside
        // the names from P.getImputeCns().
        ArrayList<Byte> selTypes = P.getImputeTypes();
        byte[] types = new byte[selTypes.size()];
        int iLen = selTypes.size();
        for (int i = 0; i < iLen; i++) {
            types[i] = selTypes.get(i);
        }
        // The impute table's file info is saved before training reads the table.
        impTab.saveFileInfo();
        // imputeDir is passed as the model path and imputeFile as the output. The output file is
        // opened afterwards with the given charset.
        imputeTrain(impTab, P.getImputeCns(), imputeDir, imputeFile, types, logFn, tmpDir, procID, mh, exportOpt);
        FileObject impBack = new FileObject(imputeFile, charset, null, null);
        // A missing output file means imputation wrote nothing. Both tables are closed and
        // ImputeException is thrown.
        if (!impBack.isExists()) {
            impTab.close();
            resTab.close();
            throw new ImputeException(mm.getMessage("prep.noImputeRes"));
        }
        //初始化fileCursor
        ICursor cursor = new FileCursor(impBack, 1, 1, null, opt + "t", new Context());
        //通过fileCursor初始化dmc
        impTab.close();
        // The old impute table is closed first and then replaced by a table at the same path fn,
        // built from a cursor over the imputed CSV. P is pointed at the new table before the
        // second pass.
        impTab = new DMCTable(fn, cursor);
        outPercent(mh, mm, 50, scale, part);
        P.setImputeTab(impTab);
        //取分析结果集中的各列的统计信息
        ArrayList<VarRec> vrs = P.getVRs();
        // printPer restarts at 10 for the second pass.
        printPer = 10;
        if (threads <= 1) {
            for (int c = 1; c < srcColCount - 1; c++) {
                byte ctype = Vts[c];
                cn = prepCns.get(c);
                ci = prepCis[c];
                ColProcessor cp = new ColProcessor(ci, cn, ctype);
                vr = vrs.get(c);
                cp.prepare2(P, vr);
                // 25 * c / srcColCount stays below 25, and reports are printPer + 40. With 10
                // columns, c = 4 gives 10 and reports 60, and c = 8 gives 20 and reports 70.
                double percent = 25 * c / srcColCount;
                if (percent >= printPer) {
                    printPer += 10;
                    outPercent(mh, mm, printPer + 40, scale, part);
                }
            }
        } else {
            // Threaded second pass, mode byte 12.
            MulThread mt = new MulThread(Vts, prepCns, prepCis, 1, srcColCount - 1, (byte) 12, P, mh, scale, part, threads);
            mt.prepare();
        }
        // The first column's record is finished only after the second pass and stored at index 0.
        // The target is then appended to the result as in the one-pass path.
        cp0.deriveInterval2(dmr, P);
        cp0.deriveMVP(P, dmr);
        P.setVR(0, dmr);
        P.addCol(tPrefix + prepCns.get(srcColCount - 1), tvs, (byte) 6, srcColCount, prepCns.get(srcColCount - 1));
        outPercent(mh, mm, 80, scale, part);
        // Screening below follows the one-pass rules step for step, now on the result table built
        // from imputed data.
        int colsAll = resTab.getColNames().length;
        ArrayList<ArrayList<String>> biCns = P.getBiCns();
        ArrayList<ArrayList<String>> smdCns = P.getSmDeriveCns();
        ArrayList<String> binaryCns = P.getBinaryCns();
        ArrayList<String> numCns = P.getNumCns();
        ImpV iv = P.getImpV();
        // Above 200 columns, bi groups, binary columns and derived groups are screened first, then
        // numeric columns if more than 200 would still remain.
        if (colsAll > 200) {
            int size = biCns.size();
            boolean delDerive = true;
            for (int i = 0; i < size; i++) {
                ArrayList<String> biGroup = biCns.get(i);
                int gSize = biGroup.size();
                boolean keep = false;
                for (int c = 0; c < gSize; c++) {
                    cn = biGroup.get(c);
                    ci = resTab.getColIndex(cn);
                    cvs = resTab.getCol(ci);
                    byte sc = selectColumn(cvs, true, P);
                    if (sc == SEL_SUCCESS) {
                        keep = true;
                        break;
                    } else if (sc == SEL_STR_ACC) {
                        keep = false;
                        delDerive = true;
                        int loc = iv.resCns.indexOf(cn);
                        if (loc > -1) {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                        } else {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                        }
                        break;
                    }
                }
                if (!keep) {
                    for (int c = 0; c < gSize; c++) {
                        deleteCns.add(biGroup.get(c));
                        if (delDerive) {
                            delDerive = false;
                            P.addIgnStrAssCol(biGroup.get(c));
                        }
                    }
                }
            }
            // Binary columns: weak association drops the column, and strong association drops,
            // registers and reports it.
            size = binaryCns.size();
            for (int i = 0; i < size; i++) {
                cn = binaryCns.get(i);
                ci = resTab.getColIndex(cn);
                cvs = resTab.getCol(ci);
                byte sc = selectColumn(cvs, true, P);
                if (sc == SEL_FALSE) {
                    deleteCns.add(cn);
                } else if (sc == SEL_STR_ACC) {
                    deleteCns.add(cn);
                    P.addIgnStrAssCol(cn);
                    int loc = iv.resCns.indexOf(cn);
                    if (loc > -1) {
                        mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                    } else {
                        mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                    }
                }
            }
            // Derived groups again test each non-null column against the target binarized on its
            // position in the group.
            size = smdCns.size();
            delDerive = true;
            for (int i = 0; i < size; i++) {
                ArrayList<String> smdGroup = smdCns.get(i);
                int gSize = smdGroup.size();
                for (int c = 0; c < gSize; c++) {
                    cn = smdGroup.get(c);
                    if (cn != null) {
                        ci = resTab.getColIndex(cn);
                        cvs = resTab.getCol(ci);
                        byte sc = selectColumnForTv(cvs, P, c);
                        if (sc == SEL_FALSE) {
                            deleteCns.add(cn);
                        }
                        if (sc == SEL_STR_ACC) {
                            deleteCns.add(cn);
                            P.addIgnStrAssCol(cn);
                            int loc = iv.resCns.indexOf(cn);
                            if (loc > -1) {
                                mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                            } else {
                                mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                            }
                        }
                    }
                }
            }
            colsAll = colsAll - deleteCns.size();
            // Numeric columns are screened fully only when planned deletions leave more than 200
            // columns.
            if (colsAll > 200) {
                size = numCns.size();
                for (int i = 0; i < size; i++) {
                    cn = numCns.get(i);
                    ci = resTab.getColIndex(cn);
                    cvs = resTab.getCol(ci);
                    byte sc = selectColumn(cvs, false, P);
                    if (sc == SEL_FALSE) {
                        deleteCns.add(cn);
                    } else if (sc == SEL_STR_ACC) {
                        deleteCns.add(cn);
                        P.addIgnStrAssCol(cn);
                        int loc = iv.resCns.indexOf(cn);
                        if (loc > -1) {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                        } else {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                        }
                    }
                }
            } else if (P.ignStrAssociation()) {
                size = numCns.size();
                for (int i = 0; i < size; i++) {
                    cn = numCns.get(i);
                    ci = resTab.getColIndex(cn);
                    cvs = resTab.getCol(ci);
                    byte sc = selectColumn(cvs, false, P);
                    if (sc == SEL_STR_ACC) {
                        deleteCns.add(cn);
                        P.addIgnStrAssCol(cn);
                        int loc = iv.resCns.indexOf(cn);
                        if (loc > -1) {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                        } else {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                        }
                    }
                }
            }
        } else {
            // At most 200 columns: only strongly associated columns are removed, and only when P
            // checks for strong association.
            if (P.ignStrAssociation()) {
                int size = biCns.size();
                for (int i = 0; i < size; i++) {
                    ArrayList<String> biGroup = biCns.get(i);
                    int gSize = biGroup.size();
                    boolean keep = true;
                    for (int c = 0; c < gSize; c++) {
                        cn = biGroup.get(c);
                        ci = resTab.getColIndex(cn);
                        cvs = resTab.getCol(ci);
                        byte sc = selectColumn(cvs, true, P);
                        if (sc == SEL_STR_ACC) {
                            keep = false;
                            int loc = iv.resCns.indexOf(cn);
                            if (loc > -1) {
                                mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                            } else {
                                mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                            }
                            break;
                        }
                    }
                    if (!keep) {
                        for (int c = 0; c < gSize; c++) {
                            deleteCns.add(biGroup.get(c));
                            P.addIgnStrAssCol(biGroup.get(c));
                        }
                    }
                }
                size = binaryCns.size();
                for (int i = 0; i < size; i++) {
                    cn = binaryCns.get(i);
                    ci = resTab.getColIndex(cn);
                    cvs = resTab.getCol(ci);
                    byte sc = selectColumn(cvs, true, P);
                    if (sc == SEL_STR_ACC) {
                        deleteCns.add(cn);
                        P.addIgnStrAssCol(cn);
                        int loc = iv.resCns.indexOf(cn);
                        if (loc > -1) {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                        } else {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                        }
                    }
                }
                size = numCns.size();
                for (int i = 0; i < size; i++) {
                    cn = numCns.get(i);
                    ci = resTab.getColIndex(cn);
                    cvs = resTab.getCol(ci);
                    byte sc = selectColumn(cvs, false, P);
                    if (sc == SEL_STR_ACC) {
                        deleteCns.add(cn);
                        P.addIgnStrAssCol(cn);
                        int loc = iv.resCns.indexOf(cn);
                        if (loc > -1) {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + iv.initCns.get(loc)) + " ");
                        } else {
                            mh.output(mm.getMessage("prep.ignoreStrongAss", " " + cn + " "));
                        }
                    }
                }
            }
        }

        Sequence delCns = new Sequence();
        for (String colname : deleteCns) {
            delCns.add(colname);
        }
        // As in the one-pass path, advSelect discards the deletion list instead of handing it to
        // P.
        if (advSelect) {
            deleteCns = new ArrayList<String>();
        } else {
            P.setDelCns(deleteCns);
        }
        outPercent(mh, mm, 90, scale, part);
        PrepInfo pi = new PrepInfo(P, outName);
        // Unlike the one-pass path, the impute table is saved and closed here, after PrepInfo has
        // been built from P.
        impTab.saveFileInfo();
        impTab.close();
        resTab.saveFileInfo();
        gc();
        outPercent(mh, mm, 100, scale, part);
        return pi;
    }

    /**
     * System.gc is only a request; the JVM may ignore it.
     */
    public static void gc() {
        System.gc();
    }

    /**
     * Forwards to DMUtils.imputeTrain with the arguments reordered. mpath receives the impute
     * directory, and oFn the CSV path that prepareWithImpute reads back.
     */
    private static void imputeTrain(DMCTable imputeTab, List<String> cols, String mpath, String oFn, byte[] fTypes, String logFn, String tmpDir, String procID,
                                    MessageHandler mh, String exportOpt) throws Exception {
        DMUtils.imputeTrain(procID, tmpDir, imputeTab, mpath, oFn, cols, fTypes, logFn, mh, exportOpt);
    }

    /**
     * These thresholds are shared and mutable. A correlation above STR_ACC_THRESHOLD, or a p-value
     * below the check value times STR_ACC_RATE, counts as strong association. Being non-final
     * statics, a change to either affects every later run.
     */
    public static double STR_ACC_THRESHOLD = 0.99;
    public static double STR_ACC_RATE = 0.01;

    /**
     * Result codes of selectColumn and selectColumnForTv: keep, drop, and strong association,
     * which the callers also drop and report.
     */
    public static byte SEL_SUCCESS = 0;
    public static byte SEL_FALSE = 1;
    public static byte SEL_STR_ACC = 2;


    /**
     * 返回1表示不选择 返回2可能说明该列是强相关
     *
     * @param cvs     x
     * @param isBinary
     * @param pr      prepare record
     * @return
     */
    private static byte selectColumn(Sequence cvs, boolean isBinary, PrepRecord pr) {
        // With strong-association checking on, each p-value is compared with pr.getCheck(). Above
        // check the column is dropped, below check * STR_ACC_RATE it is strong, and otherwise it
        // is kept. With check 0.05, a p-value of 0.2 drops, 0.0004 is strong because it is under
        // 0.0005, and 0.01 keeps.
        if (pr.ignStrAssociation()) {
            double check = pr.getCheck();
            //二值变量
            if (isBinary) {
                // A binary column is tested with SelectCol.chiP for target types 1 and 3, and with
                // SelectCol.tP for any other target type.
                if (pr.getTargetType() == 1 || pr.getTargetType() == 3) {
                    double chi_p = SelectCol.chiP(cvs, pr.getTvs());
                    if (chi_p > check) {
                        return SEL_FALSE;
                    } else if (chi_p < check * STR_ACC_RATE) {
                        return SEL_STR_ACC;
                    } else {
                        return SEL_SUCCESS;
                    }
                } else {
                    double t_p = SelectCol.tP(cvs, pr.getTvs());
                    if (t_p > check) {
                        return SEL_FALSE;
                    } else if (t_p < check * STR_ACC_RATE) {
                        return SEL_STR_ACC;
                    } else {
                        return SEL_SUCCESS;
                    }
                }
            } else {
                //数值变量
                if (pr.getTargetType() == 1) {
                    // A numeric column against target type 1 uses SelectCol.tP with the same
                    // three-way thresholds.
                    double t_p = SelectCol.tP(cvs, pr.getTvs());
                    if (t_p > check) {
                        return SEL_FALSE;
                    } else if (t_p < check * STR_ACC_RATE) {
                        return SEL_STR_ACC;
                    } else {
                        return SEL_SUCCESS;
                    }
                } else if (pr.getTargetType() == 3) {
                    // For target type 3, only values from -check to check keep the column; this
                    // branch never returns SEL_STR_ACC.
                    double f_p = SelectCol.fP(cvs, pr.getTvs());
                    if (f_p > check || f_p < -check) {
                        return SEL_FALSE;
                    } else {
                        return SEL_SUCCESS;
                    }
                } else {
                    // Other target types compare both coefficients as they are, without absolute
                    // values. Both below check drops the column, and either above
                    // STR_ACC_THRESHOLD marks strong association.
                    double pearson = SelectCol.pearson(cvs, pr.getTvs());
                    double spearman = SelectCol.spearman(cvs, pr.getTvs());
                    if (pearson < check && spearman < check) {
                        return SEL_FALSE;
                    } else if (pearson > STR_ACC_THRESHOLD || spearman > STR_ACC_THRESHOLD) {
                        return SEL_STR_ACC;
                    } else {
                        return SEL_SUCCESS;
                    }
                }
            }
        } else {
            // Without strong-association checking, the boolean tests decide by the same binary and
            // target-type split. SEL_STR_ACC is never returned here, so the callers'
            // strong-association branches stay idle on this path.
            boolean success = false;
            if (isBinary) {
                //二值变量
                if (pr.getTargetType() == 1 || pr.getTargetType() == 3)
                    success = Scvct.scvct(cvs, pr.getTvs(), pr.getCheck());
                else
                    success = Sbvnt.sbvnt(cvs, pr.getTvs(), pr.getCheck());
            } else {
                if (pr.getTargetType() == 1)
                    success = Snvbt.snvbt(cvs, pr.getTvs(), pr.getCheck());
                else if (pr.getTargetType() == 3)
                    success = Scvnt.scvnt(cvs, pr.getTvs(), pr.getCheck());
                else
                    success = Snvnt.snvnt(cvs, pr.getTvs(), pr.getCheck());
            }
            if (success) {
                return SEL_SUCCESS;
            } else {
                return SEL_FALSE;
            }
        }
    }

    private static byte selectColumnForTv(Sequence cvs, PrepRecord pr, int tv) {
        // The target is binarized against tv, which is the column's position in its derived group,
        // so column c is tested against target == c. With checking on, the SelectCol.chiP
        // thresholds of selectColumn apply; otherwise Scvct.scvct decides.
        Sequence tvs = pr.getTvs();
        // binarizeTv returns null for a null or empty target, and that null is passed straight to
        // the tests.
        tvs = binarizeTv(tvs, tv);
        if (pr.ignStrAssociation()) {
            double check = pr.getCheck();
            double chi_p = SelectCol.chiP(cvs, tvs);
            if (chi_p > check) {
                return SEL_FALSE;
            } else if (chi_p < check * STR_ACC_RATE) {
                return SEL_STR_ACC;
            } else {
                return SEL_SUCCESS;
            }
        }
        boolean success = false;
        success = Scvct.scvct(cvs, tvs, pr.getCheck());
        if (success) {
            return SEL_SUCCESS;
        } else {
            return SEL_FALSE;
        }
    }

    /**
     * Shared boxed 0 and 1 that fill every binarized target.
     */
    private static final Integer ZERO = 0;
    private static final Integer ONE = 1;

    /**
     * 二值化Target字段的值
     *
     * @param tvs
     * @param tv
     * @return
     */
    private static Sequence binarizeTv(Sequence tvs, int tv) {
        // Sequence positions run from 1 to len. Numbers are compared after intValue, so 2.7 counts
        // as 2, and non-numbers and null become 0. For example, target values 0, 2, 1, 2 with tv 2
        // give 0, 1, 0, 1.
        int len = tvs == null ? 0 : tvs.length();
        if (len < 1) {
            return null;
        }
        Sequence ntvs = new Sequence(len);
        for (int i = 1; i <= len; i++) {
            Object o = tvs.get(i);
            if (o instanceof Number) {
                int ov = ((Number) o).intValue();
                if (ov == tv) {
                    ntvs.add(ONE);
                } else {
                    ntvs.add(ZERO);
                }
            } else {
                ntvs.add(ZERO);
            }
        }
        return ntvs;
    }

    /**
     * Skew within -0.2 to 0.2 needs no transform. The bisection accepts a skew within 0.00001 of
     * zero and gives up after MAX_ITERATIONS rounds.
     */
    private static final double SKEW_LIMIT = 0.2;
    private static final double NEG_SKEW_LIMIT = -0.2;
    private static final double EPS = 0.00001;
    private static final double NEG_EPS = -0.00001;
    private static final int MAX_ITERATIONS = 10000;

    /**
     * 对目标的每个枚举值分别准备
     *
     * @param D          待准备的dmc
     * @param fn         返回结果表的名字
     * @param prepCns    D中需要准备的列名
     * @param Vts        列信息
     * @param exportOpt  写文件的参数
     * @param charset    编码
     * @param isImpute   是否做缺失值插补
     * @param imputeDir  保存插补文件的路径
     * @param procID     任务ID
     * @param scale      进度比例
     * @param part       进度中本任务的序号
     * @param ignStrAss  是否忽略强关联
     * @param threads    计算线程数
     * @param advanced   是否进行高级准备
     * @param transTv    设置为true执行目标偏度转化
     * @return
     * @throws Exception
     */
    protected static ArrayList<PrepInfo> prepareEnumTar(DMCTable D, String fn, ArrayList<String> prepCns, byte[] Vts, Context ctx, String exportOpt, String charset,
                                                        int balance, boolean advSelect, boolean isImpute, String tmpDir, String imputeDir, String logFn, String procID,
                                                        int t, double p, MessageHandler mh, double scale, int part, boolean ignStrAss, int threads, boolean advanced, boolean transTv) throws Exception {
        // The target is the last column. Its type code in Vts is overwritten with 1, which changes
        // the caller's array for every later prepare call.
        int ti = Vts.length - 1;
        String tn = prepCns.get(ti);
        int tvi = D.getColIndex(tn);
        Sequence Tvs = D.getCol(tvi);
        Vts[ti] = 1;
        // ids holds the values returned by Tvs.id(null). Fewer than three runs one plain prepare
        // on D as it stands and returns a one-element list.
        Sequence ids = Tvs.id(null);
        int size = ids.length();
        if (size < 3) {
            PrepInfo pi = prepare(D, fn, prepCns, Vts, ctx, exportOpt, charset, balance, advSelect, isImpute, tmpDir, imputeDir, logFn, procID, t, p, mh, scale,
                    part, ignStrAss, threads, advanced, transTv);
            ArrayList<PrepInfo> pis = new ArrayList<PrepInfo>(1);
            pis.add(pi);
            return pis;
        } else {
            ArrayList<PrepInfo> pis = new ArrayList<PrepInfo>(size);
            // length is a double so that p1 below is a fractional share. Progress is split as in
            // prepareBig: each value gets scale / size and consecutive parts.
            double length = D.length();
            double newScale = scale / size;
            int newPart = (part - 1) * size + 1;
            for (int i = 0; i < size; i++) {
                // Each pass replaces D's target column with Bi.ifValue for that value and renames
                // it tn plus _value, spelling a null value as null. D is left holding the last
                // pass's column and name.
                Object v = ids.get(i + 1);
                String vs = v == null ? "null" : v.toString();
                Sequence newTvs = Bi.ifValue(Tvs, v);
                D.replaceColValue(tvi, newTvs);
                String suffix = "_" + vs;
                D.rename(tvi, tn + suffix);
                String newFn = fn + suffix;
                // The suffix goes before the last dot of fn, so out.mtx with value 3 becomes
                // out_3.mtx. A name without a dot gets the suffix at the end.
                int fnPoint = fn.lastIndexOf(".");
                if (fnPoint >= 0) {
                    newFn = fn.substring(0, fnPoint) + suffix + fn.substring(fnPoint);
                }
                // The impute path gets the suffix appended directly, so each value has its own
                // impute location.
                String newImpPath = imputeDir + suffix;
                int csize = prepCns.size();
                ArrayList<String> newCns = new ArrayList<String>(csize);
                // Same input columns, with the renamed target last so that it matches D's current
                // column name.
                for (int c = 0; c < csize - 1; c++) {
                    newCns
                            .add(prepCns.get(c));
                }
                newCns.add(tn + suffix);
                PrepInfo pi = prepare(D, newFn, newCns, Vts, ctx, exportOpt, charset, balance, advSelect, isImpute, tmpDir, newImpPath, logFn, procID, t, p, mh,
                        newScale, newPart + i, ignStrAss, threads, advanced, transTv);
                // p1 is the sum of the new target column over D's row count, as a float; for
                // example, a sum of 30 over 120 rows gives 0.25. It stays 0 when the sum is not a
                // Number.
                Object sum = newTvs.sum();
                float p1 = 0;
                if (sum instanceof Number) {
                    p1 = (float) (((Number) sum).doubleValue() / length);
                }
                pi.setEnum(newFn, p1, suffix);
                pis.add(pi);
            }
            return pis;
        }

    }

    /**
     * 选择目标的偏度转化方式，可能更新tvs中的值
     * @param tvs  目标列的值
     * @param cn   目标列名
     * @param mh
     * @return
     */
    static SCRec chooseSkewTransform(Sequence tvs, String cn, MessageHandler mh) {
        // Mode 1 leaves tvs unchanged, and every give-up path sets it. Mode 3 copies values
        // powered with exponent 2 into tvs. Mode 2 copies values powered with exponent 1 or with a
        // bisected exponent. Mode 4 instead passes tvs to Pts.ptsSeq.
        SCRec scRec = new SCRec();
        //计算偏度
        double skew = Skew.skew(tvs);
        // A skew already within limits returns with no NumStatis attached; the callers test for
        // that null.
        if (skew >= NEG_SKEW_LIMIT && skew <= SKEW_LIMIT) {
            //不需要偏度转化
            scRec.setMode((byte) 1);
            return scRec;
        }
        // ns describes the untransformed target and feeds every later skew computation. pts1 is
        // built once from tvs, its minimum and 1.0, and each trial exponent is applied to it.
        NumStatis ns = new NumStatis(tvs);
        scRec.setNumStatis(ns);
        Sequence pts1 = Pts.pts(tvs, ns.getMin(), 1.0);
        // Right-skew path: exponent 0 is tried first.
        if (skew > SKEW_LIMIT) {//右偏
            Sequence power = Pts.power(pts1, 0.0);
            double skew0 = computeSkew(power, ns);
            // Exponent 0 brings the skew within limits, so mode 4 is used and tvs is handed to
            // Pts.ptsSeq. The method then falls through to the prefix step at the end.
            if (skew0 >= NEG_SKEW_LIMIT && skew0 <= SKEW_LIMIT) {
                scRec.setMode((byte) 4);
                Pts.ptsSeq(tvs, 0.0, 0.0, true);
            } else if (skew0 < NEG_SKEW_LIMIT) {
                scRec.setMode((byte) 2);
                power = Pts.power(pts1, 1.0);
                double top = computeSkew(power, ns);
                if (top <= EPS && top >= NEG_EPS) {
                    scRec.setP(1.0);
                    tvs.setMems(power.getMems());
                } else if (top > SKEW_LIMIT) {
                    // bottom and top hold the skews at low and high, one negative and one
                    // positive. Each round moves whichever bound has the same sign as fp to p,
                    // then retries at the midpoint. Example: starting from p 0.5, a positive fp
                    // moves high to 0.5 and the next try is 0.25.
                    boolean normal = true;
                    double bottom = skew0;
                    double high = 1.0;
                    double low = 0.0;
                    double p = 0.5;
                    power = Pts.power(pts1, p);
                    double fp = computeSkew(power, ns);
                    int ti = 0;
                    //二分法搜索使偏度接近0的幂次
                    while (true) {
                        // After a skew outside the bracket, the midpoint is still computed once.
                        // The next round then sees normal false and gives up with mode 1, leaving
                        // tvs unchanged.
                        if ((fp > EPS || fp < NEG_EPS) && normal) {
                            if (fp > top || fp < bottom) {
                                MessageManager mm = EngineMessage.get();
                                mh.output(mm.getMessage("prep.targetNmnvError", cn, high, low, p, fp));
                                normal = false;
                            } else {
                                if (fp > EPS) {
                                    top = fp;
                                    high = p;
                                } else if (fp < NEG_EPS) {
                                    bottom = fp;
                                    low = p;
                                }
                            }
                            p = (low + high) / 2;
                            power = Pts.power(pts1, p);
                            fp = computeSkew(power, ns);
                            // ti++ compares before it increments, so the cap fires on the 10001st
                            // round and the message reports 10001.
                            if (ti++ >= MAX_ITERATIONS) {
                                MessageManager mm = EngineMessage.get();
                                mh.output(mm.getMessage("prep.targetNmnvExceed", cn, ti));
                                normal = false;
                            }
                        } else if (normal) {
                            // The accepted exponent is stored rounded to four decimals, while tvs
                            // takes the values computed with the unrounded p. The prefix is
                            // derived from tvs here, and the method returns at once.
                            p = roundDecimals(p);
                            tvs.setMems(power.getMems());
                            scRec.setP(p);
                            scRec.setPrefix(tvs);
                            return scRec;
                        } else {
                            MessageManager mm = EngineMessage.get();
                            mh.output(mm.getMessage("prep.targetNmnvSolution8", cn));
                            scRec.setMode((byte) 1);
                            return scRec;
                        }
                    }
                } else {
                    // Reached when exponent 1 leaves the skew below -0.00001 or between 0.00001
                    // and 0.2, so there is no sign change to bracket.
                    MessageManager mm = EngineMessage.get();
                    mh.output(mm.getMessage("prep.targetNmnvReverse", cn, 0, skew0, 1, top));
                    mh.output(mm.getMessage("prep.targetNmnvSolution8", cn));
                    scRec.setMode((byte) 1);
                    return scRec;
                }
            } else {
                // The skew at exponent 0 is still above 0.2, so nothing is changed.
                scRec.setMode((byte) 1);
                return scRec;
            }
        } else {//左偏
            // Left-skew path: exponent 2 is tried first, and within limits it is used as mode 3.
            Sequence power = Pts.power(pts1, 2.0);
            double skew2 = computeSkew(power, ns);
            if (skew2 >= NEG_SKEW_LIMIT && skew2 <= SKEW_LIMIT) {
                scRec.setP(2.0);
                tvs.setMems(power.getMems());
                scRec.setMode((byte) 3);
            } else if (!(skew2 < NEG_SKEW_LIMIT)) {
                scRec.setMode((byte) 2);
                power = Pts.power(pts1, 1.0);
                double bottom = computeSkew(power, ns);
                if (bottom >= NEG_EPS && bottom <= EPS) {
                    scRec.setP(1.0);
                    tvs.setMems(power.getMems());
                } else if (bottom < NEG_SKEW_LIMIT) {
                    boolean normal = true;
                    double top = skew2;
                    double high = 2.0;
                    double low = 1.0;
                    double p = 1.5;
                    power = Pts.power(pts1, p);
                    double fp = computeSkew(power, ns);
                    int ti = 0;
                    while (true) {
                        if ((fp > EPS || fp < NEG_EPS) && normal) {
                            if (fp > top || fp < bottom) {
                                MessageManager mm = EngineMessage.get();
                                mh.output(mm.getMessage("prep.targetNmnvError", cn, high, low, p, fp));
                                normal = false;
                            } else {
                                if (fp > EPS) {
                                    top = fp;
                                    high = p;
                                } else if (fp < NEG_EPS) {
                                    bottom = fp;
                                    low = p;
                                }
                            }
                            p = (low + high) / 2;
                            power = Pts.power(pts1, p);
                            fp = computeSkew(power, ns);
                            if (ti++ >= MAX_ITERATIONS) {
                                MessageManager mm = EngineMessage.get();
                                mh.output(mm.getMessage("prep.targetNmnvExceed", cn, ti));
                                normal = false;
                            }
                        } else if (normal) {
                            p = roundDecimals(p);
                            tvs.setMems(power.getMems());
                            scRec.setP(p);
                            scRec.setPrefix(tvs);
                            return scRec;
                        } else {
                            MessageManager mm = EngineMessage.get();
                            mh.output(mm.getMessage("prep.targetNmnvSolution8", cn));
                            scRec.setMode((byte) 1);
                            return scRec;
                        }
                    }
                } else {
                    // Exponent 1 gives no bracketing sign change on this side either, so the
                    // target is left unchanged.
                    MessageManager mm = EngineMessage.get();
                    mh.output(mm.getMessage("prep.targetNmnvReverse", cn, 2, skew2, 1, bottom));
                    mh.output(mm.getMessage("prep.targetNmnvSolution8", cn));
                    scRec.setMode((byte) 1);
                    return scRec;
                }
            } else {
                scRec.setMode((byte) 1);
                return scRec;
            }
        }
        // Reached after mode 4, mode 3 or an exact exponent 1.0. The prefix is taken from the
        // transformed tvs.
        scRec.setPrefix(tvs);
        return scRec;
    }

    /**
     * Skew of a trial sequence, computed with the NumStatis of the untransformed target rather
     * than the trial's own.
     */
    private static double computeSkew(Sequence seq, NumStatis ns) {
        return Skew.skew(seq, ns);
    }

    /**
     * Rounds half up to four decimals; for example, 0.123456 becomes 0.1235.
     */
    private static double roundDecimals(double p) {
        double power = 10000.0;
        return Math.round(p * power) / power;
    }

    /**
     * Copies only the column names of D, in order, into tab; no rows are copied.
     */
    protected static void initDMCTable(DMCTable tab, DMCTable D) throws Exception {
        String[] cns = D.getColNames();
        for (String cn : cns) {
            tab.addColumn(cn);
        }
    }

    /**
     * The reported value is round(scale * 100 * (part - 1)) plus percent * scale, cut to an int.
     * With scale 0.25, part 3 and percent 40 it reports 50 + 10 = 60.
     */
    protected static void outPercent(MessageHandler mh, MessageManager mm, int percent, double scale, int part) {
        mh.output(mm.getMessage("prep.percent", (int) (Math.round(scale * 100 * (part - 1)) + percent * scale)));
    }
}
