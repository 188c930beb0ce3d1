/*
 * Runs the build_model.py script through ExPy, using arguments taken from a six-parameter call.
 * calculate rejects a missing, leaf or non-six parameter list, evaluates the second parameter as a
 * number and the rest as strings, and passes them to buildModel. It sends no sf, turns resampling
 * off, gives no p1 value, turns optimal parameters on and passes no log directory. buildModel
 * builds a flag/value command array, prints it, starts the script and returns null.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.resources.EngineMessage;

import java.io.File;
import java.util.List;

public class BuildModel extends Function {
	public Object calculate(Context ctx) {
		if (param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("build_model" + mm.getMessage("function.missingParam"));
		} else if (param.isLeaf()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("build_model" + mm.getMessage("function.invalidParam"));
		} else if (param.getSubSize() != 6) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("build_model" + mm.getMessage("function.invalidParam"));
		} else {
			IParam source = param.getSub(0);
			IParam t_type = param.getSub(1);
			IParam o_model = param.getSub(2);
			IParam o_predict = param.getSub(3);
			IParam o_adviser = param.getSub(4);
			IParam o_info = param.getSub(5);

			if (source == null || t_type == null || o_model == null || o_predict == null || o_adviser == null || o_info == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("build_model" + mm.getMessage("function.invalidParam"));
			}

			String dFn = source.getLeafExpression().calculate(ctx).toString();
			int tt = ((Number) t_type.getLeafExpression().calculate(ctx)).intValue();
			String opath = o_model.getLeafExpression().calculate(ctx).toString();
			String op = o_predict.getLeafExpression().calculate(ctx).toString();
			String oa = o_adviser.getLeafExpression().calculate(ctx).toString();
			String oi = o_info.getLeafExpression().calculate(ctx).toString();

			return buildModel(dFn, tt, opath, op, oa, oi, null, false, null, true, null, null);
		}
	}

	/**
	 * Every argument becomes a string flag value: booleans become "1" or "0", and a null p1
	 * becomes "None".
	 */
	public static Object buildModel(String dFn, int tt, String opath, String op, String oa, String oi, String sf, boolean isResample, Float p1Value, boolean isOptimalParam, String logDir, List<Process> exProcs) {
		if (dFn == null || opath == null || op == null || oa == null || oi == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("build_model" + mm.getMessage("function.invalidParam"));
		}

		if (dFn instanceof String) {
			String path = ExPy.getFilePath();
			// An empty or null log directory is passed as the literal "None".
			if (!StringUtils.isValidString(logDir)) {
				logDir = "None";
			}
			// Element 0 is left empty and element 1 holds the absolute script path inside
			// ExPy.getFilePath(); the flag/value pairs follow.
			String[] cmds = new String[]{
					"",
					new File(path, "build_model.py").getAbsolutePath(),
					"-s", dFn,
					"--t_type", tt + "",
					"--o_model", opath,
					"--o_predict", op,
					"--o_adviser", oa,
					"--o_info", oi,
					"--sf", sf,
					"--is_resample", (isResample ? "1" : "0"),
					"--p1", (p1Value == null ? "None" : p1Value.floatValue() + ""),
					"--optimal_para", (isOptimalParam ? "1" : "0"),
					"--log_dir", logDir
			};

			ExPy ep = new ExPy();

			// 打印脚本参数
			for (int i = 2; i < cmds.length; i++) {
				if (i > 2) {
					System.out.print(" ");
				}
				System.out.print(cmds[i]);
			}
			System.out.println();

			ep.python(cmds, exProcs);
			return null;
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("build_model" + mm.getMessage("function.invalidParam"));
		}
	}
}
