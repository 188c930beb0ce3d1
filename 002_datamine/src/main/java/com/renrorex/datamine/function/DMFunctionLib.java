/*
 * Registers the data-mining functions with the expression engine's FunctionLib when the class
 * loads, binding each function name to its implementing class by fully qualified name. Most are
 * added with addMemberFunction; chi_p, fisher_p and ttest_p are added with addFunction.
 */
package com.renrorex.datamine.function;

import com.quatafen.expression.FunctionLib;

public class DMFunctionLib {
	//下面经过静态代码块将数据挖掘函数加入到SPL运算引擎中去
	static {
		// Loading the class is enough to register every name; calling loadDatamineFunctions
		// directly registers them again.
		loadDatamineFunctions();
	}
	//注册数据挖掘函数
	public static void loadDatamineFunctions() {
		System.out.println("Add Datamine Functions...");
		// Class names are plain strings, so a renamed or moved implementation is not caught at
		// compile time, only when the engine resolves the name.
		FunctionLib.addMemberFunction("se", "com.renrorex.datamine.function.Se");
		FunctionLib.addMemberFunction("skew", "com.renrorex.datamine.function.Skew");
		FunctionLib.addMemberFunction("range", "com.renrorex.datamine.function.Range");
		FunctionLib.addMemberFunction("freq", "com.renrorex.datamine.function.Freq");
		FunctionLib.addFunction("chi_p","com.renrorex.datamine.function.Chi_p");
		FunctionLib.addFunction("fisher_p","com.renrorex.datamine.function.Fisher_p");
		FunctionLib.addFunction("ttest_p","com.renrorex.datamine.function.TTest_p");
		FunctionLib.addMemberFunction("sert", "com.renrorex.datamine.function.Sert");
		FunctionLib.addMemberFunction("mi", "com.renrorex.datamine.function.Mi");
		FunctionLib.addMemberFunction("bi", "com.renrorex.datamine.function.Bi");
		FunctionLib.addMemberFunction("mvp", "com.renrorex.datamine.function.Mvp");
		FunctionLib.addMemberFunction("tarcorskew", "com.renrorex.datamine.function.TSkew");
		FunctionLib.addMemberFunction("corskew", "com.renrorex.datamine.function.CorSkew");
		FunctionLib.addMemberFunction("datederive","com.renrorex.datamine.function.DateDerive");
		FunctionLib.addMemberFunction("dateinterval","com.renrorex.datamine.function.DateInterval");
		FunctionLib.addMemberFunction("impute","com.renrorex.datamine.function.Impute");
		FunctionLib.addMemberFunction("smooth","com.renrorex.datamine.function.Smooth");
		FunctionLib.addMemberFunction("numnorm","com.renrorex.datamine.function.Normal");

		FunctionLib.addMemberFunction("prpe","com.renrorex.datamine.function.Prep");

	}

	public static void main(String[] args) {
		
	}

}
