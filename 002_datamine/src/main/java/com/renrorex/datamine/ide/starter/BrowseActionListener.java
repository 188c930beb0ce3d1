/*
 * Menu action that treats its configured argument as an address and opens it through
 * IDEUtils.browse, reporting any thrown exception through IDEUtils.showException.
 */
package com.renrorex.datamine.ide.starter;

import com.quatafen.ide.common.ConfigMenuAction;
import com.renrorex.datamine.ide.IDEUtils;

import java.awt.event.ActionEvent;

/**
 * 打开配置参数指定的地址
 *
 */
public class BrowseActionListener extends ConfigMenuAction {
	public void actionPerformed(ActionEvent evt) {
		String url = getConfigArgument(); //请求地址
		try {
			IDEUtils.browse(url);
		}catch(Exception ex){
			IDEUtils.showException(ex);
		}
	}
}
