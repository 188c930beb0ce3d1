/*
 * Drives one time-series prediction session over a SocketClient, alongside an ImHelpThread.
 * Construction connects and identifies the session with 9012 and the helper's uuid. setParam then
 * sends 1000, hands the flag string it gets back to the helper, sends the parameter map, and
 * records whether the peer accepted it. run starts the helper, requests prediction with 1017 when
 * the parameters are valid, and loops on incoming request codes until 1997 arrives, after which
 * the connection is closed. The calls must come in this order, since setParam and run use the
 * client that the constructor sets up.
 */
package com.renrorex.datamine.network;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatafen.common.Logger;
import com.renrorex.datamine.metadata.DMUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;

import org.msgpack.jackson.dataformat.MessagePackFactory;

/**
 * 时序预测模式处理线程
 */
public class TimeSeriesPredict extends Thread {
	private SocketClient client = null;
	private ImHelpThread helpThread = null;
	
	private String infoText;
	private HashMap<String, Object> params;
	/**
	 * Starts true, so run still requests prediction when setParam is never called; setParam resets
	 * it from the peer's reply.
	 */
	private boolean paramsValid = true;
	
	public TimeSeriesPredict(){
		params = new HashMap<String, Object>();
	}

	/**
	 * 连接服务器并发送辅助线程标识
	 */
	public TimeSeriesPredict( String ip, int port ){
		try{
			params = new HashMap<String, Object>();

			// The helper is created before the main connection, so its uuid is ready to send right
			// after the 9012 identification.
			helpThread = new ImHelpThread( ip, port, 9013 );
			
			Socket socket = SocketClient.createSocket( ip, port );
			
			if (socket == null || !socket.isConnected()) {
				Logger.error("socket connect false");
				return;
			}
			client = new SocketClient(socket);
			client.sendInt( 9012 );
			client.sendString(helpThread.getUuid());
		}
		catch( Exception e) {
			String info = DMUtils.getThrowableString( e );
			ImInfoListener.setListenerString(info);
		}
	}
	
	
	/**
	 * False when the constructor could not connect; the other methods use client without a check.
	 */
	public boolean isInit(){
		return client == null ? false : true;
	}
	
	

	/**
	 * @param jsonFile : json file name 
	 * @param il : 信息接收对象
	 */
	public void setParam( String jsonFile, InfoListener il ){
		try{
			ImInfoListener.setInfoListener(il);
			params.clear();
			
			params.put("json_file", jsonFile);

			client.sendInt( 1000 );

			String helpFlagStr = client.recvString();
			helpThread.setHelpFlag(helpFlagStr);

			client.sendMap(params);

			// A reply of 1 marks the parameters as accepted; any other value, or an exception,
			// clears paramsValid.
			int nRet = client.recvInt();
			paramsValid = nRet == 1;
		} catch (Exception e) {
			paramsValid = false;
			String info = DMUtils.getThrowableString( e );
			ImInfoListener.setListenerString(info);
		}

	}

	// 线程run方法调用，参数可用时请求预测
	public void preNetWork() {
		try {
			helpThread.start();
			Thread.sleep( 2000 );
			if (paramsValid) {
                client.sendInt( 1017 );
			}
		} catch (Exception e) {
			String info = DMUtils.getThrowableString( e );
			ImInfoListener.setListenerString(info);
		}
	}
	
	
	
	// 工作
	public void working() {
		
		int reqType = 0;
		boolean bLoop = true;
		InputStream inStream = client.getNetInputStream();
		OutputStream outStream = client.getNetOutputStream();

		try {
			while (bLoop) {
				// Codes other than 1012 and 1997 are read and ignored. The loop ends only on 1997
				// or an exception, and client is closed in either case.
				reqType = client.recvInt();
				switch (reqType) {

				case 1012:

					doRecvModelResult(inStream);
					break;

				
				case 1997:
					DataType.writeInt(outStream, 1997);
					bLoop = false;
					break;
				}
			}
		} catch (Exception se) {
			String info = DMUtils.getThrowableString( se );
			ImInfoListener.setListenerString(info);
		} finally {
			try {
				client.close();
			} catch (Exception x) {
				String info = DMUtils.getThrowableString( x );
				ImInfoListener.setListenerString(info);
			}
		}
	}
	
	public String getInfo(){
		return infoText;
	}
	
	public void setModelBuildBreak(){
		try{
			client.sendInt(1011);
		}
		catch( Exception e) {
			String info = DMUtils.getThrowableString( e );
			ImInfoListener.setListenerString(info);
		}
	}
	
	// 接收预测结果
	public void doRecvModelResult(InputStream ist) {
		try {
			byte[] buf = null;
			int bytesum = 0;
			while (true) {
				// Drains result frames until readBinData returns null, adding their lengths to
				// bytesum.
				buf = DataType.readBinData(ist);
				if (buf == null){
					break;
				}
				bytesum += buf.length;
 			}
		} catch (Exception se) {
			String info = DMUtils.getThrowableString( se );
			ImInfoListener.setListenerString(info);
		}
	}

	@Override
	public void run() {
		try {
			preNetWork();

			working();

		} catch (Exception se) {
			String info = DMUtils.getThrowableString( se );
			ImInfoListener.setListenerString(info);
		}
	}
	
	
	/**
	 * Builds and drops a MessagePack mapper configured like SocketClient's; nothing is kept, and
	 * any exception is ignored.
	 */
	public static void preInitMessagePack(){
		try{
			ObjectMapper msgPack = new ObjectMapper(new MessagePackFactory());
			msgPack.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
			msgPack = null;
		}
		catch( Exception x) {
		}
	}
}
