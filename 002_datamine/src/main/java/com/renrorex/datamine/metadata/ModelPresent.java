/*
 * Describes the set of models behind a result: their names, indicators and parameter sets, which
 * ones are selected, and string-valued ensemble performance, suggested threshold and suggested
 * quantile. merge folds another instance in by appending its lists and averaging the ensemble
 * performance. deepClone copies the names, indicators and parameters into new containers. The
 * Externalizable pair writes format version 4 and reads versions 1 to 4, each version adding
 * fields after the earlier ones.
 */
package com.renrorex.datamine.metadata;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class ModelPresent implements Externalizable{
	private static final long serialVersionUID = 0x30103L;
	private List<String> modelNames;
	private List<String> modelIndicators;
	private List<Properties> modelParams;
	private List<String> selectedModels = null;
	/**
	 * Kept as text. merge parses it as a float so it can be averaged.
	 */
	private String ensemblePerformance = null;
	private String suggestThreshold = null;
	private String suggestQuantile = null;
	
	public List<String> getModelNames() {
		return modelNames;
	}
	public void setModelNames(List<String> modelNames) {
		this.modelNames = modelNames;
	}
	public List<Properties> getModelParams() {
		return modelParams;
	}
	public void setModelParams(List<Properties> modelParams) {
		this.modelParams = modelParams;
	}
	public List<String> getModelIndicators() {
		return modelIndicators;
	}
	public void setModelIndicators(List<String> modelIndicators) {
		this.modelIndicators = modelIndicators;
	}
	public String getEnsemblePerformance() {
		return ensemblePerformance;
	}
	public void setEnsemblePerformance(String ensemblePerformance) {
		this.ensemblePerformance = ensemblePerformance;
	}
	public List<String> getSelectedModels() {
		return selectedModels;
	}
	public void setSelectedModels(List<String> selectedModels) {
		this.selectedModels = selectedModels;
	}
	public String getSuggestThreshold() {
		return suggestThreshold;
	}
	public void setSuggestThreshold(String suggestThreshold) {
		this.suggestThreshold = suggestThreshold;
	}
	public String getSuggestQuantile() {
		return suggestQuantile;
	}
	public void setSuggestQuantile(String suggestQuantile) {
		this.suggestQuantile = suggestQuantile;
	}
	/**
	 * When this side already has a list, the other list is appended to it in place. Otherwise the
	 * other instance's list object is adopted by reference, so later changes to it show in both.
	 * Threshold and quantile are not merged.
	 */
	public void merge(ModelPresent mp){
		if(mp==null)return;
		if(mp.getModelNames()!=null){
			if(modelNames!=null){
				modelNames.addAll(mp.getModelNames());
			}else{
				modelNames = mp.getModelNames();
			}
		}
		if(mp.getModelIndicators()!=null){
			if(modelIndicators!=null){
				modelIndicators.addAll(mp.getModelIndicators());
			}else{
				modelIndicators = mp.getModelIndicators();
			}
		}
		if(mp.getModelParams()!=null){
			if(modelParams!=null){
				modelParams.addAll(mp.getModelParams());
			}else{
				modelParams = mp.getModelParams();
			}
		}
		if(mp.getSelectedModels()!=null){
			if(selectedModels!=null){
				selectedModels.addAll(mp.getSelectedModels());
			}else{
				selectedModels = mp.getSelectedModels();
			}
		}
		// Averages only when both strings parse: 0.8 and 0.6 give roughly 0.7, with float rounding
		// in the trailing digits. If either string is null or not numeric, the exception is
		// swallowed and this side keeps its value.
		try{
			double d1 = Float.parseFloat(this.ensemblePerformance);
			double d2 = Float.parseFloat(mp.getEnsemblePerformance());
			ensemblePerformance = (d1+d2)/2 + "";
		}catch(Exception ex){
		}
	}
	public ModelPresent deepClone(){
		ModelPresent mp = new ModelPresent();
		if(this.modelNames!=null){
			List<String> mns = new ArrayList<>();
			mns.addAll(this.modelNames);
			mp.setModelNames(mns);
		}
		if(this.modelIndicators!=null){
			List<String> mis = new ArrayList<>();
			mis.addAll(this.modelIndicators);
			mp.setModelIndicators(mis);
		}
		if(this.modelParams!=null){
			List<Properties> mps = new ArrayList<>();
			// Each Properties is copied key by key from its own keySet, so defaults chained into
			// it are not carried over. Null entries are skipped, which can make the cloned list
			// shorter than the original.
			for(Properties p:modelParams){
				if(p!=null){
					Properties p1 = new Properties();
					Iterator it = p.keySet().iterator();
					while(it.hasNext()){
						String key = (String)it.next();
						p1.setProperty(key, p.getProperty(key));
					}
					mps.add(p1);
				}
			}
			mp.setModelParams(mps);
		}
		// Unlike the three lists above, the selected-model list is passed by reference and not
		// copied.
		mp.setSelectedModels(this.selectedModels);
		mp.setEnsemblePerformance(this.ensemblePerformance);
		mp.setSuggestQuantile(this.suggestQuantile);
		mp.setSuggestThreshold(this.suggestThreshold);
		return mp;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(4);
		out.writeObject(modelNames);
		out.writeObject(modelParams);
		out.writeObject(modelIndicators);
		out.writeObject(selectedModels);
		out.writeObject(ensemblePerformance);
		out.writeObject(suggestQuantile);
		out.writeObject(suggestThreshold);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// A version 1 stream holds only the three lists. Version 2 adds selectedModels, version 3
		// adds ensemblePerformance, and version 4 adds the quantile and then the threshold,
		// matching the write order.
		int ver = in.readByte();
		modelNames = (List<String>)in.readObject();
		modelParams = (List<Properties>)in.readObject();
		modelIndicators = (List<String>)in.readObject();
		if(ver>0x1){
			selectedModels = (List<String>)in.readObject();
		}
		if(ver>0x2){
			ensemblePerformance = (String)in.readObject();
		}
		if(ver>0x3){
			suggestQuantile = (String)in.readObject();
			suggestThreshold = (String)in.readObject();
		}
	}
}
