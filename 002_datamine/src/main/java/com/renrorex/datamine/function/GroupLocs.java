/*
 * Collects the 1-based row positions of one group in a buffer of up to 1000 entries, appending
 * each full buffer to a file at path, in binary form when adv is set. After finishAdd has flushed
 * the rest, next replays the positions one at a time through a file cursor. merge folds the files
 * and values of other groups into this one. size counts every position added or merged.
 */
package com.renrorex.datamine.function;

import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.cursor.BFileCursor;
import com.quatafen.dm.cursor.FileCursor;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dm.cursor.MergesCursor;
import com.quatafen.expression.Expression;

import java.io.File;
import java.util.ArrayList;

public class GroupLocs {
	private FileObject file = null;
	private Sequence locs;
	private int bufCount = 0;
	private int totalSize = 0;
	private String path;
	private ICursor cursor;
	private ArrayList<Object> values;
	private static final int BUFFER_SIZE = 1000;
	private boolean adv = false;
	
	public GroupLocs(String path, Object value, boolean adv){
		this.locs=new Sequence();
		this.path=path;
		values=new ArrayList<Object>();
		values.add(value);
		this.adv = adv;
	}
	
	protected void add(int loc){
		 bufCount++;
		 totalSize++;
		 locs.add(loc);
		 
		 if(bufCount>=BUFFER_SIZE)
			 flush();
	}
	
	protected ArrayList<Object> getValues(){
		return values;
	}
	
	protected void merge(ArrayList<GroupLocs> gls){
		int gsize = gls.size();
		
		// Runs only when called on the first of at least two groups, and every group must already
		// have been flushed, because each file is opened by a cursor.
		if(gsize<2 || this!=gls.get(0)) return;
		Context ctx=new Context();
		File oldFile = new File(path);
		File tmpFile=new File(this.path+"tmp");
		if(tmpFile.exists())
			tmpFile.delete();
		// The own file is moved aside so that the merged result can be written under the original
		// path.
		oldFile.renameTo(tmpFile);
		FileObject tmpObj=new FileObject(path+"tmp");
		String opt="";
		if(adv) opt="b";

		ICursor tmpCursor = null;
		if(adv) 
			tmpCursor = new BFileCursor(tmpObj, null, "bi", ctx);
		else
			tmpCursor = new FileCursor(tmpObj, 1, 1, null, "i", ctx);	
		
		ICursor[] cursors=new ICursor[gsize];
		cursors[0]=tmpCursor;
		Expression[] exps=new Expression[gsize];
		Expression exp=new Expression("~");
		exps[0]=exp;
		
		for(int gi=1; gi<gsize; gi++){
			GroupLocs gl = gls.get(gi);
			values.addAll(gl.values);
			ICursor subCursor = null;
			if(adv) 
				subCursor = new BFileCursor(gl.file, null, "bi", ctx);
			else
				subCursor = new FileCursor(gl.file, 1, 1, null, "i", ctx);
			cursors[gi] = subCursor;
			exp=new Expression("~");
			exps[gi]=exp;
			
			this.totalSize +=  gl.totalSize;
		}
		
		MergesCursor mergeCursor = new MergesCursor(cursors, exps, null, ctx);
		this.file=new FileObject(this.path);
		file.exportCursor(mergeCursor, null, null, opt, null, ctx);
		// Clearing the cursor makes the next call to next start from the merged file.
		this.cursor=null;
		tmpObj.delete();
	}
	
	private void flush(){
		String opt="";
		if(adv) opt="b";
		if(this.file == null){
			this.file=new FileObject(this.path);
			file.exportSeries(locs,opt,null);
		}else{
			file.exportSeries(locs,opt+"a",null);
		}
		locs=new Sequence();
		bufCount=0;
	}
	
	protected int size(){
		return this.totalSize;
	}
	
	protected void finishAdd(){
		flush();
		bufCount=0;
	}
	
	protected int next(){
		// Before any flush, positions come straight from the buffer by 1-based index, with
		// bufCount serving as the read counter.
		if(this.file==null){
			bufCount++;
			if(bufCount>this.locs.length()) return -1;
			return ((Number)this.locs.get(bufCount)).intValue();
		}else{
			if(this.cursor==null){
				if(adv) 
					this.cursor=new BFileCursor(file, null, "bi", null);
				else
					this.cursor=new FileCursor(file,1,1,null,"i",null);
			}
			Sequence seq=this.cursor.fetch(1);
			if(seq==null){
				this.cursor.close();
				this.cursor=null;
				// At the end the cursor is closed and dropped, so a further call reads the file
				// again from the start.
				return -1;
			}
			return ((Number)seq.get(1)).intValue();
		}
	}
}
