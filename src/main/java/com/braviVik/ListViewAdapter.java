/*
 * Shows inventory maps as list rows, with each row's "epc" and, when enabled, its "readcount" from
 * the multi_columns layout. getView inflates a row only when Android passes no recycled view. It
 * caches the row's TextViews in a ViewHolder kept in the view's tag, so later bindings skip
 * findViewById. The list is held by reference, not copied, so the adapter reads the caller's
 * current contents at each call.
 */
package com.braviVik;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbevio.keylink.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ListViewAdapter extends BaseAdapter{

    Activity activity ;
    public ArrayList<HashMap> list ;
    /**
     * Fixed per adapter; when false, tvReadCount is never set and keeps its layout text.
     */
    Boolean showReadCount;

    public ListViewAdapter (Activity activity , ArrayList<HashMap> inventoryList, boolean readCount) {
        this.activity = activity;
        this.list = inventoryList;
        this.showReadCount = readCount;
    }
    @Override
    public int getCount() {
        return list.size();

    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        inflater = activity.getLayoutInflater ();

        if ( convertView == null ) {
            // Inflated with a null parent, so the root's layout parameters are not resolved
            // against the list.
            convertView = inflater.inflate(R.layout.multi_columns, null);
            holder = new ViewHolder () ;
            holder.tvEpc = (TextView) convertView.findViewById(R.id.tv_epc);
            holder.tvReadCount = (TextView) convertView.findViewById(R.id.tv_read_count);
            holder.middle = (View) convertView.findViewById(R.id.view_middle) ;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag () ;
        }
        HashMap rowItem = list.get(position);
        // A row missing "epc" or "readcount" shows empty text for that value instead of the
        // recycled view's old text.
        try {
            holder.tvEpc.setText(rowItem.get("epc") != null ? rowItem.get("epc").toString() : "") ;
            if(showReadCount){
                holder.tvReadCount.setText(rowItem.get("readcount") != null ? rowItem.get("readcount").toString() : "");
            }

        } catch (Exception e) {
            e.getMessage();
        }
        return convertView;

    }

    public class ViewHolder {
        TextView tvEpc ;
        TextView tvReadCount;
        View middle;
    }

    /**
     * Overwritten on every getView, so these hold only the row most recently bound.
     */
    ViewHolder holder;
    LayoutInflater inflater;
    private LayoutInflater l_Inflater;
}
