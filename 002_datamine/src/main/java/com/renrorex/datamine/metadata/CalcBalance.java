/*
 * Carries a float balance value, an arbitrary first value and two int counters. The class has only
 * accessors plus Externalizable methods that write a leading version byte before the fields.
 */
package com.renrorex.datamine.metadata;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CalcBalance implements Externalizable{
	private static final long serialVersionUID = 327697L;
	
	float dataBalance;
	Object firstVal = null;
	int count1 = 0;
	int count0 = 0;
	
	public float getDataBalance() {
		return dataBalance;
	}
	public void setDataBalance(float dataBalance) {
		this.dataBalance = dataBalance;
	}
	public Object getFirstVal() {
		return firstVal;
	}
	public void setFirstVal(Object firstVal) {
		this.firstVal = firstVal;
	}
	public int getCount1() {
		return count1;
	}
	public void setCount1(int count1) {
		this.count1 = count1;
	}
	public int getCount0() {
		return count0;
	}
	public void setCount0(int count0) {
		this.count0 = count0;
	}

	/**
	 * Whatever version byte is read back is kept, so writing the object again reproduces the
	 * version it was loaded with.
	 */
	private byte version = 1;
	/**
	 * Reads in exactly the order writeExternal writes: byte, float, object, int, int.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		version = in.readByte();
		dataBalance = in.readFloat();
		firstVal = in.readObject();
		count1 = in.readInt();
		count0 = in.readInt();
	}
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(version);
		out.writeFloat(dataBalance);
		// writeObject needs firstVal to be null or serializable, otherwise this throws
		// NotSerializableException.
		out.writeObject(firstVal);
		out.writeInt(count1);
		out.writeInt(count0);
	}
}
