// Stand-in for the engine's com.quatafen.expression.TableFunction: only the members this project calls.
package com.quatafen.expression;

import com.quatafen.dm.Table;

/** A member function whose left operand is a Table, available as srcTable during calculate. */
public class TableFunction extends MemberFunction {
	public Table srcTable;

	/** A left value that is not a Table leaves srcTable null. */
	public void setDotLeftObject(Object obj) {
		srcTable = obj instanceof Table ? (Table) obj : null;
	}

	public void releaseDotLeftObject() {
		srcTable = null;
	}

	public boolean isLeftTypeMatch(Object obj) {
		return obj instanceof Table;
	}
}
