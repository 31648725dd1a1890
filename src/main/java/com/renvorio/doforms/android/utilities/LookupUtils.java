/*
 * Acts as a single shared helper that fills form answers from lookup tables. It works out which
 * lookup URLs need a download, reads CSV and XML lookup files, and maps "path=column" field lists
 * to instance tree elements or form indexes. setPopulateData is the main entry point: it parses
 * the current prompt's field list, resolves the destination elements, runs exact-match queries
 * through FileDbAdapter, and hands a matching cursor to populateN, which converts each column
 * value by the destination's data type. The form-walking helpers save the controller's FormIndex,
 * step through the form, and jump back afterwards. processWhenDataChanged, clearDestinations and
 * triggerDestinationQuestions clear dependent lookups and re-run triggerables, and facings
 * captions are cached in SharedPreferences.
 */
package com.renvorio.doforms.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.renvorio.doforms.android.logic.AutoCompleteTextElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no per-call state beyond its one eagerly created instance, so every caller of getInstance
 * shares the same object.
 */
public final class LookupUtils {
    
    /**
     * Name of the SharedPreferences file that maps a table name to its caption string;
     * updateFacingsCaptions writes it and getFacingsCaptions reads it.
     */
    public static final String FACINGS_CAPTIONS_PREFS_NAME = "FacingsCaptionsPrefs";
    /**
     * Name of the SharedPreferences file read by parseLookupUrls: per table it holds the version
     * string and a "<table>_last_modified" long.
     */
    public static final String LOOKUP_PREFS_NAME = "lookup pref name";
    private static final String TAG = "LookupUtils";
    /**
     * Created at class load, so getInstance never returns null.
     */
    private static LookupUtils instance = new LookupUtils();

    /**
     * Private so that the static instance stays the only object of this class.
     */
    private LookupUtils() {

    }

    public static LookupUtils getInstance() {
        return instance;
    }
    
    /**
     * Splits a comma-separated URL list and records in lookupTables each URL that needs work, as
     * {table, version, reason}. For a URL whose query is "table=Parts&ver=3", tName is "Parts" and
     * ver is "3"; the reason is "" for a new version or missing file, "manually" for a file whose
     * modification time differs from the saved one, and "facings" for a captions update. Any
     * exception, such as a parameter without '=', is printed and ends the loop, but entries
     * already added stay.
     */
    public void parseLookupUrls(Context ctx, String lookupUrls, Hashtable<String, String[]> lookupTables, Vector<String> allLookupTableId) {
    	try {
    		SharedPreferences lookupPrefs = ctx.getSharedPreferences(
    				LookupUtils.LOOKUP_PREFS_NAME, 0);
    		String[] urls = lookupUrls.split(",");
    		for (int i = 0; i < urls.length; i++) {
    			// String.split takes a regex, and '?' is a quantifier there, so it is quoted to
    			// split on the literal character.
    			String[] v = urls[i].split(Pattern.quote("?"));
    			String urlTmp = urls[i].trim();
    			// Only non-blank entries are logged; blank ones fall through and are skipped by
    			// the length check.
    			if(!(urlTmp == null || urlTmp.trim().equals(""))) {
    				Log.i(TAG, "parseLookupUrls url[" + i + "]: " + urlTmp);
    			}
    			// Only URLs with exactly one '?' are processed; anything else is ignored.
    			if(v.length == 2) {
    				String[] v1 = v[1].split("&");
    				// Parameter order matters: the value of the first parameter is the table name
    				// and the value of the second is the version. Fewer than two parameters throws
    				// into the outer catch.
    				String tName = v1[0].split("=")[1].trim();
    				String ver = v1[1].split("=")[1].trim();
    				if (!allLookupTableId.contains(tName)) {
    					// Records the local CSV path for the table so the caller gets every table
    					// referenced, not only those that need updating.
    					allLookupTableId.add(GlobalConstants.POPULATE_PATH
    							+ tName + ".csv");
    				}
    				boolean bNewVersion = false;
    				// A table with no stored version compares against "", so any non-empty version
    				// counts as new the first time.
    				if (!lookupPrefs.getString(tName, "").equals(ver)) {
    					bNewVersion = true;
    				}
    				// update manually
    				long oldfileSaveDate = lookupPrefs.getLong(tName + "_last_modified", 0L);
    				String mLookupPath = GlobalConstants.POPULATE_PATH + tName + ".csv";
    				boolean bFileNotExisted = false;
    				File f = new File(mLookupPath); 
					if(!f.exists()) {
						bFileNotExisted = true;
					}
    				// The grouped condition reduces to bNewVersion || bFileNotExisted; a URL
    				// already queued is never replaced.
    				if (!lookupTables.containsKey(urlTmp) && (bNewVersion || 
    						(!bNewVersion && bFileNotExisted))) {
    						// need to update the file
        					lookupTables.put(urls[i].trim(), new String[] { tName, ver, "" });
        					Log.i(TAG, "parseLookupUrls add url[" + i + "],due to bNewVersion: " + bNewVersion+", bFileNotExisted:"+bFileNotExisted);	
    				} else if(!lookupTables.containsKey(urlTmp)	&& !bFileNotExisted && f.lastModified() != oldfileSaveDate) {
    					// update manually
        					lookupTables.put(urls[i].trim(), new String[] { tName, ver, "manually" });
        					Log.i(TAG, "parseLookupUrls add url[" + i + "],due to update manually");	
    				} else if (!lookupTables.containsKey(urlTmp.replace("&facings=true", "")) && 
    						urlTmp.contains("facings=true")) {
    					// update facings caption
    					lookupTables.put(urls[i].trim(), new String[] { tName, ver, "facings" });
    					Log.i(TAG, "parseLookupUrls add url[" + i + "],due to facings LU");	
    				}
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Returns every row of the CSV file as its own String array, in file order. If the file is
     * missing or unreadable, the exception is printed and the rows read so far are returned, an
     * empty list when nothing was read.
     */
    public List<String[]> loadPopulateCSVData(String mLookupPath) {
        List<String[]> mItems =  new ArrayList<String[]>();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(mLookupPath))));
            CSVReader reader = new CSVReader(br);
            int i = 0; 
            String[] nextLine;
            while ((nextLine = reader.readNext()) != null) {
                // nextLine[] is an array of values from the line
                i++;
                mItems.add(nextLine);  
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return mItems;
    }
    
    /**
     * Parses the XML file and, for each element child of the first <body>, adds one
     * AutoCompleteTextElement built from a tag-name-to-text map. For example,
     * <row><code>A1</code><name>Bolt</name></row> gives {code=A1, name=Bolt}. Whitespace text
     * nodes and empty items have no first child, so they are skipped. All rows share the same
     * destination map from getPopulateTreeElements. A missing <body> throws into the catch and
     * adds nothing.
     */
    public void loadPopulateXMLData(String mLookupField, String mLookupPath, 
            Hashtable<String, String> fieldList, List<AutoCompleteTextElement> mItems) {
        try {
            Hashtable<TreeElement, String> populateTreeElement = getPopulateTreeElements(fieldList);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new File(mLookupPath));
            Hashtable<String, String> populateValues =  new Hashtable<String, String>();
            NodeList nl = doc.getElementsByTagName("body").item(0).getChildNodes();
            for(int i = 0; i < nl.getLength(); i++) {
                Node child = nl.item(i);
                if(child.getNodeType() == Node.ELEMENT_NODE) {
                    Log.i(TAG, "loadPopulateXMLData " + child.getNodeName());
                    // items
                    NodeList items = child.getChildNodes();
                    // A new map for each row, so rows do not share their values.
                    populateValues =  new Hashtable<String, String>();
                    for(int j = 0; j < items.getLength(); j++) {
                        Node item = items.item(j);
                        String name = item.getNodeName();
                        NodeList itemValueNL = item.getChildNodes();
                        String value = "";
                        // Joins the values of every child node, so text split across several nodes
                        // ends up as one string.
                        for(int k = 0; k < itemValueNL.getLength(); k++) {
                            Node itemValue = itemValueNL.item(k);
                            value += itemValue.getNodeValue();
                        }
                        if(item.getFirstChild() != null) {
                            populateValues.put(name, value);
                            Log.i(TAG, "loadPopulateXMLData name:" + name + ", value: " + value);
                        }
                    }
                    mItems.add(new AutoCompleteTextElement(mLookupField, populateValues, populateTreeElement));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Like loadPopulateXMLData, but body values are keyed by the text of the matching <header>
     * element instead of the tag name. For example, a header <c1>Code</c1> and an item <c1>A1</c1>
     * give {Code=A1}. Items whose tag has no header entry, or that have no content, are skipped.
     * An empty header element makes getFirstChild return null, and the resulting exception is
     * caught, so nothing is loaded.
     */
    public void loadPopulateXMLData2(String mLookupField, String mLookupPath, 
            Hashtable<String, String> fieldList, List<AutoCompleteTextElement> mItems) {
        try {
            Hashtable<TreeElement, String> populateTreeElement = getPopulateTreeElements(fieldList);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new File(mLookupPath));
            NodeList header = doc.getElementsByTagName("header").item(0).getChildNodes();
            Hashtable<String, String> headerList =  new Hashtable<String, String>();
            List<String> populateNames = new ArrayList<String>();
            for(int i = 0; i < header.getLength(); i++) {
                Node n = header.item(i);
                if(n.getNodeType() == Node.ELEMENT_NODE) {
                    populateNames.add(n.getNodeValue());
                    headerList.put(n.getNodeName(), n.getFirstChild().getNodeValue());
                }
            }
            // body
            Hashtable<String, String> populateValues =  new Hashtable<String, String>();
            NodeList nl = doc.getElementsByTagName("body").item(0).getChildNodes();
            for(int i = 0; i < nl.getLength(); i++) {
                Node child = nl.item(i);
                if(child.getNodeType() == Node.ELEMENT_NODE) {
                    Log.i(TAG, "loadPopulateXMLData " + child.getNodeName());
                    // items
                    NodeList items = child.getChildNodes();
                    populateValues =  new Hashtable<String, String>();
                    for(int j = 0; j < items.getLength(); j++) {
                        Node item = items.item(j);
                        String name = item.getNodeName();
                        if(headerList.containsKey(name) && item.getFirstChild() != null) {
                            populateValues.put(headerList.get(name), item.getFirstChild().getNodeValue());
                            Log.i(TAG, "loadPopulateXMLData name:" + headerList.get(name) + ", value: " + item.getFirstChild().getNodeValue());
                        }
                    }
                    mItems.add(new AutoCompleteTextElement(mLookupField, populateValues, populateTreeElement));
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the form from the static FormEntryActivity controller, so that controller must be set
     * before this is called. Returns each instance element whose slash path from the root is a key
     * of fieldList, mapped to its column name. For example, with root "data" and
     * {"/data/grp/price"="PRICE"}, the element price maps to "PRICE". The loop only logs the
     * result.
     */
    public Hashtable<TreeElement, String> getPopulateTreeElements(Hashtable<String, String> fieldList) {
        TreeElement root = FormEntryActivity.mFormEntryController.getModel().getForm().getInstance().getRoot();
        Hashtable<TreeElement, String> flatElm = new Hashtable<TreeElement, String>();
        Log.i(TAG, "getPopulateTreeElements root : " + root.getName());
        getFlatTreeElements(fieldList, flatElm, root, "/"+root.getName());
        Enumeration<TreeElement> keys = flatElm.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = flatElm.get(key);
            Log.i(TAG, "getPopulateTreeElements key: " + value + ", value: " + ((TreeElement)key).getValue());
        }
        return flatElm;
    }
    
    /**
     * Same as getPopulateTreeElements, but it uses the controller passed in instead of the static
     * one.
     */
    public Hashtable<TreeElement, String> getPopulateTreeElements2(FormEntryController fec, Hashtable<String, String> fieldList) {
        TreeElement root = fec.getModel().getForm().getInstance().getRoot();
        Hashtable<TreeElement, String> flatElm = new Hashtable<TreeElement, String>();
        Log.i(TAG, "getPopulateTreeElements root : " + root.getName());
        getFlatTreeElements(fieldList, flatElm, root, "/"+root.getName());
        Enumeration<TreeElement> keys = flatElm.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = flatElm.get(key);
            Log.i(TAG, "getPopulateTreeElements key: " + value + ", value: " + ((TreeElement)key).getValue());
        }
        return flatElm;
    }
    
    /**
     * Visits every question event from the start of the form and maps its FormIndex to a column
     * when the slash-joined reference names are a key of fieldList. The path uses names only, so
     * every repeat instance of a field matches. The controller's position is restored afterwards,
     * even when a caught error stops the walk early.
     */
    public Hashtable<FormIndex, String> getPopulateIndexes(Hashtable<String, String> fieldList) {
        Log.i(TAG, "getPopulateIndexes");
        Hashtable<FormIndex, String> flatElm = new Hashtable<FormIndex, String>();
        FormEntryModel mFormEntryModel = FormEntryActivity.mFormEntryController.getModel(); 
        FormIndex current_index =mFormEntryModel.getFormIndex();
        try {
            FormEntryActivity.mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            FormIndex fi = mFormEntryModel.getFormIndex();
            // Incrementing before checking means the beginning-of-form index itself is never
            // examined; the last index checked is the first one outside the form.
            do {
                fi = mFormEntryModel.getForm().incrementIndex(fi);
                if (mFormEntryModel.getEvent(fi) == FormEntryController.EVENT_QUESTION) {
                    TreeReference ref = fi.getReference();
                    StringBuffer treeName = new StringBuffer();
                    for (int i = 0; i < ref.size(); i++) {
                        treeName.append("/").append(ref.getName(i));
                    }
                    if(fieldList.containsKey(treeName.toString())) {
                        flatElm.put(fi, fieldList.get(treeName.toString()));
                    }
                }
            } while (fi.isInForm());
        } catch(OutOfMemoryError e) {
            Log.i(TAG, "getPopulateIndexes OutOfMemoryError");
        } catch(StackOverflowError e) {
            e.printStackTrace();
            Log.i(TAG, "getPopulateIndexes StackOverflowError");
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        // Runs after every catch, so callers always get the controller back at the index it had on
        // entry.
        FormEntryActivity.mFormEntryController.jumpToIndex(current_index);
        return flatElm;
    }
    
    /**
     * Recursive depth-first walk that extends rootName by each child's name. Because the path
     * carries no repeat multiplicity, every instance with a matching path is added. Only childable
     * elements are descended into.
     */
    private void getFlatTreeElements(Hashtable<String, String> fieldList, Hashtable<TreeElement, String> vRef, TreeElement element, String rootName) {
        for (int i = 0; i < element.getNumChildren(); ++i) {
            TreeElement child = element.getChildAt(i);
            if(fieldList.containsKey(rootName+"/"+child.getName())) {
                Log.i(TAG, "getFlatTreeElements key: " + child + ", value: " + fieldList.get(rootName+"/"+child.getName()));
                vRef.put(child, fieldList.get(rootName+"/"+child.getName()));
            }
            if (child.isChildable()) {
                getFlatTreeElements(fieldList, vRef, child, rootName+"/"+child.getName());
            } 
        }
    }
    
    /**
     * Counts as a lookup only when the element, its lookup object and that object's lookupField
     * are all non-null.
     */
    public boolean isLookup(TreeElement element) {
        if (element != null && element.getLookup() != null && element.getLookup().lookupField != null) {
            Log.i(TAG, "isLookup : true");
            return true;
        } else {
            Log.i(TAG, "isLookup : false");
            return false;
        }
    }
    
    /**
     * Parses "path=column" pairs separated by commas. For example, "/data/a=COL1, /data/b=COL2"
     * gives {/data/a=COL1, /data/b=COL2}, and a repeated path keeps its last column. Null or blank
     * input gives an empty map. A pair without '=' has no field[1], so
     * ArrayIndexOutOfBoundsException reaches the caller.
     */
    public Hashtable<String, String> getFieldListHash(String fieldList) {
        Hashtable<String, String> fieldListHash = new Hashtable<String, String>();
        if(!(fieldList == null || fieldList.trim().equals(""))) {
    		Log.i(TAG, "getFieldListHash: fieldList: "+fieldList);
    		String[] fields = fieldList.split(",");
    		if(fields.length > 0) {
    			String[] field;
    			for(int i = 0; i < fields.length; i++) {
    				field = fields[i].split("=");
    				if(field.length > 0) {
    					fieldListHash.put(field[0].trim(), field[1].trim());
    				}
    			}
    		}
    	}
    	Log.i(TAG, "getFieldListHash: return: "+fieldListHash);
		return fieldListHash;    	
    }
    
    /**
     * Fetches the captions for the table tName and stores them under tName in the facings
     * SharedPreferences. Network and I/O exceptions are thrown to the caller; any status other
     * than 200, or a body-less response, leaves the stored value unchanged.
     */
    public void updateFacingsCaptions(Context ctx, String lookupUrl, String tName) throws Exception {
    	// The same URL with facings=data requests the captions themselves instead of a facings
    	// flag.
    	lookupUrl = lookupUrl.replace("facings=true", "facings=data");
		Log.i(TAG, "updateFacingsCaptions: lookupUrl: "+lookupUrl);
		String captionsValue = "";
		
		HttpParams params = new BasicHttpParams();
        // 300000 ms, that is five minutes, for both connecting and waiting for data.
        HttpConnectionParams.setConnectionTimeout(params, 300000);
        HttpConnectionParams.setSoTimeout(params, 300000);
        // With redirects off, a 3xx response is not HTTP_OK, so nothing is stored.
        HttpClientParams.setRedirecting(params, false);
        DefaultHttpClient httpclient = new DefaultHttpClient(params);
        HttpGet httpget = new HttpGet(lookupUrl);
        HttpResponse response = httpclient.execute(httpget);
        HttpEntity resEntityGet = response.getEntity();
        int responseCode = response.getStatusLine().getStatusCode();
        if(responseCode == HttpURLConnection.HTTP_OK && resEntityGet != null) {
        	// Collapses each "," separator between quoted values into a bare comma, then drops the
        	// first character and the last two.
        	captionsValue = EntityUtils.toString(resEntityGet).replace("\",\"", ",");
        	captionsValue = captionsValue.substring(1, captionsValue.length()-2);
        	
        	SharedPreferences settings = ctx.getSharedPreferences(FACINGS_CAPTIONS_PREFS_NAME, 0);
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putString(tName, captionsValue);
        	editor.commit();
        }
		Log.i(TAG, "updateFacingsCaptions download facings LU captions response: " + responseCode);
		Log.i(TAG, "updateFacingsCaptions: "+captionsValue);
    }
    
    /**
     * Returns the cached caption string for tName, or "" when none has been stored.
     */
    public String getFacingsCaptions(Context ctx, String tName) {
    	SharedPreferences settings = ctx.getSharedPreferences(FACINGS_CAPTIONS_PREFS_NAME, 0);
    	String captionsValue = settings.getString(tName, "");
    	Log.i(TAG, "getFacingsCaptions: "+captionsValue);
        return captionsValue;
    }
    
	/**
	 * Fills the destination questions from the lookup row whose _id is on the cursor's current
	 * row. It queries the lookup table for every column in fieldList and sets each destination
	 * that lies under the same parent as the current question, so in a repeat only the current
	 * instance changes. A null or empty column clears its destination; a value that fails
	 * conversion leaves answerData null, so setValue clears it too. The adapter is always closed.
	 */
	public void populateN(Context ctx, Cursor cursor,
			FormEntryPrompt entryPrompt, FormEntryController fec,
			Hashtable<String, String> fieldList,
			Hashtable<TreeElement, String> populateTreeElements,
			boolean isNeedTrigger, Vector triggerLU) throws Exception {
		FormEntryModel fem = fec.getModel();
		// The parent of the current question's element; destinations are only written when this is
		// one of their ancestors.
		TreeElement parent = fem.getForm().getInstance()
				.resolveReference(fem.getFormIndex().getReference())
				.getParent();
		FileDbAdapter mFileDbAdapter = new FileDbAdapter(ctx);
		mFileDbAdapter.openReadOnly();
		Cursor populateCursor = null;
		try {
			// The only value taken from the search cursor; the real column data comes from a
			// second query by this id.
			String lookupId = cursor.getString(cursor
					.getColumnIndex("_id"));
			// The order of Hashtable values is unspecified, which is harmless because each column
			// is later read by name.
			String[] columns = new String[fieldList.values().size()];
			fieldList.values().toArray(columns);
			Enumeration<TreeElement> keys = populateTreeElements.keys();
			// Chooses which half of a "value$$caption" string is used for choice and text
			// destinations.
			boolean bIsSearchUndValue = entryPrompt.isSearchUndValue();

			try {
				populateCursor = mFileDbAdapter.getLookupData(entryPrompt
						.getLookup().lookupTable, columns, lookupId);
			} catch (Exception e) {
				// Closes a partial cursor and rethrows, so setPopulateData's catch sees the error;
				// the outer finally still closes the adapter.
				if (populateCursor != null)
					populateCursor.close();
				Log.e(TAG, "Column(s) not exist!");
				throw e;
			}
			// With no matching row, nothing is set and no trigger runs.
			if (populateCursor != null && populateCursor.getCount() > 0) {
				while (keys.hasMoreElements()) {
					try {
						TreeElement mTreeElement = keys
								.nextElement();
						if (mTreeElement != null
								&& hasParent(parent, mTreeElement)) {
							// Walks the whole form once per destination; only choice destinations
							// use the prompt, for their select choices.
							FormEntryPrompt localFormEntryPrompt = getFormEntryPrompt(
									fec, mTreeElement);
							String destColumn = populateTreeElements
									.get(mTreeElement);
							Log.i(TAG, "populateN Question "
									+ mTreeElement.getName() + " by column "
									+ destColumn);
							String populateValue = populateCursor
									.getString(populateCursor
											.getColumnIndex(destColumn));
							// An empty string clears the answer the same way null does.
							if (populateValue == null 
									|| (populateValue != null && populateValue.equals(""))) {
								mTreeElement.setAnswer(null);
								Log.i(TAG, "populateN SET null due to null/empty");
								// cleared destinations do not trigger the dependent questions
								continue;
							} else {
								Log.i(TAG, "populateN populateValue: "
										+ populateValue);
								IAnswerData answerData = null;
								String answer = populateValue;
								// Turns "<br><br>" into "$$" and strips the leading "- " markers.
								// For example, "- a<br><br>- b" becomes "- a$$- b", then "a$$- b",
								// then "a$$b".
								if (mTreeElement.dataType == Constants.DATATYPE_EMAIL_REPORT) {
									answer = answer.replace("<br><br>", "$$");
									if (answer.indexOf("- ") == 0)
										answer = answer.substring(2);
									if (answer.indexOf("$$- ") != 0)
										answer = answer.replace("$$- ", "$$");
									answerData = XFormAnswerDataParser
											.getAnswerData(answer, mTreeElement.dataType);
								} else if (mTreeElement.dataType == Constants.DATATYPE_GEOPOINT) {
									// Accepts only four space-separated numbers, such as "1.5 2.5
									// 10 5"; anything else leaves answerData null, so the
									// destination is cleared.
									String[] sa = answer.trim().split(" ");
									if (sa.length == 4) {
										try {
											Double.parseDouble(sa[0]);
											Double.parseDouble(sa[1]);
											Double.parseDouble(sa[2]);
											Double.parseDouble(sa[3]);
											answerData = XFormAnswerDataParser
													.getAnswerData(answer.trim(), mTreeElement.dataType);
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								} else if (mTreeElement.dataType == Constants.DATATYPE_DATE) {
									// Date values need a '/' and must parse with
									// DateUtils.parseDateTimeN; otherwise the destination is
									// cleared.
									if (answer.contains("/")
											&& DateUtils.parseDateTimeN(
													answer.trim()) != null)
										answerData = new DateData(
												DateUtils.parseDateTimeN(
														answer.trim()));
								} else if (mTreeElement.dataType == Constants.DATATYPE_DATE_TIME) {
									if (answer.contains("/")
											&& DateUtils.parseDateTimeN(
													answer.trim()) != null)
										answerData = new DateTimeData(
												DateUtils.parseDateTimeN(
														answer.trim()));
								} else if (mTreeElement.dataType == Constants.DATATYPE_TIME) {
									// Time values are only accepted when they contain ':'.
									if (answer.contains(":")
											&& DateUtils.parseDateTimeN(
													answer.trim()) != null)
										answerData = new TimeData(
												DateUtils.parseDateTimeN(
														answer.trim()));
								} else if (mTreeElement.dataType == Constants.DATATYPE_INTEGER) {
									// Goes through BigDecimal so decimals and exponents are
									// accepted: "12.9" becomes 12, because longValue truncates,
									// and "1e3" becomes 1000. Non-numeric text leaves answerData
									// null.
									try {
										Long value = new java.math.BigDecimal(
												answer).longValue();
										answerData = new LongData(value);
									} catch (NumberFormatException numberformatexception) {}
								} else if (mTreeElement.dataType == Constants.DATATYPE_CHOICE_LIST) {
									// Replaces <br> tags with spaces and '-' and '/' with '_', so
									// "Red-Blue" becomes "Red_Blue" before it is parsed into
									// selections.
									answer = replaceBRTag(
											populateValue).replace("-", "_")
											.replace("/", "_");
									Vector<SelectChoice> mItems = localFormEntryPrompt
											.getSelectChoices();
									ArrayList<Selection> deleteList = new ArrayList<Selection>();
									Vector<Selection> selected = new Vector<Selection>();
									answerData = XFormAnswerDataParser
											.getAnswerData(
													answer,
													mTreeElement.dataType);
									if (answerData != null)
										selected = (Vector) answerData.getValue();
									boolean bFound = false;
									// Each parsed selection is matched against the choice values,
									// first exactly and then ignoring case; a case-insensitive
									// match is rewritten to the choice's own value, so "RED"
									// becomes "red". Selections with no match are collected and
									// removed afterwards, so the vector is not changed while it is
									// being scanned.
									for (int i = 0; i < selected.size(); i++) {
										bFound = false;
										for (int j = 0; j < mItems.size(); j++) {
											if (mItems.get(j).getValue()
													.equals(selected
															.elementAt(i)
															.getValue())) {
												bFound = true;
												break;
											}
											if (mItems.get(j).getValue()
													.toLowerCase()
													.equals(selected
															.elementAt(i)
															.getValue()
															.toLowerCase())) {
												selected.setElementAt(
														new Selection(mItems
																.get(j)
																.getValue()),
														i);
												bFound = true;
												break;
											}
										}
										if (!bFound)
											deleteList.add(selected
													.elementAt(i));
									}
									Iterator<Selection> iterator = deleteList
											.iterator();

									while (iterator.hasNext()) {
										Selection selection = iterator
												.next();
										answer = answer.replace(
												selection.getValue(), "");
										Log.i(TAG,
												"populateN remove item: "
														+ selection.getValue());
										selected.remove(selection);
									}
									answerData
											.setValue(selected);
								} else if (mTreeElement.dataType == Constants.DATATYPE_CHOICE) {
									// Single-choice values may be "underlying$$caption". For
									// example, "R01$$Red" gives underlying "R01" and caption
									// "Red"; with no "$$", both halves are the whole string. The
									// '-' to '_' replacement happens before the split.
									answer = replaceBRTag(
											populateValue).replace("-", "_")
											.replace("/", "_");
									String[] answers = answer.split("\\$\\$");
									String captionText = answer;
									String underlyingValue = answer;
									if (answers.length >= 2) {
										captionText = answers[1];
										underlyingValue = answers[0];
									}
									Log.i(TAG, "populateN captionText: "
											+ captionText
											+ ", underlyingValue: "
											+ underlyingValue);
									if (bIsSearchUndValue)
										answerData = XFormAnswerDataParser
												.getAnswerData(
														underlyingValue,
														mTreeElement.dataType);
									else {
										new SelectOneData();
										answerData = XFormAnswerDataParser
												.getAnswerData(captionText,
														mTreeElement.dataType);
									}
									Vector<SelectChoice> mItems = localFormEntryPrompt
											.getSelectChoices();
									boolean bFound = false;
									// In caption mode the caption is compared with each choice's
									// caption and the choice's value is stored. In value mode the
									// value is compared, and only a case-insensitive match
									// rewrites the selection. No match sets answerData to null,
									// which clears the destination.
									if (answerData != null) {
										for (int j = 0; j < mItems.size(); j++) {
											String choiceText;
											if (!bIsSearchUndValue) {
												choiceText = captionText.trim();
												if (mItems.get(j)
														.getCaption()
														.equals(choiceText)) {
													bFound = true;
													answerData.setValue(new Selection(
															mItems.get(j)
																	.getValue()));
													break;
												}
												if (mItems
														.get(j)
														.getCaption()
														.toLowerCase()
														.equals(choiceText
																.toLowerCase())) {
													bFound = true;
													answerData.setValue(new Selection(
															mItems.get(j)
																	.getValue()));
													break;
												}
											} else {
												choiceText = underlyingValue.trim();
												if (mItems.get(j).getValue()
														.equals(choiceText)) {
													bFound = true;
													break;
												}
												if (mItems
														.get(j)
														.getValue()
														.toLowerCase()
														.equals(choiceText
																.toLowerCase())) {
													bFound = true;
													answerData.setValue(new Selection(
															mItems.get(j)
																	.getValue()));
													break;
												}
											}
										}
										if (!bFound)
											answerData = null;
									}
								} else if (mTreeElement.dataType == Constants.DATATYPE_BARCODE
										&& "int"
												.equals(mTreeElement.inputType)) {
									try {
										Long value = new java.math.BigDecimal(
												answer).longValue();
										answerData = new LongData(value);
									} catch (NumberFormatException localNumberFormatException1) {}
								} else if (mTreeElement.dataType == Constants.DATATYPE_TEXT) {
									// Text values that look like "A1$$Part A" are reduced to one
									// half by the flag, giving "Part A" when searching by caption.
									// If the underlying half contains '@', the full string is
									// kept. Line breaks are then turned into newlines.
									String[] answers = answer.split("\\$\\$");
									String captionText = answer;
									String underlyingValue = answer;
									if (answers.length >= 2) {
										captionText = answers[1];
										underlyingValue = answers[0];
									}
									if (!underlyingValue.contains("@")) {
										Log.i(TAG,
												"populateN plain answers: "
														+ answer
														+ ", bIsSearchUndValue:  "
														+ bIsSearchUndValue);
										if (bIsSearchUndValue) {
											populateValue = underlyingValue;
										} else {
											populateValue = captionText;
										}
									}
									populateValue = replaceBRTagWithOther(populateValue, "\n");
									answerData = XFormAnswerDataParser
										.getAnswerData(populateValue, mTreeElement.dataType);
								} else {
									// Every other data type is parsed directly from the raw column
									// value.
									answerData = XFormAnswerDataParser
											.getAnswerData(populateValue,
													mTreeElement.dataType);
								}
								if (answerData != null) {
									Log.i(TAG, "populateN SET value: " + answer);
								} else {
									Log.i(TAG, 
											"populateN NOT SET due to null/empty/invalid value !");
								}
								// A null answerData here clears the destination.
								mTreeElement.setValue(answerData);
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "populateN error :");
						e.printStackTrace();
					}
					// Runs after every key that was not cleared for an empty value, including keys
					// outside the parent. With triggerLU null, dependent lookups under the parent
					// are first cleared with forcedClear false, which leaves the current question
					// itself alone.
					if (isNeedTrigger) {
						if (triggerLU == null) {
							FormEntryPrompt prompt = fem.getQuestionPrompt();
							processWhenDataChanged(null, parent,
									prompt.getDataName(), prompt.getDataName(),
									false);
						}
						triggerDestinationQuestions(fec, populateTreeElements);
					}
				}
			} else {
				Log.i(TAG, "populateN no lookup record!");
			}
		} finally {
			// The nested finally closes the adapter even if closing the cursor throws.
			try {
				if (populateCursor != null && !populateCursor.isClosed())
					populateCursor.close();
			} finally {
				mFileDbAdapter.closeReadOnly();
			}
		}
    }
    
    /**
     * Finds the prompt whose resolved instance element is searchElm itself, by identity, walking
     * the form from the start. Returns null when none matches or the walk fails, and always jumps
     * back to the entry index.
     */
    private FormEntryPrompt getFormEntryPrompt(FormEntryController fec, TreeElement searchElm) {
        FormEntryPrompt ret = null;
        FormEntryModel fem = fec.getModel();
        FormIndex current_index =fem.getFormIndex();
        TreeElement elm;
        try {
            fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            FormIndex fi = fem.getFormIndex();
            do {
                fi = fem.getForm().incrementIndex(fi);
                if (fem.getEvent(fi) == FormEntryController.EVENT_QUESTION) {
                    elm = fem.getForm().getInstance().resolveReference(fi.getReference());
                    if(elm == searchElm) {
                        ret = fem.getQuestionPrompt(fi);
                        break;
                    }
                }
            } while (fi.isInForm());
        } catch(OutOfMemoryError e) {
            Log.i(TAG, "getFormEntryPrompt OutOfMemoryError");
        } catch(StackOverflowError e) {
            Log.i(TAG, "getFormEntryPrompt StackOverflowError");
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        fec.jumpToIndex(current_index);
        return ret;
    }
    
    /**
     * Walks up searchElement's ancestors and returns true when one is element itself. The walk
     * stops with false at the root, or at any ancestor with template multiplicity, which is
     * checked before the identity test. For example, for an element under rep[2] with element
     * being rep[2], the result is true.
     */
    private boolean hasParent(TreeElement element, TreeElement searchElement) {
        if(searchElement.getParent() == null || (searchElement.getParent() != null && 
                searchElement.getParent().getMult() == TreeReference.INDEX_TEMPLATE)) {
            return false;
        }
        if(searchElement.getParent() == element) {
            return true;
        }else {
            return hasParent(element, searchElement.getParent());
        }
    }
    
    /**
     * Replaces every <br> tag variant with a single space.
     */
    private String replaceBRTag(String value) {
        return replaceBRTagWithOther(value, " ");
    }
    
    private String replaceBRTagWithOther(String value, String value1) {
        // Escaped tags are unescaped first so they are replaced too, for example "a&lt;br&gt;b"
        // gives "a" + value1 + "b". Only all-lowercase or all-uppercase tags are handled.
        return value.replace("&lt;br&gt;", "<br>").replace("&lt;BR&gt;", "<BR>")
                .replace("&lt;br/&gt;", "<br/>").replace("&lt;BR/&gt;", "<BR/>")
                .replace("<br/>", value1).replace("<br>", value1).
                replace("<BR/>", value1).replace("<BR>", value1);
    }
    
    /**
     * Clears lookups that depend on changedEleName under element, following chains of dependency.
     * A lookup child counts when its name equals rootName, or when one of its lookupField
     * references after the first names an element already in refBrowsedList. When forcedClear is
     * true, every such child except the changed one is set to null and its destinations are always
     * cleared. When it is false, the changed child is left alone and the others are cleared along
     * with their destinations. Non-template groups are searched recursively.
     */
    public void processWhenDataChanged(Hashtable<String, TreeElement> refBrowsedList, TreeElement element, String rootName, String changedEleName, boolean forcedClear) {
        Log.d(TAG, "processWhenDataChanged: " + rootName+" forcedClear "+forcedClear);
        TreeElement child;
        if (refBrowsedList == null)
            refBrowsedList = new Hashtable<String, TreeElement>();
        for (int i = 0; i < element.getNumChildren(); ++i) {
            child = element.getChildAt(i);
            Log.d(TAG, "child: " + child.getName());
            if(getInstance().isLookup(child) && isDependent(child, refBrowsedList, rootName)) {// is dependent
                if(forcedClear) {
                    if (!changedEleName.equalsIgnoreCase(child.getName())) {
                        child.setValue(null);
                    }
                    clearDestinations(child);
                }
                else if(changedEleName.equalsIgnoreCase(child.getName())) {
                } else {
                    child.setValue(null);
                    clearDestinations(child);
                } 
                // Recording the child before descending lets a chain such as country, then state,
                // then city be cleared in one pass.
                refBrowsedList.put(child.getName(), child); 
                processWhenDataChanged(refBrowsedList, child, child.getName(), changedEleName, forcedClear);
            } else if(!child.isLeaf() && child.getMult() != TreeReference.INDEX_TEMPLATE) {
                processWhenDataChanged(refBrowsedList, child, child.getName(), changedEleName, forcedClear);
            } else {
                Log.d(TAG, "isLeaf: " + child.getName());
            }
        }
    }
    
    /**
     * Clears the destinations of a lookup element that lie under its parent, using the element's
     * own field list. A non-lookup element gives an empty field list, so nothing is cleared.
     * getPopulateTreeElements is used here, so this relies on the static FormEntryActivity
     * controller. Errors are logged for each element and the loop continues.
     */
    private void clearDestinations(TreeElement element) {
        TreeElement mTreeElement;
        String fieldList = "";
        if(LookupUtils.getInstance().isLookup(element)) {
            fieldList = element.getLookup().fieldList;
        }
        Hashtable<String, String> fieldListHash = LookupUtils.getInstance().getFieldListHash(fieldList);
        Hashtable<TreeElement, String> populateTreeElements = LookupUtils.getInstance().getPopulateTreeElements(fieldListHash);
        Enumeration<TreeElement> keys = populateTreeElements.keys();
        while (keys.hasMoreElements()) {
            try {
                mTreeElement = keys.nextElement();
                Log.d(TAG, "elm "  + mTreeElement.getName());
                if(mTreeElement != null && hasParent(element.getParent(), mTreeElement)){
                    Log.d(TAG, "Cleared: " + mTreeElement.getName());
                    mTreeElement.setValue(null);
                }
            } catch(Exception e) {
                Log.e(TAG,"ClearDestinations :" + e);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * The first lookupField entry is the searched column, so only entries from index 1 are treated
     * as references to other elements. Their last path segment is looked up in refList. For
     * example, "name,/data/country" with "country" in refList gives true. A name equal to rootName
     * is also dependent.
     */
    private boolean isDependent(TreeElement element, Hashtable<String, TreeElement> refList, String rootName) {
        if(rootName.equalsIgnoreCase(element.getName())) {
            Log.i(TAG, "isDependent: TRUE");
            return true;
        }
        
        if(LookupUtils.getInstance().isLookup(element)) {
            Log.d(TAG, "refList: " + refList);
            String[] lookupFields = element.getLookup().lookupField.split(",");
            Log.d(TAG, "LookupField: " + element.getLookup().lookupField);
            String field;
            if(lookupFields != null) {
                if(lookupFields.length > 0) {
                    for(int i = 1; i < lookupFields.length; i ++) {
                        field = lookupFields[i];
                        field = field.substring(field.lastIndexOf("/")+1);
                        if(refList != null && refList.containsKey(field)) {
                            Log.i(TAG, "isDependent: TRUE");
                            return true;
                        }
                    }
                }
            }
        }
        Log.i(TAG, "isDependent: FALSE");
        return false;
    }
    
    /**
     * Steps through every event from the start of the form. For each event it resolves the
     * template element and, when that element has a destination entry, re-runs the triggerables
     * for the current reference. The entry index is restored afterwards, even after a caught
     * error.
     */
    private void triggerDestinationQuestions(FormEntryController fec, Hashtable<TreeElement, String> populateTreeElements) { 
        Log.i(TAG, "triggerDestinationQuestions");
        FormEntryModel mFormEntryModel = fec.getModel(); 
        FormIndex current_index =mFormEntryModel.getFormIndex();
        try {
            fec.jumpToIndex(FormIndex.createBeginningOfFormIndex());
            fec.stepToNextEvent();
            while(mFormEntryModel.getEvent() != FormEntryController.EVENT_END_OF_FORM) {
                TreeReference destRef = mFormEntryModel.getForm().getChildInstanceRef(mFormEntryModel.getFormIndex());
                TreeElement mTreeElement = mFormEntryModel.getForm().getInstance().getTemplatePath(destRef);
                if(populateTreeElements.get(mTreeElement) != null){
                    Log.i(TAG, "triggerDestinationQuestions " + mTreeElement.getName());
                    mFormEntryModel.getForm().triggerTriggerables(mFormEntryModel.getFormIndex().getReference());
                }
                fec.stepToNextEvent();
            }
        } catch(OutOfMemoryError e) {
            Log.i(TAG, "triggerDestinationQuestions OutOfMemoryError");
        } catch(StackOverflowError e) {
            e.printStackTrace();
            Log.i(TAG, "triggerDestinationQuestions StackOverflowError");
        } catch(Exception e) {
            e.printStackTrace();
        }
        fec.jumpToIndex(current_index);
    }
    
    /**
     * Looks up searchValue for the current question and fills its destinations. It returns true at
     * once for no-fill or dispatch-only prompts, and for an empty search without querying.
     * Otherwise it returns false only when an exception is thrown before either query's result is
     * used. When triggering is requested, the value changed, no row was found and triggerLU is
     * null, dependents are force-cleared and the destinations re-triggered.
     */
    public boolean setPopulateData(Context ctx, FormEntryController fec, String searchValue, 
    		boolean isNeedTrigger, Vector triggerLU, boolean isValueChanged) {
        boolean ret = false;
        boolean found = false;
        Hashtable<TreeElement, String> populateTreeElement = null;
        FormEntryModel fem = fec.getModel();
        FormEntryPrompt entryPrompt = fem.getQuestionPrompt();
        
        if(entryPrompt.isNoFillDestination() || entryPrompt.isUseDispOnly())
        {
        	Log.i(TAG,"setPopulateData: NO FILL DESTINATION: " + entryPrompt.isNoFillDestination() + " ;USE ON DISPATCH ONLY: " + entryPrompt.isUseDispOnly());
        	return true;
        }
        

        if(searchValue != null && !searchValue.equals("")) {
            FileDbAdapter mFileDbAdapter = new FileDbAdapter(ctx);
            mFileDbAdapter.openReadOnly();
            Cursor cursor = null;
            try {
                // The same "path=column" parsing as getFieldListHash, plus a log line per pair; a
                // pair without '=' throws into the catch below.
                Hashtable<String, String> fieldList = new Hashtable<String, String>();
                if(entryPrompt.getLookup().fieldList != null) {
                    String[] fields = entryPrompt.getLookup().fieldList.split(",");
                    if(fields.length > 0) {
                        String[] field;
                        for(int i = 0; i < fields.length; i++) {
                            field = fields[i].split("=");
                            if(field.length > 0) {
                                fieldList.put(field[0].trim(), field[1].trim());
                                Log.i(TAG, "AddLookupData fieldList: "+field[0].trim()+", "+ field[1].trim());
                            }
                        }
                    }
                }
                populateTreeElement = LookupUtils.getInstance().getPopulateTreeElements2(fec, fieldList);
                String mTableName = entryPrompt.getLookup().lookupTable;
                String mLookupField = ""; 
                Hashtable<String, String> mDatasourceFilters = entryPrompt.getLookupCondQueryString();
                // The first lookupField entry is the column searched.
                String[] lookupFields = entryPrompt.getLookup().lookupField.split(",");
                if(lookupFields != null) {
                	if(lookupFields.length > 0) {
                		mLookupField = lookupFields[0];
                	}
                }
                
                // Two exact-match overloads are tried in turn: first the one taking an extra int
                // argument, given 0, then the one without it. Both get the string "500" and the
                // sort flag.
                cursor = mFileDbAdapter.getExactLookupCursor(mTableName, 
                		0, mDatasourceFilters, mLookupField, searchValue, 
                		"500", entryPrompt.isSortLookupList());
                if(cursor != null && cursor.getCount() >= 1) {
                	populateN(ctx, cursor, entryPrompt, fec, fieldList, populateTreeElement, isNeedTrigger, triggerLU);
                	ret = true;
                    found = true;
                }
                // Closed here so the variable can be reused; the finally block checks isClosed so
                // no cursor is closed twice.
                if(cursor != null)
                    cursor.close();
                if(!ret) {
                    // Set before the second query, so only an exception from the first attempt
                    // leaves the method returning false.
                    ret = true;
                    cursor = mFileDbAdapter.getExactLookupCursor(mTableName, 
                    		mDatasourceFilters, 
                    		mLookupField, searchValue, 
                    		"500", entryPrompt.isSortLookupList());
                    if(cursor != null && cursor.getCount() >= 1) {
                    	populateN(ctx, cursor, entryPrompt, fec, fieldList, populateTreeElement, isNeedTrigger, triggerLU);
                        found = true;
                    }
                    if(cursor != null)
                        cursor.close();
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                try {
                  if (cursor != null && !cursor.isClosed())
                    cursor.close();
                } finally {
                  mFileDbAdapter.closeReadOnly();
                }
            }
        } else {
            ret = true;
        }
        
        if(isNeedTrigger && isValueChanged && !found)
        {
            Log.d(TAG, "found: "+found);
            if(triggerLU == null) {
            	TreeElement parent = fem.getForm().getInstance().resolveReference(fem.getFormIndex().getReference()).getParent();
            	FormEntryPrompt prompt = fem.getQuestionPrompt();
            	processWhenDataChanged(null, parent, prompt.getDataName(), prompt.getDataName(), true);
            	// Still null when the field-list parsing or element resolution above failed.
            	if(populateTreeElement == null) {
            		populateTreeElement = getPopulateTreeElements2(fec, getFieldListHash(entryPrompt.getLookup().fieldList));
            	}
            	triggerDestinationQuestions(fec, populateTreeElement);
            }
        }
        return ret;
    }
    
    /**
     * Returns true for blank values. Otherwise it returns true when the overload with cursorID
     * returns exactly one row, or the other overload returns at least one. Exceptions are printed,
     * and the result is whatever was set before them.
     */
    public boolean isSelectedOnList(Context ctx, FormEntryPrompt entryPrompt, String searchValue, int cursorID) {
		boolean ret = false;
		Log.i(TAG, "isSelectedOnList: "+searchValue);
		if(searchValue != null && !searchValue.trim().equals("")) {
			boolean bSortLookupList = entryPrompt.isSortLookupList();
			String tableName = entryPrompt.getLookup().lookupTable;
			String lookupField = "";
			Hashtable<String, String> mDatasourceFilters = entryPrompt.getLookupCondQueryString();
			String[] lookupFields = entryPrompt.getLookup().lookupField.split(",");
			if(lookupFields != null) {
				if(lookupFields.length > 0) {
					lookupField = lookupFields[0];
				}
			}
			FileDbAdapter mFileDbAdapter = new FileDbAdapter(ctx);
			mFileDbAdapter.openReadOnly();
			try {
                Cursor cursor =  mFileDbAdapter.getExactLookupCursor(tableName, cursorID, mDatasourceFilters, 
                		lookupField, searchValue, "500", bSortLookupList);
                if(cursor != null && cursor.getCount() == 1) {
                	ret = true;
                }
                if(cursor != null) {
            		cursor.close();
            	}
                if(!ret) {
                    cursor =  mFileDbAdapter.getExactLookupCursor(tableName,
                    		mDatasourceFilters, lookupField, searchValue, "500", bSortLookupList);
                    if(cursor != null && cursor.getCount() >= 1) {
                    	ret = true;
                    }
                    if(cursor != null) {
                        cursor.close();
                    }
                }
                
            } catch(Exception e) {
            	e.printStackTrace();
            } finally {
            	mFileDbAdapter.closeReadOnly();
            }
		} else {
			ret = true;
		}
		
		return ret;
    }
    
    /**
     * Refills lookup destinations for the question at index, skipping checklists, no-fill and
     * dispatch-only prompts, and null answers. With limit-to-list on and the value not in the
     * list, the answer is replaced by an empty string and nothing is filled. Otherwise it fires
     * the lookup triggerables when the value is not in the list, then calls setPopulateData
     * without triggers.
     */
    public void fillLookupDestinationsByIndex(Context ctx, FormEntryController fec, FormIndex index) {
        FormEntryModel fem = fec.getModel();
        if (fem.getEvent(index) == FormEntryController.EVENT_QUESTION) {
        	FormEntryPrompt entryPrompt = fem.getQuestionPrompt(index);
	        if(entryPrompt.isLookupAvailable() && !entryPrompt.isUseCheckList() && 
	        		!entryPrompt.isNoFillDestination() && !entryPrompt.isUseDispOnly()) {
	        	IAnswerData answerData = fem.getQuestionPrompt(index).getAnswerValue();
	        	if (answerData != null && (answerData.getValue().toString() != "")) {
	        		if(entryPrompt.isLimitToList() && 
	    	        		!isSelectedOnList(ctx, entryPrompt, answerData.getValue().toString(), -1)) {
	    	        	Log.i(TAG, "fillLookupDestinationsByIndex: LIMIT TO LIST AND VALUE NOT IN LIST");
	    	        	fec.saveAnswer(index, new StringData(""));
	    	        } else {
	    	        	if(!getInstance().isSelectedOnList(ctx, entryPrompt, answerData.getValue().toString(), -1)) {
			        		// Uses the controller's current index rather than index;
			        		// fillDefaultLookup jumps to the same index first, so the two agree
			        		// there.
			        		fem.getForm().triggerTriggerablesLU(fem.getFormIndex().getReference());
			        	}
			        	setPopulateData(ctx, fec, answerData.getValue().toString(), false, null, false);
	    	        }
	        	}
	        }
        }
    }
    
    /**
     * Returns the name of the template element for the index's instance reference, or "" when the
     * reference is null or resolving it throws.
     */
    private String getGroupName(FormEntryModel fem, FormIndex formIndex) {
    	String ret = "";
    	try {
    		TreeReference destRef = fem.getForm().getChildInstanceRef(formIndex);
            if(destRef != null) {
                TreeElement mTreeElement = fem.getForm().getInstance().getTemplatePath(destRef);
                ret = mTreeElement.getName();
            }
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
        
    	return ret;
    }
    
    /**
     * Walks forward from currentIndex and refills lookup destinations for each question it passes.
     * It stops at the first new-repeat prompt whose group name equals that of currentIndex and
     * returns that prompt's index. It returns null when the walk leaves the form or fails.
     */
    public FormIndex fillDefaultLookup(Context ctx, FormEntryController fec, FormIndex currentIndex) {
    	FormIndex ret = null;
        FormEntryModel fem = fec.getModel();
        Log.i(TAG, "fillDefaultLookup searchIndex " + currentIndex+", group name: "+getGroupName(fem, currentIndex));
        FormIndex fi = currentIndex;
        try {
            do {
                fi = fem.getForm().incrementIndex(fi);
                if(fem.getEvent(fi) == FormEntryController.EVENT_PROMPT_NEW_REPEAT) {
                    Log.i(TAG, "fillDefaultLookup EVENT_PROMPT_NEW_REPEAT: "+getGroupName(fem, fi));
                    if(getGroupName(fem, fi).equals(getGroupName(fem, currentIndex))) {
                    	Log.i(TAG, "fillDefaultLookup break at " + fi);
                    	ret = fi;
                    	break;
                    }
                } else if (fem.getEvent(fi) == FormEntryController.EVENT_QUESTION) {
                	FormEntryPrompt prompt = fem.getQuestionPrompt(fi);
                	Log.i(TAG, "fillDefaultLookup EVENT_QUESTION: " + prompt.getLongText());
                	// Moves the controller to the question so that the current prompt and index
                	// used inside fillLookupDestinationsByIndex refer to it, then moves back.
                	FormIndex currIndex = fem.getFormIndex();
	                fec.jumpToIndex(fi);
	                fillLookupDestinationsByIndex(ctx, fec, fi);
	                fec.jumpToIndex(currIndex);
                }
            } while (fi.isInForm());
        } catch(OutOfMemoryError e) {
            Log.i(TAG, "fillDefaultLookup OutOfMemoryError");
        } catch(StackOverflowError e) {
            e.printStackTrace();
            Log.i(TAG, "fillDefaultLookup StackOverflowError");
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        Log.i(TAG, "fillDefaultLookup ret: " + ret);
        return ret;
    }
}
