/*
 * Wraps the root of a form's data tree and turns TreeReferences into nodes. resolveReference
 * follows one concrete path to a live node, and getTemplatePath follows a path to the single node
 * that stands for all its instances. expandReference hands every match to the private expand,
 * which works one level at a time and applies each step's predicates against this instance before
 * going down. The root is the only state; setRoot may replace it, and every lookup starts again
 * from it.
 */
package org.elrovex.core.model.instance;

import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;

/**
 * The instance tree of a form: the data that the form fills in. The root is the top element of
 * the data ("/data").
 */
public class FormInstance {
	private TreeElement root;

	public FormInstance(TreeElement root) {
		this.root = root;
	}

	public TreeElement getRoot() {
		return root;
	}

	public void setRoot(TreeElement root) {
		this.root = root;
	}

	/**
	 * The live node an absolute reference names, or null. An unbound step takes the first
	 * instance; predicates are not looked at.
	 */
	public TreeElement resolveReference(TreeReference ref) {
		// Step 0 must name the root itself, so the walk starts at step 1; the root's multiplicity
		// is not compared.
		if (ref == null || !ref.isAbsolute() || ref.size() == 0 || root == null || !ref.getName(0).equals(root.getName())) {
			return null;
		}
		TreeElement node = root;
		for (int i = 1; i < ref.size() && node != null; i++) {
			String name = ref.getName(i);
			int mult = ref.getMultiplicity(i);
			// An "@name" step looks up the attribute; otherwise an unbound step takes instance 0,
			// which TreeReference.toString shows as [1].
			node = name.startsWith("@") ? node.getAttribute(name.substring(1))
					: node.getChild(name, mult == TreeReference.INDEX_UNBOUND ? 0 : mult);
		}
		return node;
	}

	/**
	 * The canonical node of a path whatever its instance numbers: the repeat template where there
	 * is one, else the first instance.
	 */
	public TreeElement getTemplatePath(TreeReference ref) {
		if (ref == null || ref.size() == 0 || root == null) {
			return null;
		}
		TreeElement node = root;
		for (int i = 1; i < ref.size() && node != null; i++) {
			TreeElement template = node.getChild(ref.getName(i), TreeReference.INDEX_TEMPLATE);
			// Taking the template first makes a path into any repeat instance land on one shared
			// node; outside repeats there is no template and instance 0 is used. Step 0 is taken
			// to be the root without comparing names.
			node = template != null ? template : node.getChild(ref.getName(i), 0);
		}
		return node;
	}

	/** The references of all nodes an absolute reference matches, in document order, templates left out. */
	public Vector<TreeReference> expandReference(TreeReference ref) {
		return expandReference(ref, false, null);
	}

	/**
	 * The references of all nodes matching ref: unbound steps and "*" match every instance, and
	 * each step's predicates filter its matches (a number keeps the node at that position).
	 * ec gives the context of current() in predicates, may be null.
	 */
	public Vector<TreeReference> expandReference(TreeReference ref, boolean includeTemplates, EvaluationContext ec) {
		Vector<TreeReference> out = new Vector<TreeReference>();
		if (ref != null && ref.isAbsolute() && ref.size() > 0 && root != null) {
			Vector<TreeElement> top = new Vector<TreeElement>();
			top.addElement(root);
			expand(ref, 0, top, includeTemplates, ec, out);
		}
		return out;
	}

	private void expand(TreeReference ref, int level, Vector<TreeElement> candidates, boolean includeTemplates,
			EvaluationContext ec, Vector<TreeReference> out) {
		String name = ref.getName(level);
		int mult = ref.getMultiplicity(level);
		Vector<TreeElement> matches = new Vector<TreeElement>();
		for (int i = 0; i < candidates.size(); i++) {
			TreeElement e = candidates.elementAt(i);
			// A node counts as an attribute only when its parent's attribute of that name is this
			// very node, which keeps an attribute and a child of the same name apart.
			boolean attribute = e.getParent() != null && e.getParent().getAttribute(e.getName()) == e;
			// With includeTemplates false, /data/rep/q over rep instances 0 and 1 plus a template
			// gives two references; a bound step must match its multiplicity exactly, so an
			// explicit template step still finds the template.
			if ((attribute == name.startsWith("@")) && (name.equals("*") || name.equals("@*")
					|| e.getName().equals(attribute ? name.substring(1) : name))
					&& (mult == TreeReference.INDEX_UNBOUND
						? (includeTemplates || e.getMult() != TreeReference.INDEX_TEMPLATE) : e.getMult() == mult)) {
				matches.addElement(e);
			}
		}
		Vector<XPathExpression> preds = ref.getPredicates(level);
		for (int p = 0; preds != null && p < preds.size(); p++) {
			Vector<TreeElement> kept = new Vector<TreeElement>();
			for (int i = 0; i < matches.size(); i++) {
				Object o = preds.elementAt(p).eval(this, new EvaluationContext(ec, matches.elementAt(i).getRef()));
				// A numeric result keeps the node whose 1-based position among the current matches
				// equals it, so [2] keeps the second; any other result is turned into a boolean.
				// Each later predicate sees only what the earlier ones kept.
				if (o instanceof Double ? ((Double) o).doubleValue() == i + 1 : XPathFuncExpr.toBoolean(o).booleanValue()) {
					kept.addElement(matches.elementAt(i));
				}
			}
			matches = kept;
		}
		for (int i = 0; i < matches.size(); i++) {
			TreeElement e = matches.elementAt(i);
			if (level == ref.size() - 1) {
				out.addElement(e.getRef());
			} else {
				Vector<TreeElement> next = new Vector<TreeElement>();
				// Attributes come before children among the candidates for the next step, so
				// results under each node keep that order.
				for (int j = 0; j < e.getAttributeCount(); j++) {
					next.addElement(e.getAttribute(e.getAttributeName(j)));
				}
				for (int j = 0; j < e.getNumChildren(); j++) {
					next.addElement(e.getChildAt(j));
				}
				expand(ref, level + 1, next, includeTemplates, ec, out);
			}
		}
	}
}
