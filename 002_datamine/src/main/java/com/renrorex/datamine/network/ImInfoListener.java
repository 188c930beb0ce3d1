/*
 * Routes message text to one static InfoListener, or to the error log while none is set.
 */
package com.renrorex.datamine.network;

import com.quatafen.common.Logger;

public class ImInfoListener {
	private static InfoListener listener = null;
	public static void setListenerString(String info) {
		if ( listener != null )
			listener.infoReceived(info);
		else 
			Logger.error(info);
	}
	public static void setInfoListener(InfoListener il) {
		listener = il;
	}
}
