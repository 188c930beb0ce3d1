// Stand-in for the engine's com.quatafen.util.DatabaseUtil: only the members this project calls.
package com.quatafen.util;

import java.io.UnsupportedEncodingException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import com.quatafen.common.RQException;

/** JDBC value reading. */
public class DatabaseUtil {
	private static final int ORACLE = 1; // DBTypes code

	/**
	 * The value of column col (1-based) of the current row of rs. sqlType is the column's
	 * java.sql.Types code, or 0 to take the driver's object; an Oracle (dbType 1) DATE keeps its
	 * time of day. CLOBs become Strings, BLOBs byte arrays. With tranContent and charsetDiff a
	 * String is converted: its dbCharset bytes are decoded as toCharset. opt is not used.
	 */
	public static Object tranData(int sqlType, int dbType, ResultSet rs, int col, boolean tranContent,
			String dbCharset, String toCharset, boolean charsetDiff, Object opt) {
		try {
			Object v;
			switch (sqlType) {
			case Types.DATE:
				v = dbType == ORACLE ? rs.getTimestamp(col) : rs.getDate(col);
				break;
			case Types.TIME:
				v = rs.getTime(col);
				break;
			case Types.TIMESTAMP:
				v = rs.getTimestamp(col);
				break;
			default:
				v = rs.getObject(col);
			}
			if (v instanceof Clob) {
				Clob clob = (Clob) v;
				v = clob.getSubString(1, (int) clob.length());
			} else if (v instanceof Blob) {
				Blob blob = (Blob) v;
				v = blob.getBytes(1, (int) blob.length());
			}
			if (tranContent && charsetDiff && v instanceof String) {
				v = new String(((String) v).getBytes(dbCharset), toCharset);
			}
			return v;
		} catch (SQLException e) {
			throw new RQException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new RQException(e.getMessage(), e);
		}
	}
}
