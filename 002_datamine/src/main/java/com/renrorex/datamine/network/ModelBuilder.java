/*
 * Exports a DMCTable to a file and, when connected to a server, takes part in a numeric-code
 * protocol around that export. The server constructor creates an ImHelpThread, opens a second
 * socket, sends 9006 and the help thread's uuid, and wraps the socket in ImFileUtils. setParam
 * stores the export settings and, with a server, sends 1000, hands the returned help flag to the
 * help thread, sends the settings and reads back an int that sets ready. Call setParam before
 * start, since run reads those settings, exports, and then serves server requests.
 */
package com.renrorex.datamine.network;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatafen.common.Logger;
import com.quatafen.dm.FileObject;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.metadata.DMUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.msgpack.jackson.dataformat.MessagePackFactory;

/**
 * run first exports the table locally, then, when made with a server, serves its requests until 1997
 * arrives.
 */
public class ModelBuilder extends Thread {
	/**
	 * Null in local mode or when connecting fails; run, setParam and modelBuildLocal skip server
	 * steps when it is null, and isInit reports it.
	 */
	private SocketClient socketClient = null;
	private ImHelpThread helpThread = null;
	private boolean netMode = false;
	private String info;
	private HashMap<String, Object> params;
	private DMCTable table;
	private ImFileUtils fileUtils = null;

	/**
	 * Starts true so local mode exports without any server reply; only setParam in server mode
	 * changes it.
	 */
	private boolean ready = true;

	public ModelBuilder() {
		params = new HashMap<String, Object>();
		fileUtils = new ImFileUtils(null);
	}

	/*
	 * bNet : 是否网络模式
	 */
	public ModelBuilder(String ip, int port, boolean bNet) {
		try {
			netMode = bNet;
			params = new HashMap<String, Object>();
			helpThread = new ImHelpThread(ip, port, 9009);
			Socket socket = SocketClient.createSocket(ip, port);
			// If the second socket cannot connect, the constructor returns with socketClient null
			// even though the help thread was already created.
			if (socket == null || !socket.isConnected()) {
				Logger.error("socket connect false");
				return;
			}
			// 真正的socketClient
			socketClient = new SocketClient(socket);
			socketClient.sendInt(9006);
			socketClient.sendString(helpThread.getUuid()); // 发送uuid
			fileUtils = new ImFileUtils(socketClient, helpThread);
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		}
	}

	public boolean isInit() {
		return this.socketClient != null;
	}

	/*
	 * 设置参数信息, Server端在modelBuildLocal中使用 jsonFile: 用户json文件名称 dmctable 对应的数据表结构 dstFile: 导出文件名 opt: 选项,缺省'c' charset: 文件集 cols: 参与model构建的属性
	 */
	public void setParam(String jsonFile, DMCTable table, String dstFile, String opt, String charset, List<String> cols) {
		try {
			this.table = table;
			// Cleared first, so each call replaces all five keys; in server mode ImFileUtils gets
			// the same map.
			params.clear();
			params.put("json_file", jsonFile);
			params.put("dst_file", dstFile);
			params.put("cols", cols);
			params.put("charset", charset);
			params.put("option", opt);
			// Without a server (the no-argument constructor) the table is only exported.
			if (socketClient == null)
				return;
			socketClient.sendInt(1000);
			String helpFlagStr = socketClient.recvString();
			helpThread.setHelpFlag(helpFlagStr);
			socketClient.sendMap(params);

			fileUtils.setMapVal(params); // fileUtils设置pHash参数

			int nRet = socketClient.recvInt();
			// Only a reply of exactly 1 lets modelBuildLocal export; any other value, or an
			// exception here, leaves ready false.
			ready = (nRet == 1);
		} catch (Exception e) {
			ready = false;
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		}
	}

	// =================================================================
	// server端 modelBuildLocal 执行
	// =================================================================
	/*
	 * 建模功能的执行端 Server 或 本地
	 */

	public void modelBuildLocal() {
		try {
			// Starts the help thread, if any, and waits two seconds before checking ready. If
			// ready is false it returns without exporting, but the table is still closed.
			if (helpThread != null) {
				helpThread.start();
				Thread.sleep(2000);
			}

			if (!ready)
				return;

			// These lookups throw if setParam was never called, because the keys are missing; the
			// exception is reported and the table is still closed in finally.
			String dstFile = params.get("dst_file").toString();
			String charset = params.get("charset").toString();
			String option = params.get("option").toString();

			// An empty option becomes "c".
			if (option == null || option.isEmpty())
				option = "c";
			if (this.table != null) {
				@SuppressWarnings("unchecked")
				ArrayList<String> cols = (ArrayList<String>) params.get("cols");
				// A destination containing ".csv" anywhere is written as CSV after saving the
				// table's attribute info; any other name goes to ImFileUtils.doDmcToMsgpack.
				if (dstFile.indexOf(".csv") >= 0) {
					FileObject fo = new FileObject(dstFile, charset, null, null);
					this.table.saveFileInfo(); // 保存属性信息
					this.table.exportSel(fo, cols, option); // 以csv形式流出数据
				} else {
					fileUtils.doDmcToMsgpack(this.table, dstFile, cols);
				}
				File file = new File(dstFile);
				if (!file.exists()) {
					ImInfoListener.setListenerString(String.format("File: %s not existed ", dstFile));
				}
				// 1017 is sent even when the missing-file message was reported.
				if (socketClient != null)
					socketClient.sendInt(1017);
			} else {
				ImInfoListener.setListenerString("table is null");
			}
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		} finally {
			try {
				if (this.table != null)
					this.table.close();
			} catch (IOException e) {
				String info = DMUtils.getThrowableString(e);
				ImInfoListener.setListenerString(info);
			}
		}
	}

	public void working() {
		int reqType = 0;

		// Needs a server socket; run calls this only when socketClient is non-null.
		InputStream ist = socketClient.getNetInputStream();
		OutputStream ost = socketClient.getNetOutputStream();
		boolean bLoop = true;
		try {
			while (bLoop) {
				reqType = socketClient.recvInt();
				// 1012 reads a result stream, 1997 is echoed back and ends the loop, and other
				// codes are ignored; the socket is closed when the loop ends or a read fails.
				switch (reqType) {
				case 1012:
					doRecvModelResult(ist);
					break;
				case 1997:
					DataType.writeInt(ost, 1997);
					bLoop = false;
					break;
				default:
					break;
				}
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

	public String getInfo() {
		return this.info;
	}

	/*
	 * 信息提示响应，返回数据也在此
	 */
	public void setInfoListener(InfoListener il) {
		ImInfoListener.setInfoListener(il);
	}

	/*
	 * 让 sever 端的 model build 中断执行
	 */
	public void setModelBuildBreak() {
		try {
			// In local mode socketClient is null, and the resulting exception is reported instead
			// of thrown.
			socketClient.sendInt(1011);
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		}
	}

	/*
	 * 建模结束后接受下载文件
	 */
	public void doRecvModelResult(InputStream ist) {
		try {

			byte[] buf = null;
			int bytesum = 0;

			// Reads binary chunks until readBinData returns null; the bytes are not kept.
			while (true) {
				buf = DataType.readBinData(ist);
				if (buf == null)
					break;

				bytesum += buf.length;
			}

		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		}
	}

	/**
	 * Exceptions are reported rather than thrown, so the thread ends without propagating them.
	 */
	public void run() {
		try {
			modelBuildLocal();
			if (socketClient != null)
				working();
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		}
	}

	/**
	 * Builds and drops a MessagePack ObjectMapper with AUTO_CLOSE_SOURCE off, which loads those
	 * classes; any exception is ignored.
	 */
	public static void preInitMessagePack() {
		try {
			ObjectMapper msgPack = new ObjectMapper(new MessagePackFactory());
			msgPack.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
			msgPack = null;
		} catch (Exception e) {

		}
	}

}
