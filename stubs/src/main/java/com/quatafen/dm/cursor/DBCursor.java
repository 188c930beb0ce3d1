// Stand-in for the engine's com.quatafen.dm.cursor.DBCursor: only the members this project calls.
package com.quatafen.dm.cursor;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import com.quatafen.common.DBInfo;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.DBObject;
import com.quatafen.dm.DataStruct;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.DatabaseUtil;

/**
 * A cursor over the result of a query run on the connection of a DBObject's session. The query
 * runs in the constructor; params are bound to its '?' placeholders in order, with the
 * java.sql.Types codes of types when given. Fields are the column labels; values are read through
 * DatabaseUtil.tranData with the session's charset settings. The statement is closed when the
 * result is exhausted or by close(); the connection stays open.
 */
public class DBCursor extends ICursor {
	private final int dbType;
	private final String dbCharset;
	private final String clientCharset;
	private final boolean tranContent;
	private final boolean charsetDiff;
	private PreparedStatement stmt;
	private ResultSet rs;
	private int[] colTypes;

	public DBCursor(String sql, Object[] params, int[] types, DBObject db, String opt, Context ctx) {
		DBInfo info = db.getDbSession().getInfo();
		dbType = info == null ? 0 : info.getDBType();
		dbCharset = info == null ? null : info.getDBCharset();
		clientCharset = info == null ? null : info.getClientCharset();
		charsetDiff = dbCharset != null && clientCharset != null && !dbCharset.equals(clientCharset);
		tranContent = charsetDiff && info.getNeedTranContent();
		Connection con = db.getDbSession().getSession();
		try {
			if (charsetDiff && info.getNeedTranSentence()) sql = new String(sql.getBytes(clientCharset), dbCharset);
			stmt = con.prepareStatement(sql);
			for (int i = 0; params != null && i < params.length; i++) {
				if (types != null && i < types.length) {
					stmt.setObject(i + 1, params[i], types[i]);
				} else {
					stmt.setObject(i + 1, params[i]);
				}
			}
			rs = stmt.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			String[] names = new String[md.getColumnCount()];
			colTypes = new int[names.length];
			for (int c = 0; c < names.length; c++) {
				names[c] = md.getColumnLabel(c + 1);
				colTypes[c] = md.getColumnType(c + 1);
			}
			dataStruct = new DataStruct(names);
		} catch (SQLException e) {
			close();
			throw new RQException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new RQException(e.getMessage(), e);
		}
	}

	protected Sequence get(int n) {
		if (rs == null) return null;
		Table result = new Table(dataStruct);
		try {
			for (; n > 0; n--) {
				if (!rs.next()) {
					close();
					break;
				}
				BaseRecord r = result.newLast();
				for (int c = 0; c < colTypes.length; c++) {
					r.set(c, DatabaseUtil.tranData(colTypes[c], dbType, rs, c + 1, tranContent, dbCharset,
							clientCharset, charsetDiff, null));
				}
			}
		} catch (SQLException e) {
			close();
			throw new RQException(e.getMessage(), e);
		}
		return result;
	}

	protected long skipOver(long n) {
		if (rs == null) return 0;
		long k = 0;
		try {
			while (k < n && rs.next()) {
				k++;
			}
		} catch (SQLException e) {
			close();
			throw new RQException(e.getMessage(), e);
		}
		if (k < n) close();
		return k;
	}

	public void close() {
		try {
			if (rs != null) rs.close();
			if (stmt != null) stmt.close();
		} catch (SQLException e) {
			throw new RQException(e.getMessage(), e);
		} finally {
			rs = null;
			stmt = null;
		}
	}
}
