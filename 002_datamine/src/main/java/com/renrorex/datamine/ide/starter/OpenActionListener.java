/*
 * Menu action that resolves its configured argument as a path relative to the startup directory
 * and passes that file to IDEUtils.cmdOpen, reporting any failure through IDEUtils.showException.
 */
package com.renrorex.datamine.ide.starter;

import com.quatafen.ide.common.ConfigMenuAction;
import com.renrorex.datamine.ide.IDEUtils;

import java.awt.event.ActionEvent;
import java.io.File;

/**
 * 打开文件系统窗口
 *
 */
public class OpenActionListener extends ConfigMenuAction {
	public void actionPerformed(ActionEvent evt) {
		String path = getConfigArgument(); //相对于启动目录的路径
		String startHome = IDEUtils.getStartHome();//启动目录
		File docFile = new File(startHome, path);
		try {
			//启动打开文件的方式
			IDEUtils.cmdOpen(docFile);
		}catch(Exception ex){
			IDEUtils.showException(ex);
		}
	}
}
