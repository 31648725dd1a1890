/*
 * Drives FormEntryController and FormEntryModel through jumping, stepping, answering, adding and
 * deleting repeats, then serializing. setUp installs a property manager that answers only deviceid
 * and loads a fresh general form for each test, shared by fec and fem. find restarts from the
 * beginning and steps until a reference's last name matches, so each call is independent of the
 * current position. The main test saves the instance as XML, restores it into a newly loaded form
 * and externalizes the whole form, comparing the same text each time.
 */
package org.elrovex.form.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.util.Date;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.GeoPointData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.services.IPropertyManager;
import org.elrovex.core.services.PropertyManager;
import org.elrovex.core.util.externalizable.PrototypeFactory;
import org.elrovex.model.xform.XFormSerializingVisitor;
import org.elrovex.xform.parse.XFormParser;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.junit.Before;
import org.junit.Test;

/**
 * Fills in the sample forms through the controller, as the form-entry screens do.
 */
public class FormEntryTest {
	/**
	 * Shared by find and the tests: find moves fec's position, which fem.getFormIndex then
	 * reports.
	 */
	private FormEntryController fec;
	private FormEntryModel fem;

	/**
	 * newInstance goes to FormDef.initialize; the restore path loads with false.
	 */
	static FormEntryController load(String name, boolean newInstance) throws Exception {
		FormDef fd = XFormParser.getFormDef(new FileInputStream("stubs/server/forms/" + name));
		fd.initialize(newInstance);
		return new FormEntryController(new FormEntryModel(fd));
	}

	@Before
	public void setUp() throws Exception {
		// Set before loading, since deviceid already holds the returned value once the form is
		// loaded.
		PropertyManager.setPropertyManager(new IPropertyManager() {
			public String getSingularProperty(String name) {
				return name.equals("deviceid") ? "dev-1" : null;
			}
		});
		fec = load("general.xml", true);
		fem = fec.getModel();
	}

	/** Steps to the question or new-repeat position whose reference ends with the name. */
	private FormIndex find(String name) {
		// Restarts at the beginning, so a match before the current position is still found;
		// positions without a reference are skipped.
		fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
		while (fec.stepToNextEvent() != FormEntryController.EVENT_END_OF_FORM) {
			TreeReference ref = fem.getFormIndex().getReference();
			if (ref != null && ref.getName(ref.size() - 1).equals(name)) {
				return fem.getFormIndex();
			}
		}
		// Reaching the end fails the test with the missing name.
		throw new AssertionError(name + " not reached");
	}

	private String value(String path) {
		// Resolves an absolute path and turns the node's answer into its saved-instance text.
		TreeElement e = fem.getForm().getInstance().resolveReference(XFormParser.pathRef(path));
		return XFormSerializingVisitor.answerText(e.getValue());
	}

	@Test
	public void fillsAFormAndSavesItsInstance() throws Exception {
		assertEquals("General", fem.getFormTitle());
		assertEquals("dev-1", value("/data/deviceid"));
		// start is filled when a new instance is initialized, while end stays empty.
		assertTrue(value("/data/start").length() > 0);
		assertEquals("", value("/data/end"));

		FormIndex name = find("name");
		FormEntryPrompt p = fem.getQuestionPrompt(name);
		assertEquals("Your name", p.getLongText());
		assertEquals("First and last name", p.getHelpText());
		assertTrue(p.isRequired());
		// A required question refuses a null answer with a status code rather than an exception.
		assertEquals(FormEntryController.ANSWER_REQUIRED_BUT_EMPTY, fec.answerQuestion(name, null));
		assertEquals(FormEntryController.ANSWER_OK, fec.answerQuestion(name, new StringData("Ann Lee")));

		FormIndex age = find("age");
		// Rejecting 150 leaves age unanswered; the 30 accepted next is what the calculation uses.
		assertEquals(FormEntryController.ANSWER_CONSTRAINT_VIOLATED, fec.answerQuestion(age, new LongData(150)));
		assertEquals("", value("/data/age"));
		assertEquals(FormEntryController.ANSWER_OK, fec.answerQuestion(age, new LongData(30)));
		// age_months is calculated from age, 30 giving 360; the replace strips a decimal .0.
		assertEquals("360", value("/data/age_months").replace(".0", ""));
		assertTrue(fem.getQuestionPrompt(find("age_months")).isReadOnly());

		FormIndex color = find("color");
		Vector<SelectChoice> colors = fem.getQuestionPrompt(color).getSelectChoices();
		assertEquals("Red", colors.elementAt(0).getCaption());
		// color starts with a default answer before any save.
		assertEquals("red", ((Selection)fem.getQuestionPrompt(color).getAnswerValue().getValue()).getValue());
		fec.saveAnswer(color, new SelectOneData(colors.elementAt(1).selection()));

		FormIndex fruits = find("fruits");
		Vector<SelectChoice> fc = fem.getQuestionPrompt(fruits).getSelectChoices();
		Vector<Selection> sel = new Vector<Selection>();
		sel.addElement(fc.elementAt(0).selection());
		sel.addElement(fc.elementAt(2).selection());
		fec.saveAnswer(fruits, new SelectMultiData(sel));
		fec.saveAnswer(find("location"), new GeoPointData(new double[] { 1.5, -2.25, 10, 5 }));
		// The deprecated constructor counts years from 1900 and months from 0, so this is midnight
		// local on the date the XML later shows.
		fec.saveAnswer(find("visit_date"), new DateData(new Date(112, 4, 17)));

		// relevance: the pet name is skipped until the form says there is a pet
		find("has_pet");
		// Without a pet, the step after has_pet skips pet_name and reaches the new-repeat prompt.
		assertEquals(FormEntryController.EVENT_PROMPT_NEW_REPEAT, fec.stepToNextEvent());
		fec.saveAnswer(find("has_pet"), new SelectOneData(new Selection("yes")));
		// After yes, the same step reaches pet_name.
		assertEquals(FormEntryController.EVENT_QUESTION, fec.stepToNextEvent());
		assertEquals("pet_name", fem.getQuestionPrompt().getDataName());

		// repeat: two items, then delete the first
		FormIndex item = find("item");
		// Before any item exists, the new-repeat position has multiplicity 0 and may create one.
		assertEquals(0, fem.getCaptionPrompt(item).getMultiplicity());
		assertEquals("Add another item?", fem.getCaptionPrompt(item).getRepeateTransitionText());
		assertTrue(fem.canCreateModelIfNecessary(item));
		fec.newRepeat(item);
		// newRepeat turns that position into a repeat instance, changing its event.
		assertEquals(FormEntryController.EVENT_REPEAT, fem.getEvent(item));
		answerItem(item, "pen", 2, "1.5");
		// Steps past the first item's questions to the next new-repeat position, which has
		// multiplicity 1.
		FormIndex second = fem.getForm().incrementIndex(item);
		while (fem.getEvent(second) != FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
			second = fem.getForm().incrementIndex(second);
		}
		assertEquals(1, fem.getCaptionPrompt(second).getMultiplicity());
		fec.newRepeat(second);
		answerItem(second, "ink", 4, "2");
		// total sums quantity times price: 2 * 1.5 + 4 * 2 = 11.
		assertEquals("11", value("/data/total").replace(".0", ""));
		FormIndex best = find("best_item");
		// best_item's choices come from the items, one per repeat, in order.
		Vector<SelectChoice> items = fem.getQuestionPrompt(best).getSelectChoices();
		assertEquals(2, items.size());
		assertEquals("ink", items.elementAt(1).getValue());

		// deleteRepeat is given an index inside the first item and returns the repeat's own index;
		// the ink item that is left makes the total 4 * 2 = 8.
		FormIndex back = fec.deleteRepeat(fem.getForm().incrementIndex(item));
		assertEquals(item, back);
		assertEquals(1, fem.getForm().repeatCount(item.getReference()));
		assertEquals("8", value("/data/total").replace(".0", ""));

		// save, then restore into a fresh form
		fem.getForm().postProcessInstance();
		// Serialized after post-processing: a select-multiple as space-separated values, a
		// geopoint as four doubles, a date in ISO form, and ink now the first item.
		String xml = new String(new XFormSerializingVisitor().serializeInstance(fem.getForm().getInstance()), "UTF-8");
		assertTrue(xml, xml.contains("<data id=\"general\"><start>"));
		assertTrue(xml, xml.contains("<fruits>apple cherry</fruits>"));
		assertTrue(xml, xml.contains("<location>1.5 -2.25 10.0 5.0</location>"));
		assertTrue(xml, xml.contains("<visit_date>2012-05-17</visit_date>"));
		assertTrue(xml, xml.contains("<item><item_name>ink</item_name><qty>4</qty>"));
		// Post-processing filled end, so it is no longer an empty element.
		assertFalse(xml, xml.contains("<end/>"));

		FormEntryController fresh = load("general.xml", false);
		FormDef fd = fresh.getModel().getForm();
		// The saved XML parses into a bare tree; populate copies its values onto a deep copy of
		// the form's root, which replaces the root before initialize(false).
		TreeElement saved = XFormParser.restoreDataModel(xml.getBytes("UTF-8"), null).getRoot();
		TreeElement copy = fd.getInstance().getRoot().deepCopy(true);
		copy.populate(saved, fd);
		fd.getInstance().setRoot(copy);
		fd.initialize(false);
		// The restored instance serializes to the same text.
		assertEquals(xml, new String(new XFormSerializingVisitor().serializeInstance(fd.getInstance()), "UTF-8"));
		IAnswerData fr = fd.getInstance().resolveReference(XFormParser.pathRef("/data/fruits")).getValue();
		// The restored select-multiple is typed again: a vector of two selections.
		assertEquals(2, ((Vector)fr.getValue()).size());

		// the form with its answers survives externalizing
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The form and its answers round trip through externalizing.
		fd.writeExternal(new DataOutputStream(bytes));
		FormDef read = new FormDef();
		read.readExternal(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), new PrototypeFactory());
		assertEquals(xml, new String(new XFormSerializingVisitor().serializeInstance(read.getInstance()), "UTF-8"));
	}

	@Test
	public void restoresEveryInstanceOfANestedRepeat() throws Exception {
		// A repeat nested in a repeat, with two shelves in one shop; both must be restored, not
		// just the first.
		String form = "<h:html xmlns:h='h'><h:head><model><instance><data><shop><shelf><box/></shelf></shop></data></instance>"
				+ "</model></h:head><h:body><repeat nodeset='/data/shop'><label>Shop</label><repeat nodeset='/data/shop/shelf'>"
				+ "<label>Shelf</label><input ref='box'><label>Box</label></input></repeat></repeat></h:body></h:html>";
		String xml = "<data><shop><shelf><box>a</box></shelf><shelf><box>b</box></shelf></shop></data>";
		FormDef fd = XFormParser.getFormDef(form.getBytes());
		TreeElement copy = fd.getInstance().getRoot().deepCopy(true);
		copy.populate(XFormParser.restoreDataModel(xml.getBytes("UTF-8"), null).getRoot(), fd);
		fd.getInstance().setRoot(copy);
		String out = new String(new XFormSerializingVisitor().serializeInstance(fd.getInstance()), "UTF-8");
		assertTrue(out, out.contains(xml));
	}

	/**
	 * Answers the three questions that follow the repeat's index, in order: name, quantity, then a
	 * decimal price parsed from text.
	 */
	private void answerItem(FormIndex repeat, String name, long qty, String price) {
		FormIndex fi = fem.getForm().incrementIndex(repeat);
		fec.saveAnswer(fi, new StringData(name));
		fi = fem.getForm().incrementIndex(fi);
		fec.saveAnswer(fi, new LongData(qty));
		fi = fem.getForm().incrementIndex(fi);
		fec.saveAnswer(fi, XFormAnswerDataParser.getAnswerData(price, Constants.DATATYPE_DECIMAL));
	}

	@Test
	public void stepsThroughEveryIndexBothWays() throws Exception {
		FormDef fd = fem.getForm();
		// Creating one item puts a repeat instance and its questions on the walk.
		fec.newRepeat(find("item"));
		Vector<FormIndex> forward = new Vector<FormIndex>();
		FormIndex fi = FormIndex.createBeginningOfFormIndex();
		// The loop also adds the first index outside the form, the end-of-form index.
		do {
			fi = fd.incrementIndex(fi);
			forward.addElement(fi);
		} while (fi.isInForm());
		// 13 questions, group + 2, repeat instance + 4 + new-repeat position, 2 questions,
		// page break + the sizes table's new-repeat position, end
		assertEquals(13 + 3 + 6 + 2 + 2 + 1, forward.size());
		// Each index steps back to its predecessor, sorts before it and prints differently.
		for (int i = forward.size() - 1; i > 0; i--) {
			assertEquals(forward.elementAt(i - 1), fd.decrementIndex(forward.elementAt(i)));
			assertTrue(forward.elementAt(i - 1).compareTo(forward.elementAt(i)) < 0);
			assertFalse(forward.elementAt(i - 1).toString().equals(forward.elementAt(i).toString()));
		}
		assertTrue(fd.decrementIndex(forward.elementAt(0)).isBeginningOfFormIndex());
		// Position 18 is qty: the questions and the group with its two fill 0 to 15, the item
		// instance is 16 and its first question 17.
		FormIndex inItem = forward.elementAt(18);
		assertEquals(2, inItem.getDepth());
		assertEquals(FormEntryController.EVENT_REPEAT, fem.getEvent(new FormIndex(null, inItem)));
		// genericize drops the multiplicities, so the template path compares as plain text.
		assertEquals("/data/item/qty", fd.getInstance().getTemplatePath(fd.getChildInstanceRef(inItem)).getRef().genericize().toString());
		assertNull(fd.getChildInstanceRef(FormIndex.createEndOfFormIndex()));
		assertEquals(FormEntryController.EVENT_END_OF_FORM, fem.getEvent(forward.lastElement()));
		// The end position's caption has no text.
		assertNull(fem.getCaptionPrompt(forward.lastElement()).getLongText());
	}

	@Test
	public void switchesLanguage() {
		FormDef fd = fem.getForm();
		// The sample form has two languages; switching relabels questions and choice captions.
		assertEquals(2, fem.getLanguages().length);
		fd.localeChanged("French", fd.getLocalizer());
		assertEquals("Votre nom", fem.getQuestionPrompt(find("name")).getLongText());
		assertEquals("Rouge", fem.getQuestionPrompt(find("color")).getSelectChoices().elementAt(0).getCaption());
	}
}
