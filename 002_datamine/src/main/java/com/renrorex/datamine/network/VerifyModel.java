/*
 * Asks a peer, on its own thread, whether a model exists. The constructor connects through
 * SocketClient.createSocket and identifies itself with 9011. run then reads request codes, taking
 * the int after 1012 as the answer, until 1997 arrives; it then closes the connection and notifies
 * waiters, after which isExisted holds the result.
 */
package com.renrorex.datamine.network;

import com.quatafen.common.Logger;

import java.net.Socket;

/**
 * 模型存在性检测
 */
public class VerifyModel  extends Thread {
	private SocketClient client = null;
	private String addr;
	private boolean existed = false;
	
	public VerifyModel(String ip, int port){
		try{
			Socket socket = SocketClient.createSocket(ip, port);
			if (socket == null || !socket.isConnected()) {
				Logger.error("Selector socket connect false");
				return;
			}
			client = new SocketClient(socket);
			client.sendInt(9011);
			
		} catch (Exception e) {
			ImCommon.traceLog(e);		
		}
	}
	
	public boolean isExisted(){
		return existed;
	}

	public void setParam(InfoListener infolistener){
		ImInfoListener.setInfoListener( infolistener );
	}
	
	public void working(){
		int reqType = 0;
		boolean bLoop = true;

		try {

			// Reset first, so a failed session reports false. The finally block nulls client, so
			// working can run only once per instance.
			existed = false;

			while (bLoop) {
				reqType = client.recvInt();
				switch (reqType) {
				case 1012:
					int ret = client.recvInt();
					existed = ret == 1 ;
					break;
				
				case 1997:
					bLoop = false;
					break;
				}
			}
		} catch (Exception se) {
			ImCommon.traceLog(se);
		} finally {
			try {
				client.close();
				client = null;
			} catch (Exception x) {
				ImCommon.traceLog(x);
			}
		}
		
	}
	@Override
	public void run(){
		working();
		
		// Wakes threads waiting on this object, as main does. Callers wait by join(), which also
		// returns once the thread has ended.
		synchronized(this){
			notifyAll();
		}
	}

	public static void main( String[] argv ) {
		try {
			VerifyModel cls = new VerifyModel("localhost", 8510);
			cls.start();
			
			synchronized( cls ){
				// Loops on isAlive, so a wakeup before the thread has ended just waits again.
				while (cls.isAlive()) {
					cls.wait();
				}
			}
			
			boolean bExisted = cls.isExisted();
			System.out.println("ret = " + bExisted);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
