/*
 * Static numeric helpers for a prediction layer: averages over flat and nested arrays, the relu,
 * softmax and sigmoid activations, sum, maximum and arg-max scans, and conversion between
 * esProcess Table objects and double matrices. softmax builds on getMax and getSum, and both
 * divide_by_sum overloads build on getSum, so a change to those scans reaches the activations too.
 * The Table converters fetch records at positions 1 through the table length and write columns
 * named col1, col2 and so on. Only relu is an instance method, and only relu changes its argument;
 * every other method allocates a new result.
 */
package com.renrorex.datamine.predict;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;

import java.io.IOException;

public class ToolMath {
    /**
     * 求均值 （参照numpy.mean()方法）
     *
     * @param array
     * @return int
     */
    public static int mean(int[] array) {
        // The sum and the division are both int, so the mean truncates toward zero: {1, 2, 4} sums
        // to 7 and returns 7 / 3 = 2. A large int sum can wrap before the division.
        int result = 0;
        for (int i = 0; i < array.length; i++) {
            result += array[i];
        }
        result = result / array.length;
        return result;
    }
    
    /**
     * 求均值 （参照numpy.mean()方法）
     *
     * @param array
     * @return double
     */
    public static double mean(double[] array) {
        // The same summation in double, so nothing is truncated: {1, 2, 4} gives 2.333...
        double result = 0;
        for (int i = 0; i < array.length; i++) {
            result += array[i];
        }
        result = result / array.length;
        return result;
    }
    
    /**
     * 求均值 （参照numpy.mean(axis=0)方法）
     *
     * @param array
     * @return int[]
     */
    public static int[] mean(int[][] array) {
        // Column means. The output length comes from the first row, so every row must be at least
        // that long. Each column i is summed over all rows j and then divided by the row count
        // with int truncation: {{1,2},{3,5}} gives {2, 3}, where the second mean is 3.5 cut to 3.
        int resut_size = array[0].length;
        int divisor = array.length;
        if (divisor == 0) {
            System.out.println("ERROR:divisor is zero!!!");
        }
        int[] result = new int[resut_size];
        
        for (int i = 0; i < resut_size; i++) {
            result[i] = 0;
            for (int j = 0; j < divisor; j++) {
                result[i] += array[j][i];
            }
            result[i] = result[i] / divisor;
        }
        return result;
    }
    
    /**
     * 求均值 （参照numpy.mean(axis=0)方法）
     *
     * @param array
     * @return double[]
     */
    public static double[] mean(double[][] array) {
        // Double version of the column mean, so no truncation: {{1,2},{3,5}} gives {2.0, 3.5}.
        int resut_size = array[0].length;
        int divisor = array.length;
        if (divisor == 0) {
            System.out.println("ERROR:divisor is zero!!!");
        }
        double[] result = new double[resut_size];
        
        for (int i = 0; i < resut_size; i++) {
            result[i] = 0.0;
            for (int j = 0; j < divisor; j++) {
                result[i] += array[j][i];
            }
            result[i] = result[i] / divisor;
        }
        return result;
    }
    
    /**
     * 求均值 （参照numpy.mean(axis=0)方法）
     *
     * @param array
     * @return double[][]
     */
    public static double[][] mean(double[][][] array) {
        // Averages a stack of matrices cell by cell along the first axis, taking the shape from
        // the first matrix. The first pass adds every matrix into result, whose cells start at 0.0
        // as new Java arrays do. The second pass divides each cell by the matrix count. For
        // example, two matrices holding 1 and 4 in a cell give 2.5 there.
        int resut_size1 = array[0].length;
        int resut_size2 = array[0][0].length;
        int divisor = array.length;
        if (divisor == 0) {
            System.out.println("ERROR:divisor is zero!!!");
        }
        double[][] result = new double[resut_size1][resut_size2];
        
        for (int i = 0; i < divisor; i++) {
            for (int j = 0; j < resut_size1; j++) {
                for (int k = 0; k < resut_size2; k++) {
                    result[j][k] += array[i][j][k];
                }
            }
        }
        for (int j = 0; j < resut_size1; j++) {
            for (int k = 0; k < resut_size2; k++) {
                result[j][k] = result[j][k] / divisor;
            }
        }
        return result;
    }
    
    // ====激活函数===============================================
    
    /**
     * relu 激活函数
     *
     * @param array
     * @return double[]
     */
    public double[] relu(double[] array) {
        // Clamps negatives to zero in place and returns the same array, so the caller's input
        // changes: {-1.5, 2} becomes {0, 2}.
        for (int i = 0; i < array.length; i++) {
            if (array[i] < 0) {
                array[i] = 0;
            }
        }
        return array;
    }
    
    /**
     * softmax 激活函数
     *
     * @param array
     * @return double[]
     */
    public static double[] softmax(double[] array) {
        double[] result = new double[array.length];
        // Subtracting the maximum before exp keeps every exponent at or below zero, so Math.exp
        // cannot overflow and the largest term is exactly 1. Example {1, 2, 3}: the terms are
        // exp(-2), exp(-1) and exp(0), about 0.135, 0.368 and 1. Their sum is about 1.503, so the
        // result is about {0.090, 0.245, 0.665}. An empty array fails in getMax.
        double max = getMax(array);
        
        for (int i = 0; i < array.length; i++) {
            result[i] = Math.exp(array[i] - max);
        }
        double sum = getSum(result);
        for (int i = 0; i < result.length; i++) {
            result[i] = result[i] / sum;
        }
        return result;
    }
    
    /**
     * sigmoid 激活函数 准确计算, 减少溢出问题
     *
     * @param array
     * @return double[]
     */
    public static double[] sigmoid(double[] array) {
        double[] result = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            // Uses the identity sigmoid(x) = (1 + tanh(x/2)) / 2, which avoids the overflow of
            // exp(-x) in the 1/(1+e^-x) form for very negative x. For example, x = 0 gives (1 + 0)
            // / 2 = 0.5.
            result[i] = (1 + Math.tanh(array[i] / 2)) / 2;
        }
        return result;
    }
    
    /**
     * 各元素除以总和（总和为0时按1处理）
     *
     * @param array
     * @return double[]
     */
    public static double[] divide_by_sum(double[] array) {
        // Replacing a zero sum with 1 makes an all-zero input come back as all zeros instead of
        // NaN from 0/0. Otherwise {2, 6} becomes {0.25, 0.75}. Values whose signs cancel to a zero
        // sum are also returned undivided.
        double sum = getSum(array);
        if (sum == 0) {
            sum = 1;
        }
        double[] result = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i] / sum;
        }
        return result;
    }
    
    /**
     * 各元素除以总和（总和为0时按1处理）
     *
     * @param array
     * @return double[]
     */
    public static double[] divide_by_sum(long[] array) {
        // The long counts are summed exactly as a long and widened to double, so each element is
        // divided in floating point: counts {1, 3} give {0.25, 0.75}. The classifier uses this
        // form on a leaf's class counts.
        double sum = getSum(array);
        if (sum == 0) {
            sum = 1;
        }
        double[] result = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i] / sum;
        }
        return result;
    }
    
    // === 数组 ================================================
    public static double getSum(double[] array) {
        double sum = 0;
        for (int i = 0; i < array.length; i++) {
            sum += array[i];
        }
        
        return sum;
    }
    
    public static long getSum(long[] array) {
        long sum = 0;
        for (int i = 0; i < array.length; i++) {
            sum += array[i];
        }
        
        return sum;
    }
    
    // 数组 取最大值
    public static double getMax(double[] arr) {
        
        // Starts from element 0 and scans from index 1, so the array must be non-empty. Because
        // the test is a strict >, a NaN after index 0 never replaces the maximum.
        double max = arr[0];
        
        for (int i = 1; i < arr.length; i++) {
            if ( arr[i] > max) {
                max = arr[i];
            }
        }
        
        return max;
    }
    
    // 数组 取最大值 下标
    public static int getArgMax(double[] arr) {
        
        // The strict > keeps the first index on ties: {3, 5, 5} returns 1.
        int argMax = 0;
        double max = arr[0];
        
        for (int i = 1; i < arr.length; i++) {
            if ( arr[i] > max) {
                max = arr[i];
                argMax = i;
            }
        }
        
        return argMax;
    }
    
    
    /**
     * esProcess中的表格结构 转二维数组
     *
     * @param table
     * @param start
     * @return double[][]
     * @throws IOException
     */
    public static double[][] table_2dd(Table table, int start) throws IOException {
        // The column count comes from the table's field count, minus the first start fields. A
        // table with 5 fields and start 2 gives rows of length 3, read from field indexes 2, 3 and
        // 4 as passed to getFieldValue. Records are read at positions i + 1. Every copied field
        // must be a Number, or the cast throws ClassCastException.
        DataStruct ds = table.dataStruct();
        int n_row = ds.getFieldCount();
        
        int y = table.length();
        double[][] X = new double[y][n_row - start];
        
        for (int i = 0; i < y; i++) {
            BaseRecord record = table.getRecord(i + 1);
            // 从第 start 列开始取字段值
            for (int j = 0; j < n_row - start; j++) {
                X[i][j] = ((Number) record.getFieldValue(j + start)).doubleValue();
            }
        }
        return X;
    }
    
    /**
     * esProcess中的表格结构 转二维数组
     *
     * @param t_file_path
     * @param start
     * @return double[][]
     * @throws IOException
     */
    public static double[][] table_2dd(String t_file_path, int start) throws IOException {
        Table table = new Table();
        // The imported object is cast to Table, so the file must import as a Table. It is then
        // converted from column start onward by the Table overload.
        table = (Table) new FileObject(t_file_path).importSeries("b");
        return table_2dd(table, start);
    }
    
    /**
     * 数组转表
     *
     * @param X
     * @return Table
     */
    public static Table table(double[] X) {
        
        // Null or empty input yields null rather than an empty table. Otherwise each element
        // becomes one row of a single column named col1.
        if (X != null && X.length != 0) {
            int colCount = 1;
            String[] colNames = new String[colCount];
            for (int i = 0; i < colCount; i++) {
                colNames[i] = "col" + (i + 1);
            }
            Table table = new Table(colNames);
            
            // 创建记录的对象数组
            Object[] rowData = new Object[colCount];
            
            for (int i = 0; i < X.length; i++) {
                // One row buffer is refilled for each element before it is passed to newLast.
                rowData[0] = new Double(X[i]);
                
                // 添加记录
                table.newLast(rowData);
            }
            return table;
        }
        return null;
        
    }
    
    /**
     * 数组转表
     *
     * @param X
     * @return Table
     */
    public static Table table(double[][] X) {
        
        // The column count and names come from the first row, so a 2x3 matrix gives columns col1,
        // col2 and col3 with two rows. Later rows are read only up to that width. A null matrix,
        // an empty matrix or a zero-width first row yields null.
        if (X != null && X.length != 0 && X[0].length != 0) {
            int colCount = X[0].length;
            String[] colNames = new String[colCount];
            for (int i = 0; i < colCount; i++) {
                colNames[i] = "col" + (i + 1);
            }
            Table table = new Table(colNames);
            
            // 创建记录的对象数组
            Object[] rowData = new Object[colCount];
            
            for (int i = 0; i < X.length; i++) {
                for (int j = 0; j < colCount; j++) {
                    rowData[j] = new Double(X[i][j]);
                }
                // 添加记录
                table.newLast(rowData);
            }
            return table;
        }
        return null;
        
    }
}
