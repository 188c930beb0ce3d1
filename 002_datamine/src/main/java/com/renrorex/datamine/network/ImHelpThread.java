/*
 * Opens a side channel to a server that streams text messages, and offers static helpers to ask a
 * server to quit or to kill whatever holds a port. The constructor connects, sends the caller's
 * flag and reads back a uuid; run then sends 1010 and the help flag and forwards each received
 * string to ImInfoListener. setHelpFlag must be called before start, because run sends whatever
 * helpFlag holds then. Errors are never thrown; they become text passed to ImInfoListener.
 */
package com.renrorex.datamine.network;

import com.quatafen.common.Logger;
import com.renrorex.datamine.metadata.DMUtils;

import java.io.InputStream;
import java.net.Socket;

public class ImHelpThread extends Thread {
	private SocketClient socketClient = null;
	private InputStream inputStream = null;
	
	private String helpFlag = null;
	private String uuid = null;
	/**
	 * If connecting or the handshake fails, any opened client is closed and uuid stays null, so
	 * getUuid returns null.
	 */
	public ImHelpThread(String ip,int port,int flag) {
		try {
			socketClient = new SocketClient(ip, port, 13631);
			socketClient.sendInt(flag);
			inputStream = socketClient.getNetInputStream();
			uuid = socketClient.recvString();
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
			if (socketClient != null) {
				try {
					socketClient.close();
				} catch (Exception ce) {
				}
			}
		}
	}
	public void setHelpFlag( String flag ) {
		this.helpFlag = flag;
	}
	public String getUuid() {
		return this.uuid;
	}
	
	public void run() {
		String val = "";
		boolean bBreak = false;
		
		try {
			socketClient.sendInt(1010);
			socketClient.sendString(helpFlag);
			while ( !bBreak ) {
				val = DataType.readString(inputStream);
				// An empty string is the end marker; the socket is closed in finally either way.
				if( val.isEmpty() )
					break;
				
				ImInfoListener.setListenerString(val);
			}
			
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		} finally {
			try {
				socketClient.close();
			} catch (Exception e) {
				String info = DMUtils.getThrowableString(e);
				ImInfoListener.setListenerString(info);
			}
		}
	}
	
	public static void doQuit( String hostname, int port ) {
		Socket socket = null;
		try {
			// Returns at once when isNetValid reports true; only otherwise does it connect and
			// send 13631 then 1999.
			boolean netStat =  SocketClient.isNetValid(hostname, port);
			if ( netStat )
				return;
			
			socket = new Socket(hostname, port);
			if( socket == null  || !socket.isConnected() ) {
				Logger.error("socket connect false");
				return;
			}

			SocketClient client = new SocketClient(socket);
			client.sendInt(13631);
			client.sendInt(1999);
			client.close();
			
		} catch ( Exception e) {
			String info = String.format("ImHelpThread::doQuit port:%d false", port);
			ImInfoListener.setListenerString(info);
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception ce) {
				}
			}
		}
	}
	
	public static void doKillProcessWithPort( int port ) {
		// A port of 0 falls back to 8510; the command set is picked by os.name starting with
		// "win", ignoring case.
		if ( port == 0 )
			port = 8510;
		
		String os = System.getProperty("os.name"); 
	    if (os.toLowerCase().startsWith("win")) {
	    	ImKillServer kill = new ImKillServer(true);
	    	kill.start(port);
	    } else {
	    	ImKillServer kill = new ImKillServer(false);
	    	kill.start(port);
	    }
	}
}
