/*
 * Implements the ym2_result query, which reads results out of a prediction result, prediction
 * config or model config passed as the first argument. doQuery turns option letters into a mode
 * and sends the input to one builder. The builders return the prediction table, performance
 * metrics, variable importance, statistics for one variable, or model presentation, as a Table or,
 * with 'j', as a JSON string. Most builders fill a name/value Table and leave out null values.
 * Exceptions raised inside doQuery are logged and the call returns null.
 */
package com.quatafen.lib.ym2;

import com.quatafen.common.RQException;
import com.quatafen.dm.Table;
import com.quatafen.util.JSONUtil;
import com.renrorex.datamine.function.PrepRecord;
import com.renrorex.datamine.ide.config.ConfigOptions;
import com.renrorex.datamine.metadata.DMField;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.FieldStatistics;
import com.renrorex.datamine.metadata.ModelConfig;
import com.renrorex.datamine.metadata.ModelMetaData;
import com.renrorex.datamine.metadata.ModelPerformance;
import com.renrorex.datamine.metadata.ModelPresent;
import com.renrorex.datamine.metadata.PredictConfig;
import com.renrorex.datamine.server.MessageHandler;
import com.renrorex.datamine.server.impl.FieldStatisticsImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class YMResult extends YMFunction {

	/**
	 * objs[0] decides which of pr, pc and mc is set. A PredictResult sets both pr and pc, so every
	 * mode that needs a config also works on a result.
	 */
	public Object doQuery( Object[] objs ) {
		setName("ym2_result ");
		PredictResult pr = null;
		PredictConfig pc = null;
		ModelConfig mc = null;
		try{
			// The exception thrown here is caught at the end of this method, so too few arguments
			// give a logged error and a null return.
			if(objs.length < 1){
				throw new RQException("ym2_result param number is error");
			}
			int mode = 0; // 0:预测表 1：建模统计 2:变量重要性 3：变量统计 4:模型呈现
			boolean json = false;
			if(option != null){
				if(option.indexOf('j')>-1){
					json = true;
				}
				// Mode letters are tested in the order p, i, s, r, so the first match wins: option
				// "ip" gives mode 1, not 2. The 'j' flag is independent of the mode letter.
				if(option.indexOf('p')>-1){
					mode = 1;
				}else if(option.indexOf('i')>-1){
					mode = 2;
				}else if(option.indexOf('s')>-1){
					mode = 3;
				}else if(option.indexOf('r')>-1){
					mode = 4;
				}
			}
			if(objs[0] instanceof PredictResult){
				pr = (PredictResult)objs[0];
				pc = pr.getPredictConfig();
			}else if(objs[0] instanceof PredictConfig){
				pc = (PredictConfig)objs[0];
			}else if(objs[0] instanceof ModelConfig){
				mc = (ModelConfig)objs[0];
			}else{
				throw new RQException("ym2_result first param is not a regular PredictResult.");
			}
			// The default mode needs a PredictResult. If only a config is passed, it returns null
			// without logging.
			if(mode == 0){
				if(pr == null){
					return null;
				}
				Table rt = getResultTable(pr);
				if(json){
					return  toJson(rt);
				}else{
					return rt;
				}
			}else if(mode == 1){
				// The JSON form covers every ModelPerformance entry, while the Table form reads
				// only the first one.
				if(json){
					return  getPerformanceJson(pc);
				}else{
					Table t = getPerformance(pc);
					return t;
				}
			}else if(mode == 2){
				ModelMetaData mmd = null;
				// Metadata is taken from mc first, then pr, then pc. pc is still passed along so
				// its transform records can set the column order.
				if(mc != null){
					mmd = mc.getModelMetaData();
				}else if(pr != null){
					mmd = pr.getModelMetaData();
				}else if(pc != null){
					mmd = pc.getModelMetaData();
				}
				Table rt = getImportance(mmd,pc);
				if(json){
					return  toJson(rt);
				}else{
					return rt;
				}
			}else if(mode == 3){
				String var = null;
				// The variable name is the optional second argument. If it is missing or null, var
				// stays null and no VarName row is written.
				if(objs.length > 1){
					var = (objs[1] == null)?null:objs[1].toString();
				}
				Table rt = getStatistics(mc,pc,var);
				if(json){
					return  toJson(rt);
				}else{
					return rt;
				}
			}else if(mode == 4){
				// When a ModelConfig is the input, pc is null here. The resulting exception is
				// caught inside getPresent, which returns an empty table.
				Table rt = getPresent(pc);
				if(!json){
					return rt;
				}else{
					return  toJson(rt);
				}
			}

		}catch(Exception e){
			DMUtils.error("ym2_result::" + e.getMessage());
		}

		return null;
	}
	/**
	 * Metrics go in a fixed order, and a metric is added only when its value is non-null, so the
	 * table holds 0 to 11 rows. A null pc or an empty performance array is caught and logged, and
	 * the table built so far is returned.
	 */
	private Table getPerformance(PredictConfig pc) throws Exception{
		String[] fields = {"Name","Value"};
		Table tbl = new Table(fields);
		try{
			ModelPerformance[] mpfs = pc.getModelPerformance();
			// Only the first performance entry is read, even when the config holds several.
			ModelPerformance mpf = mpfs[0];
			Object[] os = new Object[2];
			os[0] = "GINI";
			os[1] = mpf.getGINI();
			if(os[1]!=null){
				tbl.newLast(os);
			}
			os[0] = "AUC";
			os[1] = mpf.getAUC();
			if(os[1]!=null){
				tbl.newLast(os);
			}
			os[0] = "KS";
			os[1] = mpf.getKS();
			if(os[1]!=null){
				tbl.newLast(os);
			}
			os[0] = "MSE";
			os[1] = mpf.getMSE();
			if(os[1]!=null){
				tbl.newLast(os);
			}
			os[0] = "RMSE";
			os[1] = mpf.getRMSE();
			if(os[1]!=null){
				tbl.newLast(os);
			}
			os[0] = "SquareR";
			os[1] = mpf.getSquareR();
			if(os[1]!=null){
				tbl.newLast(os);
			}
			os[0] = "AccuTable";
			os[1] = mpf.getAccuTable();
			if(os[1]!=null){
				tbl.newLast(os);
			}
			os[0] = "RocTable";
			os[1] = mpf.getRocTable();
			if(os[1]!=null){
				tbl.newLast(os);
			}
			os[0] = "LiftAndRecallTable";
			os[1] = mpf.getLiftAndRecallTable();
			if(os[1]!=null){
				tbl.newLast(os);
			}
			os[0] = "ResidualTable";
			os[1] = mpf.getResidualTable();
			if(os[1]!=null){
				tbl.newLast(os);
			}
			os[0] = "ResultControlTable";
			os[1] = mpf.getResultControlTable();
			if(os[1]!=null){
				tbl.newLast(os);
			}

		}catch(Exception e){
			DMUtils.error(e.getMessage());
		}
		return tbl;
	}

	/**
	 * Returns the result's own table, or null after an info log message when it has none.
	 */
	private Table getResultTable(PredictResult pr) throws Exception{
		Table dct = pr.getResultTable();
		if(dct != null){
			return dct;
		}else{
			DMUtils.info("The result Table is null");
		}
		return null;
	}

    /**
     * 获取特征重要性
     */
    private Table getImportance(ModelMetaData mmd, PredictConfig pc) {
    	// Importance rows are written into the two columns Name and Importance.
    	String[] fields = {"Name","Importance"};
		Table tbl = new Table(fields);
        Object[] os = new Object[2];
        try{
	        // If pc has transform records, the rows follow the first record's getIniCns column
	        // order. ID_AUTO is skipped.
	        if(pc != null){
				List<PrepRecord> prs = pc.getTransTables();
				if(prs!= null && prs.size()>0){
					PrepRecord prc = prs.get(0);
					List<String> cols = prc.getIniCns();
					for (String s: cols)
					{
						if( "ID_AUTO".equals(s) ){
							continue;
						}
						os[0] = s;
						DMField varField = mmd.getDMField(s);
						// Two cases differ here. A column with no metadata field gets importance
						// 0d, while a field without statistics gets null.
						if(varField == null){
							os[1] = 0d;
						}else{
							FieldStatistics fs = varField.getFieldStatistics();
							os[1] = null;
							if(fs != null){
								os[1] = fs.getImp();
							}
						}
						tbl.newLast(os);
					}
					// This early return skips the fallback below, which would otherwise add every
					// metadata field a second time.
					return tbl;
				}
	        }
            // Fallback used with no usable transform records: one row per metadata field, in list
            // order.
            List<DMField> dfs = mmd.getFieldList();
            for(DMField df: dfs){
                FieldStatistics fs = df.getFieldStatistics();
                os[0] = df.getVarName();
                os[1] = null;
                if(fs != null){
                    os[1] = fs.getImp();
                }
				tbl.newLast(os);
            }

        }catch(Exception e){
            DMUtils.error(e.getMessage());
        }
        return tbl;
    }


    /**
     * 获取变量名对应的统计数据
     */
    private Table getStatistics(ModelConfig mc, PredictConfig pc, String var) throws Exception{
    	// getVarStatistics runs outside the try, so its exceptions reach doQuery. If it returns
    	// null, the first vs call below throws and is caught. The result then holds only the
    	// VarName row, or no rows when var is null.
    	FieldStatistics vs = getVarStatistics(mc,pc,var);
    	String[] fields = {"name","value"};
		Table tbl = new Table(fields);
        try{
        	Object[] os = new Object[2];
            os[0] =  "VarName";
    		os[1] =  var;
    		// Each statistic is added only when non-null, in the fixed order written below.
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}
    		os[0] = "Miss";
            os[1] = vs.getMiss();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}
    		os[0] = "Imp";
            os[1] = vs.getImp();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}
    		os[0] = "Card";
            os[1] = vs.getCard();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "GroupTargetStatisticsTable";
            os[1] = vs.getGroupTargetStatisticsTable();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "GraphData";
            os[1] = vs.getGraphData();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "GroupDescStatisticsTable";
            os[1] = vs.getGroupDescStatisticsTable();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "GroupFrequencyTable";
            os[1] = vs.getGroupFrequencyTable();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "GroupTargetFrequencyTable";
            os[1] = vs.getGroupTargetFrequencyTable();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "Upquar";
            os[1] = vs.getUpquar();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "Median";
            os[1] = vs.getMedian();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "Lwquar";
            os[1] = vs.getLwquar();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}
			os[0] = "Sd";
            os[1] = vs.getSd();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "Max";
            os[1] = vs.getMax();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "Min";
            os[1] = vs.getMin();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "Avg";
            os[1] = vs.getAvg();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "Sk";
            os[1] = vs.getSk();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}
			os[0] = "OuterValues";
            os[1] = vs.getOuterValues();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "Pearson";
            os[1] = vs.getPearson();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}
			os[0] = "Spearman";
            os[1] = vs.getSpearman();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}
			os[0] = "RegressionArgs";
            os[1] = vs.getRegressionArgs();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "ScatterTable";
            os[1] = vs.getScatterTable();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "Target0";
            os[1] = vs.getTarget0();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "Target1";
            os[1] = vs.getTarget1();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "bGraphStatistics";
            os[1] = vs.isGraphStatistics();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "bStatistics";
            os[1] = vs.isStatistics();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

			os[0] = "bTargetStatistics";
            os[1] = vs.isTargetStatistics();
    		if(os[1]!=null){
    			tbl.newLast(os);
    		}

        } catch (Exception e) {
            DMUtils.error(e.getMessage());
        }
        return tbl;
    }

    /**
     * Statistics come back only when a ModelConfig is given. With only a PredictConfig, the method
     * returns null after finding the field. If both configs are null, mmd stays null and the
     * lookup below throws.
     */
    protected FieldStatistics getVarStatistics(ModelConfig mc, PredictConfig pc, String varName) throws Exception {
		ModelMetaData mmd = null;
		if (mc != null) {
			mmd = mc.getModelMetaData();
		}else if (pc != null) {
			mmd = pc.getModelMetaData();
		}
		DMField varField = mmd.getDMField(varName);
		if(varField == null){
			return null;
		}
		if (mc != null) {
			FieldStatistics fs = varField.getFieldStatistics();
			// Stored statistics are reused when they exist and isStatistics is true. Otherwise
			// they are computed now.
			if(fs!=null && fs.isStatistics()){
				return fs;
			}else{
				List<DMField> tfs = mmd.getTargetFields();
				// Only the first target field is used. With no target fields the computation is
				// skipped and null is returned.
				final DMField targetField = (tfs == null || tfs.isEmpty()) ? null : tfs.get(0);

				if (targetField != null) {

					// The column list holds the target first, then the variable.
					List<String> colNames = new ArrayList<String>();
					colNames.add(targetField.getVarName());
					colNames.add(varName);

					// Progress messages from the statistics run go to the info log.
					MessageHandler mh = new MessageHandler() {
						public void output(String message) {
							DMUtils.info(message);
						}
					};

					// 进行数据统计
					FieldStatisticsImpl.fieldStatistics(mc, colNames, ConfigOptions.iMaxRowCount, mh, targetField);
					// The result is read back from varField, not from the call above. It is null
					// if fieldStatistics did not attach statistics to this field.
					fs = varField.getFieldStatistics();
					return fs;
				}
			}
        }
		return null;
    }

    private String toJson(Table table) throws Exception{
    	return JSONUtil.toJSON(table);
    }
    /**
     * Returns null when pc or its metadata is missing. The target type is passed so that
     * PredictResult formats each performance for that kind of target. If there are no performance
     * entries, the result is the JSON text of an empty object.
     */
    public String getPerformanceJson(PredictConfig pc) throws Exception{
		ModelMetaData mmd = (pc == null)?null:pc.getModelMetaData();
		if (mmd == null) {
			return null;
		}
		byte targetType = mmd.getTargetType();
		JSONObject jo = new JSONObject();

		ModelPerformance[] mpfs = pc.getModelPerformance();
		int len = mpfs == null ? 0 : mpfs.length;
		if (len > 0) {
			for (int i=0;i<len;i++) {
				ModelPerformance mpi = mpfs[i];
				// Every entry is added under the same "Model-Performance" key through
				// PredictResult.putJson.
				PredictResult.putJson(jo, "Model-Performance", PredictResult.getPerformanceJson(mpi, targetType));
			}
		}

		return jo.toString();

	}

	/**
	 * Builds one row per model name across all ModelPresent entries. Each row holds the name, the
	 * indicator at the same index, and a nested Name/Value table made from that model's
	 * Properties.
	 */
	private Table getPresent(PredictConfig pc){
		String[] fields = {"name","value","properties"};
		Table tbl = new Table(fields);
		try{
			ModelPresent[] mps = pc.getModelPresents();
			// Reading mps[0] before the loop means an empty array throws here. The exception is
			// caught and the empty table is returned.
			ModelPresent mp = mps[0];
			Object[] os = new Object[3];
			for(int n=0;n<mps.length; n++){
				mp = mps[n];
				List<String> mns = mp.getModelNames();
				List<String> mis = mp.getModelIndicators();
				List<Properties> params = mp.getModelParams();
				// Only the name list sets the row count. The indicator and parameter lists are
				// read at the same indexes, so they must be at least as long.
				int size = (mns == null) ? 0:mns.size();
				if(size>0){
					for(int i=0;i<size;i++){
						os[0] = mns.get(i);
						os[1] = mis.get(i);
						Properties pt = params.get(i);
						Table t = new Table(new String[]{"Name","Value"});
						Object[] oo = new Object[2];
						// stringPropertyNames returns a Set, so the nested rows have no guaranteed
						// order.
						for(String key:pt.stringPropertyNames()){
							oo[0] = key;
							oo[1] = pt.getProperty(key);
							t.newLast(oo);
						}
						os[2] = t;
						tbl.newLast(os);
					}
				}
			}
		}catch(Exception e){
			DMUtils.error(e.getMessage());
		}
		return tbl;
	}

}
