package com.renrorex.datamine.network;

import java.util.HashMap;
import java.util.Map;

/*
 * 客户端的socket管理
 * */
public class ImSocketManager {
	/**
	 * Keys are unique, so storing under an existing key replaces that client.
	 */
	Map<String,SocketClient> sockets = new HashMap<>();
	
	public ImSocketManager() {
		
	}
	public void setSocketClient( String key,SocketClient sock ) {
		sockets.put(key, sock);
	}
	
	public SocketClient getSocketClient( String key  ) {
		return sockets.get(key);
	}
	public boolean hasSocketClient( SocketClient sock ) {
		return sockets.containsValue(sock);
	}
	public boolean hasSocketClient( String key ) {
		return sockets.containsKey(key);
	}
	
	/*
	 * 发送退出socket请求并关闭socket句柄
	 * */
	public void closeSocket( ) {
		// An exception on one socket is reported, and that socket and the later ones are still closed.
		for ( Map.Entry<String, SocketClient> entry : sockets.entrySet() ) {
			SocketClient v = entry.getValue();
			try {
				v.sendInt(1997);
			} catch ( Exception e ) {
				e.printStackTrace();
			}
			try {
				v.close();
			} catch ( Exception e ) {
				e.printStackTrace();
			}
		}
	}
}
