package example;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Table;
import com.quatafen.expression.Expression;
import com.quatafen.lib.ym2.YMFunction;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.utils.APIConfig;
import com.renrorex.datamine.utils.BuildModelInfo;
import com.renrorex.datamine.utils.DmxFileUtils;
import com.renrorex.datamine.utils.ModelPerformanceInfo;
import com.renrorex.datamine.utils.PredictInfo;
import com.renrorex.datamine.utils.PredictResult;

import java.io.File;
import java.util.Arrays;

/**
 * The embedding API as a caller uses it: an .mtx from a csv, a model built from it, new rows
 * predicted with the saved .pcf and the performance on them; then the ym2 script functions.
 * Run with -Dstart.home=home -Dpython.home=/usr/bin/python3 from the project folder; an optional
 * argument is the port of the Python modelling server (8510 by default).
 */
public class ApiExample {
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			ConfigOptions.iPythonServerPort = Integer.valueOf(args[0]);
		}
		APIConfig ac = new APIConfig();
		ac.prepareEnv();
		ac.startPythonServer();
		try {
			File data = new File(APIConfig.getStartHome(), "data");
			data.mkdirs();
			String mtx = new File(data, "train.mtx").getAbsolutePath();
			String pcf = new File(data, "train.pcf").getAbsolutePath();

			// the csv as a data file, and a model of its target y
			DmxFileUtils.createMtxFromTxt(mtx, "example/train.csv", ac);
			BuildModelInfo bmi = new BuildModelInfo(mtx, ac);
			bmi.setTarget("y");
			bmi.buildModel().saveToPcf(pcf);

			// new rows predicted with the saved model; they hold y, so the prediction is scored
			PredictInfo pi = new PredictInfo(pcf, ac);
			PredictResult pr = pi.predictBig("example/new.csv");
			Table rows = pr.getResultTable();
			System.out.println(Arrays.toString(rows.dataStruct().getFieldNames()));
			for (int i = 1; i <= 3; i++) {
				System.out.println(Arrays.toString(rows.getRecord(i).getFieldValues()));
			}
			ModelPerformanceInfo mp = pr.getModelPerformanceInfo()[0];
			System.out.println("AUC " + mp.getAUC() + ", GINI " + mp.getGINI() + ", KS " + mp.getKS());
			pr.clear();

			// the ym2 functions for scripts: a prediction as ym2_predict@r returns it, and its
			// performance as a Name/Value table
			YMFunction.register();
			Context ctx = new Context();
			ctx.setParamValue("rows", rows);
			Table perf = (Table) new Expression("ym2_result@p(ym2_predict@r(\"" + pcf + "\", rows))").calculate(ctx);
			for (int i = 1; i <= perf.length(); i++) {
				BaseRecord r = perf.getRecord(i);
				if (r.getFieldValue(1) instanceof Number) {
					System.out.println(r.getFieldValue(0) + " " + r.getFieldValue(1));
				}
			}
		} finally {
			ac.stopPythonServer();
			ac.clearTmpDir();
		}
	}
}
