package org.elrovex.form.api;

import java.util.Hashtable;
import java.util.Vector;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.ItemsetBinding;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.condition.EvaluationContext;
import org.elrovex.core.model.condition.Lookup;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.SelectOneData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.util.NoLocalizedTextException;
import org.elrovex.core.util.UnregisteredLocaleException;
import org.elrovex.formmanager.view.IQuestionWidget;

/**
 * A FormEntryPrompt is an object representing an IFormElement, specifically those
 * subclasses of <code>FormControl</code>. It encapsulates
 * everything the view need to know in order to display or render the formcontrol
 * for the current point in the form. Not everything this contains is needed by every
 * view, all the time, and using this abstraction enables easily designing and
 * implementing new views while using all the existing form navigation and storage
 * logic.
 *
 */
public class FormEntryPrompt extends FormEntryCaption {

	boolean dynamicChoicesPopulated = false;
	TreeElement mTreeElement;

	/**
	 * This constructor leaves the instance node unset, so the accessors need it filled in before
	 * use.
	 */
	protected FormEntryPrompt () {
		//for externalizable
	}

	/**
	 * Constructor requires an index to make a prompt from.
	 *
	 * @param form
	 * @param index
	 */
	public FormEntryPrompt(FormDef form, FormIndex index) {
		super(form, index);

		// Every accessor below reads the question's instance node, so only question elements are
		// accepted.
		if (!(element instanceof QuestionDef)) {
			throw new IllegalArgumentException("FormEntryPrompt can only be created for QuestionDef elements");
		}

		//Get Instance instead of main
		mTreeElement = form.getInstance().resolveReference(index.getReference());
	}

	/**
	 * Returns the control type from FormEntryControl.
	 *
	 * The value this function returns can be used to determine how to render the question that this
	 * FormEntryPrompt represents.
	 *
	 * @return control type for the prompt
	 */
	public int getControlType() {
		return getQuestion().getControlType();
	}

	/**
	 * Returns the data type for this Prompt.
	 */
	public int getDataType() {
		return mTreeElement.dataType;
	}

	/**
	 * This function is a wrapper for all the various PromptAttribute maps/fields and returns
	 * the attributes in a delimited String.
	 */
	public String getPromptAttributes() {
		return null; // TODO : attributes still need to be implemented.
	}

	/**
	 * Returns the answer data object for this Prompt.
	 * @return answer data for the prompt
	 */
	public IAnswerData getAnswerValue() {
		IAnswerData data;

		QuestionDef q = getQuestion();
		ItemsetBinding itemset = q.getDynamicChoices();

		if (itemset != null) {
			// Without a value reference there is nothing to match against, so the answer is null
			// even when the node holds a value.
			if (itemset.valueRef == null) {
				data = null;
			} else {
				// Fetching choices here fills the dynamic itemset if it was not filled yet, so the
				// matching below always compares against a populated list.
				Vector<SelectChoice> choices = getSelectChoices();

				Vector<String> preselectedValues = new Vector<String>();

				if (itemset.copyMode) {
					// In copy mode the preselection comes from the nodes the itemset copied into,
					// not from the node's own answer; each destination node gives one value
					// through the itemset's relative value expression.
					TreeReference destRef = itemset.getDestRef().contextualize(mTreeElement.getRef());
					Vector<TreeReference> v = form.getInstance().expandReference(destRef);
					for (int i = 0; i < v.size(); i++) {
						TreeElement node = form.getInstance().resolveReference(v.elementAt(i));
						String value = itemset.getRelativeValue().evalReadable(form.getInstance(),
								new EvaluationContext(form.exprEvalContext, node.getRef()));
						preselectedValues.addElement(value);
					}
				} else {
					Vector<Selection> sels = new Vector<Selection>();
					IAnswerData selectedData = mTreeElement.getValue();
					if (selectedData instanceof SelectMultiData) {
						sels = (Vector<Selection>)selectedData.getValue();
					} else if (selectedData instanceof SelectOneData) {
						sels = new Vector<Selection>();
						sels.addElement((Selection)selectedData.getValue());
					}

					for (int i = 0 ; i < sels.size() ; i++) {
						preselectedValues.addElement(sels.elementAt(i).xmlValue);
					}
				}

				Vector<Selection> selection = new Vector<Selection>();

				for(int i = 0 ; i < preselectedValues.size() ; ++i) {
					String value = preselectedValues.elementAt(i);

					SelectChoice choice = null;
					for (int j = 0; j < choices.size(); j++) {
						SelectChoice ch = choices.elementAt(j);
						if (value.equals(ch.getValue())) {
							choice = ch;
							break;
						}
					}

					// a stored value may no longer be among the current dynamic choices
					if (choice != null) {
						selection.addElement(choice.selection());
					}
				}
				// Stored values that match no current choice are dropped, so for example stored
				// "a" and "c" with only "c" still offered give a selection of just "c"; if nothing
				// matches, the answer is null rather than an empty selection.
				if(selection.size() == 0) {
					data = null;
				} else {
					// 3 = select multi, 2 = select one
					if(q.getControlType() == Constants.CONTROL_SELECT_MULTI) {
						data = new SelectMultiData(selection);
					} else if(q.getControlType() == Constants.CONTROL_SELECT_ONE) {
						// A single-select answer takes only the first matched value, in the order
						// the values were collected.
						data = new SelectOneData(selection.elementAt(0));
					} else {
						throw new RuntimeException("can't happen");
					}
				}
			}

		} else {
			// Questions without an itemset return the stored node value unchanged.
			data = mTreeElement.getValue();
		}

		return data;
	}

	public String getAnswerText() {
		return ((mTreeElement.getValue() == null) ? null : mTreeElement.getValue().getDisplayText());
	}

	public String getConstraintText() {
		return ((mTreeElement.getConstraint() == null) ? null : mTreeElement.getConstraint().constraintMsg);
	}

	public Vector<SelectChoice> getSelectChoices() {
		QuestionDef q = getQuestion();
		Vector<SelectChoice> choices;

		ItemsetBinding itemset = q.getDynamicChoices();
		if (itemset != null) {
			// Dynamic choices are built once per prompt, relative to this prompt's node, and
			// reused until expireDynamicChoices resets the flag.
			if (!dynamicChoicesPopulated) {
				form.populateDynamicChoices(itemset, mTreeElement.getRef());
				dynamicChoicesPopulated = true;
			}
			choices = itemset.getChoices();
		} else {
			choices = q.getChoices();
		}

		return choices;
	}

	public void expireDynamicChoices () {
		// Both the flag and the itemset's choice list are reset, so the next getSelectChoices call
		// rebuilds the list instead of reusing stale entries.
		dynamicChoicesPopulated = false;

		ItemsetBinding itemset = getQuestion().getDynamicChoices();
		if (itemset != null) {
			itemset.clearChoices();
		}
	}

	/** Helper Text **/
	public String getHelpText() {
		String helpText = null;
		try {
			// When no localized help text exists, the inline help text is used instead; for a
			// missing locale or any other failure the result stays null.
			helpText =
				this.localizer()
					.getLocalizedText(
						((QuestionDef) this.element).getHelpTextID()
				);
		} catch (NoLocalizedTextException e) {
			//this is fine. Just don't have any localized help text yet.
			helpText = ((QuestionDef) this.element).getHelpText();
		} catch (UnregisteredLocaleException e) {
			//this might be ok If we have a default text.
			System.err.println("Warning: No Locale set yet (while attempting to getHelpText())");
		} catch (Exception e) {
			//Just so we can see if anything else might be coming up that's unexpected
			e.printStackTrace();
		}
		return helpText;
	}

	/** Action Text **/
	public String getActionParamText() {
		String actionText = null;
		try {
			actionText =
				this.localizer()
					.getLocalizedText(
						((QuestionDef) this.element).getActionParamTextID()
				);
		} catch (NoLocalizedTextException e) {
			//this is fine. Just don't have any localized action text yet.
			actionText = ((QuestionDef) this.element).getActionParamText();
		} catch (UnregisteredLocaleException e) {
			//this might be ok If we have a default text.
			System.err.println("Warning: No Locale set yet (while attempting to getActionParamText())");
		} catch (Exception e) {
			//Just so we can see if anything else might be coming up that's unexpected
			e.printStackTrace();
		}
		return actionText;
	}

	/** Button Text **/
	public String getActionBtnText() {
		String btnText = null;
		try {
			btnText =
				this.localizer()
					.getLocalizedText(
						((QuestionDef) this.element).getActionBtnTextID()
				);
		} catch (NoLocalizedTextException e) {
			//this is fine. Just don't have any localized button text yet.
			btnText = ((QuestionDef) this.element).getActionBtnText();
		} catch (UnregisteredLocaleException e) {
			//this might be ok If we have a default text.
			System.err.println("Warning: No Locale set yet (while attempting to getActionBtnText())");
		} catch (Exception e) {
			//Just so we can see if anything else might be coming up that's unexpected
			e.printStackTrace();
		}
		return btnText;
	}

	/**
	 * Returns required status
	 * @return true if entry is required, false otherwise
	 */
	public boolean isRequired () {
		return mTreeElement.required;
	}

	/**
	 * Returns read-only status
	 * @return true if entry is read-only, false otherwise
	 */
	public boolean isReadOnly () {
		// A disabled node is reported as read-only.
		return !mTreeElement.isEnabled();
	}

	/**
	 * Returns the base question definition
	 * @return
	 */
	public QuestionDef getQuestion() {
		return (QuestionDef) this.element;
	}

	@Override
	public void register(IQuestionWidget viewWidget) {
		super.register(viewWidget);
		mTreeElement.registerStateObserver(this);
	}

	@Override
	public void unregister() {
		// The observer is removed before the base class unregisters, so this prompt stops
		// listening first.
		mTreeElement.unregisterStateObserver(this);
		super.unregister();
	}

	@Override
	public void formElementStateChanged(TreeElement instanceNode, int changeFlags) {
		// Each prompt observes exactly one node; an event for any other node is treated as a
		// wiring error.
		if (mTreeElement != instanceNode) {
			throw new IllegalStateException("Widget received event from foreign question");
		}

		// State changes can arrive while no widget is registered, in which case they are ignored.
		if (viewWidget != null) {
			viewWidget.refreshWidget(changeFlags);
		}
	}

	public Hashtable<String, String> getLookupCondQueryString ()
	{
		// check this is a foreign lookup
		Hashtable<String, String> ret = null;
		// Returns null unless a lookup with a lookup field exists and the form's lookup condition
		// evaluates to a Hashtable; any other result type also gives null.
		if (this.isLookupAvailable()) {
			Object hash = form.evaluateLookupCond(getIndex().getReference(), new StringData(""));
			if (hash instanceof Hashtable) {
				ret = ((Hashtable<String, String>)hash);
			}
		}
		return ret;
	}

	public Lookup getLookup ()
	{
		return mTreeElement.getLookup();
	}

	public boolean isLookupAvailable() {
		return (this.getLookup() != null && this.getLookup().lookupField != null);
	}

	public String getInputType()
	{
		return mTreeElement.inputType;
	}

	public boolean isSearchUndValue() {
		return mTreeElement.bIsSearchUndValue;
	}

	public String getHintLink() {
		return mTreeElement.hintLink;
	}
	public boolean isDisplayMobile() {
		return mTreeElement.dispMobile;
	}
	public boolean isHideInMobile()
	{
		// hiding only applies to these data types
		if (mTreeElement.hideInMobile &&
				(getDataType() == Constants.DATATYPE_TIME ||
				getDataType() == Constants.DATATYPE_DATE ||
				getDataType() == Constants.DATATYPE_DATE_TIME ||
				getDataType() == Constants.DATATYPE_TEXT ||
				getDataType() == Constants.DATATYPE_DECIMAL ||
				getDataType() == Constants.DATATYPE_GEOPOINT ||
				getDataType() == Constants.DATATYPE_INTEGER)) {
			return true;
		}
		
		return false;
	}
	public String getCategory() {
		return mTreeElement.category;
	}
	public boolean isAutoStamp() {
		return mTreeElement.autoStamp;
	}
	public double getGPSMinError() {
		return mTreeElement.gpsMinError;
	}
	public double getGPSMaxError() {
		return mTreeElement.gpsMaxError;
	}
	
	public boolean isNumberInput()
	{
		// Only the exact input type "int" counts as numeric; a null input type gives false.
		return mTreeElement.inputType != null && mTreeElement.inputType.equals("int");
	}
	
	public String getDataName()
	{
		return mTreeElement.getName();
	}
	
	public int getDecPlace()
	{
		return mTreeElement.decPlace;
	}
	
	public boolean isCalculate()
	{
		return mTreeElement.bCalculate; 
	}
	
	// data type 18 marks a list parent
	public boolean isUseCheckList() {
		// Only the node at child position 1 of its list parent reports the checklist setting; its
		// siblings always report false.
		return mTreeElement.getParent() != null && mTreeElement.getParent().getChildAt(1) == mTreeElement &&
			   mTreeElement.getParent().dataType == Constants.DATATYPE_LIST && 
			   mTreeElement.getParent().bUseCheckList;
	}
	
	public boolean isEquallySpaceColumns() {
		return mTreeElement.getParent() != null &&
			   mTreeElement.getParent().dataType == Constants.DATATYPE_LIST &&
			   mTreeElement.getParent().bEquallySpaceColumns;
	}
	
	public boolean isUseCurrencySymbol()
	{
		return mTreeElement.bUseCurrentcySymbol; 
	}
	
	public String getCurrencySymbol()
	{
		return mTreeElement.currentcySymbol; 
	}
	
	public boolean isNoFillDestination()
	{
		return mTreeElement.bNoFillDestination;
	}
	
	public void setNoFillDestination(boolean bNoFillDestination)
	{
		// This writes to the resolved instance node, not to the prompt.
		mTreeElement.bNoFillDestination = bNoFillDestination;
	}
	
	public TreeElement getTreeElement()
	{
		return mTreeElement;
	}
	
	public boolean isAutoReturnToFormView()
	{
		return mTreeElement.isAutoReturnToFormView();
	}
	public String getImageJustification()
	{
		return mTreeElement.getImageJustification();
	}
	public int getAction()
	{
		return mTreeElement.getAction();
	}
	public String getActionParam()
	{
		// Goes through getActionParamText so the same localization and fallback rules apply.
		return this.getActionParamText();
	}
	public boolean isUseImage()
	{
		return mTreeElement.isUseImage();
	}
	public boolean isUseDispOnly()
	{
		return mTreeElement.isUseDispOnly();
	}
	public boolean isActionParamAutostamp()
	{
		return mTreeElement.isActionParamAutostamp();
	}
	public boolean isShowAsHM()
	{
		return mTreeElement.isShowAsHM();
	}
	public boolean isJumpOverChkLst()
	{
		return mTreeElement.isJumpOverChkLst();
	}
	public boolean isDispChkLstCol()
	{
		return mTreeElement.isDispChkLstCol();
	}
	public boolean isAllowImgSel()
	{
		return mTreeElement.isAllowImgSel();
	}
	public boolean isDispNFCBtn()
	{
		return mTreeElement.isDispNFCBtn();
	}
	public boolean isSortLookupList()
	{
		return mTreeElement.isSortLookupList();
	}
	public boolean isLimitToList()
	{
		return mTreeElement.isLimitToList();
	}
	public boolean isMilitaryTime()
	{
		return mTreeElement.isMilitaryTime();
	}
	public boolean isScoreTable()
	{
		// A question counts as a score table if it is one itself or sits directly under a list
		// parent that is one.
		return mTreeElement.isScoreTable() || 
			(mTreeElement.getParent() != null && 
			mTreeElement.getParent().dataType == Constants.DATATYPE_LIST &&
			mTreeElement.getParent().isScoreTable());
	}
	
	public boolean isJLLGridTable()
	{
		return mTreeElement.isJLLGridTable() ||
			(mTreeElement.getParent() != null &&
			 mTreeElement.getParent().dataType == Constants.DATATYPE_LIST &&
			 mTreeElement.getParent().isJLLGridTable());
	}
	
	public int getJLLGridTableColumn()
	{
		int nColumn = -1;
		
		// The node's own grid setting takes priority over its parent's; -1 means neither the node
		// nor a list parent is a grid table.
		if(mTreeElement.isJLLGridTable())
			nColumn = mTreeElement.getJLLGridTableColumns();
		else if(mTreeElement.getParent() != null &&
				mTreeElement.getParent().dataType == Constants.DATATYPE_LIST &&
				mTreeElement.getParent().isJLLGridTable())
			nColumn = mTreeElement.getParent().getJLLGridTableColumns();
		
		return nColumn;
	}
}
