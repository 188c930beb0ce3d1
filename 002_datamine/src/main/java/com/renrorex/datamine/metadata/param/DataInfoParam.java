/*
 * Holds row ids, row count, column count and two further values for a data source; DataSourceParam
 * carries it in its dataInfo field.
 */
package com.renrorex.datamine.metadata.param;

import com.renrorex.datamine.metadata.RowIds;

public class DataInfoParam {
	/**
	 * The fields are package-private, so classes in this package may read them without the
	 * getters.
	 */
	RowIds rowIds; 
	int nrows; 
	 
	float p; 
	int t; 
	 
	int colCount;
	
	public RowIds getRowIds() {
		return rowIds;
	}

	public void setRowIds(RowIds rowIds) {
		this.rowIds = rowIds;
	}

	public int getNrows() {
		return nrows;
	}

	public void setNrows(int nrows) {
		this.nrows = nrows;
	}

	public float getP() {
		return p;
	}

	public void setP(float p) {
		this.p = p;
	}

	public int getT() {
		return t;
	}

	public void setT(int t) {
		this.t = t;
	}

	public int getColCount() {
		return colCount;
	}

	public void setColCount(int colCount) {
		this.colCount = colCount;
	}
}
