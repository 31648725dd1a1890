/*
 * Fills form instance elements from a table of text values keyed by name, converting each text
 * into an answer of the element's data type. The map-based populate first finds the parent of the
 * question at the shared controller's current index. It then sets only those elements that lie
 * below that parent and whose text passes isValidAnswer. isValidAnswer walks the whole form from
 * its beginning through the same shared FormEntryActivity.mFormEntryController and jumps back to
 * the saved index afterwards. It also leaves the cleaned choice-list answer in a field that
 * populate reads right after the call. parseDateTime turns month/day/year and hour:minute[:second]
 * text into dates for both validation and population.
 */
package com.renvorio.doforms.android.logic;

import android.util.Log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.SelectChoice;
import org.elrovex.core.model.data.DateData;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.elrovex.xform.util.XFormAnswerDataParser;
import org.raltalor.collect.android.activities.FormEntryActivity;

public class AutoCompleteTextElement 
{
	
	/**
	 * Key into populateValues whose value getSearchText and toString return.
	 */
	String searchName="";
	List<String> populateNames= new ArrayList<String>();
	Hashtable<String, String> populateValues=new Hashtable<String, String>();
	List<TreeElement> populateTreeElement= new ArrayList<TreeElement>();
	public AutoCompleteTextElement()
	{	
	}
	
	
	/**
	 * Maps each target element to its key in populateValues; it is read by populate and is null
	 * unless the three-argument constructor set it.
	 */
	Hashtable<TreeElement, String> populateTreeElement2=null;
	
	/**
	 * Choice-list answer left by the last isValidAnswer call after unknown selections were removed.
	 */
	private IAnswerData validChoiceListAnswer=null;
	/**
	 * Sets up the map-based populate.
	 */
	public AutoCompleteTextElement(String searchName,Hashtable<String, String> populateValues,Hashtable<TreeElement, String> populateTreeElement2) 
	{
		this.searchName=searchName;
		this.populateValues=populateValues;
		this.populateTreeElement2=populateTreeElement2;
	}
	
	
	/**
	 * Sets up the list-based populate2, which matches elements to names by element name.
	 */
	public AutoCompleteTextElement(String searchName,List<String> populateNames,Hashtable<String, String> populateValues,List<TreeElement> populateTreeElement) 
	{
		this.searchName=searchName;
		this.populateNames=populateNames;
		this.populateValues=populateValues;
		this.populateTreeElement=populateTreeElement;
	}
	
	public void setSearchName(String searchName)
	{
		this.searchName=searchName;
	}
 
	
	/**
	 * For each name, finds the first element in the list with the same name, parses the stored
	 * text with that element's data type and sets it. The break means only one element per name is
	 * set, and names with no matching element are skipped.
	 */
	public void populate2()
	{
		for(String name : this.populateNames)
		{
			for(TreeElement elm : this.populateTreeElement)
			{
				if(name.equals(elm.getName()))
				{
					elm.setValue(XFormAnswerDataParser.getAnswerData(this.populateValues.get(name), elm.dataType));
					Log.i("AutoCompleteTextElement", "name: "+name+", value: "+(elm.getValue()!=null?elm.getValue().getDisplayText():null));
					break;
				}
			}
		}
	}
	
	public void populate()
	{
        Enumeration<TreeElement> e = populateTreeElement2.keys(); 
        
        // The parent of the element at the current form index bounds which elements may be filled;
        // it is read before the loop, while the controller is still at the caller's position.
        FormEntryModel fem = FormEntryActivity.mFormEntryController.getModel();
        TreeElement parent = fem.getForm().getInstance().resolveReference(fem.getFormIndex().getReference()).getParent();
        
        while (e.hasMoreElements()) 
        {  
        	// The try sits inside the loop, so a failure on one element is logged and the
        	// remaining elements are still processed.
        	try {
        	
        		TreeElement elm = e.nextElement();
        		String key=populateTreeElement2.get(elm);
        		// This first parse is kept only for types not rebuilt below; date, date-time,
        		// time, integer and choice-list answers are replaced.
        		IAnswerData answerData=XFormAnswerDataParser.getAnswerData(this.populateValues.get(key), elm.dataType);
        		
        		// isValidAnswer is evaluated last, so its full-form walk runs only for elements
        		// already found under the parent.
        		if(elm!=null && hasParent(parent,elm) && isValidAnswer(elm,answerData,populateValues.get(key)))
        		{
        			String plainAnswer=populateValues.get(key);
        			
	        			// Date, date-time and time answers are rebuilt from parseDateTime, which
	        			// reads month/day/year and hour:minute[:second] text.
	        			if(elm.dataType == org.elrovex.core.model.Constants.DATATYPE_DATE && plainAnswer != null)
	        			{
	        				answerData=new DateData(parseDateTime(plainAnswer));
	        			}
	        			
	        			if(elm.dataType == org.elrovex.core.model.Constants.DATATYPE_DATE_TIME && plainAnswer != null)
	        			{
	        				answerData=new DateTimeData(parseDateTime(plainAnswer));
	        			}
	        			
	        			if(elm.dataType == org.elrovex.core.model.Constants.DATATYPE_TIME && plainAnswer != null)
	        			{
	        				answerData=new TimeData(parseDateTime(plainAnswer));
	        			}
	        			
	        			// BigDecimal accepts decimal text, and longValue drops the fraction toward
	        			// zero: "12.7" gives 12 and "-3.9" gives -3. Non-numeric text clears the
	        			// answer.
	        			if(elm.dataType == org.elrovex.core.model.Constants.DATATYPE_INTEGER && plainAnswer != null)
	        			{
	        				try {
		        				BigDecimal bd =new BigDecimal(plainAnswer);
		        				Long l = Long.valueOf(bd.longValue());
		        				answerData=new LongData(l);
	        				}catch(NumberFormatException na)
	        				{
	        					answerData=null;
	        				}
	        			}
	        			
	        			// "<br>" separators become spaces, and the selections kept by
	        			// isValidAnswer are used when it left them.
	        			if(elm.dataType == org.elrovex.core.model.Constants.DATATYPE_CHOICE_LIST )
	        			{
	        				plainAnswer=plainAnswer.replace("<br>", " ");
	        				answerData=validChoiceListAnswer!=null?validChoiceListAnswer:XFormAnswerDataParser.getAnswerData(plainAnswer,elm.dataType);
	        			}
	        		Log.i("AutoCompleteTextElement", "populate name: "+key+", value: "+plainAnswer);
	        		// answerData may be null here, for example after a failed integer parse, which
	        		// clears the element's value.
	        		elm.setValue(answerData);
        		}
            	} catch (Exception exception)
            	{
            		Log.e("AutoCompleteTextElement", "populate error :");
            		exception.printStackTrace();
            		
            	}
        }
        
	}
	
	/**
	 * Walks every index of the form from its beginning, and for each question whose resolved
	 * element is the same object as searchElm, checks plainAnswer against that element's data
	 * type. The result stays true when no question matches, for types with no case below, and when
	 * the text is null for integer, geopoint, date, time or date-time. Any caught exception or
	 * error gives false.
	 */
	private boolean isValidAnswer(TreeElement searchElm,IAnswerData answerData,String plainAnswer)
	{
		
		boolean ret=true;
		// Cleared first so populate never picks up selections left by an earlier element.
		validChoiceListAnswer=null;
        
        FormEntryController fec = FormEntryActivity.mFormEntryController;
        FormEntryModel fem = fec.getModel();
        FormIndex current = fem.getFormIndex();
		
		try{
			
			FormIndex fi;
	        TreeElement elm;
	        
	        //get the first question
	        fec.jumpToIndex(org.elrovex.core.model.FormIndex.createBeginningOfFormIndex());
	        
	        //get the first index
	        fi=fem.getFormIndex();
	        
	        // The first increment moves from the beginning-of-form index onto the first item. The
	        // loop does not stop at a match, so a later question bound to the same element checks
	        // again and overwrites ret.
	        do{
	        	
	        	//jump to the next question
	        	fi=fem.getForm().incrementIndex(fi);
	        	
	        	if(fem.getEvent(fi)==org.elrovex.form.api.FormEntryController.EVENT_QUESTION)	        	
	        	{
	        		elm=fem.getForm().getInstance().resolveReference(fi.getReference());
	        		
	        		//if we found the element that we need to check for valid answer
	        		if(elm==searchElm)
	        		{
	        			//Get the prompt of the question
	        			FormEntryPrompt prompt = fem.getQuestionPrompt(fi);
	        			
	        			String answer=null;
	        			
	        			switch(elm.dataType)
	        			{
	        				// Any text BigDecimal accepts passes, so "12.5" counts as a valid
	        				// integer.
	        				case org.elrovex.core.model.Constants.DATATYPE_INTEGER:
	        					if(plainAnswer!=null)
	        					{
	        						try {
		        						BigDecimal bd =new BigDecimal(plainAnswer);
		        						Long.valueOf(bd.longValue());
		        						ret=true;
	        						}catch(NumberFormatException na)
	        						{
	        							ret=false;
	        						}
	        					}
	        					break;
	        				// Decimal answers are accepted without a check.
	        				case org.elrovex.core.model.Constants.DATATYPE_DECIMAL:
	        				break;
	        				// The single selection's value must equal one of the prompt's choice
	        				// values. With null answerData, answer stays null, nothing matches and
	        				// the result is false.
	        				case org.elrovex.core.model.Constants.DATATYPE_CHOICE:
	        						Vector<SelectChoice> mItems2 = prompt.getSelectChoices();
	        						if(answerData!=null)
	        							answer=((Selection)answerData.getValue()).getValue();
	        							
	        						boolean bFound2=false;
	        						for(int i=0;i<mItems2.size();i++)
	        						{
	        							if(mItems2.get(i).getValue().equals(answer))
	        							{
	        								bFound2=true;
	        								break;
	        							}
	        						}
	        						ret=bFound2;
	        						
	        					break;
	        				// Exactly four space-separated numbers are required, as in "12.5 -7.25
	        				// 100 5"; any other count or any non-number gives false.
	        				case org.elrovex.core.model.Constants.DATATYPE_GEOPOINT:
	        					if(plainAnswer!=null)
	        					{
	        						ret=false;
	        						String[] sa = plainAnswer.split(" ");
	        						if(sa.length==4)
	        						{
	        							try {
		        							Double.parseDouble(sa[0]);
		        							Double.parseDouble(sa[1]);
		        							Double.parseDouble(sa[2]);
		        							Double.parseDouble(sa[3]);
		        							ret=true;
	        							}catch(Exception e)
	        							{
	        								e.printStackTrace();
	        							}
	        						}
	        					}
	        				break;
	        				// A '/' is required and parseDateTime must succeed, so "2011-02-12"
	        				// fails, while "12/02/2011 15:50:40" also passes since the time part
	        				// is parsed too.
	        				case org.elrovex.core.model.Constants.DATATYPE_DATE:
	        					if(plainAnswer!=null)
	        					{
	        						if(!plainAnswer.contains("/") || parseDateTime(plainAnswer)==null)
	        						{
	        							ret=false;
	        						}else
	        							ret=true;
	        					}
	        					
	        				break;
	        				case org.elrovex.core.model.Constants.DATATYPE_TIME:
	        					if(plainAnswer!=null)
	        					{
	        						if(!plainAnswer.contains(":") || parseDateTime(plainAnswer)==null)
	        						{
	        							ret=false;
	        						}else
	        							ret=true;
	        					}
	        				break;
	        				// The time part is optional, because parseDateTime accepts a date on
	        				// its own.
	        				case org.elrovex.core.model.Constants.DATATYPE_DATE_TIME:
	        					if(plainAnswer!=null)
	        					{
	        						if(plainAnswer.contains("/") && parseDateTime(plainAnswer)!=null)
	        						{
	        							ret=true;
	        						}else
	        							ret=false;
	        					}
	        				break;
	        				// After "<br>" becomes a space, the text is parsed into a vector of
	        				// selections, and those not among the prompt's choices are dropped.
	        				// For example, "a<br>x" with choices a and b keeps only a and returns
	        				// true. The pruned answer is kept in validChoiceListAnswer.
	        				case org.elrovex.core.model.Constants.DATATYPE_CHOICE_LIST:
	        				{
	        					
	        					// A null text throws here, and the catch below turns that into
	        					// false.
	        					plainAnswer=plainAnswer.replace("<br>", " ");
	        					
	        					answerData=XFormAnswerDataParser.getAnswerData(plainAnswer,elm.dataType);
	        					
			            		
			            		Vector<SelectChoice> mItems = prompt.getSelectChoices();
			            		Vector ve=new Vector();
			            		
			            		if(answerData!=null)
			            		{
			            			ve=(Vector)answerData.getValue();
			            		}
			            		
								// Removals are collected first and applied after the scan, so the
								// vector is not shrunk while it is being indexed.
								ArrayList<Selection> deleteList = new ArrayList<Selection>();
								
								//collect the selections that are not among the question's choices
								for(int vi=0;vi<ve.size();vi++)
								{
									boolean bFound3=false;
									for(int i=0;i<mItems.size();i++)
									{
										if(mItems.get(i).getValue().equals(((Selection)ve.elementAt(vi)).getValue()))
		        						{
											bFound3=true;
											break;
		        						}
										
									}
									if(!bFound3)
									{
										deleteList.add(((Selection)ve.elementAt(vi)));
									}
								}
								
								for(Selection item:deleteList)
								{
									Log.i("AutoCompleteTextElement", "isValidAnswer remove item: "+item.getValue());
									ve.remove(item);
								}
								answerData.setValue(ve);
								validChoiceListAnswer=answerData;
		            		
			            		// The answer is valid only if at least one selection survives the
			            		// pruning.
			            		if(ve.size()>0)
			            		{
			            			ret=true;
			            		}else
			            			ret=false;
			            		
	        				}
	        				break;
	        			}
	        		}
	        		
	        	}
	        	
	        }while (fi.isInForm());
		}
		catch(java.lang.OutOfMemoryError ome)
		{
			Log.i("AutoCompleteTextElement", "isValidAnswer OutOfMemoryError");
			ret=false;
		}
		catch(java.lang.StackOverflowError soe)
		{
			soe.printStackTrace();
			Log.i("AutoCompleteTextElement", "isValidAnswer StackOverflowError");
			ret=false;
		}
		catch(Exception exception)	
		{
			exception.printStackTrace();
			ret=false;
		}
		
		//go back to previous position
		fec.jumpToIndex(current);
		
		Log.i("AutoCompleteTextElement", "isValidAnswer ret: "+ret);
		return ret;
      
	}
	
	
	/**
	 * Climbs from searchElement's parent upward and returns true once an ancestor is the same
	 * object as element. It stops with false at a null parent or at an ancestor whose getMult() is
	 * -2; that check runs before the comparison. searchElement itself is never compared.
	 */
	private boolean hasParent(TreeElement element,TreeElement searchElement)
	{
		boolean ret=false;
		if(searchElement.getParent()==null || searchElement.getParent().getMult()==-2)
		{
			ret=false;
		}
		else
		{
			if(searchElement.getParent()==element)
			{
				ret=true;
			}
			else
			{
				ret=hasParent(element,searchElement.getParent());
			}
		}
		
		Log.i("AutoCompleteTextElement", "hasParent name: "+searchElement.getName()+" "+ret);
		return ret;
	}
	
	
	public List<String> getPopulateNames() {
		return populateNames;
	}

	public void setPopulateNames(List<String> populateNames) {
		this.populateNames = populateNames;
	}

	public Hashtable<String, String> getPopulateValues() {
		return populateValues;
	}

	public void setPopulateValues(Hashtable<String, String> populateValues) {
		this.populateValues = populateValues;
	}

	public List<TreeElement> getPopulateTreeElement() {
		return populateTreeElement;
	}

	public void setPopulateTreeElement(List<TreeElement> populateTreeElement) {
		this.populateTreeElement = populateTreeElement;
	}

	/**
	 * Returns the stored text for searchName, or null when that key has no value.
	 */
	public String getSearchText()
	{
		return this.populateValues.get(this.searchName.toString());
	}
	
	/**
	 * Shows the search text, so it may return null.
	 */
	public String toString()
	{
		return this.getSearchText();
	}
	
	
	/**
	 * Used only for logging; a null date prints a fixed placeholder.
	 */
	private String formatDate(Date date)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		return date!=null?sdf.format(date):"not valid date !";
	}
	
	/**
	 * Splits at the first space into a date part and a time part. Without a space, text containing
	 * ':' is read as a time only; anything else is read as a date only. For example, "1/2/2011
	 * 1:5:4" gives January 2, 2011 at 01:05:04. Returns null when any part fails to parse.
	 */
	public Date parseDateTime(String str) {
        DateUtils.DateFields fields = new DateUtils.DateFields();

        // split into date and time parts
        String dateStr = null;
        String timeStr = null;
        int i = str.indexOf(" ");
        if (i != -1) {
            dateStr = str.substring(0, i);
            timeStr = str.substring(i + 1);
        } else {
            	int j = str.indexOf(":");
            	 if (j != -1) {
                 	timeStr = str;
            	 }else
            	 {
            		 dateStr = str;
            	 }
        }
        

        // parse date
        if (dateStr != null) {
            if (!parseDate(dateStr, fields)) {
                return null;
            }
        
        
        	// parse time
	        if (timeStr != null) {
	            if (!parseTime(timeStr, fields)) {
	                return null;
	            }
	        }
         }
        else
        {
        	// time only: take the date from today
        	fields = DateUtils.getFields(new Date());
            if (!parseTime(timeStr, fields)) {
                return null;
            }
        }
        

        // Builds the date from the fields.
        return DateUtils.getDate(fields);
    }
 
	
	//parses MM/dd/yyyy, years before 1970 are rejected
    private static boolean parseDate(String dateStr, DateUtils.DateFields f) {
        // parse month/day/year
        Vector pieces = DateUtils.split(dateStr, "/", false);
        if (pieces.size() != 3) {
            return false;
        }

        try {
            f.year = Integer.parseInt((String) pieces.elementAt(2));
            // The year is checked before month and day are read; f.check then validates the
            // assembled fields.
            if(f.year<1970)
            	return false;
            f.month = Integer.parseInt((String) pieces.elementAt(0));
            f.day = Integer.parseInt((String) pieces.elementAt(1));
        } catch (NumberFormatException nfe) {
            return false;
        }

        return f.check();
    }
 

    private static boolean parseTime(String timeStr, DateUtils.DateFields f) {
        // parse hours/minutes/seconds
        Vector pieces = DateUtils.split(timeStr, ":", false);
        // Two or three pieces are accepted; with two, no seconds are parsed.
        if (pieces.size() != 2 && pieces.size() != 3) {
            return false;
        }

        try {
            f.hour = Integer.parseInt((String) pieces.elementAt(0));
            f.minute = Integer.parseInt((String) pieces.elementAt(1));

            if (pieces.size() == 3) {
                String secStr = (String) pieces.elementAt(2);

                int i;
                // The seconds piece is cut at the first character that is neither a digit nor a
                // dot. For example, "40.25Z" gives 40.25, so second is 40 and secTicks is 250. A
                // piece starting with such a character leaves empty text, which Double.parseDouble
                // rejects, giving false.
                for (i = 0; i < secStr.length(); i++) {
                    char c = secStr.charAt(i);
                    
                    //if its not a digit or dot, then its the timezone
                    if (!Character.isDigit(c) && c != '.') {
                        break;
                    }
                }

                double fsec = Double.parseDouble(secStr.substring(0, i));
                f.second = (int) fsec;
                f.secTicks = (int) (1000 * (fsec - (double) f.second));
            }
        } catch (NumberFormatException nfe) {
            return false;
        }

        
        return f.check();
    }

    /**
     * Logs formatDate of parseDateTime for sample strings; those that fail to parse print the
     * placeholder.
     */
    public void test_parse_date()
    {
    	Log.i("AutoCompleteTextElement", "test_parse_date 12/02/2011 15:50:40 - "+this.formatDate(this.parseDateTime("12/02/2011 15:50:40")));
    	Log.i("AutoCompleteTextElement", "test_parse_date 1/2/2011 1:5:4 - "+this.formatDate(this.parseDateTime("1/2/2011 1:5:4")));
    	Log.i("AutoCompleteTextElement", "test_parse_date 12/02/2011 - "+this.formatDate(this.parseDateTime("12/02/2011")));
    	Log.i("AutoCompleteTextElement", "test_parse_date 1/2/2011 - "+this.formatDate(this.parseDateTime("1/2/2011")));
    	Log.i("AutoCompleteTextElement", "test_parse_date 15:50:40 - "+this.formatDate(this.parseDateTime("15:50:40")));
    	Log.i("AutoCompleteTextElement", "test_parse_date 1/2/2011 - "+this.formatDate(this.parseDateTime("1:5:4")));
    	
    	Log.i("AutoCompleteTextElement", "test_parse_date W 12/02/ 15:50:40 - "+this.formatDate(this.parseDateTime("12/02/ 15:50:40")));
    	Log.i("AutoCompleteTextElement", "test_parse_date W 12/02/2011 :50:40 - "+this.formatDate(this.parseDateTime("12/02/ :50:40")));
    	Log.i("AutoCompleteTextElement", "test_parse_date W 12//2011 15:50:40 - "+this.formatDate(this.parseDateTime("12//2011 15:50:40")));
    	Log.i("AutoCompleteTextElement", "test_parse_date W 12/02/2011 15::40 - "+this.formatDate(this.parseDateTime("12/02/2011 15::40")));
    }
}
