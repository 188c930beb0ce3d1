/*
 * Pairs a loaded table with its backing mtx file so that a session cache can release both: destroy
 * closes the table, logging any failure, and then deletes the file.
 */
package com.renrorex.datamine.metadata;

import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.server.ISessionCache;

import java.io.File;

public class MtxFile implements ISessionCache {
	private DMCTable table;
	private File mtxFile;
	public MtxFile(){}
	
	public MtxFile(DMCTable table, File mtxFile) {
		this.table = table;
		this.mtxFile = mtxFile;
	}
	public DMCTable getTable() {
		return table;
	}
	public void setTable(DMCTable table) {
		this.table = table;
	}
	public File getMtxFile() {
		return mtxFile;
	}
	public void setMtxFile(File mtxFile) {
		this.mtxFile = mtxFile;
	}

	/**
	 * Deletion still runs when closing throws, because the error is caught and logged first.
	 */
	public void destroy(){
		if(table!=null){
			try{
				table.close();
			}catch(Throwable t){
				DMUtils.error(t);
			}
		}
		if(mtxFile!=null){
			DMUtils.deleteFile(mtxFile);
		}
	}
}
