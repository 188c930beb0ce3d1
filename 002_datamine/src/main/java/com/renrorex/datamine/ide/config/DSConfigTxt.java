/*
 * Holds the settings for reading a delimited text file and turns them into engine reads. calcTable
 * builds a FileObject that skips a byte-order mark, derives the segment, field list, engine types,
 * separator and option string, and installs its date, time, missing-value formats and Locale as
 * process-wide settings. It then fetches rows through a FileCursor and restores the defaults
 * afterwards. calcCursor builds the same kind of cursor, hands it back open, and leaves the global
 * settings alone. The settings persist through versioned writeExternal/readExternal and through
 * the JSON constructor and toJSONString, and deepClone copies them.
 */
package com.renrorex.datamine.ide.config;

import com.quatafen.common.RQException;
import com.quatafen.common.StringUtils;
import com.quatafen.dm.Context;
import com.quatafen.dm.Env;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Table;
import com.quatafen.dm.cursor.ICursor;
import com.renrorex.datamine.ide.IDEUtils;
import com.renrorex.datamine.ide.cursor.FileCursor;
import com.renrorex.datamine.metadata.DMUtils;
import com.renrorex.datamine.metadata.DSConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;

import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件数据源对象
 */
public class DSConfigTxt extends DSConfig {
    private static final long serialVersionUID = 0x00010004;
    private String charset = Env.getDefaultCharsetName(); // 文件编码
    private String separator = "\t"; // 字段分隔符
    private boolean isEscape = true; // 是否转义
    /**
     * When true, getOpt appends "o" to the option string passed to the file cursor.
     */
    private boolean isTransQuota = false; // 数据含引号

    /**
     * When true, getOpt appends "n", plus "v" unless skipErrorRow is also true.
     */
    private boolean checkValid = true; // 数据校验
    private boolean skipErrorRow = false; // 跳过解析错误的行

    /**
     * With useTop set, calcTable fetches at most topNumber rows, further capped by the inherited
     * display limit when that is in use.
     */
    private boolean useTop = false; // 仅取前n行数据
    private int topNumber = 10000; // 读取的行数
    /**
     * With useBlock set, blockIndex and blockCount are passed to FileCursor as the segment
     * sequence and count. Otherwise 1 of 1 is passed, which is also the default here.
     */
    private boolean useBlock = false; // 取第n块数据
    private int blockIndex = 1; // 数据块序号
    private int blockCount = 1; // 数据分块总数

    /**
     * These defaults come from ConfigOptions, and calcTable resets the global formats to these
     * same ConfigOptions values when it finishes.
     */
    private String dateFormat = ConfigOptions.sDateFormat; // 日期格式
    private String timeFormat = ConfigOptions.sTimeFormat; // 时间格式
    private String dateTimeFormat = ConfigOptions.sDateTimeFormat; // 日期时间格式
    private String missingFormat = ConfigOptions.sMissingFormat; // 缺失值格式

    /**
     * Installed as the JVM default Locale only while calcTable runs.
     */
    private Locale locale = Locale.getDefault(); // 地区代码

    /**
     * Indexed like the inherited fieldTypes. getEngineTypes reads formats[i] for every type
     * position, so a non-null array must be at least as long as fieldTypes.
     */
    private String[] formats = null; // 各字段格式

    /**
     * 构造函数
     */
    public DSConfigTxt() {
        super((byte) 0);
    }

    /**
     * 获取分隔符
     *
     * @return String
     */
    public String getSep() {
        return separator;
    }

    /**
     * 设置分隔符
     *
     * @param sep String
     */
    public void setSep(String sep) {
        this.separator = sep;
    }

    /**
     * 判断是否可以进行字符转义
     *
     * @return boolean
     */
    public boolean isEscape() {
        return isEscape;
    }

    /**
     * 设置字符转义
     *
     * @param isEscape boolean
     */
    public void setEscape(boolean isEscape) {
        this.isEscape = isEscape;
    }

    /**
     * 获取分块值
     *
     * @return int
     */
    public int getBlockIndex() {
        return blockIndex;
    }

    /**
     * 设置分块信息
     *
     * @param blockIndex int
     */
    public void setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;
    }

    /**
     * 获取数据块数
     *
     * @return int
     */
    public int getBlockCount() {
        return blockCount;
    }

    /**
     * 设置数据块数
     *
     * @param blockCount int
     */
    public void setBlockCount(int blockCount) {
        this.blockCount = blockCount;
    }

    /**
     * 获取读取文件的行数
     *
     * @return int
     */
    public int getTopNumber() {
        return topNumber;
    }

    /**
     * 设置读取文件行数
     *
     * @param topNumber int
     */
    public void setTopNumber(int topNumber) {
        this.topNumber = topNumber;
    }

    /**
     * 获取文件编码
     *
     * @return String
     */
    public String getCharset() {
        return charset;
    }

    /**
     * 设置文件编码
     *
     * @param charset String
     */
    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * 是否仅取前n行数据
     *
     * @return boolean
     */
    public boolean isUseTop() {
        return useTop;
    }

    /**
     * 设置是否仅取前n行数据
     *
     * @param useTop boolean
     */
    public void setUseTop(boolean useTop) {
        this.useTop = useTop;
    }

    /**
     * 是否能读取数据块
     *
     * @return boolean
     */
    public boolean isUseBlock() {
        return useBlock;
    }

    /**
     * 读取数据块
     *
     * @param useBlock boolean
     */
    public void setUseBlock(boolean useBlock) {
        this.useBlock = useBlock;
    }

    /**
     * 是否跳过错误行
     *
     * @return boolean
     */
    public boolean isSkipErrorRow() {
        return skipErrorRow;
    }

    /**
     * 设置跳过错误行
     *
     * @param skipErrorRow boolean
     */
    public void setSkipErrorRow(boolean skipErrorRow) {
        this.skipErrorRow = skipErrorRow;
    }

    /**
     * 复制DSConfigTxt
     *
     * @return DSConfig
     */
    public DSConfig deepClone() {
        // From the inherited state only the config type, source path and title flag are copied.
        // Every field below is this class's own.
        DSConfigTxt dsc = new DSConfigTxt();
        dsc.setConfigType(super.getConfigType());
        dsc.setSrcFilePath(super.getSrcFilePath());
        dsc.setHasTitle(super.isHasTitle());

        dsc.charset = charset;
        dsc.separator = separator;
        dsc.isEscape = isEscape;
        dsc.blockIndex = blockIndex;
        dsc.blockCount = blockCount;
        dsc.topNumber = topNumber;
        dsc.useTop = useTop;
        dsc.useBlock = useBlock;
        dsc.isTransQuota = isTransQuota;
        dsc.checkValid = checkValid;
        dsc.skipErrorRow = skipErrorRow;
        dsc.dateFormat = dateFormat;
        dsc.timeFormat = timeFormat;
        dsc.dateTimeFormat = dateTimeFormat;
        dsc.missingFormat = missingFormat;
        dsc.locale = locale;
        // The array is cloned so edits to one copy's formats do not show in the other. The strings
        // and the Locale are immutable and can be shared.
        dsc.formats = formats == null ? null : formats.clone();

        return dsc;
    }

    /**
     * 获取日期格式
     *
     * @return String
     */
    public String getDateFormat() {
        return dateFormat;
    }

    /**
     * 设置日期格式
     *
     * @param dateFormat String
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /**
     * 获取时间格式
     *
     * @return String
     */
    public String getTimeFormat() {
        return timeFormat;
    }

    /**
     * 设置时间格式
     *
     * @param timeFormat String
     */
    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    /**
     * 获取日期时间格式
     *
     * @return String
     */
    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    /**
     * 设置日期时间格式
     *
     * @param dateTimeFormat String
     */
    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public String getMissingFormat() {
        return missingFormat;
    }

    public void setMissingFormat(String missingFormat) {
        this.missingFormat = missingFormat;
    }

    private String getOptWithPrefix() {
        String opt = getOpt();
        if (opt.length() > 0) {
            opt = "@" + opt;
        }
        return opt;
    }

    /**
     * 获取选项
     *
     * @return String
     */
    public String getOpt() {
        // Letters are appended in a fixed order. For example, with a title, escaping on, validity
        // checks on, error rows not skipped, a ".txt" path and isTransQuota off, the result is
        // "tqnv". The same settings on a ".csv" path with skipErrorRow true give "tqnc".
        String opt = "";

        if (hasTitle) {
            opt += "t";
        }
        if (isEscape) {
            opt += "q";
        }
        if (checkValid) {
            opt += "n";
            if (!skipErrorRow) {
                opt += "v";
            }
        }
        // isCSV calls toLowerCase on the source path, so building the options requires a source
        // path to be set.
        if (isCSV()) {
            opt += "c";
        }
        if (isTransQuota) {
            opt += "o";
        }
        return opt;
    }

    /**
     * 取各字段的格式
     *  @return String[]
     */
    public String[] getFormats() {
        return formats;
    }

    /**
     * 设置各字段的格式
     *
     * @param formats String[]
     */
    public void setFormats(String[] formats) {
        this.formats = formats;
    }

    /**
     * 取是否检查数据合法性
     *
     * @return boolean
     */
    public boolean isCheckValid() {
        return checkValid;
    }

    /**
     * 设置是否检查数据合法性
     *
     * @param checkValid boolean
     */
    public void setCheckValid(boolean checkValid) {
        this.checkValid = checkValid;
    }

    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * 取是否转换逗号为中文逗号
     *
     * @return boolean
     */
    public boolean isTransQuota() {
        return isTransQuota;
    }

    /**
     * 设置是否转换逗号为中文逗号
     *
     * @param isTransQuota boolean
     */
    public void setTransQuota(boolean isTransQuota) {
        this.isTransQuota = isTransQuota;
    }

    // 将字段类型转换为引擎类型，日期类型按格式区分日期、时间、日期时间
    private byte toEngineType(byte type, String format) {
        // Maps the stored field type to the cursor's type code: 12 becomes 1, 21 becomes 11, 13 is
        // decided from the format string, and anything else becomes 0.
        switch (type) {
            case 12:
                return 1;

            case 13:
                // With no format for the field, type 13 falls back to 0.
                if (format == null) {
                    return 0;
                }
                boolean hasDate = false;
                boolean hasTime = false;
                // Uppercase "M" counts as a date letter and lowercase "m" as a time letter, while
                // y, h, k and s match in either case. Examples: "yyyy-MM-dd HH:mm:ss" gives 10,
                // "HH:mm" gives 9, "yyyy/MM/dd" gives 8, and "" gives 0. Literal text inside the
                // pattern is scanned too.
                if (format.toLowerCase().indexOf("y") > -1 || format.indexOf("M") > -1 || format.indexOf("d") > -1) {
                    hasDate = true;
                }
                if (format.toLowerCase().indexOf("h") > -1 || format.toLowerCase().indexOf("k") > -1
                        || format.indexOf("m") > -1 || format.toLowerCase().indexOf("s") > -1) {
                    hasTime = true;
                }
                if (hasDate && hasTime) {
                    return 10;
                } else if (hasTime) {
                    return 9;
                } else if (hasDate) {
                    return 8;
                }
                return 0;

            case 21:
                return 11;
            default:
                return 0;
        }
    }

    /**
     * 获取字段引擎类型的数组
     *
     * @return byte[]
     */
    private byte[] getEngineTypes() {
        // fieldTypes is inherited. When it is null or empty, the cursor receives null instead of a
        // type array.
        byte[] types = this.fieldTypes;
        if (types == null || types.length == 0) {
            return null;
        }

        byte[] etypes = new byte[types.length];
        for (int i = 0; i < types.length; i++) {
            etypes[i] = toEngineType(types[i], formats == null ? null : formats[i]);
        }
        return etypes;
    }

    /**
     * 判断是否为逗号分隔文件
     *
     * @return boolean
     */
    public boolean isCSV() {
        // The match ignores case and does not look for a dot, so both "a.CSV" and a path merely
        // ending in "csv" count as CSV.
        String filePath = getSrcFilePath();
        return filePath.toLowerCase().endsWith("csv");
    }

    /**
     * 根据配置参数计算数据结果
     *
     * @return Table
     */
    public synchronized Table calcTable() {
        // -1 means fetch every row. Example: useTop with topNumber 10000 and useDisp with
        // dispNumber 100 gives 100; with neither flag set, the value stays -1.
        int fetchCount = -1;
        if (useTop) {
            if (useDisp) {
                fetchCount = Math.min(dispNumber, topNumber);
            } else {
                fetchCount = topNumber;
            }
        } else {
            if (useDisp) {
                fetchCount = dispNumber;
            }
        }

        FileObject fo = createFileObject();

        int segSeq = 1;
        int segCount = 1;
        if (useBlock) {
            segSeq = blockIndex;
            segCount = blockCount;
        }

        // Normalizes an empty inherited fieldNames array to null. This changes the field itself,
        // not just a local value.
        if (fieldNames == null || fieldNames.length == 0) {
            fieldNames = null;
        }

        String[] fields = null;
        // Field names go to the cursor only when the file has a title row. Without one, the names
        // are applied after the fetch by renaming the columns.
        if (fieldNames != null && fieldNames.length > 0 && hasTitle) {
            fields = fieldNames;
        }

        String colSep = null;
        // colSep stays null for CSV files and for a tab separator, and any other separator is
        // passed explicitly. calcCursor below skips the CSV check.
        if (!isCSV() && !"\t".equals(separator)) {
            colSep = separator;
        }

        Table data = null;

        try {
            // Env, DMUtils and Locale.setDefault change process-wide state. The synchronized
            // keyword only serializes calcTable calls on this one instance, so other readers in
            // the JVM see these values while the fetch runs.
            Env.setDateFormat(dateFormat);
            Env.setTimeFormat(timeFormat);
            Env.setDateTimeFormat(dateTimeFormat);
            DMUtils.setMissingFormat(missingFormat);

            Locale.setDefault(locale);

            FileCursor cursor = new FileCursor(fo, segSeq, segCount, fields, getEngineTypes(), colSep, getOptWithPrefix(), new Context());
            // The cursor is closed in the finally block even if fetch throws.
            try {
                cursor.setFormats(formats);

                if (fetchCount > -1) {
                    data = (Table) cursor.fetch(fetchCount);
                } else {
                    data = (Table) cursor.fetch();
                }
            } finally {
                cursor.close();
            }

            // 解决可无标题
            if (!hasTitle) {
                // Without a title the engine names columns "#1", "#2", and so on. For three
                // configured names, "#1".."#3" are renamed to them in order.
                if (fieldNames != null && fieldNames.length > 0) {
                    // 无标题，则使用#1、#2...为字段名称
                    String[] srcFields = new String[fieldNames.length];
                    for (int i = 0; i < fieldNames.length; i++) {
                        srcFields[i] = "#" + (i + 1);
                    }
                    data.rename(srcFields, fieldNames);
                }
            }
        } finally {
            // Restores the fixed defaults from ConfigOptions and IDEUtils, not the values that
            // were in effect before the call.
            Env.setDateFormat(ConfigOptions.sDateFormat);
            Env.setTimeFormat(ConfigOptions.sTimeFormat);
            Env.setDateTimeFormat(ConfigOptions.sDateTimeFormat);
            DMUtils.setMissingFormat(ConfigOptions.sMissingFormat);
            Locale.setDefault(IDEUtils.defaultLocale);
        }

        return data;
    }

    private FileObject createFileObject() {
        // The source path is read from this config each time getInputStream is called, not when
        // the FileObject is created. The BOMInputStream constructor used here detects and drops a
        // UTF-8 byte-order mark.
        FileObject fo = new FileObject(getSrcFilePath(), getCharset(), getOpt(), new Context()) {
            // 去除BOM头后读取源文件
            public InputStream getInputStream() {
                String fileName = getSrcFilePath();
                try {
                    InputStream is = new FileInputStream(fileName);
                    BOMInputStream bis = new BOMInputStream(is);
                    return bis;
                } catch (Exception e) {
                    throw new RQException(e.getMessage(), e);
                }
            }
        };
        return fo;
    }

    /**
     * 计算文件数据源游标
     *
     * @return ICursor
     */
    public ICursor calcCursor() {
        // Unlike calcTable, this fetches nothing and does not install the date, time,
        // missing-value or Locale settings. The caller receives an open cursor and must close it.
        FileObject fo = createFileObject();

        int segSeq = 1;
        int segCount = 1;
        if (useBlock) {
            segSeq = blockIndex;
            segCount = blockCount;
        }

        if (fieldNames == null || fieldNames.length == 0) {
            fieldNames = null;
        }

        String[] fields = null;
        if (fieldNames != null && fieldNames.length > 0 && hasTitle) {
            fields = fieldNames;
        }

        String colSep = null;
        // Only a tab separator is left as null here, so a CSV file whose separator is "," passes
        // "," explicitly.
        if (!"\t".equals(separator)) {
            colSep = separator;
        }

        FileCursor cursor = new FileCursor(fo, segSeq, segCount, fields, getEngineTypes(), colSep, getOptWithPrefix(), new Context());
        if (formats != null) {
            cursor.setFormats(formats);
        }

        return cursor;
    }

    /**
     * Externalizable接口的写入方法
     *
     * @param out ObjectOutput
     * @throws IOException IOException
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // The write order must match readExternal field for field. The version byte follows the
        // superclass data, and new fields go at the end with a higher version number.
        super.writeExternal(out);
        // 版本号
        out.writeByte(6);
        out.writeObject(charset);
        out.writeObject(separator);
        out.writeBoolean(isEscape);
        out.writeInt(blockIndex);
        out.writeInt(blockCount);
        out.writeInt(topNumber);
        out.writeBoolean(useTop);
        out.writeBoolean(useBlock);
        out.writeObject(dateFormat);
        out.writeObject(timeFormat);
        out.writeObject(dateTimeFormat);
        out.writeObject(formats);
        out.writeBoolean(checkValid);
        out.writeObject(locale);
        out.writeBoolean(skipErrorRow);
        out.writeBoolean(isTransQuota);
        out.writeObject(missingFormat);
    }

    /**
     * Externalizable接口的读入方法
     *
     * @param in ObjectInput
     * @throws IOException            IOException
     * @throws ClassNotFoundException ClassNotFoundException
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);
        // Fields a stream's version lacks keep their initializer defaults. Examples: version 1
        // stops after dateTimeFormat; version 3 adds formats, checkValid and locale; version 6
        // carries everything written above.
        int ver = in.readByte();

        charset = (String) in.readObject();
        separator = (String) in.readObject();
        isEscape = in.readBoolean();
        blockIndex = in.readInt();
        blockCount = in.readInt();
        topNumber = in.readInt();
        useTop = in.readBoolean();
        useBlock = in.readBoolean();
        dateFormat = (String) in.readObject();
        timeFormat = (String) in.readObject();
        dateTimeFormat = (String) in.readObject();
        if (ver > 1) {
            // Version 2 streams hold one extra object between dateTimeFormat and formats. It must
            // be consumed to keep the stream aligned.
            if (ver < 3) {
                // 旧版本多存的对象，读出后丢弃
                in.readObject();
            }
            formats = (String[]) in.readObject();
            checkValid = in.readBoolean();
        }
        if (ver > 2) {
            locale = (Locale) in.readObject();
        }
        if (ver > 3) {
            skipErrorRow = in.readBoolean();
        }
        if (ver > 4) {
            isTransQuota = in.readBoolean();
        }
        if (ver > 5) {
            missingFormat = (String) in.readObject();
        }
    }

    
    /**
     * 构造函数
     * @param jo JSONObject
     */
    public DSConfigTxt(JSONObject jo) {
        // With a null object, every field keeps its initializer default.
        if (jo == null) return;
        super.setJSONObject(jo);
        charset = getString(jo, "charset");
        separator = getString(jo, "separator");
        isEscape = getBoolean(jo, "isEscape");
        isTransQuota = getBoolean(jo, "isTransQuota");
        checkValid = getBoolean(jo, "checkValid");
        skipErrorRow = getBoolean(jo, "skipErrorRow");
        useTop = getBoolean(jo, "useTop");
        topNumber = getInt(jo, "topNumber");
        useBlock = getBoolean(jo, "useBlock");
        blockIndex = getInt(jo, "blockIndex");
        blockCount = getInt(jo, "blockCount");
        dateFormat = getString(jo, "dateFormat");
        timeFormat = getString(jo, "timeFormat");
        dateTimeFormat = getString(jo, "dateTimeFormat");
        missingFormat = getString(jo, "missingFormat");
        
        // The Locale is rebuilt only when a valid language string is present. Otherwise it stays
        // the default captured when the object was created.
        String language = getString(jo, "language");
        if(StringUtils.isValidString(language)) {
            String country = getString(jo, "country");
            String variant = getString(jo, "variant");
            locale = new Locale(language, country, variant);
        }
        
        formats = getStringArray(jo, "formats");
    }
    
    @Override
    public String toJSONString() throws JSONException {
        JSONObject jo = new JSONObject();
        super.putJSONObject(jo);
        jo.put("charset", charset);
        jo.put("separator", separator);
        jo.put("isEscape", isEscape);
        jo.put("isTransQuota", isTransQuota);
        jo.put("checkValid", checkValid);
        jo.put("skipErrorRow", skipErrorRow);
        jo.put("useTop", useTop);
        jo.put("topNumber", topNumber);
        jo.put("useBlock", useBlock);
        jo.put("blockIndex", blockIndex);
        jo.put("blockCount", blockCount);
        jo.put("dateFormat", dateFormat);
        jo.put("timeFormat", timeFormat);
        jo.put("dateTimeFormat", dateTimeFormat);
        jo.put("missingFormat", missingFormat);
        
        if(locale!=null) {
            jo.put("language", locale.getLanguage());
            jo.put("country", locale.getCountry());
            jo.put("variant", locale.getVariant());
        }
        
        setStringArray(jo, "formats", formats);
        return jo.toString();
    }
}
