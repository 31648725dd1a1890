/*
 * Parses sample forms and checks lookup metadata, the lookup filters built from earlier answers,
 * and how the two trigger passes treat a lookup's answer. It also checks that parsing refuses
 * calculations that depend on each other. The first test steps a form entry controller through the
 * first two questions, region then store, to get their indexes.
 */
package org.elrovex.core.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.elrovex.core.model.data.StringData;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.parse.XFormParseException;
import org.elrovex.xform.parse.XFormParser;
import org.junit.Test;

public class FormDefTest {

	@Test
	public void lookupFiltersAndClearsDependentLookup() throws Exception {
		FormDef fd = XFormParser.getFormDef(new java.io.FileInputStream("stubs/server/forms/lookup.xml"));
		fd.initialize(true);
		FormEntryController fec = new FormEntryController(new FormEntryModel(fd));
		fec.stepToNextEvent();
		FormIndex region = fec.getModel().getFormIndex();
		fec.stepToNextEvent();
		FormIndex store = fec.getModel().getFormIndex();
		FormEntryPrompt p = fec.getModel().getQuestionPrompt(store);
		assertTrue(p.isLookupAvailable());
		assertEquals("stores", p.getLookup().lookupTable);
		assertEquals("/data/address=Address,/data/city=City,/data/store_id=col1", p.getLookup().fieldList);
		assertTrue(p.isLimitToList());
		// Before region is answered, the store lookup has no filter conditions.
		assertEquals(0, p.getLookupCondQueryString().size());

		fec.saveAnswer(region, new StringData("North"));
		fec.saveAnswer(store, new StringData("Big Market"));
		// Once region holds North, the store's filter maps the Region column to it and to nothing
		// else.
		Hashtable<String, String> filters = fec.getModel().getQuestionPrompt(store).getLookupCondQueryString();
		assertEquals("North", filters.get("Region"));
		assertEquals(1, filters.size());

		// Only a node that something depends on has triggerables, so notes gives null.
		assertNotNull(fd.getTriggerTriggerables(region.getReference()));
		assertNull(fd.getTriggerTriggerables(XFormParser.pathRef("/data/notes")));
		// The plain trigger pass leaves the chosen store in place, while the lookup pass clears
		// it; both are run by hand here.
		fd.triggerTriggerables(region.getReference());
		assertEquals("Big Market", p.getAnswerText());
		fd.triggerTriggerablesLU(region.getReference());
		assertNull(p.getAnswerText());
	}

	@Test
	public void rejectsCircularCalculations() {
		// a needs b and b needs a, so no order of calculation exists and parsing must throw.
		String xml = "<h:html xmlns:h='h'><h:head><model><instance><data><a/><b/></data></instance>"
				+ "<bind nodeset='/data/a' calculate='/data/b + 1'/><bind nodeset='/data/b' calculate='/data/a + 1'/>"
				+ "</model></h:head><h:body/></h:html>";
		try {
			XFormParser.getFormDef(xml.getBytes());
			// This is reached only if parsing succeeds.
			fail();
		} catch (XFormParseException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Circular"));
		}
	}
}
