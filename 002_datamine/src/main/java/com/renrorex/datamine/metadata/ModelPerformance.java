/*
 * Stores the evaluation results of a trained model: chart tables (accuracy, ROC, lift and recall,
 * residuals, result control) and scalar metrics such as AUC, Gini, KS, R squared, MSE, RMSE, MAE
 * and MAPE. Several of these have a twin ending in 1 that is held and serialized separately. Every
 * value is an object that stays null until a caller sets it, and isChartCalculated records whether
 * the charts have been filled. Serialization writes format version 3 and reads older streams by
 * skipping the groups of fields they lack.
 */
package com.renrorex.datamine.metadata;

import com.quatafen.dm.Table;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ModelPerformance implements Externalizable {
	private static final long serialVersionUID = 0x30101L;
	private Table accuTable = null;
	private Table rocTable = null;
	private Table liftAndRecallTable = null;
	/**
	 * Boxed so that null can mean "not set". It is written with writeObject and read back as null
	 * rather than as zero.
	 */
	private Double aUC = null;
	private Double gINI = null;
	private Double kS = null;
	private Table residualTable = null;
	private Table resultControlTable = null;
	private Table residualTable1 = null;
	private Double squareR = null;	//R平方
	private Double mSE = null;	//均方误差
	private Double rMSE = null;	//均方根误差
	private Double mAE = null;	//平均绝对误差
	private Double mAPE = null;	//平均绝对百分比误差
	private Double squareR1 = null;
	private Double mSE1 = null;
	private Double rMSE1 = null;
	private Double gINI1 = null;	
	private Double mAE1 = null;
	private Double mAPE1 = null;
	/**
	 * Written between kS and residualTable in the stream rather than at the end, and restored from
	 * every version.
	 */
	private boolean isChartCalculated = false;
	
	public Table getAccuTable() {
		return accuTable;
	}

	public void setAccuTable(Table accuTable) {
		this.accuTable = accuTable;
	}

	public Table getRocTable() {
		return rocTable;
	}

	public void setRocTable(Table rocTable) {
		this.rocTable = rocTable;
	}

	public Table getLiftAndRecallTable() {
		return liftAndRecallTable;
	}

	public void setLiftAndRecallTable(Table liftAndRecallTable) {
		this.liftAndRecallTable = liftAndRecallTable;
	}

	public Double getAUC() {
		return aUC;
	}

	public void setAUC(Double aUC) {
		this.aUC = aUC;
	}

	public Double getGINI() {
		return gINI;
	}

	public void setGINI(Double gINI) {
		this.gINI = gINI;
	}

	public Double getKS() {
		return kS;
	}

	public void setKS(Double kS) {
		this.kS = kS;
	}

	public Table getResidualTable() {
		return residualTable;
	}
	public void setResidualTable(Table residualTable) {
		this.residualTable = residualTable;
	}
	
	public Double getSquareR() {
		return squareR;
	}

	public void setSquareR(Double squareR) {
		this.squareR = squareR;
	}

	public Double getMSE() {
		return mSE;
	}

	public void setMSE(Double mSE) {
		this.mSE = mSE;
	}

	public Double getRMSE() {
		return rMSE;
	}

	public void setRMSE(Double rMSE) {
		this.rMSE = rMSE;
	}

	public boolean isChartCalculated() {
		return isChartCalculated;
	}

	public void setChartCalculated(boolean isChartCalculated) {
		this.isChartCalculated = isChartCalculated;
	}
	public Table getResultControlTable() {
		return resultControlTable;
	}
	public void setResultControlTable(Table resultControlTable) {
		this.resultControlTable = resultControlTable;
	}
	public Double getSquareR1() {
		return squareR1;
	}
	public void setSquareR1(Double squareR1) {
		this.squareR1 = squareR1;
	}
	public Double getMSE1() {
		return mSE1;
	}
	public void setMSE1(Double mSE1) {
		this.mSE1 = mSE1;
	}
	public Double getRMSE1() {
		return rMSE1;
	}
	public void setRMSE1(Double rMSE1) {
		this.rMSE1 = rMSE1;
	}
	public Double getGINI1() {
		return gINI1;
	}
	public void setGINI1(Double gINI1) {
		this.gINI1 = gINI1;
	}
	
	public Double getMAE() {
		return mAE;
	}

	public void setMAE(Double mAE) {
		this.mAE = mAE;
	}

	public Double getMAPE() {
		return mAPE;
	}

	public void setMAPE(Double mAPE) {
		this.mAPE = mAPE;
	}

	public Double getMAE1() {
		return mAE1;
	}

	public void setMAE1(Double mAE1) {
		this.mAE1 = mAE1;
	}

	public Double getMAPE1() {
		return mAPE1;
	}

	public void setMAPE1(Double mAPE1) {
		this.mAPE1 = mAPE1;
	}
	public Table getResidualTable1() {
		return residualTable1;
	}
	
	public void setResidualTable1(Table residualTable1) {
		this.residualTable1 = residualTable1;
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Version 3 layout: after this byte come the twelve version 1 entries (through
		// resultControlTable), then four version 2 metrics, then five version 3 entries.
		// readExternal chooses what to read only from this leading byte, so each entry has to stay
		// in exactly this position.
		out.writeByte(3);
		out.writeObject(accuTable);
		out.writeObject(rocTable);
		out.writeObject(liftAndRecallTable);
		out.writeObject(aUC);
		out.writeObject(gINI);
		out.writeObject(kS);
		out.writeBoolean(isChartCalculated);
		out.writeObject(residualTable);
		out.writeObject(squareR);
		out.writeObject(mSE);
		out.writeObject(rMSE);
		out.writeObject(resultControlTable);
		out.writeObject(mSE1);
		out.writeObject(rMSE1);
		out.writeObject(squareR1);
		out.writeObject(gINI1);
		out.writeObject(mAE);
		out.writeObject(mAPE);
		out.writeObject(mAE1);
		out.writeObject(mAPE1);
		out.writeObject(residualTable1);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// A version 1 stream stops after resultControlTable, leaving every later field null. A
		// version 2 stream, for example, fills mSE1 through gINI1 but leaves mAE onward null.
		int ver = in.readByte();
		this.accuTable = (Table) in.readObject();
		this.rocTable = (Table) in.readObject();
		this.liftAndRecallTable = (Table) in.readObject();
		this.aUC = (Double) in.readObject();
		this.gINI = (Double) in.readObject();
		this.kS = (Double) in.readObject();
		isChartCalculated = in.readBoolean();
		residualTable = (Table)in.readObject();
		squareR = (Double)in.readObject();
		mSE = (Double)in.readObject();
		rMSE = (Double)in.readObject();
		resultControlTable = (Table)in.readObject();
		if(ver>0x1){
			// The order here is MSE1, RMSE1, R squared 1, Gini 1, which matches writeExternal
			// rather than the order in which the fields are declared.
			mSE1= (Double)in.readObject();
			rMSE1 = (Double)in.readObject();
			squareR1 = (Double)in.readObject();
			gINI1 = (Double)in.readObject();
		}
		if(ver>0x2){
			mAE = (Double)in.readObject();
			mAPE = (Double)in.readObject();
			mAE1 = (Double)in.readObject();
			mAPE1 = (Double)in.readObject();
			residualTable1 = (Table)in.readObject();
		}
	}
}
