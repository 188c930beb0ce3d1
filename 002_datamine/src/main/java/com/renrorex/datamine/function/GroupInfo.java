/*
 * Holds one level of a grouping tree for one column: a sorted list of distinct values and a
 * parallel list that gives, for each value, either an integer group number or the GroupInfo of the
 * next level. GroupSplitter fills it through addGroup and looks values up through getID. The whole
 * tree can be written and read back through Externalizable.
 */
package com.renrorex.datamine.function;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class GroupInfo implements Externalizable {
	private static final long serialVersionUID = 2537213940875613483L;
	private String colName;//分组列
	private int ci = -1;//分组列索引
	private ArrayList<Object> groupValues;
	//仅用于无（所有）下层分组的叶子节点记录ID，ID！=-1 : 组ID;
	//用于有下层分组的非叶子节点记录下层分组的节点类，IDValue为对应的下层节点类
	private ArrayList<Object> groupIds;
	
	protected GroupInfo(String cn){
		colName=cn;
		groupValues=new ArrayList<Object>();
		groupIds = new ArrayList<Object>();
	}
	
	//for Externalize 
	public GroupInfo(){
		
	}
	//树结构在外层控制，所以id只能添加单值
	protected void addGroup(Object id, ArrayList<Object> vs){
		int iSize  = vs.size(), pos;
		
		// Each value is inserted at its binary-search position, so both lists stay sorted and
		// aligned; a value already present keeps its first id.
		for(int i=0; i<iSize; i++){
			Object v = vs.get(i);
			pos  = GroupSplitter.binarySearch(groupValues, v);
			
			if(pos<0){
				pos = -pos-1;
				groupValues.add(pos, v);
				groupIds.add(pos, id);
			}
		}
	}
	
	protected String getCn(){
		return colName;
	}
	protected ArrayList<Object> getgVs(){
		return groupValues;
	}
	protected ArrayList<Object> getIds(){
		return groupIds;
	}
	protected Object getID(Object v){
		int i  = GroupSplitter.binarySearch(groupValues, v);
		// An unknown value yields -1 rather than null.
		if(i<0){
			return -1;
		}else{
			Object id = groupIds.get(i);
			return id;
		}
	}
	
	protected int getCi(){
		return ci;
	}
	protected void setCi(int ci){
		this.ci = ci;
	}

	private byte version = 5;

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// The version byte is read and ignored; if size is below 1, both lists stay null.
		in.readByte();
		colName = (String)in.readObject();
		int size = in.readInt();
		
		if(size<1) return;
		groupValues = new ArrayList<Object>(size);
		groupIds = new ArrayList<Object>(size);
		for(int i=0; i<size; i++){
			groupValues.add(in.readObject());
			groupIds.add(in.readObject());
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(version);
		out.writeObject(colName);
		int size = groupValues==null? 0 : groupValues.size();
		out.writeInt(size);
		for(int i=0; i<size; i++){
			out.writeObject(groupValues.get(i));
			out.writeObject(groupIds.get(i));
		}
	}
}
