/*
 * Holds a column's name, an optional display title, and page and column numbers, and serializes
 * them through Externalizable after a leading version byte.
 */
package com.renrorex.datamine;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DMColInfo implements Externalizable{
	private static final long serialVersionUID = 10000002L;

	private String colName;
	private int page;
	private int col;
	
	private String title;
	
	/**
	 * Externalizable needs this public no-argument constructor to recreate the object before
	 * readExternal runs.
	 */
	public DMColInfo(){
		
	}
	public DMColInfo( String name, int page,int col){
		this.colName = name;
		this.page=page;
		this.col=col;
	}
	public String getColName() {
		return colName;
	}
	public void reName(String  newName) {
		this.colName = newName;
	}
	
	public String getTitle() {
		// Falls back to colName when no title is set; in the code shown, title only gets a value
		// from readExternal.
		if(title != null ) {
			return title;
		}else {
			return colName;
		}
	}
	public int getPage() {
		return page;
	}
	public int getCol() {
		return col;
	}

	private static byte version = 1;

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(version);
		out.writeObject(colName);
		out.writeObject(title);
		out.writeInt(page);
		out.writeInt(col);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// 版本号
		in.readByte();
		// The version byte above is read and ignored. The remaining fields must follow
		// writeExternal's order: colName, title, page, col.
		colName = (String)in.readObject();
		title = (String)in.readObject();
		page = in.readInt();
		col = in.readInt();
				
	}
}
