// Stand-in for the engine's com.quatafen.expression.Expression: only the members this project calls.
package com.quatafen.expression;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import com.quatafen.common.Escape;
import com.quatafen.common.RQException;
import com.quatafen.dm.BaseRecord;
import com.quatafen.dm.Context;
import com.quatafen.dm.FileObject;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.Table;
import com.quatafen.util.Variant;

/**
 * A parsed expression of a small subset of the engine language:
 * <ul>
 * <li>literals: numbers, "strings" (escaped as Escape does), null, true, false;</li>
 * <li>field names, bare or 'quoted', #n (n-th field, 1-based), ~ (current member), # (its
 * position); a bare name that is not a field of a current record is a Context parameter;</li>
 * <li>operators, loosest first: || ; && ; == != ; &lt; &gt; &lt;= &gt;= ; + - ; * / % ; unary ! - +;
 * parentheses;</li>
 * <li>calls f(...) and x.f(...) with @options and the ; , : parameter separators: the functions
 * registered in FunctionLib, indexing a sequence parameter P(i), and the built-ins float, to,
 * rand, file and members avg, sort, new, xlsimport.</li>
 * </ul>
 * Anything else raises an RQException naming what is not supported.
 * <p>
 * Current member binding: a per-thread stack of frames (position, member). calcEach and
 * calculate(Context, Object) push a frame while they evaluate; ~ and # read the innermost frame,
 * #n the innermost frame whose member is a record, and a field name is looked up in the records
 * of all frames from the innermost outwards.
 */
public class Expression {
	private static final ThreadLocal<ArrayList<Frame>> FRAMES = new ThreadLocal<ArrayList<Frame>>() {
		protected ArrayList<Frame> initialValue() {
			return new ArrayList<Frame>();
		}
	};

	private final String text;
	final Node root;

	public Expression(String text) {
		this.text = text;
		this.root = parseWithEnv(text);
	}

	/** An optional "{env}" prefix is evaluated before the main expression, as compute columns write it. */
	private static Node parseWithEnv(String text) {
		int end = text == null ? -1 : text.indexOf('}');
		if (end < 0 || !text.trim().startsWith("{")) return new Parser(text).parseAll();
		final Node env = new Parser(text.substring(text.indexOf('{') + 1, end)).parseAll();
		final Node main = new Parser(text.substring(end + 1)).parseAll();
		return new Node() {
			Object eval(Context ctx) {
				env.eval(ctx);
				return main.eval(ctx);
			}

			void fields(Context ctx, List<String> out) {
				env.fields(ctx, out);
				ArrayList<String> used = new ArrayList<String>();
				main.fields(ctx, used);
				for (String f : used) {
					// a name the env part assigns is a parameter, not a field
					if (!(env instanceof Assign && ((Assign) env).name.equals(f)) && !out.contains(f)) out.add(f);
				}
			}
		};
	}

	/** The cell set argument is not used. */
	public Expression(Object cellSet, Context ctx, String text) {
		this(text);
	}

	Expression(String text, Node root) {
		this.text = text;
		this.root = root;
	}

	public Object calculate(Context ctx) {
		return root.eval(ctx);
	}

	/** Evaluates with current as the current member (~); its fields can be named. */
	public Object calculate(Context ctx, Object current) {
		ArrayList<Frame> frames = FRAMES.get();
		frames.add(new Frame(0, current));
		try {
			return root.eval(ctx);
		} finally {
			frames.remove(frames.size() - 1);
		}
	}

	/** Evaluates once for each member of seq, as the current member at its position. */
	public Object[] calcEach(Sequence seq, Context ctx) {
		int n = seq.length();
		Object[] result = new Object[n];
		ArrayList<Frame> frames = FRAMES.get();
		Frame f = new Frame(0, null);
		frames.add(f);
		try {
			for (int i = 1; i <= n; i++) {
				f.pos = i;
				f.cur = seq.get(i);
				result[i - 1] = root.eval(ctx);
			}
		} finally {
			frames.remove(frames.size() - 1);
		}
		return result;
	}

	/** The name when the expression is a bare or quoted name, otherwise its text. */
	public String getIdentifierName() {
		return root instanceof Name ? ((Name) root).name : text.trim();
	}

	/**
	 * Adds to fields (once each, in order of appearance) the names the expression reads as fields:
	 * quoted names, and bare names that are not parameters set in ctx.
	 */
	public void getUsedFields(Context ctx, List<String> fields) {
		root.fields(ctx, fields);
	}

	public String toString() {
		return text;
	}

	// ---------------------------------------------------------------- evaluation

	private static final class Frame {
		int pos;
		Object cur;

		Frame(int pos, Object cur) {
			this.pos = pos;
			this.cur = cur;
		}
	}

	private static Frame topFrame(String what) {
		ArrayList<Frame> frames = FRAMES.get();
		if (frames.isEmpty()) throw new RQException(what + " is used outside a sequence");
		return frames.get(frames.size() - 1);
	}

	static boolean isTrue(Object o) {
		return o != null && !Boolean.FALSE.equals(o);
	}

	private static RQException unsupported(String what) {
		return new RQException("Expression: " + what + " is not supported");
	}

	abstract static class Node {
		abstract Object eval(Context ctx);

		void fields(Context ctx, List<String> out) {
		}
	}

	/** name=exp: sets the Context parameter name. */
	private static final class Assign extends Node {
		final String name;
		final Node value;

		Assign(String name, Node value) {
			this.name = name;
			this.value = value;
		}

		Object eval(Context ctx) {
			Object v = value.eval(ctx);
			ctx.setParamValue(name, v);
			return v;
		}

		void fields(Context ctx, List<String> out) {
			value.fields(ctx, out);
		}
	}

	private static final class Const extends Node {
		final Object value;

		Const(Object value) {
			this.value = value;
		}

		Object eval(Context ctx) {
			return value;
		}
	}

	/** A field name, or for a bare name also a Context parameter. */
	private static final class Name extends Node {
		final String name;
		final boolean quoted;

		Name(String name, boolean quoted) {
			this.name = name;
			this.quoted = quoted;
		}

		Object eval(Context ctx) {
			ArrayList<Frame> frames = FRAMES.get();
			for (int i = frames.size() - 1; i >= 0; i--) {
				Object cur = frames.get(i).cur;
				if (cur instanceof BaseRecord) {
					int f = ((BaseRecord) cur).getFieldIndex(name);
					if (f >= 0) return ((BaseRecord) cur).getFieldValue(f);
				}
			}
			Object v = quoted || ctx == null ? null : ctx.getParamValue(name);
			if (v == null) throw new RQException("Expression: unknown field or parameter: " + name);
			return v;
		}

		void fields(Context ctx, List<String> out) {
			if (!quoted && ctx != null && ctx.getParamValue(name) != null) return;
			if (!out.contains(name)) out.add(name);
		}
	}

	/** #n, ~ (kind '~') or # (kind '#'). */
	private static final class Current extends Node {
		final char kind;
		final int field;

		Current(char kind, int field) {
			this.kind = kind;
			this.field = field;
		}

		Object eval(Context ctx) {
			if (kind == '~') return topFrame("~").cur;
			if (kind == '#') return topFrame("#").pos;
			ArrayList<Frame> frames = FRAMES.get();
			for (int i = frames.size() - 1; i >= 0; i--) {
				Object cur = frames.get(i).cur;
				if (cur instanceof BaseRecord) return ((BaseRecord) cur).getFieldValue(field - 1);
			}
			throw new RQException("#" + field + " is used without a current record");
		}
	}

	private static final class Unary extends Node {
		final char op;
		final Node a;

		Unary(char op, Node a) {
			this.op = op;
			this.a = a;
		}

		Object eval(Context ctx) {
			Object v = a.eval(ctx);
			if (op == '!') return !isTrue(v);
			if (v == null || op == '+') return v;
			if (v instanceof Integer) return -(Integer) v;
			if (v instanceof Long) return -(Long) v;
			if (v instanceof BigDecimal) return ((BigDecimal) v).negate();
			if (v instanceof BigInteger) return ((BigInteger) v).negate();
			if (v instanceof Number) return -((Number) v).doubleValue();
			throw unsupported("'-' on " + v.getClass().getSimpleName());
		}

		void fields(Context ctx, List<String> out) {
			a.fields(ctx, out);
		}
	}

	private static final class Binary extends Node {
		final String op;
		final Node a, b;

		Binary(String op, Node a, Node b) {
			this.op = op;
			this.a = a;
			this.b = b;
		}

		Object eval(Context ctx) {
			if (op.equals("&&")) return isTrue(a.eval(ctx)) && isTrue(b.eval(ctx));
			if (op.equals("||")) return isTrue(a.eval(ctx)) || isTrue(b.eval(ctx));
			Object x = a.eval(ctx), y = b.eval(ctx);
			if (op.equals("==")) return Variant.isEquals(x, y);
			if (op.equals("!=")) return !Variant.isEquals(x, y);
			if (op.equals("<")) return Variant.compare(x, y) < 0;
			if (op.equals(">")) return Variant.compare(x, y) > 0;
			if (op.equals("<=")) return Variant.compare(x, y) <= 0;
			if (op.equals(">=")) return Variant.compare(x, y) >= 0;
			return arithmetic(op.charAt(0), x, y);
		}

		void fields(Context ctx, List<String> out) {
			a.fields(ctx, out);
			b.fields(ctx, out);
		}
	}

	private static boolean isIntegral(Object n) {
		return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
	}

	private static BigDecimal toBig(Number n) {
		if (n instanceof BigDecimal) return (BigDecimal) n;
		if (n instanceof BigInteger) return new BigDecimal((BigInteger) n);
		if (isIntegral(n)) return BigDecimal.valueOf(n.longValue());
		return new BigDecimal(n.doubleValue());
	}

	/**
	 * + - * / % on numbers; null when either side is null. Whole numbers stay whole (Integer, or
	 * Long when either is a Long or an int result overflows) except for '/', which gives a Double;
	 * BigDecimal when either is one; otherwise Double. '+' with a String concatenates.
	 */
	private static Object arithmetic(char op, Object x, Object y) {
		if (x == null || y == null) return null;
		if (op == '+' && (x instanceof String || y instanceof String)) return Variant.toString(x) + Variant.toString(y);
		if (!(x instanceof Number) || !(y instanceof Number)) {
			throw unsupported("'" + op + "' on " + x.getClass().getSimpleName() + " and " + y.getClass().getSimpleName());
		}
		if (op == '-') return Variant.subtract(x, y);
		Number a = (Number) x, b = (Number) y;
		if (isIntegral(a) && isIntegral(b) && op != '/') {
			long l = a.longValue(), r = b.longValue();
			long v = op == '+' ? l + r : op == '*' ? l * r : l % r;
			if (!(a instanceof Long) && !(b instanceof Long) && v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
				return (int) v;
			}
			return v;
		}
		if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof BigInteger || b instanceof BigInteger) {
			BigDecimal l = toBig(a), r = toBig(b);
			switch (op) {
			case '+': return l.add(r);
			case '*': return l.multiply(r);
			case '/': return l.divide(r, MathContext.DECIMAL128);
			default: return l.remainder(r);
			}
		}
		double l = a.doubleValue(), r = b.doubleValue();
		switch (op) {
		case '+': return l + r;
		case '*': return l * r;
		case '/': return l / r;
		default: return l % r;
		}
	}

	private static int toInt(Object o, String what) {
		if (!(o instanceof Number)) throw new RQException(what + ": an integer is expected");
		return ((Number) o).intValue();
	}

	private static Random random(Context ctx) {
		return ctx != null ? ctx.getRandom() : new Random();
	}

	/** name(param) or left.name(param), with options opt (null when none). */
	private static final class Call extends Node {
		final Node left;
		final String name, opt;
		final IParam param;

		Call(Node left, String name, String opt, IParam param) {
			this.left = left;
			this.name = name;
			this.opt = opt;
			this.param = param;
		}

		void fields(Context ctx, List<String> out) {
			if (left != null) left.fields(ctx, out);
			if (param != null) param.getUsedFields(ctx, out);
		}

		Object eval(Context ctx) {
			return left == null ? callFunction(ctx) : callMember(left.eval(ctx), ctx);
		}

		private Object leafValue(Context ctx) {
			if (param == null || !param.isLeaf()) throw new RQException(name + ": one parameter is expected");
			return param.getLeafExpression().calculate(ctx);
		}

		private Object callFunction(Context ctx) {
			Function fn = FunctionLib.newFunction(name);
			if (fn != null) {
				fn.param = param;
				fn.option = opt;
				return fn.calculate(ctx);
			}
			Object p = ctx == null ? null : ctx.getParamValue(name);
			if (p instanceof Sequence) return ((Sequence) p).get(toInt(leafValue(ctx), name));
			if (name.equals("float")) {
				Object v = leafValue(ctx);
				if (v == null || v instanceof Double) return v;
				if (v instanceof Number) return ((Number) v).doubleValue();
				Number n = v instanceof String ? Variant.parseNumber((String) v) : null;
				if (n == null) throw new RQException("float: cannot convert " + Variant.toString(v));
				return n.doubleValue();
			}
			if (name.equals("to")) {
				if (param != null && param.getType() == ',' && param.getSubSize() == 2) {
					int from = toInt(param.getSub(0).getLeafExpression().calculate(ctx), name);
					return new Sequence(from, toInt(param.getSub(1).getLeafExpression().calculate(ctx), name));
				}
				return new Sequence(1, toInt(leafValue(ctx), name));
			}
			if (name.equals("rand")) {
				if (param == null) return random(ctx).nextDouble();
				return random(ctx).nextInt(toInt(leafValue(ctx), name));
			}
			if (name.equals("file")) {
				Object path = leafValue(ctx);
				if (!(path instanceof String)) throw new RQException("file: a file name is expected");
				return new FileObject((String) path, null, opt, ctx);
			}
			throw unsupported("function " + name + "()");
		}

		private Object callMember(Object l, Context ctx) {
			MemberFunction mf = FunctionLib.newMemberFunction(name);
			if (mf != null) {
				Object src = mf.isLeftNeedIntSeries() && isIntegral(l) ? new Sequence(1, ((Number) l).intValue()) : l;
				boolean builtin = name.equals("avg") || name.equals("sort") || name.equals("new") || name.equals("xlsimport");
				if (mf.isLeftTypeMatch(src) || !builtin) {
					mf.param = param;
					mf.option = opt;
					mf.setDotLeftObject(src);
					try {
						return mf.calculate(ctx);
					} finally {
						mf.releaseDotLeftObject();
					}
				}
			}
			if (name.equals("xlsimport")) {
				if (!(l instanceof FileObject)) throw new RQException("xlsimport: the left operand must be a file");
				return ExcelImport.read((FileObject) l, param, opt, ctx);
			}
			if (!name.equals("avg") && !name.equals("sort") && !name.equals("new")) {
				throw unsupported("member function ." + name + "()");
			}
			if (!(l instanceof Sequence)) throw new RQException(name + ": the left operand must be a sequence");
			Sequence seq = (Sequence) l;
			if (name.equals("avg")) {
				if (param == null) return seq.average();
				Object[] vals = param.getLeafExpression().calcEach(seq, ctx);
				Sequence s = new Sequence(vals.length);
				for (Object v : vals) {
					s.add(v);
				}
				return s.average();
			}
			if (name.equals("sort")) {
				if (param == null) return seq.sort(opt);
				IParam[] items = items(param);
				Expression[] keys = new Expression[items.length];
				for (int i = 0; i < keys.length; i++) {
					keys[i] = items[i].getLeafExpression();
				}
				return seq.sort(keys, null, opt, ctx);
			}
			return newTable(seq, ctx);
		}

		private IParam[] items(IParam p) {
			IParam[] items = new IParam[p.getType() == ',' ? p.getSubSize() : 1];
			for (int i = 0; i < items.length; i++) {
				items[i] = p.getType() == ',' ? p.getSub(i) : p;
				if (items[i] == null) throw new RQException(name + ": empty parameter");
			}
			return items;
		}

		/** seq.new(exp:name, ...): one record per member; a column without a name is named by its text. */
		private Table newTable(Sequence seq, Context ctx) {
			if (param == null) throw new RQException("new: missing parameter");
			IParam[] items = items(param);
			String[] names = new String[items.length];
			Object[][] cols = new Object[items.length][];
			for (int i = 0; i < items.length; i++) {
				Expression exp;
				if (items[i].getType() == ':') {
					exp = items[i].getSub(0).getLeafExpression();
					names[i] = items[i].getSub(1).getLeafExpression().getIdentifierName();
				} else {
					exp = items[i].getLeafExpression();
					names[i] = exp.getIdentifierName();
				}
				cols[i] = exp.calcEach(seq, ctx);
			}
			Table t = new Table(names, seq.length());
			Object[] row = new Object[names.length];
			for (int r = 0; r < seq.length(); r++) {
				for (int c = 0; c < row.length; c++) {
					row[c] = cols[c][r];
				}
				t.newLast(row);
			}
			return t;
		}
	}

	// ---------------------------------------------------------------- parsing

	private static final int NUM = 1, STR = 2, QNAME = 3, IDENT = 4, FIELDNO = 5, OP = 6, END = 7;

	private static final class Token {
		final int type;
		final String text;
		final Object value;
		final String opt;
		final int start, end;

		Token(int type, String text, Object value, String opt, int start, int end) {
			this.type = type;
			this.text = text;
			this.value = value;
			this.opt = opt;
			this.start = start;
			this.end = end;
		}
	}

	/** Recursive descent over the token list; parameters become IParam trees. */
	private static final class Parser {
		private final String src;
		private final ArrayList<Token> tokens = new ArrayList<Token>();
		private int p;

		Parser(String src) {
			if (src == null || src.trim().length() == 0) throw new RQException("Expression: empty expression");
			this.src = src;
			tokenize();
		}

		private RQException error(String msg) {
			return new RQException("Expression: " + msg + " in: " + src);
		}

		private static boolean identPart(char c) {
			return Character.isLetterOrDigit(c) || c == '_';
		}

		private void tokenize() {
			int n = src.length(), i = 0;
			while (i < n) {
				char c = src.charAt(i);
				int st = i;
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '"' || c == '\'') {
					for (i++; i < n && src.charAt(i) != c; i++) {
						if (src.charAt(i) == '\\') i++;
					}
					if (i >= n) throw error("unclosed quote");
					i++;
					String s = Escape.removeEscAndQuote(src.substring(st, i));
					tokens.add(new Token(c == '"' ? STR : QNAME, s, s, null, st, i));
				} else if (Character.isDigit(c)) {
					while (i < n && Character.isDigit(src.charAt(i))) i++;
					if (i + 1 < n && src.charAt(i) == '.' && Character.isDigit(src.charAt(i + 1))) {
						for (i++; i < n && Character.isDigit(src.charAt(i)); i++) {
						}
					}
					if (i < n && (src.charAt(i) == 'e' || src.charAt(i) == 'E')) {
						int j = i + 1;
						if (j < n && (src.charAt(j) == '+' || src.charAt(j) == '-')) j++;
						if (j < n && Character.isDigit(src.charAt(j))) {
							for (i = j; i < n && Character.isDigit(src.charAt(i)); i++) {
							}
						}
					}
					String s = src.substring(st, i);
					tokens.add(new Token(NUM, s, Variant.parseNumber(s), null, st, i));
				} else if (Character.isLetter(c) || c == '_') {
					while (i < n && identPart(src.charAt(i))) i++;
					String name = src.substring(st, i), opt = null;
					if (i < n && src.charAt(i) == '@') {
						int os = ++i;
						while (i < n && Character.isLetterOrDigit(src.charAt(i))) i++;
						opt = src.substring(os, i);
					}
					tokens.add(new Token(IDENT, name, null, opt, st, i));
				} else if (c == '#' && i + 1 < n && Character.isDigit(src.charAt(i + 1))) {
					for (i++; i < n && Character.isDigit(src.charAt(i)); i++) {
					}
					tokens.add(new Token(FIELDNO, src.substring(st, i), Integer.valueOf(src.substring(st + 1, i)), null, st, i));
				} else {
					String two = i + 1 < n ? src.substring(i, i + 2) : "";
					if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("&&")
							|| two.equals("||")) {
						i += 2;
					} else if ("<>!+-*/%(),:;.~#=".indexOf(c) >= 0) {
						i++;
					} else {
						throw error("character '" + c + "' is not supported");
					}
					tokens.add(new Token(OP, src.substring(st, i), null, null, st, i));
				}
			}
			tokens.add(new Token(END, "end of text", null, null, n, n));
		}

		private Token peek() {
			return tokens.get(p);
		}

		private boolean isOp(String op) {
			Token t = tokens.get(p);
			return t.type == OP && t.text.equals(op);
		}

		private void expect(String op) {
			if (!isOp(op)) throw error("'" + op + "' expected before '" + peek().text + "'");
			p++;
		}

		Node parseAll() {
			Node n = parseAssign();
			if (peek().type != END) throw error("unexpected '" + peek().text + "'");
			return n;
		}

		private static final String[][] LEVELS = { { "||" }, { "&&" }, { "==", "!=" }, { "<", ">", "<=", ">=" },
				{ "+", "-" }, { "*", "/", "%" } };

		/** name=exp sets the Context parameter name, as the {env} prefix of a compute column does. */
		private Node parseAssign() {
			if (peek().type != IDENT || p + 1 >= tokens.size() || tokens.get(p + 1).type != OP || !tokens.get(p + 1).text.equals("=")) {
				return parseBinary(0);
			}
			String name = tokens.get(p).text;
			p += 2;
			return new Assign(name, parseAssign());
		}

		private Node parseBinary(int level) {
			if (level == LEVELS.length) return parseUnary();
			Node n = parseBinary(level + 1);
			for (;;) {
				String op = null;
				for (String o : LEVELS[level]) {
					if (isOp(o)) op = o;
				}
				if (op == null) return n;
				p++;
				n = new Binary(op, n, parseBinary(level + 1));
			}
		}

		private Node parseUnary() {
			if (isOp("!") || isOp("-") || isOp("+")) {
				char op = tokens.get(p++).text.charAt(0);
				return new Unary(op, parseUnary());
			}
			Node n = parsePrimary();
			while (isOp(".")) {
				p++;
				Token t = tokens.get(p++);
				if (t.type != IDENT) throw error("member function name expected after '.'");
				if (!isOp("(")) throw unsupported("member access ." + t.text + " without parentheses");
				p++;
				n = new Call(n, t.text, t.opt, parseParams());
			}
			return n;
		}

		private Node parsePrimary() {
			Token t = tokens.get(p++);
			switch (t.type) {
			case NUM:
			case STR:
				return new Const(t.value);
			case QNAME:
				return new Name(t.text, true);
			case FIELDNO:
				return new Current('n', (Integer) t.value);
			case IDENT:
				if (isOp("(")) {
					p++;
					return new Call(null, t.text, t.opt, parseParams());
				}
				if (t.opt != null) throw error("option @" + t.opt + " on " + t.text + ", which is not a call");
				if (t.text.equals("null")) return new Const(null);
				if (t.text.equals("true")) return new Const(Boolean.TRUE);
				if (t.text.equals("false")) return new Const(Boolean.FALSE);
				return new Name(t.text, false);
			case OP:
				if (t.text.equals("~") || t.text.equals("#")) return new Current(t.text.charAt(0), 0);
				if (t.text.equals("(")) {
					Node n = parseBinary(0);
					expect(")");
					return n;
				}
				throw error("unexpected '" + t.text + "'");
			default:
				throw error("unexpected end of text");
			}
		}

		/** After '(': the parameters up to and including ')'; null for "()". */
		private IParam parseParams() {
			IParam param = parseParam(0);
			expect(")");
			return param;
		}

		private static final String SEPARATORS = ";,:";

		private IParam parseParam(int level) {
			if (level == SEPARATORS.length()) {
				if (isOp(";") || isOp(",") || isOp(":") || isOp(")")) return null;
				int start = peek().start;
				Node n = parseBinary(0);
				return new IParam(new Expression(src.substring(start, tokens.get(p - 1).end), n));
			}
			String sep = SEPARATORS.substring(level, level + 1);
			IParam first = parseParam(level + 1);
			if (!isOp(sep)) return first;
			IParam node = new IParam(sep.charAt(0));
			node.add(first);
			while (isOp(sep)) {
				p++;
				node.add(parseParam(level + 1));
			}
			return node;
		}
	}
}
