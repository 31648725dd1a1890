/*
 * A free-text question field that can also offer a drop-down of suggestions. setPopulateData
 * installs an adapter over the given AutoCompleteTextElement items, opens the list on tap, and
 * calls the chosen item's populate(). setPopulateTreeElement stores a TreeElement list, installs
 * an empty adapter and a listener that calls populate2() instead. Both setters replace the adapter
 * and the item-click listener, so whichever runs last decides the behaviour. buildView styles the
 * field and restores any saved answer, and getAnswer reads the trimmed text back.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.renvorio.doforms.android.logic.AutoCompleteTextElement;

import java.util.ArrayList;
import java.util.List;

import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryPrompt;

public class AutoCompleteStringWidget extends AutoCompleteTextView implements IQuestionWidget {

	/**
	 * Starts as an empty list, so getPopulateTreeElement returns a list even if
	 * setPopulateTreeElement was never called.
	 */
	List<TreeElement> populateTreeElement = new ArrayList<TreeElement>();
	
	public AutoCompleteStringWidget(Context context) {
		// Passing null attributes means no XML styling is applied to this view.
		super(context, null);
		
	}

	public AutoCompleteStringWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

    public List<TreeElement> getPopulateTreeElement() {
		return populateTreeElement;
	}
    
	public void setPopulateData(List<AutoCompleteTextElement> mItems) {
		
        ArrayAdapter<AutoCompleteTextElement> adapter = new ArrayAdapter<AutoCompleteTextElement>(getContext(), android.R.layout.simple_dropdown_item_1line, mItems);
        setAdapter(adapter);
        // With a threshold of 1, suggestions are filtered and shown after a single typed
        // character.
        setThreshold(1);
        
        // A tap opens the whole suggestion list, even before anything has been typed.
        this.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		AutoCompleteStringWidget.this.showDropDown();
        	}
        }); 
        
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              // The cast holds because the adapter set above holds only AutoCompleteTextElement
              // items.
              AutoCompleteTextElement item =  (AutoCompleteTextElement) parent.getItemAtPosition(position);

              item.populate();
              Log.i("AutoCompleteStringWidget", "onItemClick, selected item: " + parent.getItemAtPosition(position));
            }
          });
    }
    
    public void setPopulateTreeElement(List<TreeElement> populateTreeElement) {
		this.populateTreeElement = populateTreeElement;
  
        // The adapter is built over a new, empty list and replaces any adapter set by
        // setPopulateData.
        List<AutoCompleteTextElement> mItems = new ArrayList<AutoCompleteTextElement>();
        ArrayAdapter<AutoCompleteTextElement> adapter = new ArrayAdapter<AutoCompleteTextElement>(getContext(),
       		 android.R.layout.simple_dropdown_item_1line, mItems);
        setAdapter(adapter);

        // This replaces the setPopulateData listener, so a pick now calls populate2() rather than
        // populate().
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
              AutoCompleteTextElement item =  (AutoCompleteTextElement) parent.getItemAtPosition(position);

              item.populate2();
              Log.i("AutoCompleteStringWidget", "onItemClick, selected item: " + parent.getItemAtPosition(position));
            }
          });
	}

	@Override
	public void clearAnswer() {
    	// Clearing to null leaves the field empty, and getAnswer then returns null.
    	this.setText(null);
	}


    @Override
    public IAnswerData getAnswer() {
    	String answer = this.getText().toString();
        // Blank or whitespace-only text counts as no answer; for example "  abc " is stored as
        // "abc".
        if (answer == null || answer.trim().equals("")) {
            return null;
        } else {
            return new StringData(answer.trim());
        }
    }

	@Override
	public void buildView(FormEntryPrompt prompt) {
		
		// 23sp text, sentence capitalisation without auto-correction, and wrapping over several
		// lines instead of scrolling sideways.
		this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 23);
    	this.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.SENTENCES, false));
    	this.setHorizontallyScrolling(false);
    	this.setSingleLine(false);

    	Log.e("dev", "is prompt null here? " + (prompt == null));

        // if question has been answered, fill it in
        String s = prompt.getAnswerText();
        // Text is restored only when a saved answer exists, so an unanswered question keeps what
        // the field already holds.
        if (s != null) {
        	this.setText(s);
        }
    	

        // if it's read only
        if (prompt.isReadOnly()) {
        	
        	// Removing the background and disabling focus and clicks makes the field read like
        	// plain text and blocks both editing and the tap that opens the drop-down.
        	this.setBackgroundDrawable(null);
        	this.setFocusable(false);
        	this.setClickable(false);
        }
	}

	@Override
	public void setFocus(Context context) {
        // Put focus on text field and display soft keyboard if appropriate.
		this.requestFocus();
        // The keyboard is shown only for an editable field; a read-only one hides it instead.
        if (this.isFocusable()) {
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.showSoftInput(this, 0);
        } else {
            InputMethodManager inputManager = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);	
            inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
        
        }
	}

	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	     // Defers every key to the standard text view handling.
	     return super.onKeyDown(keyCode, event);
	 }

}
