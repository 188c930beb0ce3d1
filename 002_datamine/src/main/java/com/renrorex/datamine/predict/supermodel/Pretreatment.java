/*
 * Turns a folder of packaged training models into an ensemble held by a SuperModel. For each file
 * whose name contains ".model", a Python script chosen by the task type writes the model's
 * parameters to a JSON file in the folder's "json" subfolder. json_to_obj then builds a Java model
 * from that JSON according to its "model_name" field. init_Super_model fills a SuperModel passed
 * in by the caller, while the four-argument constructor builds a new one and serializes it to a
 * result file. The jsonFile field carries the current JSON path from the loading loop into
 * loadModel and json_to_obj, so models are converted and loaded one at a time, in that order.
 */
package com.renrorex.datamine.predict.supermodel;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.renrorex.datamine.function.ExPy;
import com.renrorex.datamine.predict.model.decisiontree.DecisionTreeClassifier;
import com.renrorex.datamine.predict.model.decisiontree.DecisionTreeRegressor;
import com.renrorex.datamine.predict.model.gdbt.GradientBoostingClassifier;
import com.renrorex.datamine.predict.model.gdbt.GradientBoostingRegressor;
import com.renrorex.datamine.predict.model.linearmodel.ElasticNet;
import com.renrorex.datamine.predict.model.linearmodel.Lasso;
import com.renrorex.datamine.predict.model.linearmodel.LinearRegression;
import com.renrorex.datamine.predict.model.linearmodel.LogisticRegression;
import com.renrorex.datamine.predict.model.linearmodel.Ridge;
import com.renrorex.datamine.predict.model.linearmodel.RidgeClassifier;
import com.renrorex.datamine.predict.model.mlp.MLPClassifier;
import com.renrorex.datamine.predict.model.mlp.MLPRegressor;
import com.renrorex.datamine.predict.model.rf.RandomForestClassifier;
import com.renrorex.datamine.predict.model.rf.RandomForestRegressor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Pretreatment implements Serializable {
	
	private static final Exception nullException = null;
	private File modelDir; // m文件夹地址
	/**
	 * Set only by init_Super_model. When it is null, new File(null, name) treats the script name
	 * as a path relative to the working directory.
	 */
	private File pyDir; // py文件夹地址
	/**
	 * 2 selects the regression script and the regressor classes; any other value selects the
	 * classification ones.
	 */
	private byte type; // 任务类型
	/**
	 * Path of the JSON file for the model currently being loaded. json_to_obj reads this field
	 * instead of taking a parameter.
	 */
	private File jsonFile;// json地址
	private String resultPath;// 结果返回的地址
	private SuperModel superModel;

	/**
	 * 系统调用方法，调用python执行任务
	 * 
	 * @param commandStr
	 */
	public static void exeCmd(String[] commandStr) throws IOException {
		// Runs the command and collects its standard output, which is printed after the process
		// exits. A nonzero exit code becomes an IOException naming commandStr[1], which
		// model_to_json fills with the script path.
		BufferedReader br = null;
		try {
			Process p = Runtime.getRuntime().exec(commandStr);

			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			StringBuilder sb = new StringBuilder();
			// Output is read to the end before waitFor, so the child cannot block on a full output
			// pipe while this thread waits for it to exit.
			while ((line = br.readLine()) != null) {
				sb.append(line + "\n");
			}
			int code = p.waitFor();
			System.out.println(sb.toString());
			if (code != 0) {
				throw new IOException(commandStr[1] + " exit code " + code);
			}
		} catch (InterruptedException e) {
			// An interruption during waitFor is rethrown as the method's single declared checked
			// exception.
			throw new IOException(e);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 初始化超级模型
	 * 
	 * @param super_model:
	 *            需要初始化的超级模型
	 * @param m_path:
	 *            m文件夹地址（封装着训练模型对象）
	 * @param type:
	 *            预测类型
	 * @param fun_name:
	 *            预测函数类型
	 * @param py_path:
	 *            py文件夹地址
	 * @throws IOException
	 */
	public SuperModel init_Super_model(SuperModel super_model, String m_path, byte type, String fun_name, String py_path)
			throws IOException {
		// JSON output goes to a "json" subfolder of the model folder. mkdirs creates it when it is
		// absent and leaves it alone when it already exists.
		File json_path = new File(m_path, "json"); // json文件文件夹
		json_path.mkdirs(); // 创建json文件夹
		modelDir = new File(m_path); // m文件夹地址
		this.type = type;
		pyDir = new File(py_path);
		superModel = super_model;
		super_model.setType(type);
		super_model.setFun_name(fun_name);
		// 1.初始化list_model，list_model每个对象实例代表一个训练模型对象
		File f = new File(m_path);
		// listFiles returns null when m_path is not a readable directory; the loop below then
		// throws NullPointerException.
		File[] s = f.listFiles();
		int n_model = 0; // 模型个数
		// Two passes over the listing. The first counts names containing ".model" so list_model
		// can be sized exactly, and the second fills it in listing order. Any name containing the
		// substring counts, e.g. "a.model.bak".
		for (int i = 0; i < s.length; i++) {
			if (s[i].getName().contains(".model")) {
				n_model++;
			}
		}
		super_model.list_model = new Object[n_model];// 超级模型的成员变量list_model数组长度与模型个数一致
		int j = 0;
		for (int i = 0; i < s.length; i++) {
			if (s[i].getName().contains(".model")) {
				// The JSON name uses i, the index in the full listing, not j. With the listing
				// [readme.txt, a.model], the model is written to model1.json but stored in
				// list_model[0].
				jsonFile = new File(json_path, "model" + String.valueOf(i) + ".json");
				// loadModel throws when a model cannot be built, so a single bad file aborts the
				// whole initialization and leaves list_model partly filled.
				super_model.list_model[j] = loadModel(s[i].getName());
				j++;
			}
		}
		return super_model;
	}

	/**
	 * 初始化超级模型对象
	 * 
	 * @param m_path
	 *            : m文件夹地址（封装着训练模型对象）
	 * @param type
	 *            : 预测类型
	 * @param fun_name
	 *            : 预测函数类型
	 * @param result_path
	 *            : 结果文件的存储路径（包含文件名）
	 * @throws IOException
	 */
	Pretreatment(String m_path, byte type, String fun_name, String result_path) throws IOException {
		// Follows the same loading steps as init_Super_model but into a new SuperModel, and leaves
		// pyDir unset.
		File json_path = new File(m_path, "json"); // json文件文件夹
		json_path.mkdirs(); // 创建json文件夹
		modelDir = new File(m_path); // m文件夹地址
		this.type = type;
		resultPath = result_path; // 结果地址

		superModel = new SuperModel();// 初始化一个新超级模型对象
		superModel.setType(type);
		superModel.setFun_name(fun_name);

		// 1.初始化list_model，list_model每个对象实例代表一个训练模型对象
		File f = new File(m_path); // 封装m地址文件
		File[] s = f.listFiles(); // 获取目录下的所有文件
		int n_model = 0; // 模型个数
		for (int i = 0; i < s.length; i++) {
			if (s[i].getName().contains(".model")) {
				n_model++;
			}
		}
		superModel.list_model = new Object[n_model]; // 超级模型的成员变量list_model数组长度与模型个数一致
		int j = 0;
		for (int i = 0; i < s.length; i++) {
			if (s[i].getName().contains(".model")) {
				jsonFile = new File(json_path, "model" + String.valueOf(i) + ".json");
				superModel.list_model[j] = loadModel(s[i].getName());
				j++;
			}
		}
		/* 将内存中模型对象实例序列化保存到结果文件resultPath */
		File file = new File(resultPath);
		ObjectOutputStream oout = new ObjectOutputStream(new FileOutputStream(file));
		oout.writeObject(superModel);
		oout.close();
	}

	/**
	 * Leaves every field unset. init_Super_model must run first, because loadModel and
	 * model_to_json read modelDir, pyDir, type and jsonFile.
	 */
	public Pretreatment() {
	}

	private Object loadModel(String m_name) throws IOException {
		// m_name is a bare file name resolved against modelDir. A null model, caused by a missing
		// or unparsable JSON file or an unrecognized model_name, is turned into an IOException.
		File m_file = new File(this.modelDir, m_name);
		model_to_json(m_file, jsonFile); // m_file（模型封装文件）转化为jsonFile（py的结果文件存储）
		Object model = json_to_obj(); // 加载json文件的参数抽取为模型并保存
		if (model == null) {
			throw new IOException(jsonFile + ":json文件没有或模型无法加载");
		}
		return model;
	}

	/**
	 * 1.调用python将模型封装文件转化为json文件
	 */
	public File model_to_json(File m_file, File j_file) throws IOException {
		// The command is: interpreter from ExPy.pythonPath, script, packaged model path, JSON
		// output path. The last argument is the file json_to_obj reads afterwards.
		String[] commandStr = new String[4];
		commandStr[0] = ExPy.pythonPath; // python.exe地址
		// Type 2 uses the regression script; types 0, 1 and any other value use the classification
		// script.
		if (2 == this.type || 2 == this.type) {
			commandStr[1] = new File(this.pyDir, "Num_model_json.py").getAbsolutePath();
		} else {
			commandStr[1] = new File(this.pyDir, "Cls_model_json.py").getAbsolutePath();

		}

		// A missing script is reported as FileNotFoundException before any process is started.
		if (!new File(commandStr[1]).exists()) {// python脚本文件
			try {
				throw nullException;
			} catch (Exception e) {
				System.out.println(commandStr[1] + ":中py文件没有");
				e.printStackTrace();
				throw new FileNotFoundException(commandStr[1] + ":中py文件没有");
			}
		}
		commandStr[2] = m_file.getAbsolutePath(); // 模型封装文件
		commandStr[3] = j_file.getAbsolutePath(); // j文件

		// exeCmd blocks until the script exits and throws on a nonzero exit code, so on return the
		// script has finished.
		exeCmd(commandStr);
		return j_file;
	}

	/**
	 * 2.获取模型，从py的结果文件存储（Json文件） 到 模型的转换
	 */
	public Object json_to_obj() {
		// result stays null unless a model_name matches below. JSON and file errors are printed
		// and also leave it null, which loadModel turns into an IOException.
		Object result = null;
		// A missing file is only reported here. The FileReader below then throws
		// FileNotFoundException, which is caught and yields null.
		if (!jsonFile.exists()) {
			try {
				throw nullException;
			} catch (Exception e) {
				System.out.println(jsonFile + ":文件不存在，json文件没有");
				e.printStackTrace();
			}
		}
		try {
			JsonParser parser = new JsonParser();
			FileReader reader = new FileReader(jsonFile);
			JsonObject object;
			try {
				// The top-level JSON value is cast to an object. The finally block closes the
				// reader whether or not parsing succeeds.
				object = (JsonObject) parser.parse(reader);
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// model_name selects the Java class. Each constructor receives the JSON file path, not
			// the parsed object, and the name is then copied onto the model.
			String model_name = object.get("model_name").getAsString();
			System.out.println("json_to_obj,model_name: " + model_name);
			// Type 2 accepts only regressor names and other types only classifier names, so a
			// classifier JSON loaded with type 2 yields null.
			if (2 == this.type || 2 == this.type) {
				if ("DecisionTreeRegressor".equals(model_name)) {
					DecisionTreeRegressor Num_model = new DecisionTreeRegressor(jsonFile.getAbsolutePath(), true);
					Num_model.model_name=model_name;
					result = Num_model;
				} else if ("GradientBoostingRegressor".equals(model_name)) {
					GradientBoostingRegressor Num_model = new GradientBoostingRegressor(jsonFile.getAbsolutePath());
					Num_model.model_name=model_name;
					result = Num_model;
				} else if ("RandomForestRegressor".equals(model_name)) {
					RandomForestRegressor Num_model = new RandomForestRegressor(jsonFile.getAbsolutePath());
					Num_model.model_name=model_name;
					result = Num_model;
				} else if ("MLPRegressor".equals(model_name)) {
					MLPRegressor Num_model = new MLPRegressor(jsonFile.getAbsolutePath());
					Num_model.model_name=model_name;
					result = Num_model;
				} else if ("LinearRegression".equals(model_name)) {
					LinearRegression Num_model = new LinearRegression(jsonFile.getAbsolutePath());Num_model.model_name=model_name;
					result = Num_model;
				} else if ("Ridge".equals(model_name)) {
					Ridge Num_model = new Ridge(jsonFile.getAbsolutePath());Num_model.model_name=model_name;
					result = Num_model;
				} else if ("Lasso".equals(model_name)) {
					Lasso Num_model = new Lasso(jsonFile.getAbsolutePath());Num_model.model_name=model_name;
					result = Num_model;
				} else if ("ElasticNet".equals(model_name)) {
					ElasticNet Num_model = new ElasticNet(jsonFile.getAbsolutePath());Num_model.model_name=model_name;
					result = Num_model;
				}
			} else {
				if ("DecisionTreeClassifier".equals(model_name)) {
					DecisionTreeClassifier cls_model = new DecisionTreeClassifier(jsonFile.getAbsolutePath(), true);
					cls_model.model_name=model_name;
					result = cls_model;
				} else if ("GradientBoostingClassifier".equals(model_name)) {
					GradientBoostingClassifier cls_model = new GradientBoostingClassifier(jsonFile.getAbsolutePath());
					cls_model.model_name=model_name;
					result = cls_model;
				} else if ("RandomForestClassifier".equals(model_name)) {
					RandomForestClassifier cls_model = new RandomForestClassifier(jsonFile.getAbsolutePath());
					cls_model.model_name=model_name;
					result = cls_model;
				} else if ("LogisticRegression".equals(model_name)) {
					LogisticRegression cls_model = new LogisticRegression(jsonFile.getAbsolutePath());
					cls_model.model_name=model_name;
					result = cls_model;
				} else if ("RidgeClassifier".equals(model_name)) {
					RidgeClassifier cls_model = new RidgeClassifier(jsonFile.getAbsolutePath());
					cls_model.model_name=model_name;
					result = cls_model;
				} else if ("MLPClassifier".equals(model_name)) {
					MLPClassifier cls_model = new MLPClassifier(jsonFile.getAbsolutePath());
					cls_model.model_name=model_name;
					result = cls_model;
				}
			}
		} catch (JsonIOException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return result;
	}

}
