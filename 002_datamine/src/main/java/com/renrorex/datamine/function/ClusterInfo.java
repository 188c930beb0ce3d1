/*
 * Holds a name cn, a mode constant, a date list, suffixes, weights and a left-closed flag. Custom
 * mode clears the flag, and setMode with any other mode sets it and drops the date list. After
 * finishInit, setAutoDVs, setCustomMode and setMode return without effect, while setWeight still
 * applies. Serialization covers cn, mode, the flag and paired date/weight entries; suffix and
 * finished are not stored.
 */
package com.renrorex.datamine.function;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ClusterInfo implements Externalizable{
	private static final long serialVersionUID = -429807979977670096L;
	private String cn;
	private byte mode = MODE_YEAR;
	private boolean finished = false;
	public static byte MODE_YEAR = 0x01;
	public static byte MODE_QUARTER = 0x02;
	public static byte MODE_MONTH = 0x03;
	public static byte MODE_DAY = 0x04;
	public static byte MODE_CUSTOM = 0x1F;
	private boolean leftClosed = true;
	private ArrayList<Date> dateValues;
	private ArrayList<String> suffix;
	private ArrayList<Double> weights;
	/**
	 * A custom mode clears leftClosed. The date list is stored as given, without the sort that
	 * setCustomMode applies.
	 */
	public ClusterInfo(String cn,byte mode,ArrayList<Date>os){
		this.cn=cn;
		this.mode = mode;
		if (this.mode ==MODE_CUSTOM){
			this.leftClosed = false;
		}
		this.dateValues = os;
		
	}

	public ClusterInfo(){
		
	}
	public String getCn(){
		return this.cn;
	}
	public ArrayList<Date> getDVs(){
		return this.dateValues;
	}
	public ArrayList<String> getSuffix(){
		return this.suffix;
	}
	public boolean ifLeftColsed(){
		return this.leftClosed;
	}
	public byte getMode(){
		return this.mode;
	}
	protected void setAutoDVs(ArrayList<Date> os,ArrayList<String> suffix){
		if (finished) return;
		this.dateValues = os;
		this.suffix = suffix;
	}
	
	public void setCustomMode(ArrayList<Date> os,boolean leftClosed,ArrayList<String> suffix){
		if (finished) return;
		this.mode = MODE_CUSTOM;
		this.dateValues = os;
		// Sorts the caller's own list, since that same list object is stored.
		Collections.sort(this.dateValues);
		this.leftClosed = leftClosed;
		this.suffix = suffix;
	}
	
	public void setWeight(ArrayList<Double> weights){
		this.weights = weights;
	}
	
	public ArrayList<Double> getWeight(){
		return this.weights;
	}
	
	public void setMode(byte mode){
		if (this.finished) return;
		this.mode = mode;
		if (this.mode ==MODE_CUSTOM){
			this.leftClosed = false;
		}
		else {
			this.leftClosed = true;
			this.dateValues = null;
		}
	}
	
	public void finishInit(){
		this.finished = true;
	}
	private byte version = 5;
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// A stored time of 0 is read as a null date. The weights list gets one entry per date.
		in.readByte();
		this.cn = (String)in.readObject();
		this.mode = in.readByte();
		this.leftClosed = in.readBoolean();
		int size = in.readInt();
		if (size > 0){
			dateValues =new ArrayList<Date>(size);
			weights = new ArrayList<Double>(size);
			for (int i=0;i<size;i++){
				long time=in.readLong();
				if (time==0){
					dateValues.add(null);
				}
				else
					dateValues.add(new Date(time));
				weights.add(in.readDouble());
			}
		}
	}



	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(version);
		out.writeObject(cn);
		// write(int) emits the low byte of mode, which readByte reads back on input.
		out.write(mode);
		out.writeBoolean(leftClosed);
		
		
		int size = dateValues == null ? 0 : dateValues.size();
		out.writeInt(size);
		int len = weights == null ? 0 : weights.size(); 
		
		for (int i=0;i<size;i++){
			long time = 0;
			Date date = dateValues.get(i);
			if (date != null){
				time = date.getTime();
			}
			out.writeLong(time);
			// A missing weight is written as 1.0, so every date carries one. For example, three
			// dates with weights [w0] write w0, 1.0, 1.0.
			double weight = (i<len)?weights.get(i):1.0;
			out.writeDouble(weight);
		}
	}
}
