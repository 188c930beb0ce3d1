/*
 * Records row numbers for undersampling in two temporary UTF-8 text files, one per class, one
 * number per line, and reads them back as cursors. The constructor opens both writers, and
 * outMinority and outMajority append numbers and count them. close must come before the cursors
 * are opened, because writes are buffered; it also swaps the files if needed so the minority file
 * is the smaller one. delete removes both files.
 */
package com.renrorex.datamine.metadata;

import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.cursor.ICursor;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.cursor.FileCursor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * 存储欠采样（多数类随机抽样）记录行标识
 * 
 *
 */
public class RowIds{

	private File minorityFile;
	private File majorityFile;
	
	BufferedWriter minorityWriter=null;
	OutputStreamWriter minorityStreamWriter=null;
	OutputStream minorityOut=null;
	
	BufferedWriter majorityWriter=null;
	OutputStreamWriter majorityStreamWriter=null;
	OutputStream majorityOut=null;
	
	int minorityCount = 0;
	int majorityCount = 0;
	
	
	private final String rowIdsPrefix="rowids";
	
	public RowIds(File tmpDir) throws Exception{	
		minorityFile = IDEUtils.createTempFile(tmpDir,rowIdsPrefix, "txt");
		majorityFile = IDEUtils.createTempFile(tmpDir,rowIdsPrefix, "txt");
		
		minorityOut = new FileOutputStream(minorityFile.getAbsolutePath());
		minorityStreamWriter = new OutputStreamWriter(minorityOut, "UTF-8");		   
		minorityWriter = new BufferedWriter(minorityStreamWriter);
		
		majorityOut = new FileOutputStream(majorityFile.getAbsolutePath());
		majorityStreamWriter = new OutputStreamWriter(majorityOut, "UTF-8");		   
		majorityWriter = new BufferedWriter(majorityStreamWriter);
	}

	public File getMinorityFile() {
		return minorityFile;
	}

	public void setMinorityFile(File minorityFile) {
		this.minorityFile = minorityFile;
	}

	public File getMajorityFile() {
		return majorityFile;
	}

	public void setMajorityFile(File majorityFile) {
		this.majorityFile = majorityFile;
	}

	public int getMinorityCount() {
		return minorityCount;
	}

	public int getMajorityCount() {
		return majorityCount;
	}
	
	public void outMinority(int i) throws IOException{
		// A line break is written before every number except the first, so there is no trailing
		// newline; writing 3 then 7 gives "3\n7".
		if (minorityCount>0) minorityWriter.write("\n");
		
		minorityWriter.write(i+"");
		minorityCount++;
	}
	
	public void outMajority(int i) throws IOException{
		if (majorityCount>0) majorityWriter.write("\n");
		
		majorityWriter.write(i+"");
		majorityCount++;
	}
	
	public ICursor getMinorityCursor(){
		return openCursor(minorityFile);
	}
	
	public ICursor getMajorityCursor(){
		return openCursor(majorityFile);
	}
	
	private ICursor openCursor(File file){
		Context ctx = new Context();
		FileObject fo = new FileObject(file.getAbsolutePath(), "UTF-8",null,ctx);
		
		// Each file is read as tab-separated text, and each line holds a single row number.
		return new FileCursor(fo, 1, 1, null, null, "\t", null, ctx);
	}
	
	public void close(){
		try{
		if (minorityWriter!=null)minorityWriter.close();
	}catch(Exception x){}
	try{
		if (minorityStreamWriter!=null)minorityStreamWriter.close();
	}catch(Exception x){}
	try{
		if (minorityOut!=null)minorityOut.close();
	}catch(Exception x){}
	
	try{
		if (majorityWriter!=null)majorityWriter.close();
	}catch(Exception x){}
	try{
		if (majorityStreamWriter!=null)majorityStreamWriter.close();
	}catch(Exception x){}
	try{
		if (majorityOut!=null)majorityOut.close();
	}catch(Exception x){}
	
	//多数类和少数类标识交换，确保少数类文件的记录数不多于多数类文件
	if (minorityCount>majorityCount){
		File tmp = this.majorityFile;
		this.majorityFile = this.minorityFile;
		this.minorityFile = tmp;
		
		int i = this.minorityCount;
		this.minorityCount = this.majorityCount;
		this.majorityCount = i;
	}
	}
	
	public void delete(){
		DMUtils.deleteFile(minorityFile);
		DMUtils.deleteFile(majorityFile);
	}
}
