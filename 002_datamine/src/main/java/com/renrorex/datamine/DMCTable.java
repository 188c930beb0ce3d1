/*
 * Stores a table column by column in a block file: each DMCColumn owns a block link from the
 * manager, is filled through a DMDataColWriter and is read back through a DMDataColReader. The
 * constructors first create the file with initByFile(file, true), then fill the columns from a
 * JDBC ResultSet, a cursor or a file-backed cursor, and save the header with saveFileInfo. Column
 * names, types and choose flags go into the extended header through createExFileInfo and are
 * restored by loadExFileInfo when a file is loaded. All columns share one recordCount, which
 * addCol, createCol and replaceColValue check against. Most methods take the lock only to read or
 * change linkList, and do the long column reads and writes outside it.
 */
package com.renrorex.datamine;

import com.quatafen.common.StringUtils;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Record;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.FileCursor;
import com.quatafen.dm.cursor.ICursor;
import com.quatafen.dw.BufferReader;
import com.quatafen.dw.BufferWriter;
import com.quatafen.expression.Expression;
import com.quatafen.util.DatabaseUtil;
import com.renrorex.datamine.table.DMDataColReader;
import com.renrorex.datamine.table.DMDataColWriter;
import com.renrorex.datamine.table.DMDataIndexFactory;
import com.renrorex.datamine.table.DMStaTable;
import com.renrorex.datamine.table.blockfile.BlockFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

public class DMCTable extends DMStaTable {

  /**
   * Rows requested per cursor fetch in init and createCol, and rows per exportSeries batch in
   * exportSel.
   */
  static final int FETCH_COUNT = 1000; // 取游标条数
  static final int BUFFER_SIZE = 1024; // 缓冲区大小
  /**
   * Header layout version; loadExFileInfo reads the per-column choose flag only when the stored
   * version equals this value.
   */
  static final int DEFAULT_VERSION = 0x0100;
  /**
   * Written into the manager by createExFileInfo, so a later load picks the matching column
   * layout.
   */
  int fileVersion = DEFAULT_VERSION; // 文件版本
  /**
   * Set only while sort() runs, so getSortProcess can read the task's progress from another
   * thread.
   */
  DMCTableSort sortTask = null;
  /**
   * Progress fraction; init(ICursor) sets it to recordCount / preCount after each batch (3000 of
   * 12000 rows gives 0.25) and to 1.0 when done.
   */
  double sortProcess = 0; // 写进度
  /**
   * Expected source row count used as the progress denominator; 0 turns off the per-batch progress
   * updates.
   */
  private int preCount = 0; // 源数据行数【排期取赋值过程进度用】
  /**
   * Parameter name under which derive puts the in-memory table of the columns its environment
   * expression uses.
   */
  public final static String VAR_T = "ym_t_ym";

  public DMCTable() {
  }

  /**
   * Values are stored exactly as getObject returns them; unlike init(ResultSet, ...), BigDecimal
   * is not converted to double here.
   */
  public DMCTable(String file, ResultSet rs) throws Exception {
    // The file is created before the null check, so a null rs returns without saveFileInfo being
    // called.
    initByFile(file, true); // 创建存储文件
    if (null == rs) {
      return;
    }
    ResultSetMetaData rsmd = rs.getMetaData();
    int colCount = rsmd.getColumnCount();
    int[] colTypes = new int[colCount];
    String[] colNames = new String[colCount];
    for (int c = 1; c <= colCount; c++) {
      colNames[c - 1] = rsmd.getColumnLabel(c);
      colTypes[c - 1] = rsmd.getColumnType(c);
      // Each column gets its own new block link; columns are appended in result-set order, so
      // table column i+1 matches JDBC column i+1.
      DMCColumn column = createColumn(true);
      column.colName = colNames[c - 1];
      linkList.add(column);
    }
    // 创建writer
    ArrayList<DMDataColWriter> colWriters = new ArrayList<DMDataColWriter>();
    for (int i = 0; i < colCount; i++) {
      DMDataColWriter colWriter = new DMDataColWriter(getColumn(i + 1));
      colWriters.add(colWriter);
    }
    // 读取数据保存到writer中
    while (!rs.isLast()) {
      if (!rs.next()) {
        break;
      } else if (rs.isAfterLast()) {
        break;
      }
      for (int i = 0; i < colCount; i++) {
        colWriters.get(i).addObject(rs.getObject(i + 1));
      }
      // Every column receives exactly one value per row, so recordCount stays equal to each
      // column's length.
      recordCount++;
    }
    // 通知写入完成
    for (int i = 0; i < colCount; i++) {
      // All writers are finished before saveFileInfo writes the header, so the header is written
      // after the column data is complete.
      colWriters.get(i).finish();
    }
    saveFileInfo();
  }

  /**
   * 由 ResultSet 创建DMCTable
   * 
   * @param file
   * @param rs
   * @param clearNull 是否清除空值
   * @throws Exception
   * @throws SQLException
   * @throws IOException
   */
  public DMCTable(String file, ResultSet rs, boolean clearNull, int dbType, String dbCharset, String toCharset) throws Exception {
    initByFile(file, true);
    if (null == rs) {
      return;
    }
    // Unlike the plain ResultSet constructor, rows go through DatabaseUtil.tranData with charset
    // conversion and optional null-row dropping.
    init(rs, clearNull, dbType, dbCharset, toCharset);
  }

  /**
   * 根据一个序表文件创建DMCTable
   * 
   * @param file
   * @param fo
   * @param clearNull
   * @param dbType
   * @param dbCharset
   * @param toCharset
   * @throws Exception
   */
  public DMCTable(String file, FileObject fo, boolean clearNull, int dbType, String dbCharset,
      String toCharset) throws Exception {
    initByFile(file, true);
    // 创建文件游标
    FileCursor cursor = new FileCursor(fo, 0, -1, null, "tcq", null);
    init(cursor);
  }

  /**
   * 初始化：从游标cursor创建新的DMCTable
   * 
   * @param file
   * @param cs
   * @throws Exception
   */
  public DMCTable(String file, ICursor cs) throws Exception {
    initByFile(file, true);
    // Fetching starts with this cursor's current position, so rows already fetched from cs are not
    // included.
    init(cs);
  }

  /**
   * 初始化：创建空表
   * 
   * @param file
   * @throws Exception
   */
  public DMCTable(String file) throws Exception {
    initByFile(file, true);
    // Writes a header with zero columns and zero records; columns can be added later with addCol
    // or addColumn.
    saveFileInfo();
  }

  /**
   * Only affects progress reported by a later init(ICursor) on this instance.
   */
  public void setPreCount(int count) {
    preCount = count;
  }

  /**
   * Copies only the column metadata (name, type, choose flag) into new empty columns; no data is
   * copied and recordCount is not changed. A null table is ignored.
   */
  public void copyStruct(DMCTable table) {
    if (null == table) {
      return;
    }
    int count = table.getColumnCount();
    for (int i = 0; i < count; i++) {
      DMCColumn colSrc = table.getColumn(i + 1);
      DMCColumn colAim = createColumn(true);
      colAim.setName(colSrc.getName());
      colAim.setDataType(colSrc.getType());
      colAim.setChoose(colSrc.isChoose());
      addBlockLink(colAim);
    }
  }

  /**
   * 根据游标数据创建表
   * 
   * @param cs 【注意这个游标是不是在前面已经取过数据啦】
   * @throws IOException
   * @throws Exception
   */
  protected void init(ICursor cs) throws IOException, Exception {
    // The first batch is fetched before the loop and is written like any other batch; if the
    // cursor has no DataStruct, the structure comes from that batch, either from the Table or from
    // its first record.
    DataStruct ds = cs.getDataStruct(); // 表结构
    Sequence seq = cs.fetch(FETCH_COUNT); // 这里会不会已经很多数据啦
    BaseRecord record = null;
    int colCount = 0;
    if (null == ds) {
      if (null == seq) {
        // Thrown when the cursor offers neither a structure nor any data to derive one from.
        throw new Exception("DMCTable.initno DataStruct, no data");
      }
      if (seq instanceof Table) {
        Table tb = (Table) seq;
        ds = tb.dataStruct();
        if (null == ds) {
          // A Table without its own structure falls back to the structure of its first record.
          BaseRecord rd = (BaseRecord) tb.getRecord(1);
          ds = rd.dataStruct();
        }
      } else {
        BaseRecord rd = (BaseRecord) seq.get(1);
        ds = rd.dataStruct();
      }
    }

    if (null != ds) {
      String[] names = ds.getFieldNames();
      colCount = ds.getFieldCount();
      for (int i = 0; i < colCount; i++) {
        DMCColumn column = createColumn(true);
        column.setName(names[i]);
        linkList.add(column);
      }
      // The header is saved once the columns exist and again after all data has been written.
      saveFileInfo();

      ArrayList<DMDataColWriter> blockWriters = new ArrayList<DMDataColWriter>();
      for (int i = 0; i < colCount; i++) {
        DMDataColWriter colWriter = new DMDataColWriter((DMCColumn) linkList.get(i));
        blockWriters.add(colWriter);
      }

      if (seq instanceof Table) {
        Table tab = (Table) seq;
        record = (BaseRecord) tab.getRecord(1);
        while (null != tab) {
          int tabLen = tab.length();
          for (int i = 0; i < tabLen; i++) {
            record = (BaseRecord) tab.getRecord(i + 1);
            for (int j = 0; j < colCount; j++) {
              Object obj = (Object) record.getFieldValue(j);
              // BigDecimal values are stored as double, so 1.50 becomes 1.5 and any digits beyond
              // double precision are lost.
              if (obj != null && obj instanceof BigDecimal) {
                obj = ((BigDecimal) obj).doubleValue();
              }
              blockWriters.get(j).addObject(obj);
            }
          }
          recordCount += tab.length();
          // preCount of 0 leaves sortProcess unchanged until it is set to 1.0 at the end.
          if (0 != preCount) {
            sortProcess = (recordCount * 1.0) / preCount;
          }
          // The loop ends when fetch returns null; later batches are cast to Table, the same type
          // as the first batch.
          tab = (Table) cs.fetch(FETCH_COUNT);
        }
      } else {
        while (null != seq) {
          int seqLen = seq.length();
          for (int i = 1; i <= seqLen; i++) {
            record = (BaseRecord) seq.get(i);
            // Here the inner loop runs to each record's own field count, while the Table branch
            // above uses colCount from the structure.
            for (int j = 0; j < record.getFieldCount(); j++) {
              Object obj = (Object) record.getFieldValue(j);
              if (obj != null && obj instanceof BigDecimal) {
                obj = ((BigDecimal) obj).doubleValue();
              }
              blockWriters.get(j).addObject(obj);
            }
          }
          recordCount += seq.length();
          if (0 != preCount) {
            sortProcess = (recordCount * 1.0) / preCount;
          }
          seq = cs.fetch(FETCH_COUNT);
        }
      }

      for (int i = 0; i < colCount; i++) {
        blockWriters.get(i).finish();
      }
      saveFileInfo();
      // Set to 1.0 whether or not preCount was known.
      sortProcess = 1.0;
    } else {
      throw new Exception("DMCTable.Init no DataStruct");
    }
  }

  protected void init(ResultSet rs, boolean clearNull, int dbType, String dbCharset,
      String toCharset) throws IOException, SQLException, Exception {
    if (null == rs) {
      return;
    }
    ResultSetMetaData rsmd = rs.getMetaData();
    int colCount = rsmd.getColumnCount();
    int[] colTypes = new int[colCount];
    String[] colNames = new String[colCount];
    for (int c = 1; c <= colCount; c++) {
      colNames[c - 1] = rsmd.getColumnLabel(c);
      colTypes[c - 1] = rsmd.getColumnType(c);
      DMCColumn column = createColumn(true);
      column.colName = colNames[c - 1];
      linkList.add(column);
    }
    // 创建writer
    ArrayList<DMDataColWriter> colWriters = new ArrayList<DMDataColWriter>();
    for (int i = 0; i < colCount; i++) {
      DMDataColWriter colWriter = new DMDataColWriter((DMCColumn) linkList.get(i));
      colWriters.add(colWriter);
    }

    // dbCharset must be non-null, because equals is called on it; the same flag is passed to
    // tranData both as tranContent and as charsetDiff.
    boolean charsetDiff = !dbCharset.equals(toCharset);
    boolean tranContent = charsetDiff;
    // Reused for every row; each row's values are converted into it first and written only once
    // the whole row is done.
    Object[] objs = new Object[colCount];
    nextRow: while (!rs.isLast()) {
      if (!rs.next()) {
        break;
      } else if (rs.isAfterLast()) {
        break;
      }
      for (int i = 0; i < colCount; i++) {
        int type = 0;
        // The JDBC column type is looked up only when dbType is 1; otherwise type 0 is passed to
        // tranData.
        if (dbType == 1) {
          type = rsmd.getColumnType(i + 1);
        }
        Object obj = DatabaseUtil.tranData(type, dbType, rs, i + 1, tranContent, dbCharset,
            toCharset, charsetDiff, null);
        if (null != obj) {
          objs[i] = obj;
        } else { // 存在空值
          if (clearNull) { // 丢弃整条记录
            // Discards the row before anything is written: with 3 columns and a null in column 2,
            // column 3 is never read, no writer gets a value and recordCount stays the same, so
            // the columns stay aligned.
            continue nextRow;
          }
          objs[i] = null;
        }
      }
      for (int i = 0; i < colCount; i++) {
        Object obj = objs[i];
        // BigDecimal is stored as double, the same as in init(ICursor).
        if (obj != null && obj instanceof BigDecimal) {
          obj = ((BigDecimal) obj).doubleValue();
        }
        colWriters.get(i).addObject(obj);
      }
      recordCount++;
    }
    // 通知写入完成
    for (int i = 0; i < colCount; i++) {
      colWriters.get(i).finish();
    }
    saveFileInfo();
  }

  /**
   * 将当前数据文件另存为本地文件
   *
   * @param file 保存路径
   */
  public void saveAs(String file) throws IOException, Exception {
    // Copies the whole block file into a new local file while holding the lock; saveFileInfo runs
    // first so the copy carries the current header.
    OutputStream output = null;
    try {
      lock.lock();
      saveFileInfo();
      long pos = 0;
      int bytesRead;
      BlockFile blockFile = getBlockFile();
      // pos counts the reads completed so far and is passed to seek before each next read; the
      // loop ends when read returns 0 or less.
      blockFile.seek(pos);
      output = new FileOutputStream(file);
      byte[] buf = new byte[getBlockSize()];
      while ((bytesRead = blockFile.read(buf)) > 0) {
        output.write(buf, 0, bytesRead);
        pos += 1;
        blockFile.seek(pos);
      }
    } finally {
      // The stream is closed and the lock released even if a read or write throws.
      if (output != null) {
        output.close();
      }
      lock.unlock();
    }
  }

  /**
   * 导入文件
   * 
   * @param file
   * @throws IOException
   * @throws Exception
   */
  public void load(String file) throws IOException, Exception {
    try {
      lock.lock();
      // ifCreate false opens an existing file and restores column metadata instead of creating a
      // new file.
      initByFile(file, false);
    } finally {
      lock.unlock();
    }
  }

  @Override
  public void initByFile(String file, boolean ifCreate) throws IOException, Exception {
    if (ifCreate) { // 新建文件
      initByFile(file, ifCreate, 0);
    } else {
      initByFile(file, ifCreate, 0);
      try {
        lock();
        loadExFileInfo(super.loadExFileInfo());
      } finally {
        unlock();
      }
    }
  }

  @Override
  protected byte[] createExFileInfo() {
    // Layout: the superclass bytes, then an int column count, then a string name, a char type and
    // a boolean choose flag for each column in linkList order.
    byte[] superBuf = super.createExFileInfo();
    byte[] exBuf = new byte[10];
    BufferWriter writer = new BufferWriter(null, exBuf);
    try {
      // The current fileVersion is stored in the manager so that loadExFileInfo picks the matching
      // per-column layout.
      manager.setVersion(fileVersion);
      writer.writeInt(getColumnCount());
      for (int i = 0; i < getColumnCount(); i++) {
        DMCColumn col = getColumn(i + 1);
        writer.writeString(col.getName());
        writer.writeChar(col.getType());
        writer.writeBoolean(col.isChoose());
      }
      // writer.finish() supplies the final byte array that is appended after the superclass bytes.
      exBuf = writer.finish();
    } catch (IOException e) {
      // IOException is rethrown unchecked because this override declares no checked exceptions.
      throw new RuntimeException(e.getMessage(), e);
    }

    byte[] buf = new byte[superBuf.length + exBuf.length];
    System.arraycopy(superBuf, 0, buf, 0, superBuf.length);
    System.arraycopy(exBuf, 0, buf, superBuf.length, exBuf.length);
    return buf;
  }

  @Override
  public int loadExFileInfo(byte[] buf) throws Exception {
    // The superclass parses its own prefix and returns where it stopped; only the bytes after that
    // offset are parsed here.
    int off = super.loadExFileInfo(buf);
    byte[] readBuf = new byte[buf.length - off];
    System.arraycopy(buf, off, readBuf, 0, readBuf.length);
    BufferReader reader = new BufferReader(null, readBuf);
    int count = reader.readInt();
    int ver = manager.getVersion();
    switch (ver) {
      case 0x0100:
        for (int i = 0; i < count; i++) {
          // Assumes linkList already holds at least count columns from the superclass load; this
          // loop only fills in their metadata.
          DMCColumn col = getColumn(i + 1);
          col.setName(reader.readString());
          col.setDataType(reader.readChar());
          col.setChoose(reader.readBoolean());
        }
        break;
      // Other versions have no choose flag, so only name and type are read and the flags keep
      // their defaults.
      default:
        for (int i = 0; i < count; i++) {
          DMCColumn col = getColumn(i + 1);
          col.setName(reader.readString());
          col.setDataType(reader.readChar());
        }
        break;
    }
    // Returns an absolute offset: if the superclass used 40 bytes and this section 25, the result
    // is 65.
    return reader.getCurPos() + off;
  }

  /**
   * 【获取表记录行数】
   */
  public int length() {
    return recordCount;
  }

  /**
   * 【获取表列数】
   * 
   * @return
   */
  public int getColumnCount() {
    return getLinkCount();
  }

  /**
   * 新增列
   * 
   * @param str
   * @throws Exception
   */
  public DMCColumn addColumn(String str) throws Exception {
    // getCol(str) returns null only when no column has that name, so a null or existing name falls
    // through to the exception; the new column has no data.
    if (null != str && null == getCol(str)) {
      DMCColumn col = null;
      try {
        lock();
        col = createColumn(true);
        col.setName(str);
        linkList.add(col);
      } finally {
        unlock();
      }
      return col;
    }
    throw new Exception("DMCTable.addColumn Column: " + str + " cannot be duplicate");
  }

  /**
   * 根据序列创建单列
   * 
   * @param cn 列名
   * @param cvs 新列内的所有值
   * @return
   * @throws IOException
   * @throws Exception
   */
  protected DMCColumn createCol(String cn, Sequence cvs) throws IOException, Exception {
    // An empty table accepts a sequence of any length; otherwise the length must equal
    // recordCount. The column is built but not added to linkList, and adding it is up to the
    // caller.
    if (null == cvs || (0 != recordCount && cvs.length() != recordCount)) {
      throw new Exception("DMCTable.createColfunction.invalidParam");
    }
    DMCColumn col = createColumn(true);
    col.setName(cn);
    DMDataColWriter writer = new DMDataColWriter(col);
    for (int i = 1; i <= cvs.length(); i++) {
      Object obj = (Object) cvs.get(i);
      writer.addObject(obj); // 传入一个原子值的对象
    }
    writer.finish();
    return col;
  }

  /**
   * 根据序表创建单列
   * 
   * @param cn
   * @param cur
   * @param colIndex
   * @return
   * @throws IOException
   * @throws Exception
   */
  protected DMCColumn createCol(String cn, ICursor cur, int colIndex) throws IOException, Exception {
    // No length check is made against recordCount; the column gets as many values as the cursor
    // yields.
    if (null == cur) {
      throw new Exception("DMCTable.createColfunction.invalidParam");
    }

    DMCColumn col = createColumn(true);
    col.setName(cn);
    DMDataColWriter writer = new DMDataColWriter(col);

    Table table = (Table) cur.fetch(FETCH_COUNT); // 根据游标获得序表
    while (null != table) {
      for (int i = 1; i <= table.length(); i++) {
        Object obj = (Object) table.get(i);
        // colIndex is passed to getFieldValue, which init uses with zero-based field positions.
        obj = ((BaseRecord) obj).getFieldValue(colIndex);
        writer.addObject(obj); // 传入一个原子值的对象
      }
      table = (Table) cur.fetch(FETCH_COUNT);
    }
    writer.finish();

    return col;
  }

  /**
   * Writes every element of seq, in order, with no length check; replaceColValue checks the length
   * before calling it.
   */
  protected void addDataToCol(DMCColumn col, Sequence seq) throws IOException, Exception {
    DMDataColWriter writer = new DMDataColWriter(col);
    for (int i = 0; i < seq.length(); i++) {
      writer.addObject(seq.get(i + 1));
    }
    writer.finish();
  }

  /**
   * 添加一列数据
   * 
   * @param cn 列名
   * @param cvs 新列内的所有值
   * @throws IOException
   * @throws Exception
   */
  public void addCol(String cn, Sequence cvs) throws IOException, Exception {
    // The first column added to an empty table fixes the row count: adding 500 values sets
    // recordCount to 500, and every later column must then have 500.
    if (0 != recordCount && cvs.length() != recordCount) {
      throw new Exception(
          "DMCTable.addCol When adding a column, the number of records in the input sequence does not match the number of records in the table");
    }

    // 【新增列名同列名判断】
    try {
      lock.lock();
      // The name check and the final append are done under separate lock sections, and the data is
      // written between them without the lock.
      if (null != getColumn(cn)) {
        throw new Exception(
            "DMCTable.addCol When adding a column, the entered column name conflicts with the existing column name");
      }
    } finally {
      lock.unlock();
    }

    DMCColumn col = createCol(cn, cvs);
    if (null == col) {
      return;
    }

    try {
      lock.lock();
      linkList.add(col);
      if (0 == recordCount) { // 创建表时需要这些数值
        recordCount = cvs.length();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * 根据序列和给出的列名添加新列
   * 
   * @param cn 需添加的列名
   * @param cvs 需添加的序列
   * @param compCns 比较的字段名
   * @return 添加不成功返回false
   * @throws Exception
   */
  public boolean addCol(String cn, Sequence cvs, ArrayList<String> compCns) throws Exception {
    // Same rules as addCol(String, Sequence), but reports a refused addition as false instead of
    // throwing.
    if (0 != recordCount && cvs.length() != recordCount) {
      return false;
    }

    try {
      lock.lock();
      if (null != getColumn(cn)) {
        return false;
      }
    } finally {
      lock.unlock();
    }

    // 【待修改使用数据块指标过滤】
    DMCColumn col = null;
    for (int i = 0; i < compCns.size(); i++) {
      try {
        lock.lock();
        col = getColumn(compCns.get(i));
        col.lockRead(); // 加锁
      } finally {
        lock.unlock();
      }

      // A new column whose values equal those of any compared column is refused, since it would
      // duplicate existing data; the read lock is released on both paths.
      if (col != null && col.dataEqual(cvs)) {
        col.unlockRead(); // 解锁
        return false;
      }
      col.unlockRead();
    }

    addCol(cn, cvs);
    if (0 == recordCount) { // 创建表时需要这些数值
      recordCount = cvs.length();
    }
    return true;
  }

  /**
   * 通过列名获取索引
   * 
   * @param cn
   * @return
   */
  public int getColIndex(String cn) {
    // Returns the 1-based position of the first column with that name, or 0 if none matches.
    try {
      lock.lock();
      for (int i = 0; i < linkList.size(); i++) {
        DMCColumn col = (DMCColumn) linkList.get(i);
        if (col.colName.equals(cn)) {
          return (i + 1);
        }
      }
      return 0;
    } finally {
      lock.unlock();
    }
  }

  /**
   * 根据列名获取列对象
   * 
   * @param cn 需要获取的列名
   * @return 指定列的对象；否则返回null
   */
  public DMCColumn getColumn(String cn) {
    // Linear search by exact name; returns the first match, or null.
    try {
      lock.lock();
      for (int i = 0; i < linkList.size(); i++) {
        DMCColumn col = (DMCColumn) linkList.get(i);
        if (col.colName.equals(cn)) {
          return col;
        }
      }
      return null;
    } finally {
      lock.unlock();
    }
  }

  /**
   * 根据列的索引号获取列对象
   * 
   * @param i
   * @return
   */
  @Override
  public DMCColumn getColumn(int i) {
    // Takes a 1-based index and checks no bounds; callers check the range first.
    return (DMCColumn) linkList.get(i - 1);
  }

  /**
   * 修改列名【待加多表线程锁定事件】
   * 
   * @param cindex 列索引号
   * @param newcn 新列名
   * @throws Exception
   */
  public void rename(int cindex, String newcn) throws Exception {
    // cindex is 1-based. Renaming a column to its current name is allowed, but a name held by a
    // different column throws: with columns a and b, rename(2, "a") throws while rename(1, "a")
    // succeeds.
    try {
      lock.lock();
      if (1 > cindex || linkList.size() < cindex) {
        throw new Exception("DMCTable.rename function.invalidParam");
      }
      if (null == newcn) {
        throw new Exception("DMCTable.rename function.invalidParam");
      }
      DMCColumn col = getColumn(newcn);
      if (null != col) {
        DMCColumn aim = (DMCColumn) linkList.get(cindex - 1);
        if (aim != col) {
          throw new Exception("DMCTable.renamefunction.invalidParam");
        }
        aim.colName = newcn;
        return;
      } else {
        col = (DMCColumn) linkList.get(cindex - 1);
        col.colName = newcn;
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Returns null when the index is outside 1..column count; the string overload below returns null
   * for an unknown name.
   */
  public ModeType getModeType(int col) {
    ModeType type = null;
    try {
      lock();
      if (col < 1 || col > getLinkCount()) {
        return null;
      }
      DMCColumn column = getColumn(col);
      type = column.getModeType();
    } finally {
      unlock();
    }
    return type;
  }

  public ModeType getModeType(String col) {
    ModeType type = null;
    try {
      lock();
      DMCColumn column = getColumn(col);
      if (null == column) {
        return null;
      }
      type = column.getModeType();
    } finally {
      unlock();
    }
    return type;
  }

  /**
   * Silently does nothing for an out-of-range index; the string overload likewise ignores unknown
   * names.
   */
  public void setModeType(int col, ModeType type) {
    try {
      lock();
      if (col < 1 || col > getLinkCount()) {
        return;
      }
      DMCColumn column = getColumn(col);
      column.setModeType(type);
    } finally {
      unlock();
    }
  }

  public void setModeType(String col, ModeType type) {
    try {
      lock();
      DMCColumn column = getColumn(col);
      if (null == column) {
        return;
      }
      column.setModeType(type);
    } finally {
      unlock();
    }
  }

  /**
   * 返回指定列的所有元素
   * 
   * @param col 需要获取的列
   * @return 经由指定列元素组成的序列
   * @throws Exception
   */
  protected Sequence getCol(DMCColumn col) throws Exception {
    // Reads the entire column into memory through one reader and finishes the reader before
    // returning.
    Sequence seq = new Sequence();
    seq = new Sequence();
    DMDataColReader reader = new DMDataColReader(col);
    while (reader.hasNext()) {
      Object obj = reader.next();
      seq.add(obj);
    }
    reader.finish();
    return seq;
  }

  /**
   * 获取列
   * 
   * @param cindex
   * @return
   * @throws Exception
   */
  public Sequence getCol(int cindex) throws Exception {
    // The lock covers only the index check and lookup; the column data is read after the lock is
    // released.
    DMCColumn col = null;
    try {
      lock.lock();
      if (cindex > linkList.size() || 1 > cindex) {
        return null;
      }
      col = getColumn(cindex);
    } finally {
      lock.unlock();
    }
    return getCol(col);
  }

  public Sequence getCol(String colName) throws Exception {
    DMCColumn col = getColumn(colName);
    if (null == col) {
      return null;
    }
    return getCol(col);
  }

  /**
   * 返回指定列的前count个元素
   * 
   * @param colName
   * @param count
   * @return
   * @throws IOException
   * @throws Exception
   */
  public Sequence getCol(String colName, int count) throws IOException, Exception {
    // An empty name or count <= 0 throws; an unknown name returns null.
    if (null == colName || colName.equals("") || 0 >= count) {
      throw new RuntimeException("DMCTable.getCol count=" + count + "<= 0 or colName is empty");
    }

    DMCColumn col = getColumn(colName);
    if (null == col) {
      return null;
    }
    Sequence seq = new Sequence();
    DMCColumnReader reader = null;
    // Uses DMCColumnReader rather than DMDataColReader; reading stops after count values, so count
    // 3 on a 10-value column returns 3 values, and a shorter column returns all of its values.
    reader = new DMCColumnReader(col);

    int loop = 0;
    while (reader.hasNext()) {
      seq.add(reader.next());
      if (++loop >= count) {
        reader.finish();
        return seq;
      }
    }
    reader.finish();
    return seq;
  }

  /**
   * 按字段名删除列
   * 
   * @param name 需要删除的列名
   * @throws Exception
   */
  public void deleteCol(String name) throws Exception {
    try {
      lock.lock();
      // Every column is visited and matching ones are deleted; a matching column that is locked
      // (ifLock) throws instead.
      for (int i = 0; i < linkList.size(); i++) {
        DMCColumn col = (DMCColumn) linkList.get(i);
        if (col.colName.equals(name)) {
          if (col.ifLock()) {
            throw new Exception("DMCTable.deleteCol colName:" + name + " is locked");
          }
          deleteLink(i);
        }
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * 删除指定索引的列
   */
  @Override
  public void deleteCol(int index) throws Exception {
    // index is 1-based, and the range is checked before the lock is taken; deleteLink receives the
    // zero-based position.
    if (index < 1 || index > linkList.size()) {
      throw new Exception("DMCTable.deleteCol function.invalidParam");
    }
    DMCColumn col = null;
    try {
      lock.lock();
      col = getColumn(index);
    } finally {
      lock.unlock();
    }
    if (col != null && col.ifLock()) {
      throw new Exception("DMCTable.deleteCol colName:" + col.getName() + " is locked");
    }
    deleteLink(index - 1);
  }

  /**
   * 替换cindex列的数据为数据 cvs【有待修改】
   * 
   * @param cindex 替换列序号
   * @param cvs 替换后的列数据序列
   * @throws IOException
   * @throws Exception
   */
  public void replaceColValue(int cindex, Sequence cvs) throws IOException, Exception {
    DMCColumn newCol = null;
    try {
      lock.lock();
      // The replacement must have exactly recordCount values.
      if (1 > cindex || cindex > getLinkCount()) {
        throw new Exception("DMCTable.replaceColValuefunction.invalidParam");
      } else if (null == cvs || cvs.length() != recordCount) {
        throw new Exception("DMCTable.replaceColValuefunction.invalidParam");
      }

      DMCColumn locCol = getColumn(cindex);
      // A fresh column with a new block link takes the old column's slot and name; the old link is
      // deleted and the new data is written after the lock is released. Type and choose flag are
      // not carried over.
      newCol = createColumn(true); // 这里新创建了一个列
      newCol.setName(locCol.getName());
      linkList.set(cindex - 1, newCol);
      deleteLink(locCol);
    } finally {
      lock.unlock();
    }

    addDataToCol(newCol, cvs);
  }

  public void replaceColValue(String colName, Sequence cvs) throws IOException, Exception {
    DMCColumn newCol = null;
    try {
      lock.lock();
      DMCColumn locCol = getColumn(colName);
      // The slot index comes from getColIndex, and the new column replaces the old one at that
      // same position.
      int cindex = getColIndex(colName);
      if (null == locCol) {
        throw new Exception("DMCTable.replaceColValue function.invalidParam");
      }
      newCol = createColumn(true); // 这里新创建了一个列
      newCol.setName(locCol.getName());
      linkList.set(cindex - 1, newCol);
      deleteLink(locCol);
    } finally {
      lock.unlock();
    }

    addDataToCol(newCol, cvs);
  }

  /**
   * 获取所有的列名
   * 
   * @return
   */
  public String[] getColNames() {
    // Returns a snapshot of the names in column order; later renames do not change the returned
    // array.
    String[] names = null;
    try {
      lock.lock();
      names = new String[linkList.size()];
      for (int i = 0; i < linkList.size(); i++) {
        DMCColumn col = (DMCColumn) linkList.get(i);
        names[i] = new String(col.colName);
      }
    } finally {
      lock.unlock();
    }

    return names;
  }

  /**
   * 返回序表
   * 
   * @param start 记录开始取数据的起始位置【序表首记录为1】
   * @param count 结果序表的记录个数
   * @return
   * @throws IOException
   * @throws Exception
   */
  public Table fetch(int start, int count) throws IOException, Exception {
    // start is 1-based; null is returned when start - 1 >= recordCount, which includes an empty
    // table.
    if (1 > start) {
      throw new Exception("DMCTable.start=" + start + " must be greater than or equal to 1");
    }
    if (recordCount <= start - 1) { // 【包括empty表】
      return null;
    }
    int colCount = 0;
    Table table = null;
    DataStruct struct = null;
    ArrayList<DMDataColReader> colReaders = null;

    try {
      lock.lock();
      colCount = linkList.size();
      String[] strs = new String[colCount];
      for (int i = 0; i < colCount; i++) {
        DMCColumn col = (DMCColumn) linkList.get(i);
        strs[i] = col.colName;
      }

      struct = new DataStruct(strs);
      table = new Table(struct); // 返回结果集
      if (start > getRecordCount()) {
        // 若需要调出的记录超出总的记录行数，那么就返回一个空表
        for (int i = 0; i < colCount; i++) {
          DMCColumn col = (DMCColumn) linkList.get(i);
          strs[i] = col.colName;
        }
        return table;
      }

      colReaders = new ArrayList<DMDataColReader>();
      for (int i = 0; i < colCount; i++) {
        DMDataColReader reader = new DMDataColReader(linkList.get(i));
        colReaders.add(reader);
        // Every reader skips the same start - 1 records, so row i of the result comes from the
        // same source row in every column.
        reader.skipRecord(start - 1); // 跳过start-1条记录
      }
    } finally {
      lock.unlock();
    }

    int relRead = recordCount - start + 1; // 剩余需要读取的数据行数
    // Reads min(count, rows left): with 10 rows, start 8 and count 5, rows 8 to 10 are returned; a
    // count of 0 or less returns an empty table.
    relRead = (count > relRead) ? relRead : count; // 获取真实需读取的值
    for (int i = 0; i < relRead; i++) {
      BaseRecord record = new Record(struct);
      for (int j = 0; j < colCount; j++) {
        if (colReaders.get(j).hasNext()) {
          Object obj = colReaders.get(j).next();
          record.set(j, obj);
        }
      }
      table.add(record);
    }
    try {
      lock.lock();
      for (int i = 0; i < colCount; i++) { // 关闭列读取
        colReaders.get(i).finish();
      }
    } finally {
      lock.unlock();
    }
    colReaders.clear();
    return table;
  }

  /**
   * 根据列名称和数据返回序表
   * 
   * @param colNames 需要获取的列名称
   * @param start 起始“行”
   * @param count 需要读取的数据个数
   * @return
   * @throws IOException
   * @throws Exception
   */
  public Table fetch(String[] colNames, int start, int count) throws IOException, Exception {
    if (1 > start) {
      throw new Exception("DMCTable.fetch start=" + start + " must be greater than or equal to 1");
    }
    // Only start beyond recordCount + 1 returns null here; start just past the end reaches the
    // start > total branch below.
    if (recordCount < start - 1) { // 【包括empty表】
      return null;
    }
    int total = 0;
    DataStruct struct = null;
    Table table = null;
    ArrayList<DMDataColReader> colReaders = null;
    try {
      lock.lock();
      struct = new DataStruct(colNames);
      table = new Table(struct); // 返回结果集
      total = getRecordCount();
      // When start is past the end, an empty table is returned, or null if any requested name is
      // unknown.
      if (start > total) {
        // 若需要调出的记录超出总的记录行数，那么就返回一个空表
        for (int i = 0; i < colNames.length; i++) {
          DMCColumn col = getColumn(colNames[i]);
          if (null == col) {
            return null;
          }
          col.lockRead();
          col.unlockRead();
          colNames[i] = col.colName;
        }
        return table;
      }
      int remainCount = total - start + 1;
      // count is clamped to the rows left: total 10, start 8 and count 5 gives 3.
      count = remainCount >= count ? count : remainCount;
      colReaders = new ArrayList<DMDataColReader>();
      for (int i = 0; i < colNames.length; i++) {
        DMCColumn col = getColumn(colNames[i]);
        if (null == col) {
          // Readers already opened for earlier names are finished before the unknown-column
          // exception is thrown.
          for (DMDataColReader r : colReaders) {
            r.finish();
          }
          throw new Exception("DMCTable.fetch col:" + colNames[i] + " not existed");
        }
        DMDataColReader reader = new DMDataColReader(col);
        colReaders.add(reader);
        reader.skipRecord(start - 1); // 跳过start-1条记录
      }
    } finally {
      lock.unlock();
    }

    for (int i = 0; i < count; i++) {
      BaseRecord record = new Record(struct);
      for (int j = 0; j < colNames.length; j++) {
        // Each record has the columns in colNames order, not in table order.
        if (colReaders.get(j).hasNext()) {
          Object obj = colReaders.get(j).next();
          record.set(j, obj);
        }
      }
      table.add(record);
    }

    try {
      lock.lock();
      for (int i = 0; i < colNames.length; i++) { // 关闭列读取
        colReaders.get(i).finish();
      }
    } finally {
      lock.unlock();
    }

    colReaders.clear();
    return table;
  }

  /**
   * 整表排序
   * 
   * @param exps 排序表达式
   * @param opt 排序选项为空表示升序，z降序
   * @param tempFile 临时文件
   * @return 排序后的新表
   */
  public DMCTable sort(Expression[] exps, String opt, String tempFile) {
    // The sort runs synchronously on the calling thread; sortTask is cleared afterward, so
    // getSortProcess reports 1.0 once it returns.
    sortTask = new DMCTableSort(this, exps, opt, tempFile);
    sortTask.run();
    DMCTable table = sortTask.resTable;
    sortTask.resTable = null;
    sortTask = null;
    return table;
  }

  public double getSortProcess() {
    try {
      lock();
      // With no sort running, progress reads as 1.0 and overwrites sortProcess, including any
      // value left by init(ICursor).
      if (null == sortTask) {
        sortProcess = 1.0;
      } else {
        sortProcess = sortTask.getProcess();
      }
    } finally {
      unlock();
    }
    return sortProcess;
  }

  public void derive(String cn, String expStr) throws Exception {
    // The new column name must not already exist; the check happens before any expression work.
    for (int i = 0; i < linkList.size(); i++) {
      DMCColumn col = (DMCColumn) linkList.get(i);
      if (col.getName().equals(cn)) {
        throw new Exception(cn + " is a repeating column");
      }
    }

    Context ctx = new Context();
    String envStr = null;
    // An optional prefix in braces is split off as an environment expression: "{p}q" gives envStr
    // "p" and expStr "q". A leading "{" with no "}" makes substring throw.
    if (expStr.startsWith("{")) {
      int index = expStr.indexOf("}");
      envStr = expStr.substring(1, index);
      expStr = expStr.substring(index + 1);
    }

    int len = length();
    Sequence cvs = new Sequence(len);
    Expression exp = new Expression(expStr);
    ArrayList<String> cns = new ArrayList<String>(); // 需要用到的列名
    exp.getUsedFields(ctx, cns);
    // 去掉表达式用到但表中不存在的字段
    for (int c = cns.size() - 1; c >= 0; c--) {
      String name = cns.get(c);
      if (getColumn(name) == null) {
        cns.remove(c);
      }
    }
    if (StringUtils.isValidString(envStr)) { // 有环境参数
      Expression envExp = new Expression(envStr);
      ArrayList<String> cnsEnv = new ArrayList<String>(); // 需要用到的列名
      envExp.getUsedFields(ctx, cnsEnv);
      // 去掉表达式用到但表中不存在的字段
      for (int c = cnsEnv.size() - 1; c >= 0; c--) {
        String name = cnsEnv.get(c);
        if (getColumn(name) == null) {
          cnsEnv.remove(c);
        }
      }
      // Only when the environment expression uses table columns is the whole table fetched into
      // memory and bound under VAR_T.
      if (!cnsEnv.isEmpty()) { // 有需要的字段
        String[] names = new String[cnsEnv.size()];
        for (int i = 0; i < names.length; i++) {
          names[i] = cnsEnv.get(i);
        }
        Table t = this.fetch(names, 1, this.length()); // 把整个表准备到内存中
        ctx.setParamValue(VAR_T, t);
      }
      // The environment expression runs once, before the per-row pass, so any values it sets are
      // seen by every row.
      envExp.calculate(ctx); // 先给环境参数赋值
    }
    // With no column references, the expression is simply evaluated once per row against the same
    // context.
    if (cns.isEmpty()) { // 所有列都不用
      for (int i = 0; i < this.length(); i++) {
        Object o = exp.calculate(ctx);
        cvs.add(o);
      }
    } else {
      String[] names = new String[cns.size()];
      for (int i = 0; i < names.length; i++) {
        names[i] = cns.get(i);
      }
      DataStruct ds = new DataStruct(names);
      BaseRecord rec = new Record(ds);

      DMCTableReader reader = null;
      try {
        // The reader yields one Object[] per row holding the cns columns in order, matching the
        // fields of rec.
        reader = new DMCTableReader(this, cns);
        for (int i = 0; i < recordCount; i++) {
          Object[] objs = reader.next();
          for (int j = 0; j < objs.length; j++) {
            rec.set(j, objs[j]);
          }
          Object obj = rec.calc(exp, ctx); // 计算表达式
          cvs.add(obj);
        }
      } finally {
        if (reader != null) {
          reader.finish();
        }
      }
    }
    // Goes through addCol, so the value count must match recordCount and the name must be unused.
    this.addCol(cn, cvs);
  }

  /**
   * Builds a new table file from selected columns. A null cns takes all columns, an empty cns
   * closes the new table and returns null, and a null first entry makes that column an auto number
   * named ID_AUTO.
   */
  public DMCTable createDMCTable(String file, ArrayList<String> cns, boolean hasTarget)
      throws IOException, Exception {
    DMCTable table = new DMCTable(file);
    try {
      table.lock();
      int colCount = 0;
      if (null == cns) {
        colCount = getColumnCount();
      } else {
        if (0 == cns.size()) {
          table.close();
          return null;
        }
        colCount = cns.size();
      }
      Object[] objRecord = new Object[colCount];
      boolean autoFirst = false;
      ArrayList<DMDataColReader> readers = new ArrayList<DMDataColReader>();
      ArrayList<DMDataColWriter> writers = new ArrayList<DMDataColWriter>();
      try {
        // This table's lock is held only while readers are opened; the new table stays locked for
        // the whole copy.
        lock.lock();
        for (int i = 0; i < colCount; i++) {
          DMCColumn aimColumn = null;
          DMCColumn srcColumn = null;
          if (null != cns) { // 操作指定列
            if (0 == i && null == cns.get(0)) { // 作自增列
              aimColumn = table.createColumn(true);
              aimColumn.setName("ID_AUTO");
              autoFirst = true;
            } else {
              srcColumn = getColumn(cns.get(i));
              if (null == srcColumn) {
                throw new Exception("createDMCTable\uff0ccol: " + cns.get(i) + " not existed.");
              }
              aimColumn = table.createColumn(true);
              aimColumn.setName(cns.get(i));
            }
          } else { // 【全部列参与】
            srcColumn = getColumn(i + 1);
            aimColumn = table.createColumn(true);
            aimColumn.setName(srcColumn.getName());
          }
          table.linkList.add(aimColumn);
          DMDataColWriter writer = new DMDataColWriter(aimColumn);
          writers.add(writer);

          DMDataColReader reader = (null == srcColumn) ? null : new DMDataColReader(srcColumn);
          readers.add(reader);
        }
      } finally {
        lock.unlock();
      }

      nextRecord: for (int i = 0; i < recordCount; i++) { // 遍历记录
        for (int j = 0; j < colCount; j++) { // 取出一条记录
          if (0 == j && autoFirst) { // 自增列
            // The auto number is the source row index, so dropped rows leave gaps: dropping row 2
            // of 5 gives 0, 1, 3, 4.
            objRecord[j] = new Integer(i);
            continue;
          } else if (j == colCount - 1) { // 目标列
            Object obj = readers.get(j).next();
            if (null == obj && hasTarget) { // 丢弃此数据
              continue nextRecord;
            }
            objRecord[j] = obj;
          } else {
            objRecord[j] = readers.get(j).next();
          }
        }
        for (int k = 0; k < colCount; k++) {
          writers.get(k).addObject(objRecord[k]);
        }
        table.recordCount++;
      }

      for (int j = 0; j < colCount; j++) {
        writers.get(j).finish(); // 结束写入
      }
      for (int j = 0; j < colCount; j++) {
        // The auto-number column has no reader, so it is skipped when finishing.
        if (0 == j && autoFirst) {
          continue;
        }
        readers.get(j).finish();
      }
      table.saveFileInfo();
    } finally {
      table.unlock();
    }
    return table;
  }

  @Override
  protected DMCColumn createColumn(boolean ifNew) {
    // A new column gets a fresh block link from the manager; otherwise the column is created
    // without one.
    if (ifNew) {
      DMCColumn col = new DMCColumn(this);
      col.setBlockLink(manager.addLink());
      return col;
    } else {
      return new DMCColumn(this);
    }
  }

  public void exportSel(FileObject fo, ArrayList<String> selCols, String opt)
      throws IOException, Exception {
    ArrayList<DMDataColReader> readers = new ArrayList<DMDataColReader>();
    try {
      lock.lock();
      // A null selCols exports every column; otherwise columns follow selCols order and names with
      // no match are skipped.
      if (null == selCols) {
        new ArrayList<DMDataColReader>();
        for (int i = 0; i < this.getColumnCount(); i++) {
          DMCColumn col = this.getColumn(i + 1);
          DMDataColReader reader = new DMDataColReader(col);
          readers.add(reader);
        }
      } else {
        for (int i = 0; i < selCols.size(); i++) {
          DMCColumn col = null;
          if (null != selCols) {
            for (int j = 0; j < this.linkList.size(); j++) { // 遍历列名
              col = this.getColumn(j + 1);
              if (col.getName().equals(selCols.get(i))) {
                DMDataColReader reader = new DMDataColReader(col);
                readers.add(reader);
                break;
              }
            }
          }
        }
      }
    } finally {
      lock.unlock();
    }

    String[] strs = new String[readers.size()];
    for (int i = 0; i < readers.size(); i++) {
      DMCColumn col = (DMCColumn) readers.get(i).getColumn();
      strs[i] = col.getName();
    }
    DataStruct struct = new DataStruct(strs);
    Table table = new Table(struct);
    String addOpt = null;
    // Batches after the first use opt with 't' replaced by 'a', with 'a' appended if it is still
    // missing; a null opt gives "a".
    if (null != opt) {
      addOpt = opt.replace('t', 'a');
      if (addOpt.indexOf("a") <= -1) {
        addOpt = addOpt + 'a';
      }
    } else {
      addOpt = "a";
    }
    int recordIndex = 0; // 保存的记录条数
    for (int i = 0; i < recordCount; i++) {
      BaseRecord record = new Record(struct);
      for (int j = 0; j < readers.size(); j++) {
        Object obj = readers.get(j).next();
        record.set(j, obj);
      }
      table.add(record);
      // Flushes every FETCH_COUNT rows; the first flush happens at i = 999, which passes i <=
      // FETCH_COUNT and uses opt, and later flushes use addOpt.
      if (++recordIndex >= FETCH_COUNT) {
        if (i <= FETCH_COUNT) {
          fo.exportSeries(table, opt, null);
        } else {
          fo.exportSeries(table, addOpt, null);
        }
        table.clear(); // 清除记录
        recordIndex = 0;
      }
    }

    for (int i = 0; i < readers.size(); i++) {
      readers.get(i).finish();
    }

    // The remaining rows use opt only if no batch was flushed earlier: 2500 rows export 1000 with
    // opt, then 1000 and 500 with addOpt. An exact multiple such as 2000 ends with an empty table
    // exported with addOpt.
    if (recordCount < FETCH_COUNT) {
      fo.exportSeries(table, opt, null);
    } else {
      fo.exportSeries(table, addOpt, null);
    }
  }

  /**
   * Drops the in-memory column list and index factory, then closes the block file; saveFileInfo is
   * not called here.
   */
  public void close() throws IOException {
    linkList.clear();
    seqIndexFactory = new DMDataIndexFactory();
    getBlockFile().close();
  }

}
