/*
 * Groups the data that describes one set of cluster output: a ClusterFile, a file name, a
 * directory, a list of file paths and an int array of data lengths, all given to the constructor
 * and replaceable through setters.
 */
package com.renrorex.datamine.ide.config;

import com.renrorex.datamine.function.ClusterFile;

import java.util.ArrayList;

public class ClusterGroupInfo {
	
	private ClusterFile clusterFile; 
	private String fileName; 
	private String dir; 
	private ArrayList<String> filePaths; 
	private int[] dataLength;
	
	/**
	 * Stores the list and array references as given, without copying them, so later changes the
	 * caller makes to either one show through the getters.
	 */
	public ClusterGroupInfo(ClusterFile cf, String fileName, String dir,
			ArrayList<String> filePaths, int[] dataLength) {
		super();
		this.clusterFile = cf;
		this.fileName = fileName;
		this.dir = dir;
		this.setFilePaths(filePaths);
		this.dataLength = dataLength;
	}
	
	public ClusterFile getCf() {
		return clusterFile;
	}
	public void setCf(ClusterFile cf) {
		this.clusterFile = cf;
	}
	public String getDir() {
		return dir;
	}
	public void setDir(String dir) {
		this.dir = dir;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Returns the stored list itself, so changes made through it alter this object's state.
	 */
	public ArrayList<String> getFilePaths() {
		return filePaths;
	}

	public void setFilePaths(ArrayList<String> filePaths) {
		this.filePaths = filePaths;
	}

	public int[] getDataLength() {
		return dataLength;
	}

	public void setDataLength(int[] dataLength) {
		this.dataLength = dataLength;
	}
	
}
