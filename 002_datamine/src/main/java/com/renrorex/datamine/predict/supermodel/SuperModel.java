/*
 * Holds a set of trained models and merges their predictions into one result per row. A SuperModel
 * is either filled from a folder of packaged models through Pretreatment, or restored from a file
 * Pretreatment serialized, with deserialization limited to a few class-name prefixes. predict
 * turns a Table into a double matrix from a start column and runs every model in list_model. It
 * merges the outputs with ToolMath.mean: probabilities for type 0, labels for type 1, values for
 * type 2. Type 0 results can also be rescaled using p and s. The merged result is rebuilt as a
 * Table with columns col1, col2 and so on.
 */
package com.renrorex.datamine.predict.supermodel;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.renrorex.datamine.predict.ToolMath;
import com.renrorex.datamine.predict.model.ClsModel;
import com.renrorex.datamine.predict.model.NumModel;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

public class SuperModel implements Serializable {

	private static final long serialVersionUID = 4460860141161915311L;
	/**
	 * Each element is a NumModel when type is 2 and a ClsModel when type is 0 or 1; predict casts
	 * them without checking.
	 */
	public Object[] list_model; // 集合成员变量list_model存储每一个训练模型对象
	private String funName; // 集成预测函数类型
	/**
	 * 0 gives class probabilities, 1 class labels, 2 regression values; any other value makes
	 * predict return null.
	 */
	private byte type; // 预测问题类型
	// py文件夹地址
	public static String jpredict;
	Float pValue = null; // 不要改成float,否则默认为0
	Float sValue = null; // 不要改成float,否则默认为0

	public SuperModel() {
	}

	/**
	 * 1.初始化超级模型
	 * 
	 * @param m_path
	 *            : m文件夹地址（封装着需要保存的模型对象）
	 * @param type
	 *            : 预测类型(0分类概率，1分类，2回归)
	 * @param fun_name
	 *            : 预测函数类型
	 * @throws IOException
	 */
	public SuperModel(String m_path, byte type, String fun_name) throws IOException {
		// Pretreatment writes list_model, type and funName directly into this instance.
		Pretreatment pre = new Pretreatment();// Pretreatment负责将模型封装文件加载为模型对象
		pre.init_Super_model(this, m_path, type, fun_name, jpredict);
	}

	/**
	 * 2.加载模型
	 * 
	 * @param path
	 *            : 模型（注意不是封装文件）
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * 
	 */
	public SuperModel(String path) throws FileNotFoundException, IOException, ClassNotFoundException {
		String file = path;
		// 将序列化文件反序列化为模型对象并赋值给当前对象
		FileInputStream fis = new FileInputStream(file);
		SuperModel s_m;
		try {
			// resolveClass is overridden so that any class rejected by isModelClass fails with
			// InvalidClassException before it is loaded.
			ObjectInputStream oin = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isModelClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class in model file");
					}
					return super.resolveClass(desc);
				}
			};
			s_m = (SuperModel) oin.readObject();
		} finally {
			fis.close();
		}
		// Only list_model, funName and type are copied. pValue and sValue stay null, so
		// probability adjustment is off until predict(Table, Float, Float) is called.
		this.list_model = s_m.list_model;
		this.funName = s_m.funName;
		this.type = s_m.type;
	}

	/**
	 * Takes a JVM class name as ObjectStreamClass reports it. A primitive array such as "[D" or
	 * "[[D" is accepted, and "[Lpkg.Name;" is unwrapped to "pkg.Name". The remaining name must
	 * start with one of the three prefixes; e.g. "[Ljava.lang.Object;" passes as
	 * "java.lang.Object".
	 */
	private static boolean isModelClass(String name) {
		String n = name;
		boolean isArray = n.startsWith("[");
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (isArray && n.length() == 1) {
			return true;
		}
		if (isArray && n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("com.renrorex.datamine.") || n.startsWith("java.lang.") || n.startsWith("java.util.");
	}

	/**
	 * 3.预测新数据，默认数据字段不包含标号和参数
	 * 
	 * @param table
	 *            需要预测的数据
	 * @param p
	 *            预测正向数据期望概率
	 * @param s
	 *            预测过采样倍数
	 * @return
	 * @throws IOException
	 */
	public Table predict(Table table, Float p, Float s) throws IOException {
		// Both values stay set on the instance, so later predict calls keep adjusting
		// probabilities.
		sValue = s;
		pValue = p;
		return predict(table, 1);
	}

	/**
	 * 3.预测新数据，默认数据字段不包含标号和参数
	 * 
	 * @param table
	 *            需要预测的数据
	 * @return
	 * @throws IOException
	 */
	public Table predict(Table table) throws IOException {
		return predict(table, 1);
	}

	/**
	 * 3.预测新数据,指定在参数字段开始字段
	 * 
	 * @param table
	 *            需要预测的数据
	 * @return
	 * @throws IOException
	 */
	public Table predict(Table table, int start) throws IOException {
		/* 3.2调用predict(double[][] X),注意这里输入的测试矩阵X */
		Object y = predict(toMatrix(table, start));
		if (y == null) {
			return null;
		}

		// 3.3table(X)将预测得到的所有模型预测结果保存在二维行列表的格式table，以便返回测试结果
		if (0 == type) {
			// Type 0 copies the probability matrix into a new array of the same shape, taking the
			// width from row 0.
			double[][] d_array = (double[][]) y;
			double[][] result = new double[d_array.length][d_array[0].length];
			for (int i = 0; i < result.length; i++) {
				for (int j = 0; j < result[0].length; j++) {
					result[i][j] = d_array[i][j];
				}
			}
			return table(result);
		} else if (1 == type) {
			double[][] d_array = (double[][]) y;
			return table(d_array);
		} else if (2 == type || 2 == type) {
			// Regression output has one value per row and is reshaped to an n×1 matrix, so it
			// becomes the single column col1.
			double[] d_array = (double[]) y;
			double[][] result = new double[d_array.length][1];
			for (int i = 0; i < result.length; i++) {
				result[i][0] = d_array[i];
			}
			return table(result);
		}
		return null;
	}

	/**
	 * 3.2预测新数据
	 * 
	 * @param X
	 *            预测数据矩阵
	 * @return
	 */
	public Object predict(double[][] X) {
		// An empty matrix returns null at once, before any model is called.
		if (X == null || X.length == 0) {
			return null;
		}
		int y = X.length;
		if (2 == type || 2 == type) {
			// array[i] holds model i's predictions for every row of X; combine then reduces across
			// the models.
			double[][] array = new double[this.list_model.length][];
			for (int i = 0; i < this.list_model.length; i++) {
				NumModel sub_model = (NumModel) this.list_model[i];
				array[i] = sub_model.predict(X);
			}
			return this.combine(array);
		} else if (0 == type) {
			double[][][] array = new double[this.list_model.length][][];
			for (int i = 0; i < this.list_model.length; i++) {
				ClsModel sub_model = (ClsModel) this.list_model[i];
				array[i] = predictProba(sub_model, X);
			}
			double[][] predict_proba = combineProba(array);
			// The adjustment runs only when both p and s were supplied. It rewrites column 1 of
			// the averaged probabilities in place.
			if (sValue != null && pValue != null) {
				return adjustProba(predict_proba);
			}
			return predict_proba;

		} else if (1 == type) {
			// Label predictions from all models go to ToolMath.mean regardless of funName.
			int[][] array = new int[this.list_model.length][];
			for (int i = 0; i < this.list_model.length; i++) {
				ClsModel sub_model = (ClsModel) this.list_model[i];
				array[i] = sub_model.predict(X);
			}
			return ToolMath.mean(array);
		}
		return null;
	}

	/***
	 * 4.工具函数
	 * 
	 * @param sub_model
	 * @param X
	 * @param index
	 * @return
	 */
	private double[] predictColumn(ClsModel sub_model, double[][] X, int index) {
		double[] result = new double[X.length];
		double[][] array = sub_model.predict_proba(X);
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i][index];
		}
		return result;
	}

	/***
	 * 4.工具函数
	 * 
	 * @param sub_model
	 * @param X
	 * @return
	 */
	private double[][] predictProba(ClsModel sub_model, double[][] X) {
		double[][] result = sub_model.predict_proba(X);
		return result;
	}

	/**
	 * 调整概率
	 * 
	 * @param array
	 * @return
	 */
	private double[][] adjustProba(double[][] array) {
		// Rescales the column-1 probability q to s·p·q / (s·p·q + (1−q)(1−s)(1−p)), leaving column
		// 0 as it is. With s = 0.9, p = 0.5 and q = 0.5, this gives 0.225 / (0.225 + 0.025) = 0.9.
		// With s = p = 0.5, q is unchanged.
		double s1 = (1 - sValue);
		double p1 = (1 - pValue);
		int size = array.length;
		for (int i = 0; i < size; i++) {
			double YPS = sValue * pValue * array[i][1];
			array[i][1] =  YPS/ ( YPS + (1 - array[i][1]) * s1 * p1);
		}
		return array;
	}

	/***
	 * 4.工具函数
	 * 
	 * @param array
	 * @return
	 */
	private double[] combine(double[][] array) {
		// Only "mean" gives a result; any other funName returns null.
		if ("mean".equals(funName)) {
			return ToolMath.mean(array);
		} else if ("weight".equals(funName)) {

		}
		return null;
	}

	/***
	 * 4.工具函数
	 * 
	 * @param array
	 * @return
	 */
	private double[][] combineProba(double[][][] array) {
		if ("mean".equals(funName)) {
			return ToolMath.mean(array);
		} else if ("weight".equals(funName)) {

		}
		return null;
	}

	/**
	 * 4.预测结果的结果集以一维表格的方式返回
	 */
	public Table table(double[] X) {
		// Builds a single col1 column with one record per element; null or empty input gives null.
		if (X == null || X.length == 0) {
			return null;
		}
		int colCount = 1;
		// 第一步，生成字段的数组
		String[] colNames = new String[colCount];
		for (int i = 0; i < colCount; i++) {
			colNames[i] = "col" + (i + 1);
		}
		Table table = new Table(colNames); // 创建表对象
		Object[] rowData = new Object[colCount];

		for (int i = 0; i < X.length; i++) {
			rowData[0] = new Double(X[i]);
			table.newLast(rowData);
		}
		return table;
	}

	/**
	 * 4.预测结果的结果集以二维表格的方式返回
	 */
	public Table table(double[][] X) {
		if (X == null || X.length == 0 || X[0].length == 0) {
			return null;
		}
		// Column names are col1 to colN, with N taken from row 0. For example, a 3×2 matrix gives
		// columns col1 and col2 and three records.
		int colCount = X[0].length;
		// 第一步，生成字段的数组
		String[] colNames = new String[colCount];
		for (int i = 0; i < colCount; i++) {
			colNames[i] = "col" + (i + 1);
		}

		Table table = new Table(colNames); // 创建表对象
		Object[] rowData = new Object[colCount];
		for (int i = 0; i < X.length; i++) {
			for (int j = 0; j < colCount; j++) {
				rowData[j] = new Double(X[i][j]);
			}
			table.newLast(rowData);
		}

		return table;
	}

	/**
	 * 4.将table转为向量
	 */
	private double[] toVector(Table table) {
		int y = table.length();
		double[] X = new double[y];
		for (int i = 0; i < y; i++) {
			// Records are fetched 1-based, so element i comes from record i + 1, field 0.
			BaseRecord record = table.getRecord(i + 1);
			X[i] = ((Number) record.getFieldValue(0)).doubleValue();
		}
		return X;
	}

	/**
	 * 3.1.将table转为矩阵,指定参数字段以后
	 * 
	 * @throws IOException
	 */
	private double[][] toMatrix(Table table, int start) throws IOException {
		DataStruct ds = table.dataStruct();
		int n_row = ds.getFieldCount();
		int y = table.length();
		// A start larger than the field count makes the width negative, and array creation throws
		// NegativeArraySizeException.
		double[][] X = new double[y][n_row - start];
		for (int i = 0; i < y; i++) {
			BaseRecord record = table.getRecord(i + 1);
			for (int j = 0; j < n_row - start; j++) {
				// Every field from start onward must hold a Number, or the cast throws
				// ClassCastException.
				X[i][j] = ((Number) record.getFieldValue(j + start)).doubleValue();
			}
		}
		return X;
	}

	/**
	 * 4.读取文件并将table转为矩阵
	 * 
	 * @throws IOException
	 */
	private double[][] readMatrix(String t_file_path, int start) throws IOException {
		// Imports the file as a Table with the "b" option, then slices columns the same way
		// predict does.
		Table table = (Table) new FileObject(t_file_path).importSeries("b"); // 读入预测数据
		return toMatrix(table, start);
	}

	/** getXXX()和setXXX()方法 */
	public String getFun_name() {
		return funName;
	}

	public void setFun_name(String fun_name) {
		// Pretreatment sets this before loading models; combine and combineProba compare it with
		// "mean".
		this.funName = fun_name;
	}

	public byte getType() {
		return type;
	}

	public void setType(byte type) {
		this.type = type;
	}

}
