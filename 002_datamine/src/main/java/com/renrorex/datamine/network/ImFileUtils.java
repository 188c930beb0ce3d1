/*
 * Exports tables to local files and streams table data to a server socket for model building.
 * Tables are written either as comma-separated lines or as a series of length-prefixed MessagePack
 * blocks whose first block holds the column names, and modelBuildMsgPack reads that block format
 * back and forwards it. modelBuildNet, sendDMCTable and modelBuildMsgPack start the help thread,
 * send the integer 1016, send the data and end with the integer 0. File paths come from the shared
 * params map, which setMapVal must fill before sendDMCTable or doRecvZipResult runs. Failures are
 * mostly reported to ImInfoListener rather than thrown.
 */
package com.renrorex.datamine.network;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatafen.common.Logger;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.DMCTableReader;
import com.renrorex.datamine.metadata.DMUtils;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.msgpack.jackson.dataformat.MessagePackFactory;

public class ImFileUtils {
	/**
	 * Connection that every send method writes to; set once by the constructor.
	 */
	private SocketClient socket = null;
	/**
	 * Settings read by key: json_file by sendDMCTable, and zip_file and out_path by
	 * doRecvZipResult. A missing key makes get return null and toString throw, which those methods
	 * catch and report.
	 */
	private HashMap<String, Object> params;
	/**
	 * Started by modelBuildNet, sendDMCTable and modelBuildMsgPack before they send, so those
	 * methods need an instance built with the two-argument constructor.
	 */
	private ImHelpThread helpThread = null;
	/**
	 * Checked by modelBuildNet between fetches to stop sending early; the send methods reset it to
	 * false after a completed run.
	 */
	private boolean userBreak = false;

	public ImFileUtils(SocketClient client) {
		socket = client;
		params = new HashMap<String, Object>();
	}

	/**
	 * The help thread is started when data is sent to the server.
	 */
	public ImFileUtils(SocketClient client, ImHelpThread helpThread) {
		this(client);
		this.helpThread = helpThread;
	}

	/**
	 * Replaces all settings rather than merging them, so keys from an earlier call do not survive.
	 */
	public void setMapVal(HashMap<String, Object> map) {
		params.clear();
		params.putAll(map);
	}

	/**
	 * Writes one CSV line with no quoting or escaping, using each value's toString and an empty
	 * field for null, so {"a", null, 3} gives a,,3. Each line is flushed at once. IO errors are
	 * reported and rethrown unchecked, so the caller's catch block stops the export.
	 */
	public void writeLine(BufferedWriter bufWriter, Object cols[]) { // csv
		try {
			String line = "";
			Object o = null;
			for (int i = 0; i < cols.length - 1; i++) {
				o = cols[i];
				line = (o == null) ? "," : (o.toString() + ",");
				bufWriter.write(line);
			}
			// The last column is written without a trailing comma. An empty array fails here with
			// an index exception rather than an IOException.
			o = cols[cols.length - 1];
			line = (o == null) ? "" : o.toString();
			bufWriter.write(line);
			bufWriter.newLine();
			bufWriter.flush();
		} catch (IOException e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Chooses the format by whether .csv appears anywhere in the path, so out.csv.bak is written
	 * as CSV and every other name gets MessagePack blocks.
	 */
	public void saveTableFile(Table table, String dstFile) {
		if (dstFile.indexOf(".csv") >= 0) {
			tableToCSV(table, dstFile);
		} else {
			saveTableMsgPack(table, dstFile);
		}
	}

	public void tableToCSV(Table table, String dstFile) { // 将table数据格式转换为csv格式
		BufferedWriter bufWriter = null;
		DMCTableReader reader = null;
		try {
			if (table == null) {
				Logger.error("srcFile is null");
				return;
			}
			File csvFile = new File(dstFile);
			bufWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(csvFile), "UTF-8"), 1024);
			String[] colNames = table.dataStruct().getFieldNames();
			writeLine(bufWriter, colNames);
			int nTotal = 0;
			// Table rows are indexed from 1 to length inclusive, and a row that is not a record
			// becomes a one-column line.
			for (int r = 1; r <= table.length(); r++) {
				Object rowObj = table.get(r);
				Object[] rowData = null;
				if (rowObj instanceof BaseRecord) {
					BaseRecord rec = (BaseRecord) rowObj;
					rowData = rec.getFieldValues();
				} else { // non-record row: wrap the value itself
					rowData = new Object[1];
					rowData[0] = rowObj;
				}
				writeLine(bufWriter, rowData);
				nTotal++;
			}
			Logger.info("total = " + nTotal);
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		} finally {
			try {
				if (reader != null)
					reader.finish();
				if (bufWriter != null)
					bufWriter.close();
			} catch (IOException e) {
				String info = DMUtils.getThrowableString(e);
				ImInfoListener.setListenerString(info);
			}
		}
	}

	/**
	 * Writes the header names as a block of their own, then rows in blocks of up to 2000 through
	 * writeMsgPackBatch; 4500 rows give blocks of 2000, 2000 and 500 after the header.
	 */
	private void saveTableMsgPack(Table table, String dstFile) {
		FileOutputStream out = null;
		try {
			byte[] bt = null;
			ObjectMapper msgPack = new ObjectMapper(new MessagePackFactory());
			out = new FileOutputStream(dstFile);
			List<Object[]> ls = new ArrayList<Object[]>();
			String[] cols = table.dataStruct().getFieldNames();
			ls.add(cols);
			writeMsgPackBatch(msgPack, out, ls);
			for (int r = 1; r <= table.length(); r++) {
				Object rowObj = table.get(r);
				Object[] rowData = null;
				if (rowObj instanceof BaseRecord) {
					BaseRecord rec = (BaseRecord) rowObj;
					rowData = rec.getFieldValues();
				} else { // non-record row: wrap the value itself
					rowData = new Object[1];
					rowData[0] = rowObj;
				}
				ls.add(rowData);
				// writeMsgPackBatch empties ls, so the list size counts only rows not yet written.
				if (ls.size() >= 2000) {
					writeMsgPackBatch(msgPack, out, ls);
				}
			}
			if (ls.size() != 0) {
				writeMsgPackBatch(msgPack, out, ls);
			}
			out.close();
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		} finally {
			closeStream(out);
		}
	}

	/**
	 * A null or empty column list means all columns. A non-empty list must really be an ArrayList,
	 * because the column variants cast it for DMCTableReader; any other List type fails with
	 * ClassCastException, which is caught and reported.
	 */
	public void doDmcToCSV(DMCTable table, String dstFile, List<String> columns) {
		if (columns == null || columns.size() == 0) {
			dmcToCSV(table, dstFile);
		} else {
			dmcToCSVWithColumns(table, dstFile, columns);
		}
	}

	/**
	 * Same choice as doDmcToCSV, for the MessagePack block format.
	 */
	public void doDmcToMsgpack(DMCTable table, String dstFile, List<String> columns) {
		if (columns == null || columns.size() == 0) {
			dmcToMsgpack(table, dstFile);
		} else {
			dmcToMsgpackWithColumns(table, dstFile, columns);
		}
	}

	private void dmcToCSV(DMCTable table, String dstFile) { // 将column table数据格式转换为csv格式
		BufferedWriter bufWriter = null;
		DMCTableReader reader = null;
		try {
			if (table == null) {
				ImInfoListener.setListenerString("srcFile is null");
				return;
			}
			File csvFile = new File(dstFile);
			bufWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(csvFile), "UTF-8"), 1024);
			String[] colNames = table.getColNames();
			writeLine(bufWriter, colNames);
			int nTotal = 0;
			Object[] line = null;
			reader = new DMCTableReader(table, null);
			String sProgress = ".";
			String sInfo = "Data transformation ";
			Date start = new Date(), end = null;
			long interval = 0;
			int nUnit = 0;
			int nCount = table.getRecordCount();
			// Progress is checked about every tenth of the records. With 1000 records nUnitSize is
			// 100, and because nUnit is compared before it is incremented, the check fires after
			// 102 rows and then every 102 rows.
			int nUnitSize = nCount / 10;
			while (reader.hasNext()) {
				line = reader.next();
				writeLine(bufWriter, line);
				nTotal++;
				if (nUnit++ > nUnitSize) {
					nUnit = 0;
					end = new Date();
					interval = end.getTime() - start.getTime();
					// A dot is added only when more than ten seconds have passed since the last
					// report, and the dot string starts over after 50 characters, so the listener
					// shows a moving bar rather than a growing one.
					if (interval > 10 * 1000) {
						start = end;
						sProgress += ".";
						if (sProgress.length() > 50) {
							sProgress = ".";
						}
						ImInfoListener.setListenerString(sInfo + sProgress);
					}
				}
			}
			Logger.info("total = " + nTotal);
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		} finally {
			try {
				if (reader != null)
					reader.finish();
				// The table is closed here as well, so the caller must not use it after the
				// export.
				if (table != null)
					table.close();
				if (bufWriter != null)
					bufWriter.close();
			} catch (IOException e) {
				String info = DMUtils.getThrowableString(e);
				ImInfoListener.setListenerString(info);
			}
		}
	}

	private void dmcToCSVWithColumns(DMCTable table, String dstFile, List<String> columns) {
		BufferedWriter bufWriter = null;
		DMCTableReader reader = null;
		try {
			if (table == null) {
				ImInfoListener.setListenerString("table is null");
				return;
			}
			File csvFile = new File(dstFile);
			bufWriter = new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(csvFile), "UTF-8"), 1024);
			// The header comes from the requested names as given, not from the table, so their
			// spelling and case appear in the file as passed in.
			String[] colNames = columns.toArray(new String[columns.size()]);
			writeLine(bufWriter, colNames);
			int nTotal = 0;
			Object[] obj = null;
			reader = new DMCTableReader(table, (ArrayList<String>) columns);
			Date start = new Date(), end = null;
			long interval = 0;
			int nUnit = 0;
			int nCount = table.getRecordCount();
			int nUnitSize = nCount / 10;
			String sProgress = ".";
			String sInfo = "Data transformation ";
			while (reader.hasNext()) {
				obj = reader.next();
				writeLine(bufWriter, obj);
				nTotal++;
				if (nUnit++ > nUnitSize) {
					nUnit = 0;
					end = new Date();
					interval = end.getTime() - start.getTime();
					if (interval > 10 * 1000) {
						start = end;
						sProgress += ".";
						if (sProgress.length() > 50) {
							sProgress = ".";
						}
						ImInfoListener.setListenerString(sInfo + sProgress);
					}
				}
			}
			Logger.info("total = " + nTotal);
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		} finally {
			try {
				if (reader != null)
					reader.finish();
				if (table != null)
					table.close();
				if (bufWriter != null)
					bufWriter.close();
			} catch (IOException e) {
				String info = DMUtils.getThrowableString(e);
				ImInfoListener.setListenerString(info);
			}
		}
	}

	/**
	 * Encodes the whole list as one MessagePack array, writes its byte length through
	 * DataType.writeInt ahead of it, and clears the list so the caller can keep filling it.
	 * modelBuildMsgPack relies on this length-then-block layout when it reads the file back.
	 */
	private void writeMsgPackBatch(ObjectMapper msgPack, FileOutputStream out, List<Object[]> ls)
			throws Exception {
		byte[] buf = msgPack.writeValueAsBytes(ls);
		DataType.writeInt(out, buf.length);
		out.write(buf);
		out.flush();
		ls.clear();
	}

	/**
	 * Closing errors are reported instead of thrown, so a finally block can still release other
	 * resources after this call.
	 */
	private void closeStream(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			ImInfoListener.setListenerString(DMUtils.getThrowableString(e));
		}
	}

	/**
	 * Like closeStream, but catches any exception from finish.
	 */
	private void finishReader(DMCTableReader reader) {
		if (reader == null)
			return;
		try {
			reader.finish();
		} catch (Exception e) {
			ImInfoListener.setListenerString(DMUtils.getThrowableString(e));
		}
	}

	private void dmcToMsgpackWithColumns(DMCTable table, String dstFile, List<String> columns) {
		ObjectMapper msgPack = new ObjectMapper(new MessagePackFactory());
		FileOutputStream out = null;
		DMCTableReader reader = null;
		try {
			if (table == null) {
				ImInfoListener.setListenerString("table is null");
				return;
			}
			out = new FileOutputStream(dstFile);
			List<Object[]> ls = new ArrayList<Object[]>();
			String[] cols = columns.toArray(new String[columns.size()]);
			ls.add(cols);
			writeMsgPackBatch(msgPack, out, ls);
			int cur = 0;
			int nTotal = 0;
			Object[] obj = null;
			reader = new DMCTableReader(table, (ArrayList<String>) columns);
			Date start = new Date(), end = null;
			long interval = 0;
			int nCount = table.getRecordCount();
			// Rows are written in blocks of a tenth of the record count. With 25 records nUnitSize
			// is 2, giving blocks of 2 plus a final one. Under 10 records nUnitSize is 0, ++cur
			// never equals it, and every row goes into the single block written after the loop.
			int nUnitSize = nCount / 10;
			String sProgress = ".";
			String sInfo = "Data transformation ";
			while (reader.hasNext()) {
				obj = reader.next();
				ls.add(obj);
				// Progress is only considered when a block is written, so it follows block
				// boundaries rather than single rows.
				if (++cur == nUnitSize) {
					nTotal += cur;
					cur = 0;
					writeMsgPackBatch(msgPack, out, ls);
					end = new Date();
					interval = end.getTime() - start.getTime();
					if (interval > 10 * 1000) {
						start = end;
						sProgress += ".";
						if (sProgress.length() > 50) {
							sProgress = ".";
						}
						ImInfoListener.setListenerString(sInfo + sProgress);
					}
				}
			}
			// Writes the remainder; at this point ls holds exactly the cur rows added since the
			// last block.
			if (cur != 0) {
				nTotal += cur;
				writeMsgPackBatch(msgPack, out, ls);
			}
			out.close();
			Logger.info("total = " + nTotal);
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		} finally {
			closeStream(out);
			finishReader(reader);
		}
	}

	private void dmcToMsgpack(DMCTable table, String dstFile) {
		ObjectMapper msgPack = new ObjectMapper(new MessagePackFactory());
		FileOutputStream out = null;
		DMCTableReader reader = null;
		try {
			if (table == null) {
				ImInfoListener.setListenerString("srcFile is null");
				return;
			}
			out = new FileOutputStream(dstFile);
			String[] colNames = table.getColNames();
			List<Object[]> ls = new ArrayList<Object[]>();
			ls.add(colNames);
			writeMsgPackBatch(msgPack, out, ls);
			int cur = 0;
			int nTotal = 0;
			Object[] obj = null;
			reader = new DMCTableReader(table, null);
			Date start = new Date(), end = null;
			long interval = 0;
			int nCount = table.getRecordCount();
			// Block size follows the same tenth-of-records rule as dmcToMsgpackWithColumns.
			int nUnitSize = nCount / 10;
			String sInfo = "Data transformation ";
			String sProgress = ".";
			while (reader.hasNext()) {
				obj = reader.next();
				ls.add(obj);
				if (++cur == nUnitSize) {
					nTotal += cur;
					cur = 0;
					writeMsgPackBatch(msgPack, out, ls);
					end = new Date();
					interval = end.getTime() - start.getTime();
					if (interval > 10 * 1000) {
						start = end;
						sProgress += ".";
						if (sProgress.length() > 50) {
							sProgress = ".";
						}
						ImInfoListener.setListenerString(sInfo + sProgress);
					}
				}
			}
			if (cur != 0) {
				nTotal += cur;
				writeMsgPackBatch(msgPack, out, ls);
			}
			out.close();
			Logger.info("total = " + nTotal);
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		} finally {
			closeStream(out);
			finishReader(reader);
		}
	}

	// 将游标数据分批发送到server端
	public void modelBuildNet(ICursor data) {
		// Sends 1016, then a header built from the first fetched sequence, then each sequence of
		// up to 1000 rows, then 0 to end the stream. A fetch shorter than 1000 is taken as the
		// last one, so 2500 rows go as 1000, 1000 and 500; a null fetch also ends the loop.
		try {
			if (data == null) {
				ImInfoListener.setListenerString("ICursor is null");
				return;
			}
			helpThread.start();
			socket.sendInt(1016);
			int total = 0;
			int nFetchSize = 1000;
			Sequence sq = data.fetch(nFetchSize);
			socket.sendMsgPackHeader(sq);
			while (sq != null) {
				total += sq.length();
				socket.sendMsgPack(sq);
				if (sq.length() < nFetchSize)
					break;
				sq = data.fetch(nFetchSize);
				// userBreak is checked after the next fetch, so a break drops that fetched
				// sequence without sending it, and the 0 terminator is still sent.
				if (userBreak) {
					Logger.info("user break modelBuild");
					break;
				}
			}
			socket.sendInt(0);
			Logger.info("sendTotal =" + total);
			userBreak = false;
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		}
	}

	// 分块读取json文件并发送到server端
	public void readJson(String filePath) throws IOException {
		// Streams the file as 1024-byte binary messages, copying the last partial read into an
		// exactly sized array, and sends 0 when done; 2500 bytes go as 1024, 1024 and 452. Errors
		// are reported and then rethrown as IOException, so sendDMCTable stops before sending any
		// table data.
		FileInputStream fis = null;
		int readCount = 0;
		try {
			fis = new FileInputStream(new File(filePath));
			byte[] buff = new byte[1024];
			byte[] buf = null;
			int byteRead = 0;
			while ((byteRead = fis.read(buff, 0, buff.length)) > 0) {
				if (byteRead == buff.length) {
					socket.sendBinary(buff);
				} else {
					buf = new byte[byteRead];
					System.arraycopy(buff, 0, buf, 0, byteRead);
					socket.sendBinary(buf);
				}
				readCount += byteRead;
			}
			socket.sendInt(0);
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
			throw (e instanceof IOException) ? (IOException) e : new IOException(e);
		} finally {
			if (fis != null)
				fis.close(); // 关闭文件输入流
			fis = null;
			Logger.info("jsonLen = " + readCount);
		}
	}

	// 发送json文件和训练数据到server端
	public void sendDMCTable(String srcFile, List<String> columns) {
		// Order on the wire is the settings file named by json_file, then 1016, a header of the
		// selected column names, rows in lists of 1000, and finally 0. The table is loaded and
		// closed within this method.
		DMCTable table = null;
		DMCTableReader reader = null;
		try {
			if (srcFile == null) {
				ImInfoListener.setListenerString("srcFile is null");
				return;
			}
			File f = new File(srcFile);
			if (!f.exists()) {
				ImInfoListener.setListenerString("srcFile is not existed");
				return;
			}
			helpThread.start();
			String jsonFile = params.get("json_file").toString();
			readJson(jsonFile);
			socket.sendInt(1016);
			table = new DMCTable();
			table.load(srcFile); // load dmc to table
			List<Integer> colIdxs = new ArrayList<>();
			String[] colNames = table.getColNames();
			// Selection keeps the table's column order and matches names ignoring case, and
			// requested names with no match are dropped. With table columns A, B, C and columns
			// [c, a], cols becomes [A, C]. A null columns list throws here and is reported.
			for (int m = 0; m < colNames.length; m++) {
				for (int n = 0; n < columns.size(); n++) {
					if (colNames[m].equalsIgnoreCase(columns.get(n))) {
						colIdxs.add(m);
						break;
					}
				}
			}
			String[] cols = new String[colIdxs.size()];
			for (int n = 0; n < colIdxs.size(); n++) {
				cols[n] = colNames[colIdxs.get(n)];
			}
			socket.sendMsgPackHeader(cols);
			int cur = 0;
			int nFetch = 1000;
			int nTotal = 0;
			Object[] obj = null;
			// The reader returns every table column, and colIdxs picks the requested ones.
			reader = new DMCTableReader(table, null);
			List<Object[]> ls = new ArrayList<Object[]>();
			while (reader.hasNext()) {
				obj = reader.next();
				Object[] objs = new Object[colIdxs.size()];
				for (int n = 0; n < colIdxs.size(); n++) {
					objs[n] = obj[colIdxs.get(n)];
				}
				ls.add(objs);
				// Each full list of 1000 rows is sent and then cleared; a remainder, such as 500
				// of 2500 rows, is sent after the loop.
				if (++cur == nFetch) {
					nTotal += cur;
					cur = 0;
					socket.sendListMsgPack(ls);
					ls.clear();
				}
			}
			if (cur != 0) {
				nTotal += cur;
				socket.sendListMsgPack(ls);
			}
			Logger.info("total = " + nTotal);
			socket.sendInt(0);
			userBreak = false;
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		} finally {
			finishReader(reader);
			if (table != null) {
				try {
					table.close();
				} catch (Exception e) {
					ImInfoListener.setListenerString(DMUtils.getThrowableString(e));
				}
			}
		}
	}

	/**
	 * Replays a file in the length-prefixed block format written by the MessagePack exports. After
	 * 1016, each block is sent unchanged as binary and then decoded only to count its rows, and 0
	 * ends the stream. The header block of column names counts as one row in nTotal.
	 */
	public void modelBuildMsgPack(String srcFile) {
		InputStream in = null;
		try {
			if (srcFile == null) {
				ImInfoListener.setListenerString("srcFile is null");
				return;
			}
			File f = new File(srcFile);
			if (!f.exists()) {
				ImInfoListener.setListenerString("srcFile is not existed");
				return;
			}
			helpThread.start();
			socket.sendInt(1016);
			ObjectMapper msgPack = new ObjectMapper(new MessagePackFactory());
			msgPack.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);
			in = new FileInputStream(srcFile);
			byte[] btLen = new byte[4];
			byte[] bdata = null;
			int len = 0;
			int nTotal = 0;
			// The loop ends when fewer than 4 bytes remain for a length prefix.
			while (in.read(btLen) == 4) {
				len = DataType.cvtInt(btLen);
				bdata = new byte[len];
				// read the whole block following the length prefix
				int off = 0;
				int nRead;
				// A single read may return less than was asked for, so reading continues until the
				// block is full or the stream ends; at end of stream the unfilled tail of bdata
				// stays zero.
				while (off < len && (nRead = in.read(bdata, off, len - off)) > 0) {
					off += nRead;
				}
				socket.sendBinary(bdata);
				List<Object[]> ll = msgPack.readValue(bdata, new TypeReference<List<Object[]>>() {
				});
				nTotal += ll.size();
			}
			Logger.info("total = " + nTotal);
			socket.sendInt(0);
			userBreak = false;
			in.close();
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		} finally {
			closeStream(in);
		}
	}

	// read the zipped result from the server and unzip it
	public void doRecvZipResult(InputStream ist) {
		// Collects binary chunks into the file named by zip_file until DataType.readBinData
		// returns null, then unzips that file into out_path. Errors are reported, and the output
		// stream is closed in finally even if writing fails.
		FileOutputStream fs = null;
		try {
			byte[] buf = null;
			String zipFile = params.get("zip_file").toString();
			String outPath = params.get("out_path").toString();
			fs = new FileOutputStream(zipFile);
			int bytesum = 0;
			while (true) {
				buf = DataType.readBinData(ist);
				if (buf == null) {
					break;
				}
				bytesum += buf.length;
				fs.write(buf, 0, buf.length);
			}
			fs.close();
			ImCommon.unZip(zipFile, outPath);
		} catch (Exception e) {
			String info = DMUtils.getThrowableString(e);
			ImInfoListener.setListenerString(info);
		} finally {
			closeStream(fs);
		}
	}

}
