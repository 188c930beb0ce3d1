/*
 * Builds a three-column table comparing field 2 ("Y") with field 1 ("y") of a model's output
 * table. It keeps every row when there are at most 100 rows and otherwise averages consecutive
 * rows into exactly 100 buckets. The constructor only stores the table, its type code and its row
 * count, and comparison reads them later.
 */
package com.renrorex.datamine.predict.modelevaluation;

import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;

public class ModelDraw{
    Table table;
    byte type;
    int rowCount;
    public ModelDraw(Table table, byte Type){
        this.table = table;
        this.type=Type;
        // rowCount is captured once here, so comparison does not see rows added to the table after
        // construction.
        this.rowCount = table.length();
        // 1: F_TWO_VALUE, 11: F_NUMBER
        if(Type!=1&&Type!=11){
            System.out.println("F_TYPE_ERROR,Must be F_TWO_VALUE or F_NUMBER");
        }
    }
    //Y-y的条形图(F_TWO_VALUE))
    public Table comparison(){
        String[] colNames = {"i","Y", "y"};
        Table result = new Table(colNames);
        Object[] rowData = new Object[3];
        Sequence seq1 = table.fieldValues(1);
        Sequence seq2 = table.fieldValues(2);
        if (rowCount <= 100)
        {
            for (int i = 1; i <= rowCount; i++)
            {
                double Yi = ((Number) seq2.get(i)).doubleValue();
                double yi = ((Number) seq1.get(i)).doubleValue();
                rowData[0] = i;
                rowData[1] = Yi;
                rowData[2] = yi;
                result.newLast(rowData);
            }
            return result;
        }
        // 超过100行时分为100组取平均值，前remainder组各多一行
        int length = rowCount / 100;
        int remainder = rowCount % 100;
        // i is a single 1-based row cursor shared by both loops, so the second loop resumes where
        // the first stopped.
        int i = 1;
        int num =1;
        double sum_Y=0;
        double sum_y= 0;
        for (; num <= remainder; num++){
            sum_Y=0;
            sum_y=0;
            for(int k =0;k<length + 1;k++){
                double Yi = ((Number) seq2.get(i)).doubleValue();
                double yi = ((Number) seq1.get(i)).doubleValue();
                sum_Y+=Yi;
                sum_y+=yi;
                ++i;
            }
            double Y = sum_Y/(length + 1);
            double y = sum_y/(length + 1);
            rowData[0] = num;
            rowData[1] = Y;
            rowData[2] = y;
            result.newLast(rowData);
        }
        for (; num <= 100;num++)
        {
            sum_Y = 0;
            sum_y = 0;
            for (int k = 0; k < length; k++)
            {
                double Yi = ((Number)seq2.get(i)).doubleValue();
                double yi = ((Number)seq1.get(i)).doubleValue();
                sum_Y += Yi;
                sum_y += yi;
                ++i;
            }
            double Y = sum_Y / length;
            double y = sum_y / length;
            rowData[0] = num;
            rowData[1] = Y;
            rowData[2] = y;
            result.newLast(rowData);
        }
        return result;
    }
}
