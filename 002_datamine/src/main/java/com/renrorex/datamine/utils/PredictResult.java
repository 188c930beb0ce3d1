/*
 * Holds a prediction result, either as an in-memory Table or as a file-backed DMCTable, with one
 * ModelPerformanceInfo per model performance and the target type used to render them as JSON. Each
 * constructor sets only one of the two result forms. getResultTable loads the file form into
 * memory, exportDMCTable copies the file form to a new file, and clear closes it and drops both
 * forms.
 */
package com.renrorex.datamine.utils;

import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.metadata.ModelPerformance;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

/**
 * 预测结果的工具类
 * 导出预测结果到矩式文件：
 * 	PredictResult.exportDMCTable(String dmxFilePath)
 *
 */
public class PredictResult {
	private Table resultTable;
	private DMCTable resultDMCTable;
	private ModelPerformanceInfo[] modelPerformanceInfos;
	/**
	 * Defaults to 1, but both constructors overwrite it; it is passed to each
	 * ModelPerformanceInfo.toJson when the performance JSON is built.
	 */
	private byte targetType = 1;
	public PredictResult(Table resultTab, ModelPerformance[] mps, byte tt) {
		// A null performance array gives an empty wrapper array, so getModelPerformanceInfo never
		// returns null; for example, three performances give three wrappers in the same order.
		int len = mps==null?0:mps.length;
		modelPerformanceInfos = new ModelPerformanceInfo[len];
		for (int i = 0; i < len; i++) {
			modelPerformanceInfos[i] = new ModelPerformanceInfo(mps[i]);
		}
		resultTable = resultTab;
		targetType = tt;
	}
	
	protected PredictResult(DMCTable resultTab, ModelPerformance[] mps, byte tt) {
		int len = mps==null?0:mps.length;
		modelPerformanceInfos = new ModelPerformanceInfo[len];
		for (int i = 0; i < len; i++) {
			modelPerformanceInfos[i] = new ModelPerformanceInfo(mps[i]);
		}
		// Only the file-backed form is set here; resultTable stays null until getResultTable
		// fetches rows into it.
		resultDMCTable = resultTab;
		targetType = tt;
	}
	
	/**
	 * 返回模型性能信息列表
	 * @return
	 */
	public ModelPerformanceInfo[] getModelPerformanceInfo() {
		return modelPerformanceInfos;
	}
	
	/**
	 * 返回矩阵文件对象
	 * @return
	 */
	public DMCTable getResultDMCTable() {
		return resultDMCTable;
	}
	
	/**
	 * 返回预测结果表
	 * @return
	 */
	protected Table getResult() {
		return resultTable;
	}
	
	/**
	 * 返回预测结果表
	 * @return
	 */
	public Table getResultTable() throws Exception {
		// A file-backed result gives all its rows, fetched into memory.
		if(resultDMCTable != null) {
			int size = resultDMCTable.length();
			// Rows are fetched from position 1 up to the table's length, and each call replaces
			// any Table fetched earlier.
			resultTable = resultDMCTable.fetch(1, size);
		}
		return resultTable;
	}
	
	/**
	 * 导出预测结果到矩式文件
	 * @param dmxFilePath 输出文件路径
	 * @throws Exception
	 */
	public void exportDMCTable(String dmxFilePath) throws Exception {
		if(resultDMCTable != null) {
			// Does nothing for a Table-only result; the new table's file info is saved right after
			// it is created.
			DMCTable dmct = resultDMCTable.createDMCTable(dmxFilePath, null, false);
			dmct.saveFileInfo();
		}
	}
	
	/**
	 * 导出模型评估json数据到json文件
	 * @param fo 输出文件
	 * @throws Exception
	 */
	public void exportPerformanceJson(FileObject fo) throws Exception {
		String json = getPerformanceJson();
		fo.write(json, null);
	}
	
	/**
	 * 导出模型评估json数据到json文件
	 * @param jsonFilePath 输出文件名
	 * @throws Exception
	 */
	public void exportPerformanceJson(String jsonFilePath) throws Exception {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
        OutputStreamWriter ow = null;
        BufferedWriter bw = null;
		try{
			fos = new FileOutputStream(jsonFilePath);
            bos = new BufferedOutputStream(fos);
            ow = new OutputStreamWriter(fos,"UTF-8");
            bw = new BufferedWriter(ow);
            String json = getPerformanceJson();
            bw.write(json);
            bw.flush();
        }finally{
        	// Each close swallows its own exception, so one failing close does not skip the ones
        	// after it or replace an exception thrown while writing.
        	if(bw!=null){
                try{
                	bw.close();
                }catch(IOException e){
                }	
            }
            if(ow!=null){
                try{
                    ow.close();
                }catch(IOException e){
                }               
            }
        	if(fos!=null){
				try {
					fos.close();
	            } catch (Exception e) {
	            }
            }
            
            if(bos!=null){
    			try {
    				bos.close();
                } catch (Exception e) {
                }
            }
        }
		
	}
	
	/**
	 * 返回模型评估json控制串，数据少于20条时返回空串
	 * @return
	 * @throws Exception 
	 */
	public String getPerformanceJson() throws Exception {
		int len = 0;
		if(resultDMCTable != null) {
			len = resultDMCTable.length();
		} else if(resultTable != null) {
			len = resultTable.length();
		}
		// Fewer than 20 rows gives an empty string instead of JSON: 19 rows returns "", while 20
		// builds the object. A result with neither form set counts as 0 rows.
		if(len < 20) {
			return "";
		}
		JSONObject jo = new JSONObject();
		len = modelPerformanceInfos==null?0:modelPerformanceInfos.length;
		if(len > 0) {
			for (int i = 0; i < len; i++) {
				ModelPerformanceInfo mpi = modelPerformanceInfos[i];
				// Every wrapper's JSON goes under the same key "Model-Performance", and how
				// repeated entries combine is up to PredictInfo.putJson; a wrapper without a
				// performance gives null from toJson.
				PredictInfo.putJson(jo, "Model-Performance", mpi.toJson(targetType));
			}
		}
		return jo.toString();
	}
	
	/**
	 * 清除预测结果的所有数据
	 */
	public void clear() throws Exception {
		// After clearing, getPerformanceJson sees 0 rows and returns an empty string.
		if(resultDMCTable != null) {
			resultDMCTable.close();
		}
		resultDMCTable = null;
		resultTable = null;
	}
}
