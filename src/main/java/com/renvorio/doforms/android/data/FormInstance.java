/*
 * Holds one saved form record: its identifying strings, a sort key, and a table of question names
 * to answers taken from the record's XML file. Fields are filled from a database Cursor, from a
 * Parcel, or by clone. Setting the instance path also fills the answer table through
 * parseFormFields. That method loads a serialized .srch index beside the XML, or walks the XML's
 * data element and then writes that index. Records order by their sort string, and importData
 * loads an XML file into a form entry controller's model.
 */
package com.renvorio.doforms.android.data;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.xform.parse.XFormParser;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.tasks.InstanceUploaderTask;
import org.raltalor.collect.android.utilities.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FormInstance implements Comparable<FormInstance>, Parcelable, Serializable {
	// Indexes into the parceled String[] array
	public static final int PROJECT_ID_INDEX = 0; 
	public static final int PROJECT_NAME_INDEX = 1;
	public static final int FORM_ID_INDEX = 2;
	public static final int FORM_NAME_INDEX = 3;
	public static final int KEY_ID_INDEX = 4;
	public static final int INSTANCE_PATH_INDEX = 5;
	public static final int SAVE_DATE_INDEX = 6; 
	public static final int SORT_DATA_INDEX = 7; 
	public static final int VIEW_DATA_INDEX = 8; 
	public static final int RECORD_KEY_INDEX = 9; 
	/**
	 * Index 11 is the highest slot used, so the 12-entry arrays built by the parcel code (equal to
	 * MAX_INDEX) hold every field.
	 */
	public static final int FORM_KEY_INDEX = 11; 
	public static final int META_KEY_INDEX = 10; 
	public static final int MAX_INDEX = 12; 
	
	private String mProjectName = "";
	private String mProjectId = "";
	private String mFormName = "";
	private String mFormId = "";
	private String mInstancePath = "";
	private String mFormKey = ""; 
	private String mKeyId = "";
	private String mSavedDate = "";
	private String mSortData = "";
	private String mViewData = "";
	/**
	 * Only this field's own setter and getter touch it, so it is not parceled, cloned or written
	 * to the index file.
	 */
	private Object mObjectViewData = "";
	
	private String mRecordKey = "";
	private String mMeta = "";
	/**
	 * Maps an XML element name to its text, and repeated names have their texts joined with
	 * commas. As a Hashtable it rejects null keys and values.
	 */
	private Hashtable<String, String> mQuestionAnswersTable = new Hashtable<String, String>();
	/**
	 * parseNodes skips elements with these exact, case-sensitive names, along with all their
	 * descendants, because it recurses only inside the name check.
	 */
	private final List<String> NOT_QUESTION_LIST = Arrays.asList("start","end", "today", "deviceid", "subscriberid", "simid", "phonenumber", "mobilekey", "projectkey","score-data","recordid","Group","repeat_count");

	
	public FormInstance()
	{
		
	}
	
	/**
	 * Reads in the same order writeToParcel writes: the 12-slot string array, the pair count, the
	 * question array, then the answer array.
	 */
	private FormInstance (Parcel p)
	{
		// readStringArray needs an array of the written length, which is 12 here as in
		// writeToParcel.
		String[] strs = new String[12];	
		p.readStringArray(strs);
		setProjectId(strs[PROJECT_ID_INDEX]); 
		setProjectName(strs[PROJECT_NAME_INDEX]);
		setFormId(strs[FORM_ID_INDEX]); 
		setFormName(strs[FORM_NAME_INDEX]);
		setFormKey(strs[FORM_KEY_INDEX]); 
		setKeyId(strs[KEY_ID_INDEX]);
		setInstancePath(strs[INSTANCE_PATH_INDEX]);
		setSavedDate(strs[SAVE_DATE_INDEX]);
		setSortData(strs[SORT_DATA_INDEX]);
		setViewData(strs[VIEW_DATA_INDEX]);
		setRecordKey(strs[RECORD_KEY_INDEX]); 
		setMeta(strs[META_KEY_INDEX]); 
		int iQACount = p.readInt();
		String[] questions = new String[iQACount];
		String[] answers = new String[iQACount];
		p.readStringArray(questions);
		p.readStringArray(answers);
		// setInstancePath above has already filled the table from disk, so it is cleared and the
		// parceled pairs take precedence.
		mQuestionAnswersTable.clear();
		for (int i=0;i<iQACount;i++)
		{
			mQuestionAnswersTable.put(questions[i], answers[i]);
			
		}
		
	}
	
	public Hashtable<String, String> getQuestionAnswersTable() {
		return mQuestionAnswersTable;
	}

	/**
	 * Keeps the caller's table reference, so later changes made through either side are seen by
	 * both.
	 */
	public void setQuestionAnswersTable(Hashtable<String, String> questionAnswersTable) {
		this.mQuestionAnswersTable = questionAnswersTable;
	}
	public String getProjectName() {
		return mProjectName;
	}
	public void setProjectName(String projectName) {
		this.mProjectName = projectName;
	}
	public void setRecordKey(String key) {
		this.mRecordKey = key;
	}
	public String getRecordKey() {
		return mRecordKey;
	}
	public String getProjectId() {
		return mProjectId;
	}
	public void setProjectId(String projectId) {
		this.mProjectId = projectId;
	}
	public String getFormName() {
		return mFormName;
	}
	public void setFormName(String formName) {
		this.mFormName = formName;
	}
	public String getFormId() {
		return mFormId;
	}
	public void setFormId(String formId) {
		this.mFormId = formId;
	}
	/**
	 * Precondition: the path is non-null and contains a dot. parseFormFields derives the index
	 * name before its try block, so otherwise an exception escapes from here.
	 */
	public void setInstancePath(String instancePath) {
		this.mInstancePath = instancePath;
		parseFormFields(mInstancePath, false);
	}
	public String getInstancePath() {
		return mInstancePath;
	}

	public void setFormKey(String formKey) {
		this.mFormKey = formKey;
	}

	public String getFormKey() {
		return mFormKey;
	}

	public void setKeyId(String keyId) {
		this.mKeyId = keyId;
	}

	public String getKeyId() {
		return mKeyId;
	}

	public void setSavedDate(String savedDate) {
		this.mSavedDate = savedDate;
	}
	public String getSavedDate() {
		return mSavedDate;
	}	

	/**
	 * Compares sort strings lexically and case-sensitively, so "Z1" sorts before "a1".
	 */
	public int compareTo(FormInstance another) {
		return getSortData().compareTo(another.getSortData());
	}
	
	public void setDataByCursor(Cursor c, String[] sortColumns)
	{
		setDataByCursor(c, sortColumns, true);
	}
	
	/**
	 * getColumnIndex returns -1 for an absent column, so each field is copied only when its column
	 * is present and is otherwise left unchanged.
	 */
	public void setDataByCursor(Cursor c, String[] sortColumns, boolean bParseQuestion)
	{
		if (c != null){
			if (c.getColumnIndex("project_id") >= 0){
				setProjectId(c.getString(c.getColumnIndex("project_id")));
			}
			if (c.getColumnIndex("project_name") >= 0){
				setProjectName(c.getString(c.getColumnIndex("project_name")));
			}
			if (c.getColumnIndex("form_id") >= 0){
				setFormId(c.getString(c.getColumnIndex("form_id")));
			}
			if (c.getColumnIndex("form_name") >= 0){
				setFormName(c.getString(c.getColumnIndex("form_name")));
			}
			if (c.getColumnIndex("form_key") >= 0){
				setFormKey(c.getString(c.getColumnIndex("form_key")));
			}
			if (c.getColumnIndex("_id") >= 0){
				setKeyId(c.getString(c.getColumnIndex("_id")));
			}
			if (c.getColumnIndex("createdate") >= 0){
				setSavedDate(c.getString(c.getColumnIndex("createdate")));
			}
			if (c.getColumnIndex("sms_key") >= 0){
				setRecordKey(c.getString(c.getColumnIndex("sms_key")));
			}
			if (c.getColumnIndex("meta") >= 0){
				setMeta(c.getString(c.getColumnIndex("meta")));
			}
			// Concatenates the present sort columns in order with no separator, skipping absent
			// ones. For example, form_name "Visit" and createdate "7" give "Visit7".
			String sortData = "";
			for (String column : sortColumns){
				if (c.getColumnIndex(column) >= 0){
					sortData += c.getString(c.getColumnIndex(column));
				}
			}
			setSortData(sortData);
			
			if (c.getColumnIndex("path") >= 0){
				// When false, only the path is stored and the answer table keeps whatever it held
				// before.
				if (bParseQuestion)
					setInstancePath(c.getString(c.getColumnIndex("path")));
				else
					mInstancePath = c.getString(c.getColumnIndex("path"));
			}
		}
	}
	
	public void setSortData(String sortData) {
		this.mSortData = sortData;
	}
	public String getSortData() {
		return mSortData;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {  
		String[] strs = new String[12];	
		
		strs[PROJECT_ID_INDEX] = getProjectId(); 
		strs[PROJECT_NAME_INDEX] = getProjectName();
		strs[FORM_ID_INDEX] = getFormId(); 
		strs[FORM_NAME_INDEX] =  getFormName();
		strs[FORM_KEY_INDEX] =  getFormKey();
		strs[KEY_ID_INDEX] = getKeyId();
		strs[INSTANCE_PATH_INDEX] = getInstancePath();
		strs[SAVE_DATE_INDEX] = getSavedDate();
		strs[SORT_DATA_INDEX] = getSortData();
		strs[VIEW_DATA_INDEX] = getViewData();
		strs[RECORD_KEY_INDEX] = getRecordKey();
		strs[META_KEY_INDEX] = getMeta();
		dest.writeStringArray(strs);
		
		// Both arrays are filled in one pass over the key set, so index i pairs each question with
		// its answer.
		String[] questions = new String[mQuestionAnswersTable.size()];
		String[] answers= new String[mQuestionAnswersTable.size()];
		int i = 0;
		for (String key : mQuestionAnswersTable.keySet())
		{
			questions[i] = key;
			answers[i] = mQuestionAnswersTable.get(key);
			i++;
		}
		dest.writeInt(mQuestionAnswersTable.size());
		dest.writeStringArray(questions);
		dest.writeStringArray(answers);
	}
	
	public static final Creator CREATOR = new Parcelable.Creator()
	{
		public FormInstance createFromParcel(Parcel p) {
              return new FormInstance (p);
          }

          @Override
          public FormInstance[] newArray(int size) {
              return new FormInstance[size];
          }
	};

	
	/**
	 * Sorting the list view returned by Arrays.asList reorders the backing array itself. For
	 * example, {"b","A","c"} becomes {"A","b","c"}, ignoring case.
	 */
	public String[] getQuestionsArray()
	{
		String[] questions = new String[mQuestionAnswersTable.size()];
		int i = 0;
		for (String key : mQuestionAnswersTable.keySet())
		{
			questions[i] = key;
			i++;
		}
	    Collections.sort(Arrays.asList(questions),new Comparator<String>(){
	         public int compare(String object1, String object2){
	             return object1.toLowerCase().compareTo(object2.toLowerCase());
	         }
	    });
	    
	    return questions;
	}
	
	/**
	 * The returned list has a fixed size because it wraps the sorted array.
	 */
	public List<String> getQuestionsList()
	{
		return Arrays.asList(getQuestionsArray());
	}
	
	public String getAnswerByQuestion(String question)
	{
		return mQuestionAnswersTable.get(question);
	}
	
	/**
	 * The path is copied into the field directly, which skips the disk parse that setInstancePath
	 * would trigger. The answer table is shared by reference rather than copied, and the object
	 * view data is not copied at all.
	 */
	public FormInstance clone()
	{
		FormInstance cloneObj = new FormInstance();
		cloneObj.setProjectId(this.getProjectId());
		cloneObj.setProjectName(this.getProjectName());
		cloneObj.setFormId(this.getFormId());
		cloneObj.setFormName(this.getFormName());
		cloneObj.setFormKey(this.getFormKey());
		cloneObj.setKeyId(this.getKeyId());
		cloneObj.mInstancePath = this.getInstancePath();
		cloneObj.setSavedDate(this.getSavedDate());
		cloneObj.setSortData(this.getSortData());
		cloneObj.setViewData(this.getViewData());
		cloneObj.setRecordKey(this.getRecordKey());
		cloneObj.setMeta(this.getMeta());
		cloneObj.setQuestionAnswersTable(this.getQuestionAnswersTable());
		
		return cloneObj;
	}

	public void setViewData(String viewData) {
		this.mViewData = viewData;
	}
	public String getViewData() {
		return mViewData;
	}

	public boolean parseFormFields(String formInstancePath, boolean bRefresh) {
		boolean bRet = true;
		// The substring ends at the last dot, since adding one and then subtracting one cancels
		// out. For example, "/x/rec.xml" gives "/x/rec.srch".
		String idxFile = formInstancePath.substring(0, (formInstancePath.lastIndexOf(".") + 1) - 1);
		idxFile += ".srch";
		
		try {
			// The XML is parsed only when a refresh is forced or no index file could be restored.
			// A failed read of an existing index counts as not restored.
			if (bRefresh || !restoreQuestionAnswerTable(idxFile))
			{
				// Parse current
				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
				InstanceUploaderTask.disableExternalEntities(documentBuilderFactory);
				DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
				Document document = documentBuilder.parse(new File(formInstancePath));
				// Only the first element named "data" is read. If there is none, the null node
				// makes the loop throw, the exception is caught, and the method returns false.
				Node nodeList = document.getElementsByTagName("data").item(0);
				// A fresh table object is created, so a clone sharing the previous table keeps the
				// old contents.
				mQuestionAnswersTable = new Hashtable<String, String>();
				
				for (int i=0; i < nodeList.getChildNodes().getLength(); i++)
				{
					Node n = nodeList.getChildNodes().item(i);
					if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
					{
						parseNodes (n, "Node[" + i + "] ", mQuestionAnswersTable);
					}
				}
				// The index is written before logging, so the next call for this path can restore
				// the table without parsing the XML.
				saveQuestionAnswerTable(idxFile);
				for (String key : mQuestionAnswersTable.keySet()) {
					if (!mQuestionAnswersTable.get(key).trim().equals("")) {
						Log.i("FormInstance", "parseFormFields name:" + key + ", value: " + mQuestionAnswersTable.get(key));
					}
				}
				
			}
		} catch (Exception e) {
			bRet = false;
			e.printStackTrace();
		}
		
		return bRet;
	}

	public void saveQuestionAnswerTable(String filename)
	{
		// The write is skipped unless storage is available and the FORMDEF_PATH folder exists or
		// can be created. Write errors are only printed, so callers cannot detect a missing index.
		if (FileUtils.isStorageAvailable() && FileUtils.createFolder(GlobalConstants.FORMDEF_PATH))
		{
			
			try {
		         FileOutputStream fos = new FileOutputStream(filename);
		         ObjectOutputStream oos = new ObjectOutputStream(fos);
		         oos.writeObject(mQuestionAnswersTable);
		         oos.close();
		    } catch(Exception e) {
		        e.printStackTrace();
		    }
		}
	}
	
	public boolean restoreQuestionAnswerTable(String filename)
	{
		try{
			File f = new File(filename);
			if (!f.exists())
				return false;
				
	        FileInputStream fis = new FileInputStream(filename);
	        // Class resolution accepts only the Hashtable and String class names. Any other class
	        // in the stream raises InvalidClassException, which the catch below turns into a false
	        // return.
	        ObjectInputStream ois = new ObjectInputStream(fis) {
	        	@Override
	        	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	        		String name = desc.getName();
	        		if (!Hashtable.class.getName().equals(name) && !String.class.getName().equals(name)) {
	        			throw new InvalidClassException(name, "Unexpected class in question answer table");
	        		}
	        		return super.resolveClass(desc);
	        	}
	        };
	        mQuestionAnswersTable = (Hashtable<String, String>) ois.readObject();
	        ois.close();
		}
		catch(Exception e) {
			e.printStackTrace();
			return false;
		}
		
		// Returns false when the file is absent or cannot be read, so the caller reparses the XML.
		return true;
	}
	
	/**
	 * For a non-excluded element, its non-blank text children are appended untrimmed, and its
	 * element children are recursed into first, each keyed by its own name alone. For example,
	 * <g><q>a</q></g> gives q="a" and g="". A second <q>b</q> then makes q "a,b". The deep
	 * argument is only passed along.
	 */
	void parseNodes (Node n, String deep, Hashtable<String, String> nodeTable)
	{
		if (n.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
		{
			if (!NOT_QUESTION_LIST.contains(n.getNodeName()))
			{
				String nodeValue = "";
				if (n.getChildNodes().getLength() > 0) {
					for (int k = 0; k < n.getChildNodes().getLength(); k++) {
						Node n1 = n.getChildNodes().item(k);
						if (n1.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
							parseNodes(n1, deep + "[" + k + "] ", nodeTable);
						} else if (n1.getNodeValue() != null
								&& !n1.getNodeValue().trim().equals("")) {
							nodeValue += n1.getNodeValue();
						}
					}
				}
				
				// An existing entry is prefixed with a comma, so a repeated element with empty
				// text yields a trailing comma, as in "a,".
				if (nodeTable.get(n.getNodeName()) != null) {
					nodeValue = nodeTable.get(n.getNodeName()) + ","
							+ nodeValue;
				}
				
				nodeTable.put(n.getNodeName(), nodeValue);
			}
		}
	}
	/**
	 * Reads the file's bytes, restores its data tree, and merges it into a deep copy of the form's
	 * template root, which then replaces the instance root. There is no try block, so read or
	 * parse failures propagate to the caller instead of returning false.
	 */
	public boolean importData(String path, FormEntryController fec) {
		Log.e("FormInstance", "importData start");
		TreeElement savedData;
		
		boolean bSuccess = true;
		// Deserialize
		byte[] data = FileUtils.getFileAsBytes(new File(path));
		savedData = XFormParser.restoreDataModel(data, null).getRoot();
        
        // Merge into data model
        TreeElement mtreeElem = fec.getModel().getForm().getInstance().getRoot().deepCopy(true);
        // The saved root must have the template's root name and multiplicity 0, or nothing is
        // merged and false is returned.
        if (!savedData.getName().equals(mtreeElem.getName()) || savedData.getMult() != 0 ) {
        	Log.e("FormInstance", "importData end - Saved form instance does not match template form definition");
			bSuccess = false;
        }
        else {
            TreeReference tr = TreeReference.rootRef();
            tr.add(mtreeElem.getName(), TreeReference.INDEX_UNBOUND);
            
            // populate the data model
            mtreeElem.populate(savedData, fec.getModel().getForm());
            
            // The populated copy replaces the instance root only after populate returns, so a
            // throw inside populate leaves the controller's model untouched.
            fec.getModel().getForm().getInstance().setRoot(mtreeElem);

            // When the model defines languages, the form's locale is re-applied so that the newly
            // set tree uses the current language.
            if ( fec.getModel().getLanguages() != null ) {
                fec.getModel().getForm().localeChanged(
                		fec.getModel().getLanguage(), 
                		fec.getModel().getForm().getLocalizer());
            }
		
            Log.e("FormInstance", "importData end");
            bSuccess = true;
        }

    
		return bSuccess;
	}

	public void setObjectViewData(Object viewData) {
		this.mObjectViewData = viewData;
	}
	
	public Object getObjectViewData() {
		return mObjectViewData;
	}

	public void setMeta(String meta) {
		mMeta = meta;
	}
	public String getMeta() {
		return mMeta;
	}
}
