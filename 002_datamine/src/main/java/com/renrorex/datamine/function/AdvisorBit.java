/*
 * Performs the same advisor(t;P) basket analysis as Advisor, but inside calculate and only on a
 * DMTable taken from srcObj of the MixFunction base. After the two-part parameter check it
 * requires srcObj to be a DMTable and returns an empty one unchanged; only then does it evaluate t
 * and P. The target is the first field P marks, and a continuous target becomes its segment
 * number. AssociationBit finds the rules, and four-item rules are reshaped into Var/Range rows
 * with support or lift last. Unlike Advisor's version, toRange here returns an empty Sequence for
 * a segment number when P has no column 2 Sequence and no column 6 value.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.expression.IParam;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMTable;

import java.util.ArrayList;

/**
 * 购物篮分析，作用于 DMTable。
 */
public class AdvisorBit extends MixFunction {
    /**
     * Result layout without the l option: four variable/range pairs plus support. LIFT_STRUCT
     * below puts lift in the last column instead.
     */
    private static final DataStruct SUPPORT_STRUCT = new DataStruct(new String[]{"Var1", "Range1", "Var2", "Range2", "Var3", "Range3", "Var4", "Range4", "Support"});
    private static final DataStruct LIFT_STRUCT = new DataStruct(new String[]{"Var1", "Range1", "Var2", "Range2", "Var3", "Range3", "Var4", "Range4", "Lift"});

    public AdvisorBit() {
    }

    /**
     * 购物篮分析：
     * <p>advisor(t;P)</p>
     */
    public Object calculate(Context ctx) {
        // Checks run in this order, each throwing an RQException whose message starts with
        // "advisor": missing parameter, a single leaf, a part count other than two, a null part, a
        // source that is not a DMTable, and then a P that is not a Table.
        if (param == null) {
            MessageManager mm = EngineMessage.get();
            throw new RQException("advisor" + mm.getMessage("function.missingParam"));
        } else if (param.isLeaf()) {
            MessageManager mm = EngineMessage.get();
            throw new RQException("advisor" + mm.getMessage("function.invalidParam"));
        } else if (param.getSubSize() != 2) {
            MessageManager mm = EngineMessage.get();
            throw new RQException("advisor" + mm.getMessage("function.invalidParam"));
        } else {
            IParam sub1 = param.getSub(0);
            IParam sub2 = param.getSub(1);
            if (sub1 != null && sub2 != null) {
                if (!(this.srcObj instanceof DMTable)) {
                    MessageManager mm = EngineMessage.get();
                    throw new RQException("advisor" + mm.getMessage("function.invalidParam"));
                } else {
                    DMTable D = (DMTable) this.srcObj;
                    // An empty DMTable is returned as is before t and P are evaluated, so their
                    // expressions never run in that case.
                    if (D != null && D.length() != 0) {
                        Object t = sub1.getLeafExpression().calculate(ctx);
                        Object obj = sub2.getLeafExpression().calculate(ctx);
                        if (!(obj instanceof Table)) {
                            MessageManager mm = EngineMessage.get();
                            throw new RQException("advisor" + mm.getMessage("function.invalidParam"));
                        } else {
                            Table P = (Table) obj;
                            ArrayList<String> Vns = D.getFieldNames();
                            int size = Vns.size();
                            byte[] Vts = new byte[size];
                            // ti stays size until the first field with a non-null Consts.get(P, i,
                            // 14), and later marked fields do not move it.
                            int ti = size;

                            for (int i = 0; i < size; ++i) {
                                if (ti == size) {
                                    Object ist = Consts.get(P, i, 14);
                                    if (ist != null) {
                                        ti = i;
                                    }
                                }

                                // The column 0 value of every field is cast to Number, so P needs
                                // one for each field.
                                byte vt = ((Number) Consts.get(P, i, 0)).byteValue();
                                Vts[i] = vt;
                            }

                            byte tt = ((Number) Consts.get(P, ti, 0)).byteValue();
                            // A continuous target value is replaced by its segment number from
                            // Sgnv.getPart, so the rule search works with the segment number
                            // rather than the raw value.
                            if (Consts.isContinuous(tt)) {
                                int part = Sgnv.getPart(t, P, ti);
                                t = new Integer(part);
                            }

                            AssociationBit asso = new AssociationBit();
                            Table res = asso.asso(D, Vns.get(ti), t, this.option);
                            Table adv = new Table(SUPPORT_STRUCT);
                            // Column 2 of the AssociationBit result is copied by default, and
                            // column 3 when this.option holds l (char code 108), matching the
                            // structure picked for adv.
                            int vloc = 2;
                            if (this.option != null && this.option.indexOf(108) > -1) {
                                adv = new Table(LIFT_STRUCT);
                                vloc = 3;
                            }

                            size = res.length();

                            for (int r = 1; r <= size; ++r) {
                                BaseRecord rec = res.getRecord(r);
                                Object o1 = rec.getFieldValue(0);
                                Object o2 = rec.getFieldValue(1);
                                Object value = rec.getFieldValue(vloc);
                                if (o1 instanceof Sequence && o2 instanceof Sequence) {
                                    Sequence rv;
                                    String v2;
                                    Sequence r3;
                                    String v3;
                                    Sequence r2;
                                    String v4;
                                    Sequence r4;
                                    String v1;
                                    int diff;
                                    Sequence fields = (Sequence) o1;
                                    Sequence fvs = (Sequence) o2;
                                    diff = fields.length();
                                    // Records whose first two columns are not four-item Sequences
                                    // are skipped. get is 1-based, so items 1 to 4 fill the four
                                    // pairs.
                                    if (diff == 4 && fvs.length() == 4) {
                                        v1 = (String) fields.get(1);
                                        // D.getFieldIndex maps each rule field back to its
                                        // position so toRange reads that field's entry in P.
                                        rv = this.toRange(fvs.get(1), P, D.getFieldIndex(v1));
                                        v2 = (String) fields.get(2);
                                        r2 = this.toRange(fvs.get(2), P, D.getFieldIndex(v2));
                                        v3 = (String) fields.get(3);
                                        r3 = this.toRange(fvs.get(3), P, D.getFieldIndex(v3));
                                        v4 = (String) fields.get(4);
                                        r4 = this.toRange(fvs.get(4), P, D.getFieldIndex(v4));
                                        Object[] vs = new Object[]{v1, rv, v2, r2, v3, r3, v4, r4, value};
                                        adv.insert(0, vs);
                                    }
                                }
                            }

                            return adv;
                        }
                    } else {
                        return D;
                    }
                }
            } else {
                MessageManager mm = EngineMessage.get();
                throw new RQException("advisor" + mm.getMessage("function.invalidParam"));
            }
        }
    }

    /**
     * 将分段序号转换为对应的取值区间，非分段值原样放入结果
     */
    private Sequence toRange(Object value, Table P, int vi) {
        // Maps a segment number 0 to 3 to a range from P's entry for field vi. Other numbers and
        // non-numbers come back as a one-item Sequence.
        Sequence res;
        label91:
        {
            res = new Sequence();
            if (value instanceof Number) {
                int index = ((Number) value).intValue();
                Object item = Consts.get(P, vi, 2);
                Object mo = Consts.get(P, vi, 6);
                if (index <= 3 && index >= 0) {
                    // With a Sequence in column 2, segment i picks item i + 1. That item is
                    // returned directly if it is itself a Sequence and wrapped otherwise.
                    if (item instanceof Sequence) {
                        mo = ((Sequence) item).get(index + 1);
                        if (mo instanceof Sequence) {
                            return (Sequence) mo;
                        }

                        res.add(mo);
                    } else if (mo != null) {
                        // With a non-null column 6 value mo, the four segments become [null, col
                        // 8], [col 8, mo], [mo, col 7] and [col 7, null]. Segment 1, for example,
                        // yields the column 8 value followed by mo.
                        if (index == 0) {
                            res.add((Object) null);
                            res.add(Consts.get(P, vi, 8));
                        } else if (index == 1) {
                            res.add(Consts.get(P, vi, 8));
                            res.add(mo);
                        } else if (index == 2) {
                            res.add(mo);
                            res.add(Consts.get(P, vi, 7));
                        } else if (index == 3) {
                            res.add(Consts.get(P, vi, 7));
                            res.add((Object) null);
                        }
                    }
                    // When P has neither a column 2 Sequence nor a column 6 value, no branch adds
                    // anything and the empty Sequence is returned.
                    break label91;
                }

                res.add(value);
            } else {
                res.add(value);
            }
        }

        return res;
    }

    /**
     * Returns the union with null of field vi's column 2 Sequence when P has one. Otherwise it
     * returns the column 8, 6 and 7 values in that order, or an empty Sequence when neither
     * exists.
     */
    public static Sequence getRange(Table P, int vi) {
        Sequence res = new Sequence();
        Object item = Consts.get(P, vi, 2);
        Object mo = Consts.get(P, vi, 6);
        if (item instanceof Sequence) {
            res = ((Sequence) item).union((Sequence) null);
        } else if (mo != null) {
            res.add(Consts.get(P, vi, 8));
            res.add(mo);
            res.add(Consts.get(P, vi, 7));
        }

        return res;
    }
}
