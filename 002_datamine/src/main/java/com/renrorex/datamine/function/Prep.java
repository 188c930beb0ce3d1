package com.renrorex.datamine.function;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;
import com.quatafen.dm.Table;
import com.quatafen.expression.IParam;
import com.renrorex.datamine.DMCTable;
import com.renrorex.datamine.resources.EngineMessage;
import com.renrorex.datamine.server.ServerVariables;
import com.renrorex.datamine.utils.DefMessageHandler;

import java.io.File;
import java.util.ArrayList;

/**
 * The preparation of a whole table for model building (Prepare3.prepare).
 */
public class Prep extends MixFunction {
	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof Table || obj instanceof DMCTable;
	}

	/**
	 * D.prpe(id:20, x:11, c:3, ..., t:1): the data D, a table or a column file, prepared as
	 * Prepare3.prepare prepares it without the missing-value imputation. The items name the
	 * columns to prepare, each with its type (1 binary, 2 unary, 3 categorical, 11 numerical, 12
	 * count, 13 date time, 20 ID): the first is the ID column, the last the target. Returns the
	 * prepared data as a table of the columns that preparation keeps, in its order. Options: @t
	 * converts the skew of a numerical target, @a prepares in the advanced mode. The progress goes
	 * to the log; the work files go to the server's temporary directory (the system's without
	 * one) and are deleted.
	 */
	public Object calculate(Context ctx) {
		if (!isLeftTypeMatch(srcObj)) {
			throw paramTypeError("prpe");
		}
		IParam[] items = getItems(param);
		if (items.length < 2) {
			throw missingParam("prpe");
		}
		ArrayList<String> cns = new ArrayList<String>(items.length);
		byte[] types = new byte[items.length];
		for (int i = 0; i < items.length; i++) {
			IParam item = items[i];
			if (item == null || item.getType() != ':' || item.getSubSize() != 2 || item.getSub(0) == null) {
				throw invalidParam("prpe");
			}
			Object type = calcItem(item.getSub(1), ctx);
			if (!(type instanceof Number)) {
				throw paramTypeError("prpe");
			}
			cns.add(item.getSub(0).getLeafExpression().getIdentifierName());
			types[i] = ((Number) type).byteValue();
		}

		String tmp = ServerVariables.tempPath != null ? ServerVariables.tempPath : System.getProperty("java.io.tmpdir");
		File dir = new File(tmp);
		File srcFile = null;
		DMCTable D = null;
		DMCTable res = null;
		try {
			if (srcObj instanceof DMCTable) {
				D = (DMCTable) srcObj;
			} else {
				Table T = (Table) srcObj;
				srcFile = File.createTempFile("prpe", ".mtx", dir);
				D = new DMCTable(srcFile.getAbsolutePath());
				for (String cn : cns) {
					if (T.dataStruct().getFieldIndex(cn) < 0) {
						throw new RQException(EngineMessage.get().getMessage("prep.nonCol", cn));
					}
					D.addCol(cn, T.fieldValues(cn));
				}
				D.saveFileInfo();
			}
			PrepInfo pi = Prepare3.prepare(D, "prpe", cns, types, ctx, "", null, 0, false, false, dir.getAbsolutePath(),
					new File(dir, "impute").getAbsolutePath(), null, null, 0, 0, new DefMessageHandler(), false, 1,
					hasOption('a'), hasOption('t'));
			PrepRecord P = pi.getPrepInfo();
			res = P.getResTable();
			ArrayList<String> keep = P.getPreparedCols();
			if (keep == null) {
				return new Table(new String[0]);
			}
			return res.fetch(keep.toArray(new String[keep.size()]), 1, res.length());
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RQException("prpe: " + e.getMessage(), e);
		} finally {
			close(res);
			if (srcFile != null) {
				close(D);
				srcFile.delete();
			}
		}
	}

	/**
	 * Closes a work table and deletes its file.
	 */
	private static void close(DMCTable tab) {
		if (tab == null) {
			return;
		}
		try {
			tab.close();
		} catch (Exception e) {
		}
		new File(tab.getBlockFile().pathName).delete();
	}
}
