/*
 * Holds an initial file name, a current file name and a list of servers. They are serialized as a
 * version byte, both names, a server count and each server string, and read back in that order.
 */
package com.renrorex.datamine.function;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class ClusterFileInfo implements Externalizable{
	private static final long serialVersionUID = 4073484703922068905L;
	private String initFileName;
	private String fileName;
	private ArrayList<String> servers;
	public ClusterFileInfo(){}
	public ClusterFileInfo(String initFn,String fn){
		this.initFileName = initFn;
		this.fileName = fn;
	}
	public String getInitFileName(){
		return this.initFileName;
	}
	public String getFileName(){
		return this.fileName;
	}
	public void setFileName(String fn){
		this.fileName=fn;
	}
	/**
	 * Replaces any existing list with a new one holding only this server.
	 */
	public void setServer(String server){
		servers = new ArrayList<String>(1);
		servers.add(server);
	}
	public void setServer(ArrayList<String> servers){
		this.servers = servers;
	}
	public ArrayList<String> getServers(){
		return this.servers;
	}
	private byte version = 5;
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// The version byte is discarded. A count of 0 leaves servers as it was, which is null on
		// an object made by the no-argument constructor.
		in.readByte();
		this.initFileName = (String)in.readObject();
		this.fileName = (String)in.readObject();
		int size = in.readInt();
		if (size > 0){
			servers =new ArrayList<String>(size);
			for (int i=0;i<size;i++){
				String server = (String)in.readObject();
				servers.add(server);
			}
		}

	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(version);
		out.writeObject(initFileName);
		out.writeObject(fileName);
		int size = servers == null ? 0 : servers.size();
		out.writeInt(size);
		for (int i=0;i<size;i++){
			out.writeObject(servers.get(i));
		}
	}

}
