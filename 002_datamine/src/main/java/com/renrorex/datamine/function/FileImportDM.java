/*
 * Reads a file into a DMTable. The source is either a FileObject or a path string made into one,
 * and the optional parameter expression is evaluated to a string. Both go with the option string
 * to DMTable.read.
 */
package com.renrorex.datamine.function;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.resources.EngineMessage;
import com.renrorex.datamine.DMTable;

/**
 * 将文件导入为DMTable
 * f:文件对象或文件路径
 * p:传给读取的参数
 * o:读取选项
 */
public class FileImportDM extends MixFunction {

	public Object calculate(Context ctx) {
		String option = this.option;
		
		if (srcObj instanceof FileObject || srcObj instanceof String) {
			FileObject fo = srcObj instanceof FileObject ? (FileObject)srcObj : new FileObject((String)srcObj);
			String paramValue = null;
			if(param != null){
				// Only the leaf expression is evaluated, and its result is passed on as text.
				paramValue = param.getLeafExpression().calculate(ctx).toString();
			}
			return toDMTable(fo, paramValue, option);
		}
		
		MessageManager mm = EngineMessage.get();
		throw new RQException("\".\"" + mm.getMessage("dot.fileLeft"));
		
	}
	
	public static DMTable toDMTable(FileObject fo, String s, String opt){
		DMTable dmt=DMTable.read(fo,s, opt);
		return dmt;
	}
	
}
