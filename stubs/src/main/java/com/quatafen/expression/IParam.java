// Stand-in for the engine's com.quatafen.expression.IParam: only the members this project calls.
package com.quatafen.expression;

import java.util.ArrayList;
import java.util.List;

import com.quatafen.common.RQException;
import com.quatafen.dm.Context;

/**
 * The parsed arguments of a call. Separators nest ';' (outermost), then ',', then ':'. A node has
 * the separator as its type and one sub per item (0-based; an empty item is a null sub); a single
 * item without its separator is not wrapped, so "f(x)" gives a leaf and "f(x;y)" a ';' node with
 * two leaves. A leaf holds one expression and has type 0 and no subs.
 */
public class IParam {
	private final char type;
	private final Expression leaf;
	private final ArrayList<IParam> subs;

	IParam(Expression leaf) {
		this.type = 0;
		this.leaf = leaf;
		this.subs = null;
	}

	IParam(char type) {
		this.type = type;
		this.leaf = null;
		this.subs = new ArrayList<IParam>();
	}

	void add(IParam sub) {
		subs.add(sub);
	}

	public boolean isLeaf() {
		return leaf != null;
	}

	public int getSubSize() {
		return subs == null ? 0 : subs.size();
	}

	public IParam getSub(int i) {
		return subs.get(i);
	}

	public Expression getLeafExpression() {
		if (leaf == null) throw new RQException("Parameter separated by '" + type + "' is not a single expression");
		return leaf;
	}

	/** The separator of this node: ';', ',' or ':'; 0 for a leaf. */
	public char getType() {
		return type;
	}

	void getUsedFields(Context ctx, List<String> fields) {
		if (leaf != null) {
			leaf.getUsedFields(ctx, fields);
			return;
		}
		for (IParam p : subs) {
			if (p != null) p.getUsedFields(ctx, fields);
		}
	}
}
