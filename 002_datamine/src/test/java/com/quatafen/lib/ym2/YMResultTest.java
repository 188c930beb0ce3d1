package com.quatafen.lib.ym2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.MemoryCursor;
import com.quatafen.expression.Expression;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.utils.DefMessageHandler;

import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ym2_result@p in a script: the performance table of a prediction whose data holds the target.
 */
public class YMResultTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void performanceOfAPredictionWithItsTarget() throws Exception {
		// a numerical target y and its prediction P_y, as PredictImpl leaves them in the data
		Table t = new Table(new String[] { "x", "y", "P_y" });
		double[] y = { 1, 2, 3, 4, 5 };
		double[] p = { 1.5, 2, 3, 4, 4.5 };
		for (int i = 0; i < y.length; i++) {
			t.newLast(new Object[] { i, y[i], p[i] });
		}
		DMCTable predicted = new DMCTable(tmp.newFile("predicted.mtx").getAbsolutePath(), new MemoryCursor(t));

		DMField target = new DMField();
		target.setVarName("y");
		target.setDataType((byte) 11);
		target.setTarget(true);
		ArrayList<DMField> fields = new ArrayList<DMField>();
		fields.add(target);
		PredictConfig pc = new PredictConfig();
		pc.setModelMetaData(new ModelMetaData());
		pc.getModelMetaData().setFieldList(fields);
		pc.setCanCalcModel(true); // checkPredictData found the target in the data
		PredictResult pr = YMPredict.createResult(pc, null, predicted, new DefMessageHandler());

		YMFunction.register();
		Context ctx = new Context();
		ctx.setParamValue("r", pr);
		Table perf = (Table) new Expression("ym2_result@p(r)").calculate(ctx);

		assertNotNull(perf);
		// squared errors 0.25, 0, 0, 0, 0.25; the squared deviations of y from its mean sum to 10
		assertEquals(0.1, (Double) value(perf, "MSE"), 1e-9);
		assertEquals(Math.sqrt(0.1), (Double) value(perf, "RMSE"), 1e-9);
		assertEquals(0.95, (Double) value(perf, "SquareR"), 1e-9);
		assertNotNull(value(perf, "ResidualTable"));
		// classification measures do not apply to a numerical target
		assertNull(value(perf, "AUC"));
	}

	private static Object value(Table perf, String name) {
		for (int i = 1; i <= perf.length(); i++) {
			BaseRecord r = perf.getRecord(i);
			if (name.equals(r.getFieldValue(0))) {
				return r.getFieldValue(1);
			}
		}
		return null;
	}
}
