/*
 * Holds a parsed form and drives entry on it. Body elements form a tree reached by FormIndex
 * values, which the inner Path class takes apart and rebuilds to step forward and back, including
 * through repeat instances and the new-repeat position. Values live in the FormInstance: setValue
 * writes a node and runs the triggerables that depend on it, which finalizeTriggerables must have
 * sorted and indexed first. initialize and postProcessInstance run the preloads and then every
 * triggerable. Externalizing stores the form XML and the instance XML, and reading parses both
 * again.
 */
package org.elrovex.core.model;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.condition.RecalculateLU;
import org.elrovex.core.model.condition.Triggerable;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.PropertyManager;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.elrovex.xform.parse.XFormParser;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathBoolExpr;
import org.elrovex.xpath.expr.XPathEqExpr;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.elrovex.xpath.expr.XPathPathExpr;

/**
 * A whole form: its body elements, its main instance, its texts, and the conditions and
 * calculations (triggerables) that keep the instance's states and values up to date.
 */
public class FormDef implements IFormElement, Externalizable {
	private Vector<IFormElement> children = new Vector<IFormElement>();
	private String title;
	private FormInstance instance;
	private Localizer localizer = new Localizer();
	/**
	 * Base context: every evaluation wraps it in a new context for the node being evaluated, so
	 * all expressions share it.
	 */
	public EvaluationContext exprEvalContext = new EvaluationContext();
	/** All triggerables, in an order where each comes after those it depends on. */
	private Vector<Triggerable> triggerables = new Vector<Triggerable>();
	/** Generic reference of a node -> the triggerables whose expressions read it. */
	private Hashtable<TreeReference, Vector<Triggerable>> triggerIndex = new Hashtable<TreeReference, Vector<Triggerable>>();
	/** Each preload: {reference, preload, params}. */
	private Vector<Object[]> preloads = new Vector<Object[]>();
	/** The form's XML, kept for externalizing. */
	private byte[] source;
	/**
	 * True while triggerables are being applied; setValue then writes without starting another
	 * cascade, because fire has already gathered everything it will run.
	 */
	private boolean triggering;

	public Vector<IFormElement> getChildren() {
		return children;
	}

	public TreeReference getBind() {
		return null;
	}

	public String getTextID() {
		return null;
	}

	public String getLabelInnerText() {
		return null;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public FormInstance getInstance() {
		return instance;
	}

	public void setInstance(FormInstance instance) {
		this.instance = instance;
	}

	public Localizer getLocalizer() {
		return localizer;
	}

	public void setSource(byte[] source) {
		this.source = source;
	}

	public void addTriggerable(Triggerable t) {
		triggerables.addElement(t);
	}

	public void addPreload(TreeReference ref, String preload, String params) {
		preloads.addElement(new Object[] { ref, preload, params });
	}

	// ---- triggerables

	/** Orders the triggerables by their dependencies and indexes them by the nodes they read. */
	public void finalizeTriggerables() {
		// A topological sort by repeated passes: a triggerable moves to the output once no other
		// waiting triggerable writes a node it reads. Example: A writes /x and B reads /x; B waits
		// while A remains, then moves out after A. The i-- keeps the loop on the element that
		// shifted into the removed slot.
		Vector<Triggerable> remaining = triggerables;
		triggerables = new Vector<Triggerable>();
		while (remaining.size() > 0) {
			boolean progress = false;
			for (int i = 0; i < remaining.size(); i++) {
				Triggerable t = remaining.elementAt(i);
				boolean ready = true;
				for (int j = 0; ready && j < remaining.size(); j++) {
					// A triggerable that reads its own target does not block itself.
					ready = j == i || !dependsOn(t, remaining.elementAt(j));
				}
				if (ready) {
					triggerables.addElement(t);
					remaining.removeElementAt(i--);
					progress = true;
				}
			}
			// A whole pass with no move means every waiting triggerable depends on another waiting
			// one, so they form a cycle.
			if (!progress) {
				throw new IllegalStateException("Circular dependency between the form's calculations or conditions at "
						+ remaining.elementAt(0).getTargets());
			}
		}
		// The index is rebuilt from scratch; until this first runs it is empty, and setValue
		// triggers nothing.
		triggerIndex.clear();
		for (int i = 0; i < triggerables.size(); i++) {
			Triggerable t = triggerables.elementAt(i);
			Vector<TreeReference> triggers = t.getTriggers();
			for (int j = 0; j < triggers.size(); j++) {
				TreeReference ref = triggers.elementAt(j);
				Vector<Triggerable> v = triggerIndex.get(ref);
				if (v == null) {
					v = new Vector<Triggerable>();
					triggerIndex.put(ref, v);
				}
				// A triggerable that reads the same node twice is listed only once.
				if (!v.contains(t)) {
					v.addElement(t);
				}
			}
		}
	}

	/** Whether t reads a node that u writes. */
	private static boolean dependsOn(Triggerable t, Triggerable u) {
		Vector<TreeReference> triggers = t.getTriggers();
		Vector<TreeReference> targets = u.getTargets();
		for (int i = 0; i < triggers.size(); i++) {
			for (int j = 0; j < targets.size(); j++) {
				// Targets are genericized before comparing, while triggers are compared as stored,
				// in the generic form the index keys use.
				if (triggers.elementAt(i).equals(targets.elementAt(j).genericize())) {
					return true;
				}
			}
		}
		return false;
	}

	/** The triggerables that read the node, or null when none does. */
	public Vector<Triggerable> getTriggerTriggerables(TreeReference ref) {
		// The concrete reference is genericized, so every instance of a repeated node finds the
		// entry kept under the generic reference.
		return triggerIndex.get(ref.genericize());
	}

	/** Re-evaluates everything that depends on the node, after its value was set. */
	public void triggerTriggerables(TreeReference ref) {
		fire(ref, false);
	}

	/** Fires the lookup dependents of the node (which clear their fields), and what follows from them. */
	public void triggerTriggerablesLU(TreeReference ref) {
		fire(ref, true);
	}

	private void fire(TreeReference ref, boolean lookup) {
		Vector<Triggerable> direct = getTriggerTriggerables(ref);
		if (direct == null) {
			return;
		}
		// First come the directly affected triggerables of the chosen kind: lookup firing takes
		// only RecalculateLU entries, and normal firing takes only the others.
		Vector<Triggerable> fire = new Vector<Triggerable>();
		for (int i = 0; i < direct.size(); i++) {
			if ((direct.elementAt(i) instanceof RecalculateLU) == lookup) {
				fire.addElement(direct.elementAt(i));
			}
		}
		// The list grows while it is walked, so this gathers everything reachable through targets;
		// normal firing never pulls in lookup triggerables, while lookup firing pulls in any kind.
		for (int i = 0; i < fire.size(); i++) {
			Vector<TreeReference> targets = fire.elementAt(i).getTargets();
			for (int j = 0; j < targets.size(); j++) {
				Vector<Triggerable> next = getTriggerTriggerables(targets.elementAt(j));
				for (int k = 0; next != null && k < next.size(); k++) {
					Triggerable t = next.elementAt(k);
					if (!fire.contains(t) && (lookup || !(t instanceof RecalculateLU))) {
						fire.addElement(t);
					}
				}
			}
		}
		// The previous flag is restored in finally, so a nested call or an exception does not
		// leave it set.
		boolean wasTriggering = triggering;
		triggering = true;
		try {
			// Triggerables run in sorted order, not in the order gathered, so each runs after
			// everything it reads. Example: setting /a gathers T1 (reads /a, writes /b) and T2
			// (reads /b), and T2 runs after T1.
			for (int i = 0; i < triggerables.size(); i++) {
				if (fire.contains(triggerables.elementAt(i))) {
					evaluate(triggerables.elementAt(i));
				}
			}
		} finally {
			triggering = wasTriggering;
		}
	}

	/** Evaluates every condition and calculation, except the lookup ones, for every node. */
	public void initializeTriggerables() {
		boolean wasTriggering = triggering;
		triggering = true;
		try {
			for (int i = 0; i < triggerables.size(); i++) {
				// Lookup triggerables are left out here; they run only through
				// triggerTriggerablesLU.
				if (!(triggerables.elementAt(i) instanceof RecalculateLU)) {
					evaluate(triggerables.elementAt(i));
				}
			}
		} finally {
			triggering = wasTriggering;
		}
	}

	private void evaluate(Triggerable t) {
		Vector<TreeReference> targets = t.getTargets();
		for (int i = 0; i < targets.size(); i++) {
			// A generic target expands to every matching node, for instance one per repeat
			// instance, and each node is evaluated in its own context; a null expansion applies
			// nothing.
			Vector<TreeReference> refs = instance.expandReference(targets.elementAt(i));
			for (int j = 0; refs != null && j < refs.size(); j++) {
				TreeReference ref = refs.elementAt(j);
				Object result = t.eval(instance, new EvaluationContext(exprEvalContext, ref));
				t.apply(ref, result, instance, this);
			}
		}
	}

	/** Sets the node's value (null clears it) and updates what depends on it. */
	public void setValue(IAnswerData data, TreeReference ref) {
		TreeElement node = instance.resolveReference(ref);
		// A reference with no node is ignored and fires nothing.
		if (node == null) {
			return;
		}
		node.setValue(data);
		// Outside a cascade, the write fires the dependents even when the value did not change.
		if (!triggering) {
			triggerTriggerables(ref);
		}
	}

	/**
	 * Readies the form for entry: preloads a new record's start values (start and today
	 * timestamps, device properties) and evaluates every condition and calculation.
	 */
	public void initialize(boolean newInstance) {
		if (newInstance) {
			// Preloads come first, so the triggerables below see the start values; a restored
			// record passes false and keeps its saved values.
			preload(false);
		}
		initializeTriggerables();
	}

	/** Fills the values preloaded when a record is saved (the end timestamp). */
	public void postProcessInstance() {
		// The end preloads run first, then every triggerable again, so values computed from them
		// are current.
		preload(true);
		initializeTriggerables();
	}

	private void preload(boolean atEnd) {
		for (int i = 0; i < preloads.size(); i++) {
			Object[] p = preloads.elementAt(i);
			String type = (String)p[1];
			// A null parameter counts as empty, so such a preload runs at start and never at end.
			String params = p[2] == null ? "" : (String)p[2];
			// Only preloads whose parameter is exactly end run at end; all others run at start.
			if (params.equals("end") != atEnd) {
				continue;
			}
			IAnswerData value = null;
			if (type.equals("timestamp")) {
				value = new DateTimeData(new Date());
			} else if (type.equals("date")) {
				value = new DateData(new Date());
			} else if (type.equals("property")) {
				String prop = PropertyManager.getProperty(params);
				value = prop == null ? null : new StringData(prop);
			}
			// The reference is made concrete, so inside a repeat only the first instance is
			// filled, and an unknown preload type leaves value null and sets nothing. Values are
			// written directly on the node, which fires no triggerables; the callers run them
			// afterwards.
			TreeElement node = instance.resolveReference(concrete((TreeReference)p[0]));
			if (value != null && node != null) {
				node.setValue(value);
			}
		}
	}

	// ---- navigation

	public IFormElement getChild(FormIndex index) {
		IFormElement e = this;
		// Beginning and end indexes are not in the form, so they return the form itself; each
		// level's local index must be valid for its parent.
		for (FormIndex level = index; level != null && level.isInForm(); level = level.getNextLevel()) {
			e = e.getChildren().elementAt(level.getLocalIndex());
		}
		return e;
	}

	/** The instance reference of the element at the index, or null outside the form or for an unbound group. */
	public TreeReference getChildInstanceRef(FormIndex index) {
		return index.isInForm() ? index.getReference() : null;
	}

	public FormIndex incrementIndex(FormIndex index) {
		if (index.isEndOfFormIndex()) {
			return index;
		}
		// Path keeps one level per index depth; at a repeat level the instance may equal the
		// count, which is the new-repeat position.
		Path p = new Path(index);
		if (index.isBeginningOfFormIndex()) {
			if (children.size() == 0) {
				return FormIndex.createEndOfFormIndex();
			}
			p.push(0);
			return p.build();
		}
		// Descends into a group with children, or into an existing repeat instance, and lands on
		// its first child.
		if (p.canDescend()) {
			p.push(0);
			return p.build();
		}
		while (p.depth() > 0) {
			int d = p.depth() - 1;
			// Leaving a repeat instance moves to the repeat itself at the next instance. Example:
			// with 2 instances, the end of instance 0 gives instance 1, the end of instance 1
			// gives instance 2 (the new-repeat position), and from there the next sibling follows.
			if (p.isRepeat(d) && p.instance(d) < p.repeatCount(d)) {
				p.setInstance(d, p.instance(d) + 1);
				return p.build();
			}
			// Otherwise the next sibling at this level is taken; with none left, climb one level
			// and try again.
			if (p.local(d) + 1 < p.parent(d).getChildren().size()) {
				int next = p.local(d) + 1;
				p.pop();
				p.push(next);
				return p.build();
			}
			p.pop();
		}
		// Running out of levels means the whole form has been passed.
		return FormIndex.createEndOfFormIndex();
	}

	public FormIndex decrementIndex(FormIndex index) {
		if (index.isBeginningOfFormIndex()) {
			return index;
		}
		Path p = new Path(index);
		if (index.isEndOfFormIndex()) {
			if (children.size() == 0) {
				return FormIndex.createBeginningOfFormIndex();
			}
			p.push(children.size() - 1);
			// Going back from the end into a final top-level repeat lands on its new-repeat
			// position, the last stop inside it.
			if (p.isRepeat(0)) {
				p.setInstance(0, p.repeatCount(0));
				return p.build();
			}
			return p.lastDescendant();
		}
		int d = p.depth() - 1;
		// An index on a repeat itself, with an instance above 0, goes to the previous instance's
		// deepest last child.
		if (p.isRepeat(d) && p.instance(d) > 0) {
			p.setInstance(d, p.instance(d) - 1);
			return p.lastDescendant();
		}
		if (p.local(d) > 0) {
			int prev = p.local(d) - 1;
			p.pop();
			p.push(prev);
			// A previous sibling that is a repeat is entered at its new-repeat position; any other
			// sibling is entered at its deepest last descendant.
			if (p.isRepeat(d)) {
				p.setInstance(d, p.repeatCount(d));
				return p.build();
			}
			return p.lastDescendant();
		}
		// At the first child of its level, the parent is the previous stop, or the beginning when
		// at the top.
		p.pop();
		return p.depth() == 0 ? FormIndex.createBeginningOfFormIndex() : p.build();
	}

	/** The levels of an index as lists, for stepping through the form. */
	private class Path {
		/**
		 * Parallel lists: levels[d] holds {local index, instance index} and elements[d] holds the
		 * element at that depth; push stores -1 as the instance for levels that are not repeats.
		 */
		private Vector<int[]> levels = new Vector<int[]>();
		private Vector<IFormElement> elements = new Vector<IFormElement>();

		Path(FormIndex index) {
			IFormElement e = FormDef.this;
			for (FormIndex l = index; l != null && l.isInForm(); l = l.getNextLevel()) {
				e = e.getChildren().elementAt(l.getLocalIndex());
				levels.addElement(new int[] { l.getLocalIndex(), l.getInstanceIndex() });
				elements.addElement(e);
			}
		}

		int depth() {
			return levels.size();
		}

		int local(int d) {
			return levels.elementAt(d)[0];
		}

		int instance(int d) {
			return levels.elementAt(d)[1];
		}

		void setInstance(int d, int i) {
			levels.elementAt(d)[1] = i;
		}

		boolean isRepeat(int d) {
			return elements.elementAt(d) instanceof GroupDef && ((GroupDef)elements.elementAt(d)).getRepeat();
		}

		IFormElement parent(int d) {
			return d == 0 ? FormDef.this : elements.elementAt(d - 1);
		}

		/** Adds the child at local as the innermost level; a repeat starts at its first instance. */
		void push(int local) {
			// The parent is the element at the current innermost level, or the form when the path
			// is empty.
			IFormElement child = parent(depth()).getChildren().elementAt(local);
			levels.addElement(new int[] { local, -1 });
			elements.addElement(child);
			if (isRepeat(depth() - 1)) {
				setInstance(depth() - 1, 0);
			}
		}

		void pop() {
			int last = depth() - 1;
			levels.removeElementAt(last);
			elements.removeElementAt(last);
		}

		/** A group with children, or an existing repeat instance with children, is entered. */
		boolean canDescend() {
			int d = depth() - 1;
			IFormElement e = elements.elementAt(d);
			return e instanceof GroupDef && e.getChildren().size() > 0
					&& (!isRepeat(d) || instance(d) < repeatCount(d));
		}

		FormIndex lastDescendant() {
			while (canDescend()) {
				int d = depth() - 1;
				push(elements.elementAt(d).getChildren().size() - 1);
				// Entering a repeat here stops at its new-repeat position, because canDescend
				// would not go further in.
				if (isRepeat(d + 1)) {
					setInstance(d + 1, repeatCount(d + 1));
					break;
				}
			}
			return build();
		}

		int repeatCount(int d) {
			return FormDef.this.repeatCount(ref(d));
		}

		/** The concrete reference of the element at level d. */
		TreeReference ref(int d) {
			// An unbound element gets a null reference, and repeatCount then returns 0 for it.
			TreeReference bind = elements.elementAt(d).getBind();
			if (bind == null) {
				return null;
			}
			// Each enclosing repeat sets the multiplicity at its own last step, so q under rep at
			// instance 2 resolves to rep[2]/q; inner binds must extend the repeat's bind for this
			// to hold.
			TreeReference ref = concrete(bind);
			for (int k = 0; k <= d; k++) {
				TreeReference kb = elements.elementAt(k).getBind();
				if (isRepeat(k) && kb != null && kb.size() <= ref.size()) {
					ref.setMultiplicity(kb.size() - 1, instance(k));
				}
			}
			return ref;
		}

		FormIndex build() {
			FormIndex index = null;
			// The index is built from the innermost level outwards, each level wrapping the one
			// below as its next level.
			for (int d = depth() - 1; d >= 0; d--) {
				index = new FormIndex(index, local(d), instance(d), ref(d));
			}
			return index;
		}
	}

	/** A generic reference with every unbound step made the first node. */
	private static TreeReference concrete(TreeReference generic) {
		// Cloned, so the element's bind stays generic.
		TreeReference ref = generic.clone();
		for (int i = 0; i < ref.size(); i++) {
			if (ref.getMultiplicity(i) < 0) {
				ref.setMultiplicity(i, 0);
			}
		}
		return ref;
	}

	private static TreeReference parentRef(TreeReference ref) {
		TreeReference parent = ref.clone();
		parent.removeLastLevel();
		return parent;
	}

	/** The number of instances of the repeat whose (concrete) reference is given. */
	public int repeatCount(TreeReference repeatRef) {
		// Counts the parent's children named like the repeat's last step; an unbound repeat or a
		// missing parent counts as 0.
		TreeElement parent = repeatRef == null ? null : instance.resolveReference(parentRef(repeatRef));
		return parent == null ? 0 : parent.getChildMultiplicity(repeatRef.getName(repeatRef.size() - 1));
	}

	/** Whether the index's node (for a new-repeat position, its parent) and its ancestors are relevant. */
	public boolean isIndexRelevant(FormIndex index) {
		TreeReference ref = index.getReference();
		if (ref == null) {
			return true;
		}
		TreeElement node = instance.resolveReference(ref);
		// At a new-repeat position the node does not exist yet, so its parent decides; a missing
		// parent counts as relevant.
		if (node == null) {
			node = instance.resolveReference(parentRef(ref));
		}
		return node == null || node.isRelevant();
	}

	/** Adds an instance of the repeat at a new-repeat index: a copy of the repeat's template. */
	public void createNewRepeat(FormIndex index) {
		TreeReference ref = index.getReference();
		// The index must be at a new-repeat position whose parent node exists.
		TreeElement parent = instance.resolveReference(parentRef(ref));
		TreeElement copy = instance.getTemplatePath(ref).deepCopy(false);
		// The copy gets the next multiplicity: with instances 0 and 1 present, it becomes 2.
		copy.setMult(parent.getChildMultiplicity(copy.getName()));
		parent.addChild(copy);
		// Rerunning every triggerable lets calculations and conditions cover the new instance.
		initializeTriggerables();
	}

	/**
	 * Deletes the repeat instance that holds the index; the instances after it move up one.
	 * Returns the index of the deleted instance's position.
	 */
	public FormIndex deleteRepeat(FormIndex index) {
		Path p = new Path(index);
		// Climbs to the innermost repeat level that holds an existing instance; an index on a
		// new-repeat position does not count.
		while (p.depth() > 0 && !(p.isRepeat(p.depth() - 1) && p.instance(p.depth() - 1) < p.repeatCount(p.depth() - 1))) {
			p.pop();
		}
		if (p.depth() == 0) {
			// Outside any repeat instance nothing is deleted, and the index is returned as given.
			return index;
		}
		TreeElement node = instance.resolveReference(p.ref(p.depth() - 1));
		node.getParent().removeChild(node);
		initializeTriggerables();
		// The returned index names the same instance number, so after deleting instance 1 of 3 it
		// points at instance 1 again.
		return p.build();
	}

	// ---- choices, lookups, texts

	/** Fills the itemset's choices from the nodes its nodeset selects for the question at ref. */
	public void populateDynamicChoices(ItemsetBinding itemset, TreeReference ref) {
		Vector<SelectChoice> choices = new Vector<SelectChoice>();
		// The nodeset is evaluated in the question's context; label and value are then evaluated
		// in each selected node's context. Each call replaces the choices.
		Vector<TreeReference> nodes = itemset.nodesetExpr.evalNodeset(instance, new EvaluationContext(exprEvalContext, ref));
		for (int i = 0; nodes != null && i < nodes.size(); i++) {
			EvaluationContext ec = new EvaluationContext(exprEvalContext, nodes.elementAt(i));
			String label = itemset.labelExpr.evalReadable(instance, ec);
			String value = itemset.valueExpr.evalReadable(instance, ec);
			choices.addElement(new SelectChoice(label, null, value));
		}
		itemset.setChoices(choices);
	}

	/**
	 * The lookup filters of the node at ref: its lookup condition "Column = path [and ...]" gives
	 * column -> current value of path. Unanswered paths add no filter. Null when the node has no
	 * lookup condition. The answer being looked up plays no part.
	 */
	public Object evaluateLookupCond(TreeReference ref, IAnswerData answer) {
		TreeElement node = instance.resolveReference(ref);
		Lookup lookup = node == null ? null : node.getLookup();
		if (lookup == null || lookup.lookupCond == null) {
			return null;
		}
		Hashtable<String, String> filters = new Hashtable<String, String>();
		// The condition's constraint must be an XPathConditional.
		addFilters(((XPathConditional)lookup.lookupCond.constraint).getExpr(),
				new EvaluationContext(exprEvalContext, ref), filters);
		return filters;
	}

	private void addFilters(XPathExpression e, EvaluationContext ec, Hashtable<String, String> filters) {
		// Walks and-trees; only equalities whose left side is a path add a filter, and other
		// operators are ignored. Example: Region = /data/region and Type = /data/type, with region
		// North and type unanswered, gives {Region=North}; a repeated column keeps its last value.
		if (e instanceof XPathBoolExpr && ((XPathBoolExpr)e).op == XPathBoolExpr.AND) {
			addFilters(((XPathBoolExpr)e).a, ec, filters);
			addFilters(((XPathBoolExpr)e).b, ec, filters);
		} else if (e instanceof XPathEqExpr && ((XPathEqExpr)e).equal && ((XPathEqExpr)e).a instanceof XPathPathExpr) {
			TreeReference column = ((XPathPathExpr)((XPathEqExpr)e).a).getReference();
			String value = XPathFuncExpr.toString(((XPathEqExpr)e).b.eval(instance, ec));
			if (value.length() > 0) {
				filters.put(column.getName(column.size() - 1), value);
			}
		}
	}

	/** Switches the form's texts to another language. */
	public void localeChanged(String locale, Localizer localizer) {
		// The locale is set on the given localizer before it replaces the current one; then every
		// choice caption is rebuilt.
		localizer.setLocale(locale);
		this.localizer = localizer;
		refreshCaptions(this);
	}

	/** Sets the captions of the choices at and below the element from the current language. */
	public void refreshCaptions(IFormElement e) {
		if (e instanceof QuestionDef) {
			Vector<SelectChoice> choices = ((QuestionDef)e).getChoices();
			for (int i = 0; i < choices.size(); i++) {
				SelectChoice c = choices.elementAt(i);
				String text = localizer.getText(c.getTextID());
				// With no text for the current locale, the caption falls back to the label's inner
				// text.
				c.setCaption(text != null ? text : c.getLabelInnerText());
			}
		}
		for (int i = 0; i < e.getChildren().size(); i++) {
			refreshCaptions(e.getChildren().elementAt(i));
		}
	}

	// ---- externalizing: the form's XML and the current instance XML

	public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
		// Stream layout: the length-prefixed form XML, then the locale string (empty for none),
		// then the length-prefixed instance XML; writeExternal writes the same layout.
		byte[] xml = readBytes(in);
		// Rebuilds the whole form by parsing the XML again and taking over the parsed form's
		// parts.
		FormDef parsed = XFormParser.getFormDef(xml);
		children = parsed.children;
		title = parsed.title;
		instance = parsed.instance;
		localizer = parsed.localizer;
		exprEvalContext = parsed.exprEvalContext;
		triggerables = parsed.triggerables;
		triggerIndex = parsed.triggerIndex;
		preloads = parsed.preloads;
		source = xml;
		String locale = ExtUtil.nullIfEmpty(ExtUtil.readString(in));
		if (locale != null) {
			localeChanged(locale, localizer);
		}
		TreeElement saved = XFormParser.restoreDataModel(readBytes(in), null).getRoot();
		// Saved values are copied onto a fresh copy of the parsed blank instance, which then
		// replaces the root; initialize(false) recomputes everything without preloads.
		TreeElement copy = instance.getRoot().deepCopy(true);
		copy.populate(saved, this);
		instance.setRoot(copy);
		initialize(false);
	}

	public void writeExternal(DataOutputStream out) throws IOException {
		// source must have been set by setSource, since writeBytes reads its length.
		writeBytes(out, source);
		ExtUtil.writeString(out, ExtUtil.emptyIfNull(localizer.getLocale()));
		writeBytes(out, new XFormSerializingVisitor().serializeInstance(instance));
	}

	private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	private static byte[] readBytes(DataInputStream in) throws IOException {
		// The length comes from the stream; readFully throws EOFException when fewer bytes follow.
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return bytes;
	}
}
