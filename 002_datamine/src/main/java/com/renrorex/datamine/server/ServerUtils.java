/*
 * Holds shared helpers for emptying the server temp directory and for turning an action code into
 * a cost weight.
 */
package com.renrorex.datamine.server;

import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.metadata.DMUtils;

import java.io.File;

public class ServerUtils {
	public static void clearTmpDir(String tempPath){
		try{      	
	    	// A missing path or a non-directory returns quietly, and every error is swallowed.
	    	File tmpDir = new File(IDEUtils.getAbsolutePath(tempPath));
	    	if(tmpDir==null || !tmpDir.exists() || !tmpDir.isDirectory()) return;
	    	
	    	File[] files = tmpDir.listFiles();
	    	if(files==null || files.length==0) return;
	    	
	    	// Deletes each direct entry, but the directory itself is kept.
	    	for(File f:files){
	    		DMUtils.deleteFile(f);
	    	}
	    }catch(Throwable t){}
	}
	
	/**
	 * Unlisted codes keep weight 1; for example 5 gives 100, 16 gives 10, 7 gives 1 and 1 gives 0.
	 */
	public static long getActionWeight(int action){
		long weight = 1;
		switch(action){
		case 1:
		case 10:
		case 19:
		case 20:
		case 101:
		case 102:
			weight = 0;
			break;		
		case 5:
			weight = 100;
			break;
		case 16:
			weight = 10;
			break;
		case 4:
		case 6:
		case 11:
		case 24:
			weight = 5;
			break;
		case 8:
		case 9:
		case 12:
		case 17:
		case 21:
		case 22:
		case 26:
		case 28:
		case 31:
		case 32:
		case 33:
			weight = 3;
			break;
		}
		
		return weight;
	}
}
