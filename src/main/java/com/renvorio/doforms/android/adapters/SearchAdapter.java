package com.renvorio.doforms.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Vector;

/**
 * Each row is a vector of strings that must hold at least two entries. Index VALUE is the stored
 * value and index TEXT is the label that is shown.
 */
public class SearchAdapter extends ArrayAdapter<Vector<String>> {

	public static final int VALUE = 0;
	public static final int TEXT = 1;
	
	public SearchAdapter(Context context, int resource, List<Vector<String>> objects) {
		super(context, resource, objects);
	}

	/**
	 * Constructor
	 * 
	 * @param context The current context.
	 * @param resource The resource ID for a layout file containing a TextView to use when 
	 * instantiating views.
	 * @param textViewResourceId The id of the TextView within the layout resource to be populated  
	 * @param data List of values to search
	 */
	public SearchAdapter(Context context, int resource, int textViewResourceId, List<Vector<String>> data) {
		super(context, resource, textViewResourceId, data);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class fills text1 with the row's toString(), and the lines below replace it
		// with the label. text2, when the layout has it, shows the value.
		View view = super.getView(position, convertView, parent);
		Vector<String> row = getItem(position);
		((TextView)view.findViewById(android.R.id.text1)).setText(row.get(TEXT));
		if(view.findViewById(android.R.id.text2) != null){
			((TextView)view.findViewById(android.R.id.text2)).setText(row.get(VALUE));
		}
		return view;
	}

	
	
}
