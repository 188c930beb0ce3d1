/*
 * Wraps one TCP connection to a peer process and exchanges framed values with it: ints, strings,
 * raw bytes, and MessagePack-encoded records, maps and row lists, all written and read through
 * DataType. A client either connects itself and sends a flag int, or adopts a socket that
 * createSocket has already connected and sent the 13631 handshake on. Tables travel in two steps:
 * a header frame of field names, then row frames until DataType.readBinData returns null.
 * recvMsgPack keeps the header's names in columnInfo across calls. Most send and receive methods
 * skip their work when the stream they need is null.
 */
package com.renrorex.datamine.network;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatafen.common.Logger;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMCTableReader;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.table.DMDataTableReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.msgpack.jackson.dataformat.MessagePackFactory;

/**
 * socket客户端
 */
public class SocketClient {
	private Socket socket = null;
	private InputStream netIn = null;	// inner net input
	private OutputStream netOut = null;	// inner net output
	private ObjectMapper mapper = null;
	/**
	 * Holds the field names from the last one-entry header that recvMsgPack received; later calls
	 * reuse them when a header has a different shape.
	 */
	private ColumnInfoState columnInfo = null;

	/**
	 * Connects and sends flag as the first int. Any failure is only logged, which can leave the
	 * stream fields null, so the null-stream guards in the send and receive methods take effect.
	 */
	public SocketClient( String ip_addr, int port, int flag ) {
		try {
			socket = new Socket(ip_addr, port);
			netIn = socket.getInputStream();
			netOut = socket.getOutputStream();
			columnInfo = new ColumnInfoState();
			mapper = new ObjectMapper(new MessagePackFactory());
			mapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
			sendInt(flag);
		}
		catch(Exception x) {
			ImCommon.traceLog(x);	
		}
	}

	/**
	 * Adopts an already connected socket without sending anything. When the socket comes from
	 * createSocket, its handshake has already been written.
	 */
	public SocketClient(Socket socket) {
		try {
			this.socket = socket;
			netIn = this.socket.getInputStream();
			netOut = this.socket.getOutputStream();
			columnInfo = new ColumnInfoState();
			mapper = new ObjectMapper(new MessagePackFactory());
			mapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
		}
		catch(Exception x) {
			ImCommon.traceLog(x);	
		}
	}

	/**
	 * Returns null instead of throwing when the connection fails, and reports the failure through
	 * ImInfoListener; createSocket relies on that null to retry.
	 */
	private static Socket openSocket(String hostname, int port)
	{
		Socket socket = null;
		
		try {
			socket = new Socket(hostname, port);
		}
		catch(Exception x) {
			ImInfoListener.setListenerString("new socket false");
		}
		return socket;
	
	}

	/**
	 * Tries up to 10 connections one second apart, so a peer that never listens costs about 10
	 * seconds and yields null. On success it writes the 13631 handshake int before handing the
	 * socket out.
	 */
	public static Socket createSocket(String hostname, int port) throws Exception {

		Socket socket = null;
		
		int i = 0;
		while (i < 10) {
			socket = openSocket(hostname, port);
			if (socket != null) {
				DataType.writeInt(socket.getOutputStream(), 13631);
				socket.getOutputStream().flush();
				break;
			} else {
				Thread.sleep(1000);
				i++;
			}
		}

		return socket;
	}

	// 检查端口占用及通信问题
	public static boolean isNetValid( String host, int port ) {
		// Binding a fresh local socket to host:port succeeds only when that address is free on
		// this machine, so true means the port is not occupied. The socket is closed in both
		// branches.
		Socket s = new Socket();
		try {
			s.bind(new InetSocketAddress(host,port));
			s.close();
			return true;
		} catch (Exception se) {
			try { s.close(); } catch (IOException e) { }
    		return false;
    	}
	}

	public Socket getSocket() {
		return socket;
	}
	
	public InputStream getNetInputStream() {
		return netIn;
	}

	public OutputStream getNetOutputStream() {
		return netOut;
	}
	
	// 存放消息包信息格式
	class ColumnInfo{
		String[] fields;
		int[] dtypes;
	}
	
	class ColumnInfoState{
		String[] fields;
		int[] dtypes;
	}
	
	/**
	 * Closes output, input, then the socket. The fields keep their values afterwards, except that
	 * an IOException while closing clears socket, so a second call skips the block.
	 */
	public void close()
	{
		
		if(socket != null) {

			try{
				netOut.close();
				netIn.close();
				socket.close();
			}
			catch (IOException x) {
				socket = null;
				String info = DMUtils.getThrowableString( x );
				ImInfoListener.setListenerString(info);
			}
		}
	}

	/**
	 * Runs one round trip: command 1016 with a test string and its bytes, read the reply, then
	 * send 1997. A reply of OK only adds a 500 ms pause, and the connection is closed in the
	 * finally block whatever happens.
	 */
	private void testAndClose() {
		try {

			// 发送测试字符串
			String message = "test";
			DataType.writeInt( netOut, 1016 );
			netOut.flush();
			DataType.writeString( netOut, message );
			DataType.writeBinary( netOut, message.getBytes() );
			netOut.flush();

			// 收到测试字符串
			byte[] ret = DataType.readBinary( netIn );
			
			DataType.writeInt( netOut, 1997 );
			netOut.flush();
			
			if( ret != null && "OK".equals( new String( ret ) )){
				Logger.info("客户端将关闭连接");
				Thread.sleep( 500 );
			}
		} catch(Exception se) {
			String info = DMUtils.getThrowableString( se );
			ImInfoListener.setListenerString("客户端异常:"+ info);
		} finally{
			try{
				close();
			}
			catch(Exception x) {
				String info = DMUtils.getThrowableString( x );
				ImInfoListener.setListenerString(info);
			}
		}
	}

	// 告知服务器准备执行命令包的命令
	public void doCommand(int cmdId) {
		// Only 1000 writes a command and waits for an int reply. 1016, 8005 and 8010 each read one
		// string from the peer, 1997 echoes the close code, 8008 receives a whole message pack,
		// and unknown ids do nothing; exceptions are logged, not rethrown.
		Object val = null;
		try{
			switch( cmdId ) {
				// 发送命令字并读取应答
				case 1000:
					sendInt(1000);
					DataType.readInt( netIn );
					break;

				// 测试
				case 1016:
					val = DataType.readString( netIn );
					break;

				// 回应关闭命令
				case 1997:
					DataType.writeInt( netOut, 1997 );
					netOut.flush();
					break;

				case 8005:
					val = DataType.readString( netIn );
					break;
					
				// 接收消息包
				case 8008:
					recvMsgPack();
					break;

				case 8010:
					val = DataType.readString( netIn );
					break;

				default:
					break;
			}
		}
		catch( Exception e ) {
			ImCommon.traceLog(e);
		}
	}

	// 发送字符串
	public void sendMsg( String val ) throws Exception {
		// Unlike sendString, prefixes the string with command 1006.
		if( netOut == null ) {
			Logger.error("socket is null");
			return;
		}		
		DataType.writeInt( netOut, 1006 );
		DataType.writeString( netOut, val );
		netOut.flush();
	}

	
	// 发送字符串
	public void sendString( String val ) throws Exception {
		if( netOut == null ) {
			Logger.error("socket is null");
			return;
		}
		DataType.writeString( netOut, val );
		netOut.flush();
	}
	
	/**
	 * 接收字符串
	 * @return
	 * @throws Exception
	 */
	public String recvString() throws Exception {
		if( netIn == null ) {
			Logger.error("socket is null");
			return null;
		}
		return DataType.readString( netIn );
	}
	

	/**
	 * 发送字节数据
	 * @param val
	 * @throws Exception
	 */
	public void sendBinary( byte[] val ) throws Exception {
		if( netOut == null ) {
			Logger.error("socket is null");
			return;
		}
		DataType.writeBinary( netOut, val );
		netOut.flush();
	}
	
	
	/**
	 *接收一条记录
	 * @return
	 * @throws Exception
	 */
	public BaseRecord recvRecord() throws Exception{
		// Expects a two-entry list, names then values, as sendRecord writes it; each name becomes
		// a String. For example, [["a","b"],[1,2]] gives a record with a=1 and b=2. Unlike most
		// receivers, it does not check netIn.
		byte[] buf = DataType.readBinData(netIn);
		List<Object[]> ll = mapper.readValue(buf, new ListTypeRef());
		int i = 0;
		Object[] oo = ll.get(0);
		String[] cols = new String[oo.length];
		for(Object o : oo){
			cols[i++] = o.toString();
		}
		oo = ll.get(1);
		DataStruct ds = new DataStruct(cols);
		BaseRecord r = new Record(ds, oo);
		return r;
	}
	
	/**
	 * 序列化为字节流发送消息内容
	 * @param r
	 * @throws Exception
	 */
	public void sendRecord(BaseRecord r) throws Exception{
		if(netOut == null || r == null)
			return;
		// Packs field names and field values as a two-entry list in one frame, the shape
		// recvRecord unpacks.
		List<Object[]> ls = new ArrayList<>();
		ls.add(r.getFieldNames());
		ls.add(r.getFieldValues());
		byte[] buf = mapper.writeValueAsBytes(ls);
		DataType.writeBinary(netOut, buf);
		netOut.flush();
	}
	
	/**
	 * 发送一个int值（4字节）
	 * @param n
	 * @throws Exception
	 */
	 public void sendInt(int n) throws Exception{
		 if(netOut == null)
			 return;
		 DataType.writeInt(netOut, n);
		 netOut.flush();
	 }
	 
	/**
	 * 接收一个int值（4字节）
	 * @return
	 * @throws Exception
	 */
	public int recvInt() throws Exception{
		if(netIn == null)
			return 0;
		return DataType.readInt(netIn);
	}
	 
	/**
	 * 序列为Map发送消息内容
	 * @param m
	 * @throws Exception
	 */
	public void sendMap(Map<String,Object> m) throws Exception{
		if(netOut == null)
			return;
		byte[] buf = mapper.writeValueAsBytes(m);
		DataType.writeBinary(netOut, buf);
		netOut.flush();
	}
	
	/**
	 * 接收Map
	 * @return
	 * @throws Exception
	 */
	public Map<String,Object> recvMap() throws Exception{
		if(netIn == null)
			return null;
		// Reads with readBinary, matching the writeBinary frame that sendMap produces.
		byte[] buf = DataType.readBinary(netIn);
		Map<String, Object> ll = mapper.readValue(buf, new MapTypeRef());
		return ll;
	}
	
	/**
	 * 接收消息包内容
	 * @return the rows received, null when the header is empty
	 * @throws Exception
	 */
	public Table recvMsgPack() throws Exception {
		try{
			// The first frame is the header; an empty list means no data and ends the call with
			// null.
			byte[] buf = DataType.readBinary( netIn );
			List<Object[]> ll = mapper.readValue(buf, new ListTypeRef2());
			int i = 0;
			if( ll.size() == 0 ){
				Logger.error("data is null");
				return null;
			}
			// Field names are replaced only when the header holds exactly one entry. A header with
			// more entries leaves the names from the previous call in columnInfo.
			if (ll.size() == 1) {
				Object[] os = ll.get(0);
				columnInfo.fields = new String[os.length];
				for (Object o : os) {
					columnInfo.fields[i++] = o.toString();
				}
			}

			int nTotal = 0;
			Table tbl = new Table(columnInfo.fields);

			TypeReference<List<Object[]>> tr = new ListTypeRef3();

			// Row frames follow until readBinData returns null; each frame is a list of rows
			// appended in order to tbl.
			while (true) {
				buf = DataType.readBinData(netIn);
				if (buf == null){
					break;
				}
				ll = mapper.readValue(buf, tr);
				for (Object[] o : ll) {
					tbl.newLast( o );
				}
				nTotal += ll.size();

				// Logs only when the running total lands exactly on a multiple of 100000 after a
				// frame. For example, frames of 40000 rows give totals 40000, 80000, 120000,
				// 160000, so the first log comes at 200000.
				if( (nTotal % 100000 ) == 0 ) {
					Logger.info("cur = " + nTotal);
				}
			}
			return tbl;
		}
		catch( IOException x ){
			String info = DMUtils.getThrowableString( x );
			ImInfoListener.setListenerString(info);
			throw x;
		}
		
	}
	
	/**
	 * 发送消息包字段值信息
	 * @param sq
	 * @throws Exception
	 */
	public void sendMsgPackHeader( Sequence sq ) throws Exception {
		// Sends the field names as a one-entry list, the header shape on which recvMsgPack
		// replaces its names.
		if( netOut == null || sq == null ) {
			return;
		}
		
		DataStruct ds = sq.dataStruct();
		String[] cols = ds.getFieldNames();
		
		List<Object[]> ls = new ArrayList<>();
		ls.add( cols );
		byte[] buf = mapper.writeValueAsBytes( ls );
		DataType.writeBinary( netOut, buf );
		netOut.flush();
	}

	/**
	 * 发送消息包字段值信息
	 * @param cols
	 * @throws Exception
	 */
	public void sendMsgPackHeader( String[] cols ) throws Exception {
		if( netOut == null || cols == null ) {
			return;
		}
		
		List<Object[]> ls = new ArrayList<>();
		ls.add( cols );
		byte[] buf = mapper.writeValueAsBytes( ls );
		DataType.writeBinary( netOut, buf );
		netOut.flush();
	}
	
	/**
	 * 发送消息包序列化内容
	 * @param seq
	 * @throws Exception
	 */
	public void sendMsgPack( Sequence seq ) throws Exception {
		if( netOut == null || seq == null ) {
			return;
		}
		
		List<Object[]> ls = new ArrayList<>();
		// Sequence positions run from 1 to length(). Records contribute their field values, any
		// other element becomes a one-column row, and the whole sequence goes out as a single
		// frame.
		for( int r = 1; r <= seq.length(); r++ ){
			Object rowObj = seq.get(r);
			Object[] rowData;
			if( rowObj instanceof BaseRecord ){
				BaseRecord rec = (BaseRecord)rowObj;
				rowData = rec.getFieldValues();
			} else{	// 非BaseRecord对象，按单列序列对象处理
				rowData = new Object[]{ rowObj };
			}
			ls.add( rowData );
		}

		byte[] bt = mapper.writeValueAsBytes( ls );
		DataType.writeBinary( netOut, bt );
		netOut.flush();
		
	}
	
	/**
	 * 发送消息包序列化内容
	 * @param ls
	 * @throws Exception
	 */
	public void sendListMsgPack( List<Object[]> ls ) throws Exception {
		if( netOut == null || ls == null ) {
			return;
		}
		
		// Sends caller-built rows as one frame, with no header.
		byte[] bt = mapper.writeValueAsBytes( ls );
		DataType.writeBinary( netOut, bt );
		netOut.flush();
	}
	
	/**
	 * 发送对象数组
	 * @param o
	 */
	public void doSendObjects(Object[] o){
		try{
			if(netOut == null)
				return;
			// Uses DataType's own row encoding rather than MessagePack. doReadObjects is the
			// reading counterpart, and both log errors instead of throwing.
			DataType.writeRowData(netOut, o );
		}
		catch( Exception e) {
			ImCommon.traceLog(e);
		}
	}
	
	/**
	 * 接收对象数组
	 * @return
	 */
	public Object[] doReadObjects(){
		Object[] ret = null;
		try{
			if(netIn == null)
				return ret;
			ret = DataType.readRowData(netIn);
		}
		catch( Exception e) {
			ImCommon.traceLog(e);
		}
		return ret;
	}
	
	public Object doReadTable(){
		Object ret = null;
		try{
			if(netIn == null)
				return ret;
			ret = DataType.readDataTable(netIn);
		}
		catch( Exception e) {
			ImCommon.traceLog(e);
		}
		return ret;
	}
	
	public void sendTablePack( Table table){
		try{
			// There is no null check on netOut here; any failure is only logged.
			DataType.sendTablePack(netOut, table );
		}
		catch( Exception e) {
			ImCommon.traceLog(e);
		}
	}
	
	public void sendTablePack( DMCTable table){
		try{
			// All records are fetched in one call sized by getRecordCount, and an empty table
			// sends nothing. The reader is finished even when sending fails.
			DMDataTableReader reader = new DMDataTableReader( table);
			try {
				if (reader.hasNext()) {
					Table tbl = reader.fetch(reader.getRecordCount());
					DataType.sendTablePack(netOut, tbl);
				}
			} finally {
				reader.finish();
			}

		}
		catch( Exception e) {
			ImCommon.traceLog(e);
		}
	}
	
	public void sendTablePack( DMCTable table, List<String> columns) {
		try {
			
			// columns must be an ArrayList; any other List type fails the cast and, like every
			// error here, is only logged.
			DMCTableReader reader = new DMCTableReader(table, (ArrayList<String>)columns );
			try {
				if (reader.hasNext()) {
					Table tbl = reader.fetch(reader.getRecordCount());
					DataType.sendTablePack(netOut, tbl);
				}
			} finally {
				reader.finish();
			}
		}
		catch( Exception e) {
			ImCommon.traceLog(e);
		}
	}
	
	/**
	 * Each attempt opens a fresh connection, sends 13631 then 13630, and counts a reply of 1 as
	 * success, closing the socket either way; there are up to 5 attempts, one second apart. A
	 * refused connection throws out of the whole loop, so the method returns false at once without
	 * retrying.
	 */
	public static boolean isNetworkConnect(String ip_addr, int port) {
		boolean bRet = false;
		try {
			int i = 0;
			for (i = 0; i < 5; i++) {
				Socket socket = new Socket(ip_addr, port);
				try {
					if (socket != null) {
						OutputStream ost = socket.getOutputStream();
						DataType.writeInt(ost, 13631);
						DataType.writeInt(ost, 13630);
						ost.flush();

						int ret = DataType.readInt(socket.getInputStream());
						bRet = ret == 1;
					}
				} finally {
					socket.close();
				}
				if (bRet) {
					break;
				}
				Thread.sleep(1000);
			}
		} catch (Exception x) {
		}
		return bRet;
	}
	
	public static void main( String[] args ) {
		// Probes a local peer on port 8510 and prints the result.
		String ip = "localhost";
		int port = 8510;
		try {
			boolean bRet = isNetworkConnect(ip, port);
			System.out.println("ret = " + bRet );
		} catch (Exception e) {
			System.out.println( e.getMessage() );
		}
	}

}
