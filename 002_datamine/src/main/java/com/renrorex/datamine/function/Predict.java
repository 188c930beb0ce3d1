/*
 * Exposes a five-argument predict function to expressions. It evaluates each argument, builds a
 * command line for the predict_model.py script found under ExPy.getFilePath(), echoes the flags
 * and hands the array to ExPy.python. It always returns null.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.expression.Function;
import com.quatafen.expression.IParam;
import com.quatafen.resources.EngineMessage;

import java.io.File;
import java.util.List;

public class Predict extends Function {

	/**
	 * Rejects a missing parameter, a single leaf parameter, a parameter count other than 5, or any
	 * null sub-parameter, each with an RQException.
	 */
	@Override
	public Object calculate(Context ctx) {
		if (this.param == null) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("predict" + mm.getMessage("function.missingParam"));
		} else if (this.param.isLeaf()) {
			MessageManager mm = EngineMessage.get();
			throw new RQException("predict" + mm.getMessage("function.invalidParam"));
		} else {
			if (this.param.getSubSize() != 5) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("predict" + mm.getMessage("function.invalidParam"));
			}

			IParam sub1 = this.param.getSub(0);
			IParam sub2 = this.param.getSub(1);
			IParam sub3 = this.param.getSub(2);
			IParam sub4 = this.param.getSub(3);
			IParam sub5 = this.param.getSub(4);
			if (sub1 == null || sub2 == null || sub3 == null || sub4 == null || sub5 == null) {
				MessageManager mm = EngineMessage.get();
				throw new RQException("predict" + mm.getMessage("function.invalidParam"));
			} else {
				String mpath = sub1.getLeafExpression().calculate(ctx).toString();
				String ef = sub2.getLeafExpression().calculate(ctx).toString();
				// The third argument must evaluate to a Number, or the cast throws
				// ClassCastException; it is passed on as an int.
				int tt = ((Number) sub3.getLeafExpression().calculate(ctx)).intValue();
				String pf = sub4.getLeafExpression().calculate(ctx).toString();
				String op = sub5.getLeafExpression().calculate(ctx).toString();
				// The expression entry point passes no p1, s1 or process list, so both are sent to
				// the script as None.
				return predict(mpath, ef, tt, pf, op, null, null, null);
			}
		}
	}

	/**
	 * The instanceof test is false only for a null mpath, which therefore throws invalidParam.
	 */
	public static Object predict(String mpath, String ef, int tt, String pf, String op, Float p1, Float s1, List<Process> procs) {
		if (mpath instanceof String) {
			// Slot 0 is an empty string and slot 1 the absolute script path; the remaining slots
			// are flag/value pairs.
			String[] params = new String[] { "", (new File(ExPy.getFilePath(), "predict_model.py")).getAbsolutePath(), "--mp", mpath, "--ef", ef, "--t_type", tt + "",
					"--predict_file", pf, "--o_predict", op, "--p1", p1 == null ? "None" : p1.floatValue() + "", "--s1",
					s1 == null ? "None" : s1.floatValue() + "" };

			// Starts at index 2, so the echo prints only the flags and values, separated by single
			// spaces.
			for (int i = 2; i < params.length; ++i) {
				if (i > 2) {
					System.out.print(" ");
				}

				System.out.print(params[i]);
			}

			System.out.println();
			ExPy ep = new ExPy();
			ep.python(params, procs);
			return null;
		} else {
			MessageManager mm = EngineMessage.get();
			throw new RQException("predict" + mm.getMessage("function.invalidParam"));
		}
	}
}
