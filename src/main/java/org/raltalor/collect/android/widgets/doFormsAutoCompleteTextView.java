/*
 * An AutoCompleteTextView whose showDropDown and dismissDropDown catch any exception, log only its
 * class name and return normally. Both constructors simply forward to the base class, so layouts
 * and code can create it like the standard view.
 */
package org.raltalor.collect.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AutoCompleteTextView;

public class doFormsAutoCompleteTextView extends AutoCompleteTextView
{
    public doFormsAutoCompleteTextView(Context context){
        super(context);
    }

    public doFormsAutoCompleteTextView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void showDropDown() {
        // An exception from the popup never reaches the caller; only its class name is logged,
        // with no message or stack trace.
        try{
            super.showDropDown();
        }
        catch(Exception e){
            Log.e("doFormsAutoCompleteTextView", "showDropDown Exception: " + e.getClass().getName());
        }
    }

    @Override
    public void dismissDropDown() {
        // Same handling as showDropDown: any exception is logged by class name and swallowed.
        try{
            super.dismissDropDown();
        }
        catch(Exception e){
            Log.e("doFormsAutoCompleteTextView", "dismissDropDown Exception: " + e.getClass().getName());
        }
    }
}
