/*
 * Supplies the rows of a hierarchy list by building a new HierarchyElementView for each position,
 * and decides from each element's type whether its row can be clicked. setListItems replaces the
 * whole list by keeping the given list object itself rather than a copy.
 */
package org.raltalor.collect.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.raltalor.collect.android.logic.HierarchyElement;
import org.raltalor.collect.android.views.HierarchyElementView;

public class HierarchyListAdapter extends BaseAdapter {

	// Android Context
    private Context mContext;
    private List<HierarchyElement> mItems = new ArrayList<HierarchyElement>();

    /**
     * Public Constructor
     * @param context - The current context
     */
    public HierarchyListAdapter(Context context) {
        mContext = context;
    }
    
    @Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids refer to different elements after the list is
		// replaced.
		return position;
	}

	@Override
	public boolean isEnabled(int position) {
		// A null entry skips the type checks and gets the BaseAdapter default.
		HierarchyElement h = mItems.get(position);
		// type 2 items are never clickable; type 3 items only at the end of a
		// repeatable section
		if (h != null) {
			if (h.getType() == 2)
				return false;
			else if (h.getType() == 3) {
				if (h.IsEndOfRepeatableSection())
					return true;
				else
					return false;
			}
		}

		// Types other than 2 and 3 also fall through to this default.
		return super.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is never reused, so each call allocates a new row view.
		HierarchyElementView hev = new HierarchyElementView(mContext, mItems.get(position));
		hev.setBackgroundColor(Color.TRANSPARENT);
		return hev;
	}
	
	public void setListItems(List<HierarchyElement> entries){
		// No change notification is sent here, so an attached list shows the new entries only once
		// the caller triggers a refresh.
		mItems = entries;
	}
}
