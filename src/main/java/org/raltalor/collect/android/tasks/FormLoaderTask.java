/*
 * Runs on an AsyncTask: doInBackground parses the form file and fills it from an autosave, a saved
 * record or a fresh start. It optionally builds facings sections, and onPostExecute hands the
 * result to the listener's loadingComplete on the UI thread. importData is public and static, so
 * it works with any controller.
 */
package org.raltalor.collect.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.utilities.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.xform.parse.XFormParser;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.listeners.FormLoaderListener;

/**
 * Loads a form in the background: params are the form's path, the saved record's path (null for a
 * new record) and "true" to load the form alone, without building the lookup facings sections. The
 * result is a FormEntryController, an Integer when the form is too complicated to parse, or the
 * Error or Exception that stopped it.
 */
public class FormLoaderTask extends AsyncTask<String, String, Object> {

	/**
	 * Autosaved answers beside the record: "<record>.xml.bak".
	 */
	public static final String BACKUP_EXT = ".bak";

	/**
	 * Also serves as the Context for createRepeatSectionN's database; when it is null or not a
	 * Context, no facings sections are built.
	 */
	private FormLoaderListener mStateListener;

	public void setFormLoaderListener(FormLoaderListener sl) {
		mStateListener = sl;
	}

	@Override
	protected Object doInBackground(String... params) {
		try {
			InputStream in = new FileInputStream(params[0]);
			FormDef fd;
			// The stream is closed in finally even when parsing throws, and the parse error then
			// reaches the catches below.
			try {
				fd = XFormParser.getFormDef(in);
			} finally {
				in.close();
			}
			FormEntryController fec = new FormEntryController(new FormEntryModel(fd));
			String instancePath = params.length > 1 ? params[1] : null;
			if (instancePath != null && new File(instancePath + BACKUP_EXT).exists()) {
				// an autosave that can't be read (cut short) leaves the record's own answers
				if (!importData(instancePath + BACKUP_EXT, fec) && !importData(instancePath, fec)) {
					throw new Exception("Could not load the saved record: " + instancePath);
				}
			} else if (instancePath != null && new File(instancePath).exists()) {
				if (!importData(instancePath, fec)) {
					throw new Exception("Could not load the saved record: " + instancePath);
				}
			} else {
				// Reached for a new record and also for a record path whose files are both
				// missing; imported records are initialized by importData with false instead.
				fd.initialize(true);
			}
			// Facings sections are skipped only when a third param is exactly "true"; with two
			// params or any other value they are built.
			if (params.length < 3 || !"true".equals(params[2])) {
				createRepeatSectionN(fec, false);
			}
			// Whatever index the import or repeat building left, the returned controller always
			// starts at the beginning of the form.
			fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
			return fec;
		} catch (StackOverflowError e) {
			return Integer.valueOf(1);
		} catch (Exception e) {
			e.printStackTrace();
			return e;
		} catch (Error e) {
			e.printStackTrace();
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (mStateListener != null) {
			mStateListener.loadingComplete(result);
		}
	}

	/**
	 * Reads the saved record into the controller's form, in place of its answers (FormInstance's
	 * import), names its media as the download saved them, and evaluates the form's conditions and
	 * calculations again.
	 */
	public static boolean importData(String instancePath, FormEntryController fec) {
		try {
			// The import's own result is returned, yet the renaming and re-initialization still
			// run when it is false; only an exception skips them and gives false.
			boolean imported = new FormInstance().importData(instancePath, fec);
			mediaNames(fec.getModel().getForm().getInstance().getRoot());
			fec.getModel().getForm().initialize(false);
			return imported;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A downloaded record's media answers are the server's links: the media widgets answer with the
	 * name under which CommonUtils.downloadMediaFiles saved each file beside the record.
	 */
	private static void mediaNames(TreeElement e) {
		// Children first, then the node itself, so every element of the tree is visited; only
		// values the link check accepts change.
		for (int i = 0; i < e.getNumChildren(); i++) {
			mediaNames(e.getChildAt(i));
		}
		IAnswerData value = e.getValue();
		CommonUtils cu = CommonUtils.getInstance();
		if (value != null && cu.validateMediaLink(value.getDisplayText())) {
			e.setValue(new StringData(cu.parseMediaFileNameFromLink(value.getDisplayText())));
		}
	}

	/**
	 * Builds the lookup facings sections: each repeat whose second field is a facings lookup, and
	 * that has no instance yet, gets one instance per row of its lookup table for the record's
	 * store id, its second field set to the row's aisle column. Repeats that have instances are
	 * left alone, so calling it again changes nothing; bRebuild is reserved (every caller passes
	 * false).
	 */
	public void createRepeatSectionN(FormEntryController fec, boolean bRebuild) {
		if (!(mStateListener instanceof Context)) {
			return;
		}
		FormEntryModel fem = fec.getModel();
		// Restored at the end, after the database closes, so the caller's position survives even a
		// failed build.
		FormIndex current = fem.getFormIndex();
		String storeId = CommonUtils.getInstance().getStoreIdValue(fec, null);
		FileDbAdapter fda = new FileDbAdapter((Context) mStateListener);
		fda.openReadOnly();
		try {
			FormIndex fi = FormIndex.createBeginningOfFormIndex();
			// Walks every index from the start of the form; the loop ends once fi leaves the form.
			do {
				fi = fem.getForm().incrementIndex(fi);
				// Skips every index except a new-repeat prompt whose multiplicity is 0 and that
				// isLUFacings accepts.
				if (fem.getEvent(fi) != FormEntryController.EVENT_PROMPT_NEW_REPEAT
						|| fem.getCaptionPrompt(fi).getMultiplicity() != 0
						|| !CommonUtils.getInstance().isLUFacings(fem, fi)) {
					continue;
				}
				TreeElement template = fem.getForm().getInstance().getTemplatePath(fem.getForm().getChildInstanceRef(fi));
				// Child 1 of the repeat's template is its second field: its lookup picks the
				// table, and its data type parses each aisle value.
				TreeElement first = template.getChildAt(1);
				Lookup lu = first.getLookup();
				Cursor c = fda.getFacingsLookupData(lu.lookupTable, lu.lookupField, storeId, lu.aisleColumn, lu.aisleValue,
						null, 500, false);
				try {
					// A null cursor builds nothing; each row adds one instance, in cursor order.
					while (c != null && !c.isAfterLast()) {
						String value = c.getString(c.getColumnIndex(lu.aisleColumn));
						fec.newRepeat(fi);
						// Two steps past fi reach the field that saveAnswer fills with the row's
						// aisle value.
						FormIndex inRepeat = fem.getForm().incrementIndex(fi);
						inRepeat = fem.getForm().incrementIndex(inRepeat);
						fec.saveAnswer(inRepeat, XFormAnswerDataParser.getAnswerData(value, first.dataType));
						// the new-repeat position after the new instance
						while (fem.getEvent(fi) != FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
							fi = fem.getForm().incrementIndex(fi);
						}
						c.moveToNext();
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
			} while (fi.isInForm());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			fda.closeReadOnly();
		}
		fec.jumpToIndex(current);
	}
}
