/*
 * Runs the advisor(t;P) basket analysis. calculate checks that the call has two parameter parts,
 * evaluates the target t and the table P, and passes them with the source table and option to the
 * static advisor method. Each advisor overload picks the target field from P and turns a
 * continuous target into its segment number through Sgnv.getPart. It then runs Association (plain
 * Table) or AssociationBit (DMTable) for that field and keeps only rules whose field list and
 * value list both have four items. Each kept value is turned into a range by toRange, which reads
 * P at the field's index in the source.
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
import com.quatafen.expression.TableFunction;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.Consts;
import com.renrorex.datamine.DMTable;

import java.util.ArrayList;

/**
 * 购物篮分析。
 * advisor(t;P)
 * 参数：t 需要分析的目标值；
 * P 参数表；
 * option 含 l 时结果末列为 Lift，否则为 Support。
 * 返回值：R table（Var1..Var4 变量，Range1..Range4 对应变量的区间，末列为 Support 或 Lift）
 */
public class Advisor extends TableFunction {
    /**
     * Result layout when the option has no l: four variable/range pairs followed by the rule's
     * support value.
     */
    private static final DataStruct SUPPORT_STRUCT = new DataStruct(new String[]{"Var1", "Range1", "Var2", "Range2", "Var3", "Range3", "Var4", "Range4", "Support"});
    /**
     * Same layout with lift in the last column, chosen when the option contains l.
     */
    private static final DataStruct LIFT_STRUCT = new DataStruct(new String[]{"Var1", "Range1", "Var2", "Range2", "Var3", "Range3", "Var4", "Range4", "Lift"});

    public Advisor() {
    }

    /**
     * 购物篮分析：
     * <p>advisor(t;P)</p>
     */
    public Object calculate(Context ctx) {
        // Checks run in this order, each throwing an RQException whose message starts with
        // "advisor": missing parameter, a single leaf instead of t;P, a part count other than two,
        // a null part, and finally a P that does not evaluate to a Table.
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
                // t is passed on as evaluated; advisor rewrites it only when the target field is
                // continuous.
                Object t = sub1.getLeafExpression().calculate(ctx);
                Object obj = sub2.getLeafExpression().calculate(ctx);
                if (!(obj instanceof Table)) {
                    MessageManager mm = EngineMessage.get();
                    throw new RQException("advisor" + mm.getMessage("function.invalidParam"));
                } else {
                    // srcTable is the table the function was called on; advisor returns a null or
                    // empty one unchanged.
                    return advisor(this.srcTable, t, (Table) obj, this.option);
                }
            } else {
                MessageManager mm = EngineMessage.get();
                throw new RQException("advisor" + mm.getMessage("function.invalidParam"));
            }
        }
    }

    /**
     * 普通表
     * 购物篮分析：
     * <p>advisor(t;P)</p>
     */
    public static Table advisor(Table D, Object t, Table P, String option) {
        // ds is read before the emptiness test but used only in the non-empty branch, to map rule
        // field names back to their indexes for P.
        DataStruct ds = D != null ? D.dataStruct() : null;
        if (D != null && D.length() != 0) {
            String[] Vns = ds.getFieldNames();
            int size = Vns.length;
            byte[] Vts = new byte[size];
            // ti starts one past the last field index. The first field whose Consts.get(P, i, 14)
            // is non-null becomes the target, and later fields are not tested. For fields a, b, c
            // with only b marked, ti ends as 1.
            int ti = size;

            for (int i = 0; i < size; ++i) {
                if (ti == size) {
                    Object ist = Consts.get(P, i, 14);
                    if (ist != null) {
                        ti = i;
                    }
                }

                // The column 0 value of every field is cast to Number, so each field needs one
                // there or the cast fails.
                byte vt = ((Number) Consts.get(P, i, 0)).byteValue();
                Vts[i] = vt;
            }

            // The target's column 0 value decides whether t must be mapped to a segment number
            // before the rule search.
            byte tt = ((Number) Consts.get(P, ti, 0)).byteValue();
            if (Consts.isContinuous(tt)) {
                int part = Sgnv.getPart(t, P, ti);
                t = new Integer(part);
            }

            // Association receives the target field by name together with t and the option, so the
            // same option letters reach the rule search.
            Association asso = new Association();
            Table res = asso.asso(D, Vns[ti], t, option);
            Table adv = new Table(SUPPORT_STRUCT);
            // vloc is the association-result column copied into the last column. It is 2 by
            // default and 3 when the option contains l (char code 108), matching the chosen
            // structure.
            int vloc = 2;
            if (option != null && option.indexOf(108) > -1) {
                adv = new Table(LIFT_STRUCT);
                vloc = 3;
            }

            size = res.length();

            // Result records are 1-based. Column 0 holds the rule's field names and column 1 their
            // values, both as Sequences.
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
                    // Only rules with exactly four fields and four values fill the four Var/Range
                    // pairs. Other records, and records whose first two columns are not Sequences,
                    // are dropped without error.
                    if (diff == 4 && fvs.length() == 4) {
                        v1 = (String) fields.get(1);
                        // Each field name is mapped to its index in D so toRange reads that
                        // field's entry in P. Sequence items are 1-based, hence get(1) to get(4).
                        rv = Advisor.toRange(fvs.get(1), P, ds.getFieldIndex(v1));
                        v2 = (String) fields.get(2);
                        r2 = Advisor.toRange(fvs.get(2), P, ds.getFieldIndex(v2));
                        v3 = (String) fields.get(3);
                        r3 = Advisor.toRange(fvs.get(3), P, ds.getFieldIndex(v3));
                        v4 = (String) fields.get(4);
                        r4 = Advisor.toRange(fvs.get(4), P, ds.getFieldIndex(v4));
                        Object[] vs = new Object[]{v1, rv, v2, r2, v3, r3, v4, r4, value};
                        adv.insert(0, vs);
                    }
                }
            }

            return adv;
        } else {
            // A null or empty source comes back unchanged, so callers get null or the empty source
            // rather than an empty result table.
            return D;
        }
    }

    /**
     * DMTable
     * 购物篮分析：
     * <p>advisor(t;P)</p>
     */
    public static Table advisor(DMTable D, Object t, Table P, String option) {
        // Same steps as the Table overload, except that field names come from the DMTable's list,
        // the search uses AssociationBit, and a null or empty source yields null rather than the
        // source itself.
        if (D != null && D.length() != 0) {
            ArrayList<String> Vns = D.getFieldNames();
            int size = Vns.size();
            byte[] Vts = new byte[size];
            int ti = size;

            for (int i = 0; i < size; ++i) {
                if (ti == size) {
                    Object ist = Consts.get(P, i, 14);
                    if (ist != null) {
                        ti = i;
                    }
                }

                byte vt = ((Number) Consts.get(P, i, 0)).byteValue();
                Vts[i] = vt;
            }

            byte tt = ((Number) Consts.get(P, ti, 0)).byteValue();
            if (Consts.isContinuous(tt)) {
                int part = Sgnv.getPart(t, P, ti);
                t = new Integer(part);
            }

            AssociationBit asso = new AssociationBit();
            Table res = asso.asso(D, Vns.get(ti), t, option);
            Table adv = new Table(SUPPORT_STRUCT);
            int vloc = 2;
            if (option != null && option.indexOf(108) > -1) {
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
                    if (diff == 4 && fvs.length() == 4) {
                        v1 = (String) fields.get(1);
                        rv = Advisor.toRange(fvs.get(1), P, D.getFieldIndex(v1));
                        v2 = (String) fields.get(2);
                        r2 = Advisor.toRange(fvs.get(2), P, D.getFieldIndex(v2));
                        v3 = (String) fields.get(3);
                        r3 = Advisor.toRange(fvs.get(3), P, D.getFieldIndex(v3));
                        v4 = (String) fields.get(4);
                        r4 = Advisor.toRange(fvs.get(4), P, D.getFieldIndex(v4));
                        Object[] vs = new Object[]{v1, rv, v2, r2, v3, r3, v4, r4, value};
                        adv.insert(0, vs);
                    }
                }
            }

            return adv;
        } else {
            return null;
        }
    }

    /**
     * 将分段序号转换为对应的取值区间，非分段值原样放入结果
     */
    private static Sequence toRange(Object value, Table P, int vi) {
        // Turns a segment number into a range using P's entry for field vi. A Number whose int
        // value is 0 to 3 is treated as a segment; any other number, and any non-number, comes
        // back wrapped in a one-item Sequence. intValue truncates, so 2.7 is read as segment 2.
        Sequence res;
        label91:
        {
            res = new Sequence();
            if (value instanceof Number) {
                int index = ((Number) value).intValue();
                Object item = Consts.get(P, vi, 2);
                Object mo = Consts.get(P, vi, 6);
                if (index <= 3 && index >= 0) {
                    // When column 2 of P holds a Sequence, segment index selects its (index + 1)th
                    // item because Sequence is 1-based. An item that is itself a Sequence is
                    // returned directly instead of being wrapped.
                    if (item instanceof Sequence) {
                        mo = ((Sequence) item).get(index + 1);
                        if (mo instanceof Sequence) {
                            return (Sequence) mo;
                        }

                        res.add(mo);
                    } else if (mo != null) {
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
                    } else {
                        // When P has neither a column 2 Sequence nor a column 6 value, the segment
                        // number itself is kept.
                        res.add(value);
                    }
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
     * Returns the result of union with null on the column 2 Sequence when P has one. Otherwise it
     * returns the three values toRange pairs into bounds, in the order column 8, column 6, column
     * 7. With neither, it returns an empty Sequence.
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
