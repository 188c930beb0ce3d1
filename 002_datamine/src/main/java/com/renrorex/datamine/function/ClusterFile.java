/*
 * Bundles a ClusterInfo, per-file entries, tables and a file name. writeExternal emits a version
 * byte, the file name, the ClusterInfo, a count and each ClusterFileInfo, and readExternal reads
 * them back in that order. The tables field is neither written nor read.
 */
package com.renrorex.datamine.function;

import com.renrorex.datamine.DMCTable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class ClusterFile implements Externalizable{
	private static final long serialVersionUID = -7671294447043882506L;
	private ClusterInfo clusterInfo;
	private ArrayList<ClusterFileInfo> fileInfos;
	private ArrayList<DMCTable> tables;
	private String fileName;
	/**
	 * Calling finishInit here makes the ClusterInfo's mode and date setters ignore any later
	 * calls.
	 */
	public void setClusterInfo(ClusterInfo ci){
		clusterInfo = ci;
		clusterInfo.finishInit();
	}
	public ClusterInfo getClusterInfo(){
		return this.clusterInfo;
	}
	public void setFileInfo(ArrayList<ClusterFileInfo> fileinfos){
		fileInfos = fileinfos;
	}
	public ArrayList<ClusterFileInfo> getCFs(){
		return fileInfos;
	}
	public ArrayList<DMCTable> getTables(){
		return tables;
	}
	public void setTables(ArrayList<DMCTable> nt){		
		tables = nt;		
	}
	public String getFileName(){
		return fileName;
	}
	public void setFileName(String filename){
		this.fileName = filename;
	}
	private byte version = 5;

	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version byte is discarded. With a count of 0, fileInfos keeps its previous value.
		in.readByte();
		fileName = (String)in.readObject();
		clusterInfo = (ClusterInfo)in.readObject();
		int size = in.readInt();
		if (size > 0){
			fileInfos = new ArrayList<ClusterFileInfo>(size);
			for (int i=0;i<size;i++){
				fileInfos.add((ClusterFileInfo)in.readObject());
			}
		}
	}



	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(version);
		out.writeObject(fileName);
		out.writeObject(clusterInfo);
		int size = fileInfos == null ? 0 : fileInfos.size();
		out.writeInt(size);
		for (int i=0;i<size;i++){
			out.writeObject(fileInfos.get(i));
		}
	}

}
