/*
 * Rewrites one column of a DMCTable by passing each value through the subclass's replaceValue,
 * writing the results into a temporary column that then takes the original's name. The work runs
 * inside the constructor, so replaceValue is called before any subclass field initialisers or
 * subclass constructor code have run.
 */
package com.renrorex.datamine.server.impl;

import com.renrorex.datamine.DMCColumn;
import com.renrorex.datamine.DMCColumnReader;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.table.DMDataColWriter;

/**
 * 缺失值，异常值标准化工具类
 *
 */
public abstract class DMCColumnReplaceImpl {

    /**
     * 用于子类进行值的替换判断
     *
     * @param v Object，原数据
     * @return Object，替换后的数据
     */
    public abstract Object replaceValue(Object v);

    /**
     * 构造函数：对column列进行替换
     *
     * @param table DMCTable，供替换的表
     * @param column String，列名
     */
    public DMCColumnReplaceImpl(DMCTable table, String column) throws Exception {
        replaceColumn(table, column);
    }

    private boolean stopped = false; //中止标志
    /**
     * 中止替换
     */
    public void stop(){
        stopped=true;
    }

    /**
     * 替换某一列
     *
     * @param table
     * @param colName
     * @throws Exception
     */
    private void replaceColumn(DMCTable table, String colName) throws Exception {
        // A null from addColumn or getColumn ends the replacement with the source column
        // unchanged.
        String newColName = getNewColName(table);
        //先增加字段
        DMCColumn aimCol = table.addColumn(newColName);
        if (aimCol == null)
            return;
        DMCColumn srcCol = table.getColumn(colName);
        if (srcCol == null)
            return;

        DMCColumnReader reader = null;
        DMDataColWriter writer = null;
        try{
            reader = new DMCColumnReader(srcCol); //对原列进行读取
            writer = new DMDataColWriter(aimCol); //对新列进行写入
            // Checking stopped on every row lets a stop() call from another thread end the copy
            // early.
            while (reader.hasNext() && !stopped) { //中止标志
                Object value = reader.next();
                value = replaceValue(value); //判断数值是否为需要替换的数值
                writer.addObject(value); //对新列写入值
            }
        }finally{
            // The reader and writer are finished even when replaceValue throws.
            if(reader!=null)
                reader.finish();
            if(writer!=null)
                writer.finish();
	    
            //如果替换被中止了,则删除刚才的操作
            if(stopped){
                // On stop, the partial temporary column is deleted and the return leaves the
                // original column in place.
                table.deleteCol(newColName);
                return;
            }
        }

        // The source is deleted before the rename so the temporary column can take its name.
        table.deleteCol(colName);
        aimCol.setName(colName);
    }

    public static String getNewColName(DMCTable table){
        // Picks the first free name, trying RQTmpNewCol, then RQTmpNewCol1, RQTmpNewCol2 and so
        // on; e.g. if the first two exist, the result is RQTmpNewCol2.
        String newName="RQTmpNewCol";
        if(table.getColumn(newName)!=null){
            int index=1;
            while(table.getColumn(newName+index)!=null)
                index++;
            return newName+index;
        }else
            return newName;
    }
}
