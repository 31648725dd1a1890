/*
 * Turns an XPath string into an expression tree in two passes: the constructor scans the whole
 * string into a token list, then recursive-descent methods consume that list through the shared
 * pos cursor. Each level method parses the next tighter level and loops over its own operators,
 * which gives left-associative trees, so "1 - 2 - 3" becomes (1 - 2) - 3. In these trees "or"
 * binds loosest and unary minus tightest. Location paths are built into a TreeReference step by
 * step, and their predicates are parsed recursively as full expressions. parseXPath is the only
 * entry point.
 */
package org.elrovex.xpath;

import java.util.Vector;

import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.xpath.expr.XPathArithExpr;
import org.elrovex.xpath.expr.XPathBoolExpr;
import org.elrovex.xpath.expr.XPathCmpExpr;
import org.elrovex.xpath.expr.XPathEqExpr;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathNumNegExpr;
import org.elrovex.xpath.expr.XPathNumericLiteral;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.elrovex.xpath.expr.XPathStringLiteral;

/**
 * Parses XPath 1.0 as forms use it: or, and, = != &lt; &gt; &lt;= &gt;=, + - * div mod, unary
 * minus, parentheses, literals, function calls and location paths (absolute or relative, with
 * ".", "..", "*", "@name", predicates, and current() as a start). Not supported: "//", axes,
 * "|", variables and filter expressions.
 */
public final class XPathParseTool {
	// each token is a kind letter (n number, s string, q name, o operator) and its text
	private Vector<String> tokens = new Vector<String>();
	/**
	 * Index of the next unconsumed token; every parsing method advances it, and none moves it
	 * back.
	 */
	private int pos;

	private XPathParseTool(String xpath) throws XPathSyntaxException {
		int i = 0;
		while (i < xpath.length()) {
			char c = xpath.charAt(i);
			int start = i;
			if (Character.isWhitespace(c)) {
				i++;
				continue;
			} else if (Character.isDigit(c) || (c == '.' && i + 1 < xpath.length() && Character.isDigit(xpath.charAt(i + 1)))) {
				// The run takes every digit and every dot, so "1.2.3" becomes one token that later
				// fails as a bad number. A number starts with a digit, or with a dot followed by a
				// digit, so ".5" is a number while "." and ".." fall through to the operator
				// branch.
				while (i < xpath.length() && (Character.isDigit(xpath.charAt(i)) || xpath.charAt(i) == '.')) {
					i++;
				}
				tokens.addElement("n" + xpath.substring(start, i));
			} else if (c == '"' || c == '\'') {
				// A string ends at the next quote of the same kind, and there is no escaping, so a
				// quote of that kind can never appear inside it.
				i = xpath.indexOf(c, i + 1);
				if (i == -1) {
					throw new XPathSyntaxException("unterminated string in " + xpath);
				}
				// i++ steps past the closing quote, and the token keeps only the text between the
				// quotes.
				tokens.addElement("s" + xpath.substring(start + 1, i++));
			} else if (Character.isLetter(c) || c == '_') {
				// After the first letter or underscore, a name may also hold dots, hyphens,
				// underscores and colons. So "a-b" is one name, not a subtraction, and "div",
				// "and" and "or" are plain names that the parser checks by their text.
				while (i < xpath.length() && (Character.isLetterOrDigit(xpath.charAt(i)) || ".-_:".indexOf(xpath.charAt(i)) != -1)) {
					i++;
				}
				tokens.addElement("q" + xpath.substring(start, i));
			} else {
				String two = xpath.substring(i, Math.min(i + 2, xpath.length()));
				// Two-character operators win over their one-character prefixes, so "<=" is one
				// token rather than "<" followed by "=".
				String op = (two.equals("!=") || two.equals("<=") || two.equals(">=") || two.equals("//") || two.equals("..")) ? two : String.valueOf(c);
				if ("()[]@,/|+-*=<>.$!=<=>=//..".indexOf(op) == -1) {
					throw new XPathSyntaxException("unexpected '" + c + "' in " + xpath);
				}
				tokens.addElement("o" + op);
				i += op.length();
			}
		}
	}

	public static XPathExpression parseXPath(String xpath) throws XPathSyntaxException {
		XPathParseTool p = new XPathParseTool(xpath);
		XPathExpression e = p.orExpr();
		// Catches tokens the grammar did not consume: "1 2" parses 1 and then fails on "2".
		if (p.pos < p.tokens.size()) {
			throw new XPathSyntaxException("unexpected '" + p.tokens.elementAt(p.pos).substring(1) + "' in " + xpath);
		}
		return e;
	}

	private boolean isOp(String op) {
		return pos < tokens.size() && tokens.elementAt(pos).equals("o" + op);
	}

	private boolean isName(String name) {
		return pos < tokens.size() && tokens.elementAt(pos).equals("q" + name);
	}

	private char kind(int at) {
		// Returning a blank kind past the end lets callers test the next token without a bounds
		// check.
		return at < tokens.size() ? tokens.elementAt(at).charAt(0) : ' ';
	}

	private String next() throws XPathSyntaxException {
		if (pos >= tokens.size()) {
			throw new XPathSyntaxException("unexpected end of expression");
		}
		return tokens.elementAt(pos++).substring(1);
	}

	private void expect(String op) throws XPathSyntaxException {
		if (!isOp(op)) {
			throw new XPathSyntaxException("'" + op + "' expected");
		}
		pos++;
	}

	private XPathExpression orExpr() throws XPathSyntaxException {
		XPathExpression e = andExpr();
		while (isName("or")) {
			pos++;
			e = new XPathBoolExpr(XPathBoolExpr.OR, e, andExpr());
		}
		return e;
	}

	private XPathExpression andExpr() throws XPathSyntaxException {
		XPathExpression e = eqExpr();
		while (isName("and")) {
			pos++;
			e = new XPathBoolExpr(XPathBoolExpr.AND, e, eqExpr());
		}
		return e;
	}

	private XPathExpression eqExpr() throws XPathSyntaxException {
		XPathExpression e = cmpExpr();
		while (isOp("=") || isOp("!=")) {
			// The operator is kept as a flag that is true for "=" and false for "!=".
			boolean equal = next().equals("=");
			e = new XPathEqExpr(equal, e, cmpExpr());
		}
		return e;
	}

	private XPathExpression cmpExpr() throws XPathSyntaxException {
		XPathExpression e = addExpr();
		while (isOp("<") || isOp(">") || isOp("<=") || isOp(">=")) {
			String op = next();
			int cmp = op.equals("<") ? XPathCmpExpr.LT : op.equals(">") ? XPathCmpExpr.GT : op.equals("<=") ? XPathCmpExpr.LTE : XPathCmpExpr.GTE;
			e = new XPathCmpExpr(cmp, e, addExpr());
		}
		return e;
	}

	private XPathExpression addExpr() throws XPathSyntaxException {
		XPathExpression e = mulExpr();
		while (isOp("+") || isOp("-")) {
			int op = next().equals("+") ? XPathArithExpr.ADD : XPathArithExpr.SUBTRACT;
			e = new XPathArithExpr(op, e, mulExpr());
		}
		return e;
	}

	private XPathExpression mulExpr() throws XPathSyntaxException {
		XPathExpression e = unaryExpr();
		while (isOp("*") || isName("div") || isName("mod")) {
			String op = next();
			e = new XPathArithExpr(op.equals("*") ? XPathArithExpr.MULTIPLY : op.equals("div") ? XPathArithExpr.DIVIDE
					: XPathArithExpr.MODULO, e, unaryExpr());
		}
		return e;
	}

	private XPathExpression unaryExpr() throws XPathSyntaxException {
		if (isOp("-")) {
			pos++;
			// Recursing lets signs nest, so "--1" gives two negations around 1.
			return new XPathNumNegExpr(unaryExpr());
		}
		return primaryExpr();
	}

	private XPathExpression primaryExpr() throws XPathSyntaxException {
		char k = kind(pos);
		if (k == 'n') {
			try {
				return new XPathNumericLiteral(Double.parseDouble(next()));
			} catch (NumberFormatException e) {
				throw new XPathSyntaxException("bad number " + tokens.elementAt(pos - 1).substring(1));
			}
		} else if (k == 's') {
			return new XPathStringLiteral(next());
		} else if (isOp("(")) {
			pos++;
			XPathExpression e = orExpr();
			expect(")");
			return e;
		} else if (k == 'q' && tokens.size() > pos + 1 && tokens.elementAt(pos + 1).equals("o(")) {
			String name = next();
			pos++;
			Vector<XPathExpression> args = new Vector<XPathExpression>();
			// Arguments are full expressions separated by commas; running out of tokens before ")"
			// raises a syntax error.
			while (!isOp(")")) {
				if (args.size() > 0) {
					expect(",");
				}
				args.addElement(orExpr());
			}
			pos++;
			// current() with no arguments becomes a path flagged true instead of a function call,
			// and any "/steps" after it are appended to that path, as in "current()/a".
			if (name.equals("current") && args.size() == 0) {
				TreeReference ref = new TreeReference();
				if (isOp("/")) {
					pos++;
					steps(ref);
				}
				return new XPathPathExpr(ref, true);
			}
			XPathExpression[] a = new XPathExpression[args.size()];
			args.copyInto(a);
			return new XPathFuncExpr(name, a);
		}
		TreeReference ref;
		if (isOp("/")) {
			pos++;
			ref = TreeReference.rootRef();
			// A lone "/" is accepted as the root path; steps are parsed only when one of the step
			// starters follows.
			if (kind(pos) == 'q' || isOp("*") || isOp("@") || isOp(".") || isOp("..")) {
				steps(ref);
			}
		} else {
			ref = new TreeReference();
			// Any other token that reaches here must start a step, so a stray token such as ")" is
			// reported by steps.
			steps(ref);
		}
		return new XPathPathExpr(ref, false);
	}

	/** Steps separated by "/". */
	private void steps(TreeReference ref) throws XPathSyntaxException {
		while (true) {
			// A "." step adds nothing, and ".." is handed to ref.removeLastLevel() rather than
			// being stored as a step.
			if (isOp(".")) {
				pos++;
			} else if (isOp("..")) {
				pos++;
				ref.removeLastLevel();
			} else {
				String prefix = "";
				if (isOp("@")) {
					pos++;
					prefix = "@";
				}
				if (kind(pos) != 'q' && !isOp("*")) {
					throw new XPathSyntaxException(pos < tokens.size() ? "unexpected '" + next() + "'" : "unexpected end of expression");
				}
				// Each name or "*" step is added with an unbound index, and "@" stays as a prefix
				// of the name, so "@id" is stored as the step "@id".
				ref.add(prefix + next(), TreeReference.INDEX_UNBOUND);
				Vector<XPathExpression> preds = null;
				while (isOp("[")) {
					pos++;
					if (preds == null) {
						preds = new Vector<XPathExpression>();
					}
					preds.addElement(orExpr());
					expect("]");
				}
				// Predicates attach to the step just added and are null when it has none; several
				// brackets, as in "a[1][2]", are kept in order.
				ref.setPredicates(ref.size() - 1, preds);
			}
			if (!isOp("/")) {
				return;
			}
			pos++;
		}
	}
}
