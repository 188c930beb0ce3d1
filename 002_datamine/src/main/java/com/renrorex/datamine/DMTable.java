/*
 * Holds a two-dimensional table by column, as two parallel lists: one of column names and one of
 * Sequences, where position i in each refers to the same column. Tables are built empty, copied
 * from an engine Table, parsed from a text stream or file, or decoded from a binary file with a
 * checked header. After that, columns are added, removed, renamed, moved or selected by changing
 * both lists at the same index, and the data can be turned back into a Table. The row count is
 * read from the first column only, so the methods assume every column has the same length.
 */
package com.renrorex.datamine;

import com.quatafen.common.MessageManager;
import com.quatafen.common.RQException;
import com.quatafen.dm.BFileWriter;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.LineImporter;
import com.quatafen.dm.ObjectReader;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.resources.EngineMessage;
import com.quatafen.util.Variant;
import com.renrorex.datamine.ide.MINING;
import com.renrorex.datamine.metadata.DMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * DMTable 保存一个完整的二维表
 * 它保存的基本结构为： colNames: col0, col1, col2, ...... cols: Sequence0, Sequence1, Sequence2,......
 */
public class DMTable {
	/**
	 * 这个表结构中存放了表的数据
	 */
	private ArrayList<String> colNames;

	/**
	 * Parallel to colNames: cols.get(i) holds the values of the column named colNames.get(i), read
	 * with 1-based row numbers.
	 */
	private ArrayList<Sequence> cols;

	/**
	 * 替换列名中非法字符'.'所用的字符
	 */
	private static final String UNDERSCORE = "_";

	/**
	 * 预设每列的初始数据集大小.
	 */
	private static final int DEFAULT_SIZE = 100;

	/**
	 * 构建一个空的DMTable
	 */
	public DMTable() {
		// Starts with capacity for two columns and no rows.
		colNames = new ArrayList<String>(2);
		cols = new ArrayList<Sequence>(2);
	}

	/**
	 * 根据数列的列名建立空的表
	 * 
	 * @param cns
	 *            列名
	 */
	public DMTable(String[] cns) {
		// DEFAULT_SIZE is only the initial capacity; each column still starts with no values.
		this(cns, DEFAULT_SIZE);
	}

	/**
	 * 根据数列的列名建立空的按指定大小创建结构
	 * 
	 * @param cns
	 *            列名
	 * @param size
	 *            预设每列的初始数据集大小
	 */
	public DMTable(String[] cns, int size) {
		// Runs before anything is built, so this constructor and every reader that builds a table
		// from a name array throw RQException once the license check fails.
		checkExpiration();

		int csize = cns.length;
		colNames = new ArrayList<String>(csize);
		cols = new ArrayList<Sequence>(csize);

		for (int i = 0; i < csize; i++) {
			colNames.add(cns[i]);
			// Each column starts empty with room for size values.
			cols.add(new Sequence(size));
		}
	}

	/**
	 * 根据数列的列名建立空的按指定大小创建结构
	 * 
	 * @param cns
	 *            列名
	 * @param seqs
	 *            列的序列表
	 */
	public DMTable(ArrayList<String> cns, ArrayList<Sequence> seqs) {
		// Both lists are stored as given, not copied, so later changes by the caller show up in
		// this table; the caller must pass lists of equal length.
		colNames = cns;
		cols = seqs;
	}

	/**
	 * 根据数据增量构建DM表
	 * 
	 * @param tab
	 *            表
	 * @param checkNull
	 *            是否验证空数列, blank值自动忽略
	 */
	public DMTable(Table tab, boolean checkNull) {
		DataStruct ds = tab.dataStruct();
		String[] cns = ds.getFieldNames();
		colNames = new ArrayList<String>(cns.length);
		cols = new ArrayList<Sequence>(cns.length);

		// Engine Table records are numbered from 1, so rows are read from 1 to len inclusive.
		int len = tab.length();
		for (String cn : cns) {
			colNames.add(cn);
			cols.add(new Sequence(len));
		}

		for (int i = 1; i <= len; i++) {
			Object[] vs = tab.getRecord(i).getFieldValues();

			for (int c = 0; c < cns.length; c++) {
				// Values are matched to columns by position, so field c of each record goes into
				// column c.
				cols.get(c).add(vs[c]);
			}
		}

		// With checkNull, string values "" and "NA" in every column become null.
		if (checkNull) {
			for (Sequence col : cols) {
				clearBlanks(col);
			}
		}
	}

	/**
	 * 检查产品许可是否过期, 过期时抛出异常
	 *
	 * @return 未过期时返回true
	 */
	private boolean checkExpiration() {
		// Either returns true or throws; it never returns false.
		if (!DMUtils.checkExpiration()) {
			throw new RQException(MINING.getRealTitle() + " The product license has expired.");
		}

		return true;
	}

	/**
	 * 读取文件内容转换为DM表, 选项含b时按二进制文件读取
	 * 
	 * @param fo
	 *            文件
	 * @param s
	 *            列分隔符, 未指定时使用"\t"
	 * @param opt
	 *            选项, b:二进制文件, t:首行为列名
	 * @return DM表
	 */
	@SuppressWarnings("deprecation")
	public static DMTable read(FileObject fo, String s, String opt) {
		// When opt contains 'b', the separator and all other option letters are ignored.
		if (opt != null && opt.indexOf('b') != -1) {
			return readBinary(fo);
		} else {
			return readFile(fo, s, opt);
		}
	}

	/**
	 * 读取文本流内容转换为DM表
	 */
	@SuppressWarnings("deprecation")
	public static DMTable read(InputStream is, String s, String opt, String charset) {
		// Parses delimited text from a caller-supplied stream in the given charset; the steps
		// match readFile apart from where the stream and charset come from.
		LineImporter importer = null;

		boolean isTitle = false; // 是否有列数列
		boolean isCsv = false; // xls对应的csv
		boolean isQuote = false; // 带引号的文本文件
		byte[] colSeparator = FileObject.COL_SEPARATOR; // 默认是\t

		DMTable D = null;
		if (opt != null) {
			// Option letters: t means the first line holds column names, c switches the default
			// separator to a comma, and q is passed on to LineImporter.
			if (opt.indexOf('t') != -1)
				isTitle = true;
			if (opt.indexOf('c') != -1)
				isCsv = true;
			if (opt.indexOf('q') != -1)
				isQuote = true;
		}

		// 指定了分隔符时使用指定的分隔符
		if (s != null && s.length() > 0) {
			try {
				// The separator is encoded with the data charset, so it matches the bytes
				// LineImporter sees.
				colSeparator = s.getBytes(charset);
			} catch (Exception e) {
				throw new RQException(e.getMessage(), e);
			}
		} else {
			if (isCsv) { // need reset as comma
				// The comma default applies only when no separator is given; an explicit s always
				// wins over c.
				colSeparator = new byte[] { 44 };
			}
		}

		try {
			String importOpt = "";
			if (isQuote) importOpt += 'q';

			importer = new LineImporter(is, charset, colSeparator, importOpt);

			if (isTitle) { // 文件的首行就是结构字段的定义
				Object[] line = importer.readLine();
				if (line == null) {
					// If a title is requested but the stream has no lines, null is returned. A
					// title line followed by no data returns an empty table with those names.
					return null;
				}

				int fcount = line.length;
				String[] fieldNames = new String[fcount];

				for (int f = 0; f < fcount; f++) {
					fieldNames[f] = Variant.toString(line[f]);
				}
				D = new DMTable(fieldNames);
			}

			Object[] line = importer.readLine();
			if (line == null)
				return D;

			int fcount;
			if (D == null) {
				// Without a title, the first data line fixes the column count, and the column
				// names stay null.
				fcount = line.length;
				String[] fieldNames = new String[fcount];
				D = new DMTable(fieldNames);
			} else {
				// With a title, the title fixes the column count. Longer data lines are cut to
				// that count, and a shorter line adds nothing to the columns it lacks.
				fcount = D.getFieldCount();
			}

			// 直接引用各列序列
			Sequence[] seqs = new Sequence[fcount];
			for (int i = 0; i < fcount; i++) {
				seqs[i] = D.cols.get(i);
			}

			int curLen = line.length;
			if (curLen > fcount) curLen = fcount;

			// 根据首行数据设置列类型
			if (importer.getColTypes() == null) {
				byte[] colTypes = new byte[fcount];
				for (int i = 0; i < curLen; i++) {
					colTypes[i] = Variant.getObjectType(line[i]);
				}

				importer.setColTypes(colTypes, null);
			}

			// The first data line, already read above, is stored in the first pass of this loop.
			while (line != null) {
				curLen = line.length;
				if (curLen > fcount) curLen = fcount;

				for (int f = 0; f < curLen; f++) {
					seqs[f].add(line[f]);
				}

				line = importer.readLine();
			}

			// 处理 blank 参数
			for (int f = 0; f < fcount; f++) {
				// Blank and "NA" strings always become null here, unlike the Table constructor,
				// where this is optional.
				clearBlanks(seqs[f]);
			}

			return D;

		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			if (importer != null) {
				try {
					// Close failures are ignored so they cannot replace the table being returned
					// or an exception already thrown.
					importer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 读取文本文件内容转换为DM表
	 * 
	 * @param fo
	 *            文件
	 * @param s
	 *            列分隔符, 未指定时使用"\t"
	 * @param opt
	 *            选项, t:首行为列名
	 * @return DM表
	 */
	@SuppressWarnings("deprecation")
	private static DMTable readFile(FileObject fo, String s, String opt) {
		LineImporter importer = null;

		boolean isTitle = false; // 是否有列数列
		boolean isCsv = false; // xls对应的csv
		boolean isQuote = false; // 带引号的文本文件
		byte[] colSeparator = FileObject.COL_SEPARATOR; // 默认是\t

		String charset = fo.getCharset();
		DMTable D = null;
		if (opt != null) {
			if (opt.indexOf('t') != -1)
				isTitle = true;
			if (opt.indexOf('c') != -1)
				isCsv = true;
			if (opt.indexOf('q') != -1)
				isQuote = true;
		}

		// 指定了分隔符时使用指定的分隔符
		if (s != null && s.length() > 0) {
			try {
				colSeparator = s.getBytes(charset);
			} catch (Exception e) {
				throw new RQException(e.getMessage(), e);
			}
		} else {
			if (isCsv) { // need reset as comma
				colSeparator = new byte[] { 44 };
			}
		}

		try {
			// The data comes from the file's block stream and is decoded with the file's own
			// charset.
			InputStream in = fo.getBlockInputStream();
			String importOpt = "";
			if (isQuote) importOpt += 'q';

			importer = new LineImporter(in, charset, colSeparator, importOpt);

			if (isTitle) { // 文件的首行就是结构字段的定义
				Object[] line = importer.readLine();
				if (line == null) {
					return null;
				}

				int fcount = line.length;
				String[] fieldNames = new String[fcount];

				for (int f = 0; f < fcount; f++) {
					fieldNames[f] = Variant.toString(line[f]);
				}
				D = new DMTable(fieldNames);
			}

			Object[] line = importer.readLine();
			if (line == null)
				return D;

			int fcount;
			if (D == null) {
				fcount = line.length;
				String[] fieldNames = new String[fcount];
				D = new DMTable(fieldNames);
			} else {
				fcount = D.getFieldCount();
			}

			// 直接引用各列序列
			Sequence[] seqs = new Sequence[fcount];
			for (int i = 0; i < fcount; i++) {
				seqs[i] = D.cols.get(i);
			}

			int curLen = line.length;
			if (curLen > fcount) curLen = fcount;

			// 根据首行数据设置列类型
			if (importer.getColTypes() == null) {
				byte[] colTypes = new byte[fcount];
				for (int i = 0; i < curLen; i++) {
					colTypes[i] = Variant.getObjectType(line[i]);
				}

				importer.setColTypes(colTypes, null);
			}

			while (line != null) {
				curLen = line.length;
				if (curLen > fcount) curLen = fcount;

				for (int f = 0; f < curLen; f++) {
					seqs[f].add(line[f]);
				}

				line = importer.readLine();
			}

			// 处理 blank 参数
			for (int f = 0; f < fcount; f++) {
				clearBlanks(seqs[f]);
			}

			return D;

		} catch (IOException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			if (fo != null && importer != null) {
				try {
					importer.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 读取二进制文件内容转换为DM表
	 * 
	 * @param fo
	 *            二进制文件
	 * @return DM表, 无记录或读取出错时返回null
	 */
	private static DMTable readBinary(FileObject fo) {
		// Reads a binary file written in the engine's normal format and loads its records into a
		// table.
		InputStream in = fo.getBlockInputStream(Env.FILE_BUFSIZE);

		ObjectReader importer = new ObjectReader(in, Env.FILE_BUFSIZE);
		DMTable t = null;

		try {
			// The file must start with the five bytes 'r','q','t','b','x'. Because || stops early,
			// reading ends at the first byte that does not match.
			if (importer.read() != 'r' || importer.read() != 'q' || importer.read() != 't'
					|| importer.read() != 'b' || importer.read() != 'x') {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("license.fileFormatError"));
			}

			// After the signature come a type byte and a 32-bit value that is discarded. Only
			// TYPE_NORMAL is accepted; its header then holds a 64-bit value, also skipped, and the
			// array of field names.
			int type = importer.read();
			importer.readInt32(); // 版本号
			DataStruct ds = null;

			if (type == BFileWriter.TYPE_NORMAL) {
				importer.readLong64(); // 暂时无用
				ds = new DataStruct(importer.readStrings());
			} else {
				MessageManager mm = EngineMessage.get();
				throw new RQException(mm.getMessage("license.fileFormatError"));
			}

			importer.position();

			String[] fields = ds.getFieldNames();
			int fcount = fields.length;
			t = new DMTable(fields);

			// 直接引用各列序列
			Sequence[] seqs = new Sequence[fcount];
			for (int i = 0; i < fcount; i++) {
				seqs[i] = t.cols.get(i);
			}

			// Objects are stored row by row in the file, so each pass reads exactly fcount objects
			// and adds one to each column.
			while (importer.hasNext()) {
				for (int f = 0; f < fcount; f++) {
					seqs[f].add(importer.readObject());
				}
			}

			// A file with no rows returns null. An IOException is printed and also yields null,
			// while a format RQException reaches the caller after the reader is closed.
			if (t.length() > 0) {
				return t;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				importer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * 将DMTable中的数据映射为Table
	 * 
	 * @return table
	 */
	public Table toTable() {
		// Copies every column into a new Table with the same names. The row count comes from the
		// first column.
		int isize = colNames.size();
		String[] cns = new String[isize];
		for (int i = 0; i < isize; i++) {
			cns[i] = colNames.get(i);
		}

		Table tab = new Table(cns);

		int rsize = length();
		for (int r = 1; r <= rsize; r++) {
			BaseRecord rec = tab.newLast();

			for (int i = 0; i < isize; i++) {
				// Record fields are numbered from 0 and Sequence rows from 1, hence set(i,
				// ...get(r)).
				rec.set(i, cols.get(i).get(r));
			}
		}

		return tab;
	}

	/**
	 * 将DMTable中的数据指定列映射为Table
	 * 
	 * @param selectCns
	 * @return
	 */
	public Table toTable(ArrayList<String> selectCns) {
		// Builds a Table holding only the named columns, in the order of selectCns rather than the
		// table's own order.
		int isize = selectCns.size();

		String[] cns = new String[isize];
		selectCns.toArray(cns);

		// cis maps each output field position to its source column index; a name that is not found
		// prints a message.
		int[] cis = new int[isize];
		MessageManager mm = EngineMessage.get();
		for (int i = 0; i < isize; i++) {
			int ci = getFieldIndex(cns[i]);
			cis[i] = ci;
			if (ci < 0) System.out.println(mm.getMessage("prep.nonCol", cns[i]));
		}

		Table tab = new Table(cns);

		int rsize = length();
		for (int r = 1; r <= rsize; r++) {
			BaseRecord rec = tab.newLast();

			for (int i = 0; i < isize; i++) {
				rec.set(i, cols.get(cis[i]).get(r));
			}
		}

		return tab;
	}

	/**
	 * 添加一个新列(一般是挖掘后其值可能为null!)
	 * 
	 * @param cn
	 *            新列的列名
	 * @param values
	 *            新列的列值
	 */
	synchronized public void addCol(String cn, Sequence values) {
		// Appends the column without fixing its name or clearing blanks.
		addCol(cn, values, false);
	}

	synchronized public void addCol(String cn, Sequence values, boolean check) {
		// An index of -1 means append at the end.
		addCol(-1, cn, values, check);
	}

	synchronized public void addCol(int index, String cn, Sequence values, boolean check) {
		// With check, only the first '.' in the name becomes '_', and "" and "NA" strings in the
		// given sequence become null in place.
		if (check) {
			cn = fixColName(cn);
			clearBlanks(values);
		}

		if (index < 0) {
			colNames.add(cn);
			cols.add(values);
		} else {
			// A non-negative index inserts before that position and shifts later columns right; it
			// must not exceed the column count.
			colNames.add(index, cn);
			cols.add(index, values);
		}
	}

	/**
	 * 添加一个新列(如果挖掘的新列与集合中的任一列等值, 则返回false), 一般是用在删除高度重复值所创建的新列
	 * 
	 * @param cn
	 *            新列的列名
	 * @param cvs
	 *            新列的列值
	 * @param compCns
	 *            需要验证相等的列名
	 * @return true: 添加成功; false: 添加失败 会占用比较多的内存
	 */
	synchronized public boolean addCol(String cn, Sequence cvs, ArrayList<String> compCns) {
		// Nothing is added when the new column equals any column named in compCns; a null cvs
		// always counts as equal, so it is never added.
		boolean isSame = isSameAsAny(cvs, compCns);
		if (isSame) {
			return false;
		}

		addCol(cn, cvs);

		return true;
	}

	/**
	 * 添加前，先检查新列是否与集合中的任一列等值
	 * 
	 * @param cvs
	 * @param compCns
	 * @return true: 相等， false，不相等
	 */
	synchronized private boolean isSameAsAny(Sequence cvs, ArrayList<String> compCns) {
		if (cvs == null) // 列为null则直接判定相等
			return true;

		int size = compCns.size();
		for (int i = 0; i < size; i++) {
			String cn = compCns.get(i);
			Sequence comp = getCol2(cn);
			if (cvs.compareTo(comp) == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 取字段的名称集合
	 * 
	 * @return 字段的名称集合
	 */
	public ArrayList<String> getFieldNames() {
		// Returns the live name list, not a copy. Changing it changes the names, but cols is not
		// kept in step.
		return colNames;
	}

	/**
	 * 取字段在记录中的顺序号，从0开始计数
	 * 
	 * @param cn
	 *            字段的名称
	 * @return 找不到时返回-1
	 */
	public int getFieldIndex(String cn) {
		// Exact equals match; with duplicate names, the first one wins.
		return colNames.indexOf(cn);
	}

	/**
	 * 删除列
	 * 
	 * @param cn
	 *            待删除的列名
	 */
	synchronized public void delCol2(String cn) {
		// The name must exist: an unknown name gives -1, which ArrayList.remove rejects with
		// IndexOutOfBoundsException.
		delCol(getFieldIndex(cn));
	}

	synchronized public void delCol(int index) {
		// Removing at the same index in both lists keeps names and columns paired.
		colNames.remove(index);
		cols.remove(index);
	}

	/**
	 * 批量删除列
	 * 
	 * @param delCols
	 *            待删除的列名集合
	 */
	synchronized public void delCols(ArrayList<String> delCols) {
		// Each name is looked up after the previous removal, so indexes reflect the shifted lists.
		for (String name : delCols) {
			int index = getFieldIndex(name);
			delCol(index);
		}
	}

	/**
	 * 修改列名
	 * 
	 * @param cn
	 *            原列名
	 * @param nn
	 *            新列名
	 */
	public void reName2(String cn, String nn) {
		// An unknown name gives -1, which setColName quietly ignores.
		setColName(getFieldIndex(cn), nn);
	}

	/**
	 * 修改列名
	 * 
	 * @param index
	 *            列号，从0开始计数
	 * @param nn
	 *            新列名
	 */
	public void setColName(int index, String nn) {
		if (index < 0 || index >= cols.size()) {
			return;
		}

		colNames.set(index, nn);
	}

	/**
	 * 根据列名更新列序列
	 * 
	 * @param cn
	 *            列名
	 * @param cvs
	 *            更新后的列的序列对象
	 */
	public void setCol2(String cn, Sequence cvs) {
		// An unknown name is ignored. The new sequence's length is not checked against the other
		// columns.
		setCol(getFieldIndex(cn), cvs);
	}

	/**
	 * 根据列号更新列序列
	 * 
	 * @param index
	 *            列号，从0开始计数
	 * @param cvs
	 *            更新后的列的序列对象
	 */
	public void setCol(int index, Sequence cvs) {
		if (index < 0 || index >= cols.size())
			return;

		cols.set(index, cvs);
	}

	/**
	 * 从表中取指定列名的序列
	 * 
	 * @param cn
	 *            列名
	 * @return 列的序列对象
	 */
	public Sequence getCol2(String cn) {
		return getCol(getFieldIndex(cn));
	}

	/**
	 * 根据列号从表中取指定列的序列
	 * 
	 * @param index
	 *            列号，从0开始计数
	 * @return 列的序列对象
	 */
	public Sequence getCol(int index) {
		// An out-of-range index, including -1 from an unknown name, returns null instead of
		// throwing.
		if (index < 0 || index >= cols.size())
			return null;

		return cols.get(index);
	}

	/**
	 * 取字段的个数
	 * 
	 * @return 字段的个数
	 */
	public int getFieldCount() {
		int len = colNames == null ? 0 : colNames.size();

		return len;
	}

	/**
	 * 取记录条数
	 * 
	 * @return 记录条数
	 */
	public int length() {
		// Zero when there are no columns or the first column is null; other columns are not
		// consulted.
		if (cols == null || cols.size() < 1)
			return 0;

		Sequence seq = cols.get(0);
		int len = seq == null ? 0 : seq.length();

		return len;
	}

	/**
	 * 伪列生成时，避免列名中.的存在, 转换'.'为'_'
	 * 
	 * @param cn
	 * @return t + _ + t
	 */
	private String fixColName(String cn) {
		// Only the first '.' is replaced. For "a.b.c", pos is 1, fixed becomes "a_", and the rest
		// "b.c" is appended, giving "a_b.c"; "a." becomes "a_".
		int pos = cn.indexOf('.');

		if (pos < 0) {
			return cn;
		}

		String fixed = cn.substring(0, pos) + UNDERSCORE;
		if (pos < (cn.length() - 1)) fixed += cn.substring(pos + 1);

		return fixed;
	}

	/**
	 * 新建伪列时, 其值通过行转列方式新建, 若没填值, 会变为blank, 所以需要转换为null值
	 * 
	 * @param seq
	 */
	private static void clearBlanks(Sequence seq) {
		// A null or empty sequence is left unchanged.
		int size = seq == null ? 0 : seq.length();

		if (size < 1) return;

		for (int i = 1; i <= size; i++) {
			Object o = seq.get(i);
			if (!(o instanceof String)) { // 非串值不处理
				continue;
			}

			// The match is exact and case-sensitive, so "na" or " NA" stays as it is.
			if ("".equals(o) || "NA".equals(o)) {
				seq.set(i, null);
			}
		}
	}

	/**
	 * 根据位置顺序号批量删除记录
	 * 
	 * @param positions
	 *            待删除的记录位置序号集合，从1开始计数
	 */
	synchronized public void remove(Sequence positions) {
		// The same positions are deleted from every column, so the rows stay aligned.
		for (Sequence col : cols) {
			col.delete(positions, null);
		}
	}

	/**
	 * 将ID列移动到首列
	 * 
	 * @param idindex
	 *            id列号
	 */
	public void moveIDFirst(int idindex) {
		// For columns [a, b, id, c] and idindex 2, both lists become [id, a, b, c].
		Sequence idcol = cols.remove(idindex);
		cols.add(0, idcol);

		String id = colNames.remove(idindex);
		colNames.add(0, id);
	}

	/**
	 * 列位置移动
	 * 
	 * @param from
	 *            原位置
	 * @param to
	 *            目标位置
	 */
	public void moveCol(int from, int to) {
		// The target index applies after the removal. moveCol(0, 2) on [a, b, c, d] removes a to
		// give [b, c, d], then inserts at 2, giving [b, c, a, d].
		Sequence col = cols.remove(from);
		cols.add(to, col);

		String cn = colNames.remove(from);
		colNames.add(to, cn);
	}

	/**
	 * 根据列名创建新的DMTable 只要表结构中有的就保留
	 * 
	 * @param selCns
	 * @return
	 */
	public DMTable newDMTable(String[] selCns) {
		// Unknown names are skipped and the order follows selCns. The new table shares the same
		// Sequence objects, so editing values in one table changes both.
		int len = selCns.length;
		ArrayList<String> cns = new ArrayList<String>(len);
		ArrayList<Sequence> vs = new ArrayList<Sequence>(len);

		for (String cn : selCns) {
			int index = getFieldIndex(cn);
			if (index >= 0) {
				cns.add(cn);
				vs.add(getCol(index));
			}
		}

		return new DMTable(cns, vs);
	}

	/**
	 * 原DMTable 只保留指定列
	 * 
	 * @param selCns
	 */
	public void select(String[] selCns) {
		int len = selCns.length;
		ArrayList<String> cns = new ArrayList<String>(len);
		ArrayList<Sequence> vs = new ArrayList<Sequence>(len);

		for (String cn : selCns) {
			int index = getFieldIndex(cn);
			if (index >= 0) {
				cns.add(cn);
				vs.add(getCol(index));
			}
		}

		// Replaces both lists, so a list obtained earlier from getFieldNames no longer belongs to
		// this table.
		colNames = cns;
		cols = vs;
	}

	/**
	 * 复制二维表数据
	 *
	 * @return 复制出的二维表
	 */
	public DMTable dup() {
		// Each column is copied into a new Sequence, but the values are copied by reference, not
		// cloned.
		int size = colNames.size();
		ArrayList<String> newNs = new ArrayList<String>(size);
		ArrayList<Sequence> newSeqs = new ArrayList<Sequence>(size);

		for (int i = 0; i < size; i++) {
			newNs.add(colNames.get(i));

			Sequence seq = getCol(i);
			Sequence newSeq = new Sequence(seq.length());
			for (int j = 1; j <= seq.length(); j++) {
				newSeq.add(seq.get(j));
			}

			newSeqs.add(newSeq);
		}

		DMTable dup = new DMTable(newNs, newSeqs);

		return dup;
	}

}
