/*
 * Holds a PrepRecord together with a file name. setEnum switches the instance into enum-target
 * mode and records a new file name, p1 and the impute suffix.
 */
package com.renrorex.datamine.function;

public class PrepInfo {
	private PrepRecord prepRecord;
	private String fileName;
	private boolean enumTarget = false;
	private String imputeSuffix;
	/**
	 * Stays 0, and imputeSuffix stays null, until setEnum is called.
	 */
	private float p1;
	
	protected PrepInfo(PrepRecord pr, String fileName) {
		this.prepRecord = pr;
		this.fileName = fileName;
		this.enumTarget = false;
	}
	
	/**
	 * suffix is stored and returned by getImputeSuffix.
	 */
	protected void setEnum(String fileName, float p1, String suffix) {
		// Replaces the file name given to the constructor.
		this.fileName = fileName;
		this.enumTarget = true;
		this.p1 = p1;
		this.imputeSuffix = suffix;
	}
	
	public String getFn() {
		return this.fileName;
	}
	
	public boolean ifEnumTarget() {
		return this.enumTarget;
	}
	
	public PrepRecord getPrepInfo() {
		return this.prepRecord;
	}
	
	public float getP1() {
		return this.p1;
	}
	
	public String getImputeSuffix() {
		return this.imputeSuffix;
	}
}
