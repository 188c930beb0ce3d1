package com.quatafen.lib.ym2;

import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.utils.APIConfig;
import com.renrorex.datamine.utils.PredictInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a prediction (YMPredict.predictResult): the predicted data, prediction column
 * first, and the config that predicted it. When the data held the target, the config's
 * getModelPerformance() is the performance of this prediction. It is the PredictInfo of that
 * config, whose JSON helpers it offers to the package.
 */
public class PredictResult extends PredictInfo {
	private PredictConfig m_pc;
	private DMCTable m_result;

	PredictResult(PredictConfig pc, APIConfig ac, DMCTable result) {
		super(pc, ac);
		m_pc = pc;
		m_result = result;
	}

	public DMCTable getResultDMCTable() {
		return m_result;
	}

	/**
	 * All the predicted rows in memory; null when there are none.
	 */
	public Table getResultTable() throws Exception {
		return m_result.fetch(1, m_result.length());
	}

	public PredictConfig getPredictConfig() {
		return m_pc;
	}

	public ModelMetaData getModelMetaData() {
		return m_pc.getModelMetaData();
	}

	public static void putJson(JSONObject jo, String key, Object v) throws JSONException {
		PredictInfo.putJson(jo, key, v);
	}

	public static String getPerformanceJson(ModelPerformance mp, byte targetType) throws JSONException {
		return PredictInfo.getPerformanceJson(mp, targetType);
	}
}
