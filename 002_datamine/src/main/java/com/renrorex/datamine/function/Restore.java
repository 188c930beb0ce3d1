/*
 * Rewrites the last column of a table: when the prep record's last VarRec reports ift() and its
 * SCRec exists with a mode other than 1, every record's last field is collected, passed with the
 * SCRec's p and numeric minimum to Ptsi.ptsi, and written back through DMineTools.setColValue;
 * otherwise the table is returned unchanged.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.function.prec.SCRec;
import com.renrorex.datamine.function.prec.VarRec;

import java.util.ArrayList;

public class Restore {
    public static Table restore3(Table table,PrepRecord prepRecord) {
        if (table == null || table.length() == 0) {
            return table;
        }
        DataStruct dataStruct = table.dataStruct();
        int size = dataStruct.getFieldCount();

        // the target variable record is the last one
        ArrayList<VarRec> vrs = prepRecord.getVRs();
        VarRec tvr = vrs.get(vrs.size() - 1);

        if (tvr == null || !(tvr.ift())) {
            return table;
        }
        SCRec scRec = tvr.getSCRec();
        if (scRec == null || scRec.getMode() == 1) {
            return table;
        }
        double p = scRec.getP();
        double min = scRec.getNumStatis().getMin();
        int len = table.length();

        Sequence values = new Sequence(len);

        BaseRecord rec;
        // Records are numbered from 1 to length, while field indexes start at 0, so size - 1 is
        // the last field.
        for (int r = 1; r <= len; ++r) {
            rec = table.getRecord(r);
            values.add(rec.getFieldValue(size - 1));
        }

        Sequence restored = Ptsi.ptsi(values, p, min);

        return DMineTools.setColValue(table, size - 1, restored);
    }
}
