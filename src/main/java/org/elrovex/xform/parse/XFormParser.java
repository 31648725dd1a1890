/*
 * Turns XForm bytes into a FormDef in one pass per parser object. The XML is parsed
 * namespace-aware, and the first child of the model's instance becomes the TreeElement tree. Itext
 * fills the form's Localizer, bind ids are collected, and the body yields GroupDef and QuestionDef
 * elements bound by absolute paths. Only after the body are repeat nodes marked as templates,
 * select nodes typed as choices and binds applied, so a bind's type wins over the select default;
 * stored text values are then converted to their node's type and the triggerables finalized. The
 * fields hold this state, so each getFormDef call uses a new parser.
 */
package org.elrovex.xform.parse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.GroupDef;
import org.elrovex.core.model.IFormElement;
import org.elrovex.core.model.ItemsetBinding;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.Condition;
import org.elrovex.core.model.condition.Constraint;
import org.elrovex.core.model.condition.IConditionExpr;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.condition.Recalculate;
import org.elrovex.core.model.condition.RecalculateLU;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.FormInstance;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.locale.Localizer;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.elrovex.xpath.XPathConditional;
import org.elrovex.xpath.expr.XPathExpression;
import org.elrovex.xpath.expr.XPathPathExpr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads an XForm (model, instance, itext, binds, body) into a FormDef, and a saved instance into a
 * FormInstance. Element and attribute names are matched by local name, so prefixes are free.
 *
 * Names the app's fields need that XForms does not have (bind attributes unless noted):
 * <pre>
 * type            the standard names, plus emailreport (13), label (15), saveandsend (16),
 *                 pagebreak (17), list (18, on groups), nfc (20)
 * preload, preloadParams   timestamp start|end, date today, property deviceid|subscriberid|simid|phonenumber
 * constraintMsg   message of a failed constraint
 * inputtype, searchundvalue, hintlink, dispmobile, hideinmobile, category, autostamp,
 * gpsminerror, gpsmaxerror, decplace, usechecklist, equallyspacecolumns, usecurrencysymbol,
 * currencysymbol, action, imagejustification, useimage, usedisponly, showashm, sortlookuplist,
 * limittolist, militarytime, allowimgsel, dispnfcbtn, scoretable, jllgridtable,
 * jllgridtablecolumns, jumpoverchklst, dispchklstcol, autoreturntoformview, actionparamautostamp
 *                 the TreeElement fields of the same names
 * lookuptable, lookupfield, fieldlist, aislecolumn, aislevalue, lookupcond
 *                 the field's Lookup: CSV table, "Column[,/data/path,...]" (the column searched,
 *                 then the lookups whose change clears it), "/data/path=Column,..." to fill,
 *                 aisle filter, and "Column = path [and ...]" filters
 * body: item attribute score; repeat attribute transitiontext; control children actionparam and
 *       actionbutton (texts like hint); upload appearance sketch (14) or signature (15)
 * </pre>
 */
public class XFormParser {
	/**
	 * The form being built; findNode reads its instance, so the instance must be set before any
	 * bind or repeat lookup.
	 */
	private FormDef form = new FormDef();
	/**
	 * Top data node of the instance; findNode compares the first step of a reference with its
	 * name.
	 */
	private TreeElement root;
	/**
	 * Bind id to the absolute path from that bind's ref or nodeset, filled before the body so a
	 * control with only a bind attribute can be resolved by nodeset.
	 */
	private Hashtable<String, String> bindIds = new Hashtable<String, String>();
	/**
	 * Absolute paths of repeat elements, marked as templates once the whole body is read.
	 */
	private Vector<String> repeats = new Vector<String>();
	/**
	 * Every control built from the body, revisited to give select nodes a choice type before the
	 * binds run.
	 */
	private Vector<QuestionDef> questions = new Vector<QuestionDef>();

	/** Reads a whole form; the caller then calls FormDef.initialize. */
	public static FormDef getFormDef(InputStream in) throws IOException {
		// The whole stream is copied into memory 8192 bytes at a time until read reports nothing
		// more, so the parser works from one byte array that also becomes the form's source.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return getFormDef(out.toByteArray());
	}

	public static FormDef getFormDef(byte[] xml) {
		// A new parser per form, as its fields hold state for a single parse.
		return new XFormParser().parse(xml);
	}

	/** A saved instance: nodes named as in the XML, leaves holding their text as StringData. */
	public static FormInstance restoreDataModel(byte[] xml, Class restorableType) {
		Element top = parseXml(xml).getDocumentElement();
		// Each element of the saved XML becomes a node, the top one with multiplicity 0; no bind
		// is read here, so every leaf stays DATATYPE_TEXT with its text as StringData.
		return new FormInstance(buildTree(top, 0));
	}

	private static Document parseXml(byte[] xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness makes getLocalName available, which name relies on to match
			// elements and attributes regardless of prefix.
			factory.setNamespaceAware(true);
			// No external entity or DTD is read where the parser has these features; others keep
			// their defaults.
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (Exception e) {
				// feature not supported by this parser
			}
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			// Any failure in parser setup or parsing surfaces as an XFormParseException carrying
			// the underlying message.
			throw new XFormParseException("Unreadable XML: " + e.getMessage());
		}
	}

	private FormDef parse(byte[] xml) {
		Element html = parseXml(xml).getDocumentElement();
		Element head = child(html, "head");
		Element model = head == null ? null : child(head, "model");
		// A document without head or without model is rejected, so head is non-null from here on.
		if (model == null) {
			throw new XFormParseException("The form has no model");
		}
		Element title = child(head, "title");
		form.setTitle(title == null ? null : text(title));
		Element instance = child(model, "instance");
		// Only the first element inside the first instance is used as the data root; later
		// instances are not read.
		Element data = instance == null ? null : firstElement(instance);
		if (data == null) {
			throw new XFormParseException("The form has no instance");
		}
		root = buildTree(data, 0);
		form.setInstance(new FormInstance(root));
		Element itext = child(model, "itext");
		if (itext != null) {
			parseItext(itext);
		}
		// Bind ids are collected before the body so that controls referring to a bind by id find
		// their path.
		Vector<Element> binds = children(model, "bind");
		for (int i = 0; i < binds.size(); i++) {
			Element bind = binds.elementAt(i);
			if (bind.hasAttribute("id")) {
				bindIds.put(bind.getAttribute("id"), nodeset(bind, "/"));
			}
		}
		Element body = child(html, "body");
		if (body != null) {
			parseChildren(form, body, "/");
		}
		// Repeat paths become template nodes; a path that finds no node in the instance is passed
		// over.
		for (int i = 0; i < repeats.size(); i++) {
			TreeElement node = findNode(pathRef(repeats.elementAt(i)));
			if (node != null) {
				node.setMult(TreeReference.INDEX_TEMPLATE);
			}
		}
		// a select's node holds choices unless its bind gives another type
		for (int i = 0; i < questions.size(); i++) {
			QuestionDef q = questions.elementAt(i);
			TreeElement node = findNode(q.getBind());
			if (node != null && (q.getControlType() == Constants.CONTROL_SELECT_ONE
					|| q.getControlType() == Constants.CONTROL_SELECT_MULTI)) {
				node.dataType = q.getControlType() == Constants.CONTROL_SELECT_ONE ? Constants.DATATYPE_CHOICE
						: Constants.DATATYPE_CHOICE_LIST;
			}
		}
		// Binds run after the select pass, so a bind type replaces the choice type set there; for
		// example a select1 whose bind says xsd:int ends as DATATYPE_INTEGER.
		for (int i = 0; i < binds.size(); i++) {
			parseBind(binds.elementAt(i));
		}
		// Conversion waits until every bind has set the node types.
		typeValues(root);
		form.setSource(xml);
		try {
			// A failure from finalizing the triggerables, thrown as IllegalStateException, is
			// reported as a parse error with the same message.
			form.finalizeTriggerables();
		} catch (IllegalStateException e) {
			throw new XFormParseException(e.getMessage());
		}
		return form;
	}

	// ---- instance

	private static TreeElement buildTree(Element e, int mult) {
		// Builds the node and its subtree depth first; mult is the node's index among siblings of
		// the same name.
		TreeElement node = new TreeElement(name(e), mult);
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			// Namespace declarations are not data, so attributes whose qualified name starts with
			// xmlns are dropped; the rest are stored under their local name.
			if (!attrs.item(i).getNodeName().startsWith("xmlns")) {
				node.setAttribute(name(attrs.item(i)), attrs.item(i).getNodeValue());
			}
		}
		// Counts same-named children so each gets its own index: for <data><g/><g/><h/></data> the
		// children get g 0, g 1 and h 0.
		Hashtable<String, Integer> counts = new Hashtable<String, Integer>();
		boolean leaf = true;
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				leaf = false;
				String childName = name(c);
				Integer count = counts.get(childName);
				int m = count == null ? 0 : count.intValue();
				counts.put(childName, new Integer(m + 1));
				node.addChild(buildTree((Element)c, m));
			}
		}
		// Only an element without child elements holds a value; it starts as text, and its trimmed
		// text is stored only when non-empty, so an empty leaf has no value.
		if (leaf) {
			node.dataType = Constants.DATATYPE_TEXT;
			String value = text(e);
			if (value.length() > 0) {
				node.setValue(new StringData(value));
			}
		}
		return node;
	}

	/** Values read as text become the answer type of their node once the binds set the types. */
	private void typeValues(TreeElement node) {
		IAnswerData value = node.getValue();
		// Only string values on nodes a bind gave another type are converted; for example "12" on
		// an int node is handed to XFormAnswerDataParser with DATATYPE_INTEGER.
		if (value instanceof StringData && node.dataType != Constants.DATATYPE_TEXT) {
			node.setValue(XFormAnswerDataParser.getAnswerData((String)value.getValue(), node.dataType));
		}
		for (int i = 0; i < node.getNumChildren(); i++) {
			typeValues(node.getChildAt(i));
		}
	}

	/** The node at a generic reference, taking the template or else the first node at each step. */
	private TreeElement findNode(TreeReference ref) {
		// An empty reference, or one whose first step is not the root's name, gives null instead
		// of a lookup, which callers treat as no node.
		return ref.size() > 0 && ref.getName(0).equals(root.getName()) ? form.getInstance().getTemplatePath(ref) : null;
	}

	// ---- itext

	private void parseItext(Element itext) {
		Localizer localizer = form.getLocalizer();
		Vector<Element> translations = children(itext, "translation");
		for (int i = 0; i < translations.size(); i++) {
			Element tr = translations.elementAt(i);
			String lang = tr.getAttribute("lang");
			localizer.addLocale(lang);
			// The first translation is the default until one with a default attribute follows; the
			// last such one wins.
			if (i == 0 || tr.hasAttribute("default")) {
				localizer.setDefaultLocale(lang);
			}
			Vector<Element> texts = children(tr, "text");
			for (int j = 0; j < texts.size(); j++) {
				Vector<Element> values = children(texts.elementAt(j), "value");
				Element chosen = null;
				// Picks one value per text: a value without form is taken at once and ends the
				// search; otherwise a long form replaces the choice, and failing both the first
				// value stays. For forms short then long, long is used; for short then image,
				// short.
				for (int k = 0; k < values.size(); k++) {
					String f = values.elementAt(k).getAttribute("form");
					if (chosen == null || f.length() == 0 || f.equals("long")) {
						chosen = values.elementAt(k);
					}
					if (f.length() == 0) {
						break;
					}
				}
				// A text with no value elements adds no mapping.
				if (chosen != null) {
					localizer.setLocaleMapping(lang, texts.elementAt(j).getAttribute("id"), text(chosen));
				}
			}
		}
		// The current locale starts as the default chosen above.
		localizer.setLocale(localizer.getDefaultLocale());
	}

	// ---- body

	private void parseChildren(IFormElement parent, Element e, String context) {
		// Walks direct child elements only; nested ones are reached through the recursive call
		// made for groups and repeats.
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element ce = (Element)c;
			String tag = name(ce);
			IFormElement child = null;
			if (tag.equals("group") || tag.equals("repeat")) {
				boolean repeat = tag.equals("repeat");
				// A group without ref, nodeset or a known bind gets a null reference, and its
				// children resolve against the enclosing context instead.
				String path = nodeset(ce, context);
				GroupDef group = new GroupDef(path == null ? null : pathRef(path), repeat);
				Element label = child(ce, "label");
				if (label != null) {
					group.textID = itextId(label);
					group.labelInnerText = text(label);
				}
				if (repeat) {
					// The path is recorded so the repeat's instance node can be marked as a
					// template after the whole body is read.
					repeats.addElement(path);
					group.repeatTransitionText = attr(ce, "transitiontext");
				}
				parseChildren(group, ce, path == null ? context : path);
				child = group;
			} else {
				// Elements that are not controls, such as label, hint or item, get -1 and are
				// skipped, as are controls whose path cannot be resolved.
				int type = controlType(ce, tag);
				String path = nodeset(ce, context);
				if (type > 0 && path != null) {
					child = parseControl(ce, type, path);
				}
			}
			if (child != null) {
				parent.getChildren().addElement(child);
			}
		}
	}

	/**
	 * Maps a body tag to a control constant, or -1 for any other tag.
	 */
	private static int controlType(Element e, String tag) {
		if (tag.equals("input")) {
			return Constants.CONTROL_INPUT;
		} else if (tag.equals("select1")) {
			return Constants.CONTROL_SELECT_ONE;
		} else if (tag.equals("select")) {
			return Constants.CONTROL_SELECT_MULTI;
		} else if (tag.equals("trigger")) {
			return Constants.CONTROL_TRIGGER;
		} else if (tag.equals("upload")) {
			String media = e.getAttribute("mediatype");
			String appearance = e.getAttribute("appearance");
			if (media.startsWith("audio")) {
				return Constants.CONTROL_AUDIO_CAPTURE;
			} else if (media.startsWith("video")) {
				return Constants.CONTROL_VIDEO_CAPTURE;
			} else if (appearance.equals("sketch")) {
				return Constants.CONTROL_SKETCH;
			} else if (appearance.equals("signature")) {
				return Constants.CONTROL_SIGNATURE;
			}
			// Any other upload, including one with no mediatype, is an image chooser.
			return Constants.CONTROL_IMAGE_CHOOSE;
		}
		return -1;
	}

	private QuestionDef parseControl(Element e, int type, String path) {
		QuestionDef q = new QuestionDef(pathRef(path), type);
		Element label = child(e, "label");
		if (label != null) {
			q.textID = itextId(label);
			q.labelInnerText = text(label);
		}
		Element hint = child(e, "hint");
		if (hint != null) {
			q.helpTextID = itextId(hint);
			q.helpText = text(hint);
		}
		Element param = child(e, "actionparam");
		if (param != null) {
			q.actionParamTextID = itextId(param);
			q.actionParamText = text(param);
		}
		Element button = child(e, "actionbutton");
		if (button != null) {
			q.actionBtnTextID = itextId(button);
			q.actionBtnText = text(button);
		}
		// Static choices: each item gives its label text, its itext id (null without an itext ref)
		// and its value text, or an empty value when value is absent.
		Vector<Element> items = children(e, "item");
		for (int i = 0; i < items.size(); i++) {
			Element item = items.elementAt(i);
			Element itemLabel = child(item, "label");
			Element value = child(item, "value");
			SelectChoice choice = new SelectChoice(itemLabel == null ? null : text(itemLabel),
					itemLabel == null ? null : itextId(itemLabel), value == null ? "" : text(value));
			// The score is null when the item has no score attribute.
			choice.setScore(attr(item, "score"));
			q.addSelectChoice(choice);
		}
		Element itemset = child(e, "itemset");
		if (itemset != null) {
			ItemsetBinding binding = new ItemsetBinding();
			// An itemset draws choices from instance nodes; label and value default to "." (the
			// node itself) when their element is absent.
			binding.nodesetExpr = expr(itemset.getAttribute("nodeset"));
			Element itemLabel = child(itemset, "label");
			Element value = child(itemset, "value");
			binding.labelExpr = expr(itemLabel == null ? "." : itemLabel.getAttribute("ref"));
			binding.valueExpr = expr(value == null ? "." : value.getAttribute("ref"));
			XPathExpression v = ((XPathConditional)binding.valueExpr).getExpr();
			// A value reference is kept only when the value expression is a plain path, such as
			// ref="name"; any other expression leaves valueRef null.
			binding.valueRef = v instanceof XPathPathExpr ? ((XPathPathExpr)v).getReference() : null;
			q.setDynamicChoices(binding);
		}
		form.refreshCaptions(q);
		// Kept for the select typing pass in parse.
		questions.addElement(q);
		return q;
	}

	// ---- binds

	private void parseBind(Element bind) {
		// Binds sit in the model rather than in a group, so they are resolved against the root.
		String path = nodeset(bind, "/");
		TreeReference ref = path == null ? null : pathRef(path);
		TreeElement node = ref == null ? null : findNode(ref);
		// A bind whose path leads to no instance node is ignored entirely, including its
		// conditions and app fields.
		if (node == null) {
			return;
		}
		String type = attr(bind, "type");
		if (type != null) {
			// The prefix is cut at the first colon, so xsd:dateTime becomes dateTime; a type
			// without a colon is used as is, since indexOf gives -1 and the substring starts at 0.
			node.dataType = dataType(type.substring(type.indexOf(':') + 1));
		}
		String relevant = attr(bind, "relevant");
		if (relevant != null) {
			// Each of relevant, readonly and required passes its own true and false actions;
			// condition tells them apart by the true action.
			condition(relevant, ref, Condition.ACTION_SHOW, Condition.ACTION_HIDE);
		}
		String readonly = attr(bind, "readonly");
		if (readonly != null) {
			condition(readonly, ref, Condition.ACTION_DISABLE, Condition.ACTION_ENABLE);
		}
		String required = attr(bind, "required");
		if (required != null) {
			condition(required, ref, Condition.ACTION_REQUIRE, Condition.ACTION_DONT_REQUIRE);
		}
		String constraint = attr(bind, "constraint");
		if (constraint != null) {
			String msg = attr(bind, "constraintMsg");
			// The message is null when constraintMsg is absent.
			node.setConstraint(new Constraint(expr(constraint), msg));
		}
		String calculate = attr(bind, "calculate");
		if (calculate != null) {
			// The calculation is a triggerable whose context and target are the node itself;
			// bCalculate marks the node as computed.
			Recalculate r = new Recalculate(expr(calculate), ref);
			r.addTarget(ref);
			form.addTriggerable(r);
			node.bCalculate = true;
		}
		String preload = attr(bind, "preload");
		if (preload != null) {
			form.addPreload(ref, preload, attr(bind, "preloadParams"));
		}
		String table = attr(bind, "lookuptable");
		if (table != null) {
			String cond = attr(bind, "lookupcond");
			IConditionExpr condExpr = cond == null ? null : expr(cond);
			node.setLookup(new Lookup(table, attr(bind, "lookupfield"), attr(bind, "fieldlist"),
					attr(bind, "aislecolumn"), attr(bind, "aislevalue"), condExpr));
			if (condExpr != null) {
				// With a condition, the expression is also registered as a RecalculateLU
				// triggerable whose context and target are this node.
				form.addTriggerable(new RecalculateLU(condExpr, ref, ref));
			}
		}
		// These four string fields are overwritten on every bind and become null when the
		// attribute is absent, unlike the numeric and boolean fields below, which keep their
		// current value.
		node.inputType = attr(bind, "inputtype");
		node.hintLink = attr(bind, "hintlink");
		node.category = attr(bind, "category");
		node.currentcySymbol = attr(bind, "currencysymbol");
		node.gpsMinError = number(attr(bind, "gpsminerror"), node.gpsMinError);
		node.gpsMaxError = number(attr(bind, "gpsmaxerror"), node.gpsMaxError);
		// Numbers are parsed as double and truncated for int fields, so decplace="2.7" gives 2; an
		// absent or unparsable value keeps the old one.
		node.decPlace = (int)number(attr(bind, "decplace"), node.decPlace);
		node.action = (int)number(attr(bind, "action"), node.action);
		node.jllGridTableColumns = (int)number(attr(bind, "jllgridtablecolumns"), node.jllGridTableColumns);
		if (attr(bind, "imagejustification") != null) {
			node.imageJustification = attr(bind, "imagejustification");
		}
		// Each flag keeps the node's current value when its attribute is absent.
		node.bIsSearchUndValue = flag(bind, "searchundvalue", node.bIsSearchUndValue);
		node.dispMobile = flag(bind, "dispmobile", node.dispMobile);
		node.hideInMobile = flag(bind, "hideinmobile", node.hideInMobile);
		node.autoStamp = flag(bind, "autostamp", node.autoStamp);
		node.bUseCheckList = flag(bind, "usechecklist", node.bUseCheckList);
		node.bEquallySpaceColumns = flag(bind, "equallyspacecolumns", node.bEquallySpaceColumns);
		node.bUseCurrentcySymbol = flag(bind, "usecurrencysymbol", node.bUseCurrentcySymbol);
		node.useImage = flag(bind, "useimage", node.useImage);
		node.useDispOnly = flag(bind, "usedisponly", node.useDispOnly);
		node.showAsHM = flag(bind, "showashm", node.showAsHM);
		node.sortLookupList = flag(bind, "sortlookuplist", node.sortLookupList);
		node.limitToList = flag(bind, "limittolist", node.limitToList);
		node.militaryTime = flag(bind, "militarytime", node.militaryTime);
		node.allowImgSel = flag(bind, "allowimgsel", node.allowImgSel);
		node.dispNFCBtn = flag(bind, "dispnfcbtn", node.dispNFCBtn);
		node.scoreTable = flag(bind, "scoretable", node.scoreTable);
		node.jllGridTable = flag(bind, "jllgridtable", node.jllGridTable);
		node.jumpOverChkLst = flag(bind, "jumpoverchklst", node.jumpOverChkLst);
		node.dispChkLstCol = flag(bind, "dispchklstcol", node.dispChkLstCol);
		node.autoReturnToFormView = flag(bind, "autoreturntoformview", node.autoReturnToFormView);
		node.actionParamAutostamp = flag(bind, "actionparamautostamp", node.actionParamAutostamp);
	}

	/**
	 * A literal true() or false() is applied straight to the node and needs no triggerable:
	 * required="true()" calls setRequired(true), readonly="true()" calls setEnabled(false),
	 * relevant="false()" calls setRelevant(false).
	 */
	private void condition(String xpath, TreeReference ref, int trueAction, int falseAction) {
		String x = xpath.trim();
		if (x.equals("true()") || x.equals("false()")) {
			boolean value = x.equals("true()");
			// The node exists here, since parseBind returns early when it does not.
			TreeElement node = findNode(ref);
			// parseBind passes SHOW for relevant, DISABLE for readonly and REQUIRE for required,
			// which is how the attribute is recognised.
			if (trueAction == Condition.ACTION_SHOW) {
				node.setRelevant(value);
			} else if (trueAction == Condition.ACTION_DISABLE) {
				node.setEnabled(!value);
			} else {
				node.setRequired(value);
			}
			return;
		}
		// Any other expression becomes a Condition evaluated later, targeting the bound node.
		Condition c = new Condition(expr(x), trueAction, falseAction, ref);
		c.addTarget(ref);
		form.addTriggerable(c);
	}

	/**
	 * Looks the unprefixed type up in two parallel arrays of 20 entries each, where names[i] maps
	 * to types[i].
	 */
	private static int dataType(String type) {
		String[] names = { "string", "int", "integer", "long", "decimal", "double", "date", "time", "dateTime",
				"select1", "select", "geopoint", "barcode", "binary", "emailreport", "label", "saveandsend",
				"pagebreak", "list", "nfc" };
		int[] types = { Constants.DATATYPE_TEXT, Constants.DATATYPE_INTEGER, Constants.DATATYPE_INTEGER,
				Constants.DATATYPE_INTEGER, Constants.DATATYPE_DECIMAL, Constants.DATATYPE_DECIMAL, Constants.DATATYPE_DATE,
				Constants.DATATYPE_TIME, Constants.DATATYPE_DATE_TIME, Constants.DATATYPE_CHOICE, Constants.DATATYPE_CHOICE_LIST,
				Constants.DATATYPE_GEOPOINT, Constants.DATATYPE_BARCODE, Constants.DATATYPE_BINARY,
				Constants.DATATYPE_EMAIL_REPORT, Constants.DATATYPE_LABEL, Constants.DATATYPE_SAVE_AND_SEND,
				Constants.DATATYPE_PAGE_BREAK, Constants.DATATYPE_LIST, Constants.DATATYPE_NFC };
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(type)) {
				return types[i];
			}
		}
		// The match is case-sensitive, and anything unlisted, such as datetime, is text.
		return Constants.DATATYPE_TEXT;
	}

	// ---- helpers

	private static IConditionExpr expr(String xpath) {
		// A missing or blank expression yields null, not an error, and callers receive that null.
		if (xpath == null || xpath.trim().length() == 0) {
			return null;
		}
		try {
			return new XPathConditional(xpath.trim());
		} catch (Exception e) {
			// The message repeats the untrimmed expression so the failing attribute can be found.
			throw new XFormParseException("Bad XPath expression \"" + xpath + "\": " + e.getMessage());
		}
	}

	/** An absolute generic reference from a plain path such as /data/grp/q. */
	public static TreeReference pathRef(String path) {
		// Empty and "." steps are dropped and each kept step is unbound, so /data/grp/q gives
		// root, data, grp, q. A ".." is kept as a plain step; the paths this class passes in come
		// from nodeset, which has already folded it.
		TreeReference ref = TreeReference.rootRef();
		String[] steps = path.split("/");
		for (int i = 0; i < steps.length; i++) {
			if (steps[i].length() > 0 && !steps[i].equals(".")) {
				ref.add(steps[i], TreeReference.INDEX_UNBOUND);
			}
		}
		return ref;
	}

	/** The absolute path a control or bind is bound to (ref, nodeset or bind id), or null. */
	private String nodeset(Element e, String context) {
		// ref takes precedence over nodeset; the bind attribute is consulted only when neither is
		// present, and an unknown bind id gives null.
		String path = attr(e, "ref");
		if (path == null) {
			path = attr(e, "nodeset");
		}
		if (path == null && e.hasAttribute("bind")) {
			return bindIds.get(e.getAttribute("bind"));
		}
		if (path == null) {
			return null;
		}
		// A relative path is appended to the context, adding a slash unless the context already
		// ends in one, so context /data with ref q gives /data/q.
		String abs = path.startsWith("/") ? path : (context.endsWith("/") ? context : context + "/") + path;
		// fold ".." and "." steps
		Vector<String> steps = new Vector<String>();
		String[] parts = abs.split("/");
		for (int i = 0; i < parts.length; i++) {
			// Folding: with context /data/grp and ref ../q, the parts data, grp, .., q reduce to
			// data, q, giving /data/q; a ".." with nothing left to remove is ignored.
			if (parts[i].equals("..") && steps.size() > 0) {
				steps.removeElementAt(steps.size() - 1);
			} else if (parts[i].length() > 0 && !parts[i].equals(".")) {
				steps.addElement(parts[i]);
			}
		}
		// Each step is rebuilt with a leading slash, so a path that folds to nothing gives an
		// empty string.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < steps.size(); i++) {
			sb.append('/').append(steps.elementAt(i));
		}
		return sb.toString();
	}

	private static String itextId(Element label) {
		// For ref="jr:itext('q1')" the text between itext( and the last ) is 'q1', and dropping
		// its first and last characters gives q1. A ref without itext( gives null, including a
		// missing ref, which getAttribute returns as empty.
		String ref = label.getAttribute("ref");
		int start = ref.indexOf("itext(");
		if (start < 0) {
			return null;
		}
		String inner = ref.substring(start + 6, ref.lastIndexOf(')')).trim();
		return inner.substring(1, inner.length() - 1);
	}

	private static String attr(Element e, String name) {
		// An exact qualified-name match is tried first; otherwise the first attribute whose local
		// name matches is taken, so jr:preload answers for preload. Unlike getAttribute, absence
		// gives null.
		if (e.hasAttribute(name)) {
			return e.getAttribute(name);
		}
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			if (name.equals(name(attrs.item(i)))) {
				return attrs.item(i).getNodeValue();
			}
		}
		return null;
	}

	/** A boolean attribute: true, true(), 1 or yes; the default when absent. */
	private static boolean flag(Element e, String name, boolean dflt) {
		String v = attr(e, name);
		if (v == null) {
			return dflt;
		}
		v = v.trim();
		// A present value outside this set, such as TRUE or false, gives false, not the default.
		return v.equals("true") || v.equals("true()") || v.equals("1") || v.equals("yes");
	}

	private static double number(String v, double dflt) {
		try {
			// A null or unparsable value falls back to dflt; surrounding spaces are trimmed first.
			return v == null ? dflt : Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static String name(Node n) {
		String local = n.getLocalName();
		// getLocalName is null for nodes built without namespace support; the fallback takes the
		// part after the first colon, or the whole name when there is none.
		if (local == null) {
			local = n.getNodeName();
			local = local.substring(local.indexOf(':') + 1);
		}
		return local;
	}

	/** The element's own text (text children only), trimmed. */
	private static String text(Element e) {
		// Text of nested elements is skipped: <label>Age <output/> years</label> gives "Age
		// years", with only the ends trimmed.
		StringBuffer sb = new StringBuffer();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb.append(c.getNodeValue());
			}
		}
		return sb.toString().trim();
	}

	private static Element firstElement(Element e) {
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			if (c.getNodeType() == Node.ELEMENT_NODE) {
				return (Element)c;
			}
		}
		return null;
	}

	private static Element child(Element e, String tag) {
		Vector<Element> v = children(e, tag);
		// The first direct child with that local name, or null.
		return v.size() == 0 ? null : v.elementAt(0);
	}

	private static Vector<Element> children(Element e, String tag) {
		Vector<Element> v = new Vector<Element>();
		for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
			// Direct children only, in document order, matched by local name.
			if (c.getNodeType() == Node.ELEMENT_NODE && name(c).equals(tag)) {
				v.addElement((Element)c);
			}
		}
		return v;
	}

}
