/*
 * Rows reuse the platform's one-line layout and only their text size is changed, so a new size in
 * ViewSizeModel shows as rows are redrawn.
 */
package com.melbevio.keylink.services.rfblaster.taglist;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One row per tag read, drawn at the text size ViewSizeModel holds (in sp).
 */
public class TagListAdapter extends ArrayAdapter<String> {

    public TagListAdapter(Activity activity, List<String> tags) {
        super(activity, android.R.layout.simple_list_item_1, tags);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter inflates or recycles simple_list_item_1, whose root is a TextView, so
        // the cast holds.
        TextView row = (TextView) super.getView(position, convertView, parent);
        // Set on every call, since a recycled row keeps the size it was last given.
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewSizeModel.getTextSize());
        return row;
    }
}
