/*
 * Shows FormInstance rows in a list and narrows them with a filter described by an XML string. The
 * adapter keeps two lists: mItems, the full set the filter reads from, and the ArrayAdapter's own
 * list, which holds the rows on screen. FormInstanceFilter parses the XML constraint and keeps the
 * items whose project, form key and question answer match. publishResults then swaps the shown
 * rows for that result while mItems stays whole. getView binds each row's text, separator and
 * checkbox by the layout given, and passes clicks to the two listeners set from outside.
 */
package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.data.FormInstance;
import com.renvorio.doforms.android.listeners.OnListItemClickListener;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elrovex.core.model.Constants;
import org.elrovex.core.model.data.DateTime;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.xpath.expr.XPathFuncExpr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FormInstanceAdapter extends ArrayAdapter<FormInstance> {

 /**
  * Full set of items the filter reads from; clear and add in publishResults change only the shown
  * list, so each new filter starts again from every item.
  */
 private List<FormInstance> mItems = new ArrayList<FormInstance>();
 
 private FormInstanceFilter filter;
 /**
  * Rows from the most recent published filter result, or the list given at construction.
  */
 private List<FormInstance> filtered = new ArrayList<FormInstance>();

 /**
  * Layout to inflate, or -1 when only a TextView id was passed; getView then inflates
  * mTextViewResourceId itself as the layout.
  */
 int mResourceId;
 int mTextViewResourceId;
 OnListItemClickListener mListItemClickListener = null;
 OnListItemClickListener mListItemCheckBoxListener = null;
	
 public FormInstanceAdapter(Context context, int textViewResourceId) {
  super(context, textViewResourceId);
  setProperties(-1, textViewResourceId, null);
 }
 
 public FormInstanceAdapter(Context context, int resource, int textViewResourceId) {
  super(context, resource, textViewResourceId);
  setProperties(resource, textViewResourceId, null);
 }
 
 public FormInstanceAdapter(Context context, int resource, int textViewResourceId, List<FormInstance> objects) {
  super(context, resource, textViewResourceId, objects);
  setProperties(resource, textViewResourceId, objects);
 }
 
 public FormInstanceAdapter(Context context, int resource, int textViewResourceId, FormInstance[] objects) {
  // The array constructors give ArrayAdapter its own new ArrayList, so the clear and add calls
  // made while filtering leave the caller's array untouched.
  super(context, resource, textViewResourceId, new ArrayList<FormInstance>(Arrays.asList(objects)));
  setProperties(resource, textViewResourceId, Arrays.asList(objects));
 }
 
 public FormInstanceAdapter(Context context, int textViewResourceId, List<FormInstance> objects) {
  // With a List, ArrayAdapter keeps that same list as its shown rows, so filtering clears and
  // refills the caller's list.
  super(context, textViewResourceId, objects);
  setProperties(-1, textViewResourceId, objects);
 }
 
 public FormInstanceAdapter(Context context, int textViewResourceId, FormInstance[] objects) {
  super(context, textViewResourceId, new ArrayList<FormInstance>(Arrays.asList(objects)));
  setProperties(-1, textViewResourceId, Arrays.asList(objects));
 }
 
 /**
  * filtered points at the list that was passed in, and mItems holds a copy of it. filtered is null
  * and mItems is empty when no list was given.
  */
 private void setProperties(int resource, int textViewResourceId, List<FormInstance> objects) {
  this.filtered = objects;	 
  this.mItems = objects != null ? new ArrayList<FormInstance>(objects) : new ArrayList<FormInstance>();
  this.mResourceId = resource;
  this.mTextViewResourceId = textViewResourceId;
  
 }

 @Override
 public View getView(final int position, View convertView, ViewGroup parent) {
  View v = convertView;

  if (v == null) {
   LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   v = inflater.inflate(mResourceId != -1 ? mResourceId : mTextViewResourceId, parent, false);
  }
  
  // getViewData drives both the main text and the separator test below; in the separator layout a
  // row whose text is "-" becomes a divider.
  String text = getItem(position).getViewData();

  if (v.findViewById(mTextViewResourceId) != null) {
      TextView tv = (TextView) v.findViewById(mTextViewResourceId);
      tv.setText(text);
  }
  
  // Two different text2 ids are checked: the app's own id gets the saved date and the platform id
  // gets the meta text, so one layout may show either or both.
  if (v.findViewById(R.id.text2) != null) {
      String text2 = getItem(position).getSavedDate();
      TextView tv = (TextView) v.findViewById(R.id.text2);
      tv.setText(text2);
  }
  if (v.findViewById(android.R.id.text2) != null) {
      String text2 = getItem(position).getMeta();
      TextView tv = (TextView) v.findViewById(android.R.id.text2);
      tv.setText(text2);
  }
  
  
  
  if (mResourceId == R.layout.simple_list_item_with_separator) {
  	if (text.equals("-")){
  		v.findViewById(android.R.id.text1).setVisibility(View.GONE);
  		v.findViewById(R.id.hor_separator).setVisibility(View.VISIBLE);
  	}
  	else {
  		v.findViewById(android.R.id.text1).setVisibility(View.VISIBLE);
  		v.findViewById(R.id.hor_separator).setVisibility(View.GONE);
  	}
  }
  
  if (mResourceId== R.layout.two_item_multiple_choice2 || mResourceId== R.layout.one_item_multiple_choice2 || mResourceId== R.layout.one_item_multiple_choice){
  
	  if (v.findViewById(R.id.twolinecheckbox) != null) {
	     CheckBox bCheck = (CheckBox) v.findViewById(R.id.twolinecheckbox);
	     FormInstance item = getItem(position);
	     // Only a Boolean in the object view data sets the box; any other value leaves whatever
	     // checked state the recycled view already had.
	     if (item.getObjectViewData() instanceof Boolean){
	    	 Boolean checked = (Boolean)item.getObjectViewData();
	    	 bCheck.setChecked(checked);
	     }
	     bCheck.setTag(position);
	     // The click listener is replaced on every bind, so a recycled checkbox reports the item
	     // at its new position rather than the one it was first made for.
	     bCheck.setOnClickListener(new View.OnClickListener(){
	    	 @Override
	    	 public void onClick(View v) {
	          // The listener runs first, so it sees the item's previous object view data alongside
	          // the view's new checked state.
	          mListItemCheckBoxListener.onItemClick(v, getItem(position));
	          // The new checked state is written back into the item so the box is restored from it
	          // when the row is bound again.
	          getItem(position).setObjectViewData(new Boolean(((CheckBox)v).isChecked()));
	         }
	    	 });
	     
	  }

	  // Whole-row clicks are wired only for these choice layouts; mListItemClickListener is called
	  // without a check, so it must be set before such a row is clicked.
	  v.setOnClickListener(new View.OnClickListener(){
	   @Override
	   public void onClick(View v) {
	    mListItemClickListener.onItemClick(v, getItem(position));
	   }
	   });
  }
  
  return v;
 }
 
 public void setOnItemClickListener(OnListItemClickListener listener) {
  mListItemClickListener = listener;
 }
 
 public void setOnCheckBoxItemClickListener(OnListItemClickListener listener) {
	  mListItemCheckBoxListener = listener;
	 }

 
 public Filter getFilter() {
  // One filter is made lazily and reused, so later filter calls go through the same instance and
  // the same lock.
  if (filter == null){
   filter = new FormInstanceFilter();
  }
  return filter;
 }

 /**
  * mItems is a copy, so it is sorted too; the next filter then keeps the order shown.
  */
 @Override
 public void sort(Comparator<? super FormInstance> comparator) {
  super.sort(comparator);
  Collections.sort(mItems, comparator);
 }

 private class FormInstanceFilter extends Filter
 {

  @Override
  protected FilterResults performFiltering(CharSequence constraint) {
   constraint = constraint != null ? constraint.toString() : null;
   FilterResults result = new FilterResults();

   
   try{
   // A null or empty constraint skips parsing and returns a copy of all of mItems.
   if(constraint != null && constraint.toString().length() >0)
   { 
	  // Read from xml
	  
	  String projectId = "";
	  String formKey = "";
	  String question = "";
	  int questionType = 0;
	  String answer = "";
	  
	   
	  // The constraint is read as XML whose first filter element carries project_id, form_id,
	  // question, questiontype and answer attributes, for example <filter project_id="p1"
	  // form_id="f1" question="age" answer="10$20" .../>. A missing attribute makes getNamedItem
	  // return null, the dereference throws, and the outer catch shows every item.
	  DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
      Document doc = docBuilder.parse (new ByteArrayInputStream(constraint.toString().getBytes("UTF-8")) );
	  if (doc!=null){
		  NodeList formElements = doc.getElementsByTagName("filter");
	      Node n = formElements.item(0);
	      NamedNodeMap nNodeMap = n.getAttributes();
	      projectId = nNodeMap.getNamedItem("project_id").getNodeValue();
	      formKey = nNodeMap.getNamedItem("form_id").getNodeValue();
	      question = nNodeMap.getNamedItem("question").getNodeValue();
	      // A missing or non-numeric questiontype is only logged; questionType then stays 0 and
	      // the other attributes still apply.
	      try{
	    	  questionType = Integer.valueOf(nNodeMap.getNamedItem("questiontype").getNodeValue());
	      }
	      catch(Exception ex){
	    	  Log.i("FormInstanceAdapter", "performFiltering, questiontype:"+nNodeMap.getNamedItem("questiontype"));
	      }
	      answer= nNodeMap.getNamedItem("answer").getNodeValue();

	  }
	  
	  Log.i("FormInstanceAdapter", "performFiltering, answer:"+answer);

    ArrayList<FormInstance> filt = new ArrayList<FormInstance>();
    ArrayList<FormInstance> lItems = new ArrayList<FormInstance>();
    // Filtering runs on a background thread, so mItems is copied under a lock on the filter object
    // and the loop works only on that copy.
    synchronized(this)
    {
     lItems.addAll(mItems);
    }
    
    int l = lItems.size();
    
    for(int i=0;i<l;i++)
    {
    	FormInstance m = lItems.get(i);
    	
    	String instanceProjectId =  m.getProjectId();
    	String instanceFormKey =  m.getFormKey();
    	boolean bProjectCond = true; 
    	// An empty project_id or form_id matches any item; otherwise the item's value must contain
    	// the given text, so form_id "inv" matches the form keys "inv" and "invoice2".
    	if (projectId.equals("")){
    		bProjectCond = true;
    	}
    	else{
    		bProjectCond = instanceProjectId.contains(projectId);
    	}
    	if (formKey.equals("")){
    		if (bProjectCond)
    		filt.add(m);
    	}
    	else{
	    	// With a form_id but no question, project and form key alone decide.
	    	if (question.equals("")){
	    		if (bProjectCond && instanceFormKey.contains(formKey))
	    	     filt.add(m);
	    	}
	    	else {
	    		// (All) keeps items that have any entry for the question, even an empty one.
	    		if (answer.equals("(All)")){
	    			if (bProjectCond && instanceFormKey.contains(formKey) && m.getQuestionAnswersTable().get(question) != null)
	    			     filt.add(m);
	    		}
	    		else if(answer.equals("Audio") || answer.equals("Video") || answer.equals("Image") || answer.equals("Drawing") || answer.equals("Signature")){
	    			// Media answers keep items whose stored value, once trimmed, is not empty, "no
	    			// media" or "media error".
	    			if (bProjectCond && instanceFormKey.contains(formKey) && m.getQuestionAnswersTable().get(question) != null
	    				&&			    				
	    					!(m.getQuestionAnswersTable().get(question).trim().equals("")
		    				|| m.getQuestionAnswersTable().get(question).trim().equals("no media")
		    				|| m.getQuestionAnswersTable().get(question).trim().equals("media error")) 
	    				)
		    			     filt.add(m);
	    		}
	    		else if (answer.equals("") || answer.equals("(Blank)")){
	    			
	    			// Blank keeps items whose value trims to empty. The second test also keeps
	    			// values made only of commas: split drops trailing empty strings, so ",,"
	    			// yields zero pieces.
	    			if (bProjectCond && instanceFormKey.contains(formKey) && m.getQuestionAnswersTable().get(question) != null && 
	    					m.getQuestionAnswersTable().get(question).trim().equals("")
	    					)
	    			     filt.add(m);
	    			else if (bProjectCond && instanceFormKey.contains(formKey) && m.getQuestionAnswersTable().get(question) != null && 
	    					m.getQuestionAnswersTable().get(question).split(",").length==0)
	    			{
	    				Log.i("FormInstanceAdapter", "performFiltering, question:"+m.getQuestionAnswersTable().get(question));
	    			     filt.add(m);
	    			}
	    		}
	    		else{	    			
	    			// Any other answer is passed to compareAnswer as a condition, read according
	    			// to questionType.
	    			String stAnswerCond = answer;
	    			
    			    if (bProjectCond && instanceFormKey.contains(formKey) && m.getQuestionAnswersTable().get(question) != null && 
	    		    		compareAnswer(questionType, m.getQuestionAnswersTable().get(question), stAnswerCond))
	    		    {
	    		      filt.add(m);
	    		    }
	    		}
	    		
	    	}
    	}
     
    }
    result.count = filt.size();
    result.values = filt;
   }
   else
   {
	   ArrayList<FormInstance> filt = new ArrayList<FormInstance>();
    synchronized(this)
    {
     filt.addAll(mItems);
    }
    result.count = filt.size();
    result.values = filt;
   }
	  
   } catch(Exception e){
	   // Any exception, from parsing or from matching, falls back to the full list, so a bad
	   // constraint shows every item instead of none.
	   e.printStackTrace();
	   synchronized(this){
		   ArrayList<FormInstance> filt = new ArrayList<FormInstance>();
		   synchronized(this)
		   {
			   filt.addAll(mItems);
		   }
		   result.count = filt.size();
		   result.values = filt;
	   }
   }
   return result;
  }
  
  /**
   * Returns whether the stored answer meets the condition. For date-time, time, date, decimal and
   * integer types, the condition is "from$to" with either bound optional, and the answer may hold
   * several comma-separated values. Each value is turned into a Double with
   * XPathFuncExpr.toNumeric, and the answer matches when any value lies in the inclusive range.
   * Other types use a case-insensitive substring test on the whole condition. Any parse failure
   * returns false.
   */
  private boolean compareAnswer(int dataType, String answer, String answerCondition){
	  
	  Log.i("FormInstanceAdapter", "compareAnswer answer: "+answer+", compareAnswer : "+answerCondition);
	  
	  boolean bResponse = false;
		
		try{
			// Split by delimiter
			String fromAns = ""; 
			String toAns = "";
			// The split is on a literal $. "10$20" gives from 10 and to 20. "10$" gives only from
			// 10, because the trailing empty piece is dropped. "$20" gives an empty from and to
			// 20.
			String[] answers = answerCondition.split("\\$");
			if (answers.length>0)fromAns=answers[0].trim(); 
			if (answers.length>1)toAns=answers[1].trim();
			Double answerValue = null;
			Double[] answerDoubleValues = null;
					
			Double [] fromToValues = new Double[2];

			// Answers are comma separated; each one and the range bounds are converted to numbers
			if (dataType == Constants.DATATYPE_DATE_TIME || dataType == Constants.DATATYPE_TIME)  {
				// values parsed as date-times
				if (!answer.equals("")){
					String[] answerValues = answer.split(",");
					answerDoubleValues = new Double[answerValues.length];
					for (int k=0; k<answerValues.length;k++){
						// Empty pieces, as in "5,,7", become NaN and are skipped by the range test
						// below.
						if (!answerValues[k].equals(""))
							answerDoubleValues[k] = XPathFuncExpr.toNumeric(new DateTime(DateUtils.parseDateTime(answerValues[k]).getTime()));
						else answerDoubleValues[k] = Double.NaN;
					}
				}
					
				if (!fromAns.equals(""))fromToValues[0]=XPathFuncExpr.toNumeric(new DateTime(DateUtils.parseDateTime(fromAns).getTime()));
				if (!toAns.equals("")) fromToValues[1]=XPathFuncExpr.toNumeric(new DateTime(DateUtils.parseDateTime(toAns).getTime()));
			}
			else if (dataType == Constants.DATATYPE_DATE){
				// values parsed as dates
				if (!answer.equals("")){
					String[] answerValues = answer.split(",");
					answerDoubleValues = new Double[answerValues.length];
					for (int k=0; k<answerValues.length;k++){
						if (!answerValues[k].equals(""))
							answerDoubleValues[k] = XPathFuncExpr.toNumeric(DateUtils.parseDate(answerValues[k]));
						else answerDoubleValues[k] = Double.NaN;
					}
				}
				if (!fromAns.equals(""))fromToValues[0]=XPathFuncExpr.toNumeric(DateUtils.parseDate(fromAns));
				if (!toAns.equals("")) fromToValues[1]=XPathFuncExpr.toNumeric(DateUtils.parseDate(toAns));

			}
			else if (dataType == Constants.DATATYPE_DECIMAL){
				// values parsed as BigDecimal
				if (!answer.equals("")){
					String[] answerValues = answer.split(",");
					answerDoubleValues = new Double[answerValues.length];
					for (int k=0; k<answerValues.length;k++){
						if (!answerValues[k].equals(""))
							answerDoubleValues[k]= XPathFuncExpr.toNumeric(XPathFuncExpr.toNumeric(new BigDecimal(answerValues[k])));
						else answerDoubleValues[k]= Double.NaN;
						
						Log.i("FormInstanceAdapter", "compareAnswer answerDoubleValues["+k+"]: "+answerDoubleValues[k]);
					}
				}
				if (!fromAns.equals(""))fromToValues[0]=XPathFuncExpr.toNumeric(new BigDecimal(fromAns));
				if (!toAns.equals("")) fromToValues[1]=XPathFuncExpr.toNumeric(new BigDecimal(toAns));
			}
			else if (dataType == Constants.DATATYPE_INTEGER){
				// values parsed as double
				if (!answer.equals("")){
					String[] answerValues = answer.split(",");
					answerDoubleValues = new Double[answerValues.length];
					for (int k=0; k<answerValues.length;k++){
						if (!answerValues[k].equals(""))
							answerDoubleValues[k]= XPathFuncExpr.toNumeric(XPathFuncExpr.toNumeric(Double.parseDouble(answerValues[k])));
						else answerDoubleValues[k]= Double.NaN;
						Log.i("FormInstanceAdapter", "compareAnswer answerDoubleValues["+k+"]: "+answerDoubleValues[k]);
					}
				}
				if (!fromAns.equals("")) fromToValues[0]=XPathFuncExpr.toNumeric(Double.parseDouble(fromAns));
				if (!toAns.equals("")) fromToValues[1]=XPathFuncExpr.toNumeric(Double.parseDouble(toAns));
			}
			else{
				Log.i("FormInstanceAdapter", "compareAnswer (1) "+answer.toLowerCase().contains(answerCondition.toLowerCase()));
				
				// Here the $ is not split out, so a condition such as "a$b" must appear literally
				// in the answer.
				return answer.toLowerCase().contains(answerCondition.toLowerCase());
			}
			
			Log.i("FormInstanceAdapter", "compareAnswer answerValue: "+answerValue+", fromToValues[0] : "+fromToValues[0]+", fromToValues[1] : "+fromToValues[1]);
			if (answerDoubleValues != null){
				Log.i("FormInstanceAdapter", "compareAnswer answerDoubleValues.length: "+answerDoubleValues.length);
			}
			if (fromToValues[0] != null)
				Log.i("FormInstanceAdapter", "compareAnswer fromToValues[0]: "+fromToValues[0].doubleValue());
			if (fromToValues[1] != null)
				Log.i("FormInstanceAdapter", "compareAnswer fromToValues[1]: "+fromToValues[1].doubleValue());
			
			// An empty stored answer matches only when the condition sets no bound.
			if (answerDoubleValues == null){
				if (fromToValues[0] == null && fromToValues[1] == null){
					Log.i("FormInstanceAdapter", "compareAnswer (3) true");
					bResponse = true;					
				}
				else{
					Log.i("FormInstanceAdapter", "compareAnswer (2) false");
					bResponse = false;
				}
			}
			else if (answerDoubleValues != null && answerDoubleValues.length > 0){
				
				
				// A value out of range sets false, but the loop goes on; the first in-range value
				// ends it. For answer "5,15" and condition "10$20", 5 fails and 15 passes, giving
				// true.
				for (int a=0; a<answerDoubleValues.length; a++){
					
					if (!Double.isNaN(answerDoubleValues[a])){
						answerValue = answerDoubleValues[a];
						if (fromToValues[0] != null && fromToValues[1] != null){
							if ( answerValue >= fromToValues[0] &&  answerValue<= fromToValues[1]){
								bResponse = true;
							}
							else
							    bResponse = false;
						}
						else if (fromToValues[0] != null && fromToValues[1] == null){
							
							if ( answerValue >= fromToValues[0])
								bResponse = true;
							else
							    bResponse = false;
						}
						else if(fromToValues[0] == null && fromToValues[1] != null){
							if ( answerValue <= fromToValues[1])
								bResponse = true;
							else
							    bResponse = false;
					    }
					}
					if (bResponse == true) break; // return true once a answer value is satisfied
				}
				Log.i("FormInstanceAdapter", "compareAnswer(8) "+bResponse + (bResponse == true?" with "+answerValue:""));
				
				
			}
			else{
				// Reached when the answer is non-empty but splits to zero pieces, such as ","; it
				// then matches unless both bounds are set.
				if (fromToValues[0] != null && fromToValues[1] != null){
					Log.i("FormInstanceAdapter", "compareAnswer (4) false");
					bResponse = false;					
				}
				else{
					Log.i("FormInstanceAdapter", "compareAnswer (7) true");
					bResponse = true;
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
			bResponse = false;
			Log.i("FormInstanceAdapter", "compareAnswer (9) false");
		}
		return bResponse;
	}
  

  @Override
  protected void publishResults(CharSequence constraint, FilterResults results) {
   // NOTE: this function is *always* called from the UI thread.
   FormInstanceAdapter.this.filtered = (ArrayList<FormInstance>)results.values;
   
   FormInstanceAdapter.this.notifyDataSetChanged();
   FormInstanceAdapter.this.clear();
   int l = FormInstanceAdapter.this.filtered.size();
   for(int i=0;i<l;i++){
    FormInstanceAdapter.this.add(FormInstanceAdapter.this.filtered.get(i));
   }
   FormInstanceAdapter.this.notifyDataSetInvalidated();  
  }
 
 }
}
