/*
 * Shows a list of HashMap rows in a ListView. Each map becomes one multi_columns row showing its
 * epc value and, if enabled at construction, its readcount value. Row views are reused through a
 * ViewHolder kept as each view's tag.
 */
package com.melbevio.uhf;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melbevio.keylink.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ListViewAdapter extends BaseAdapter
{
	public ArrayList<HashMap> list;
	Activity activity;
	LayoutInflater inflater;
	private LayoutInflater layoutInflater;

	Boolean showReadCount;
	public ListViewAdapter(Activity activity,ArrayList<HashMap> list, boolean showReadCount)
	{
		super();
		this.activity = activity;
		this.list = list;
		this.showReadCount=showReadCount;
	}
	/*************** ViewHolder *********************/
	public class ViewHolder
	{
		TextView tvEpc;
		TextView tvReadCount;
		View middle;
	}
	
	public int getCount() 
	{
		return list.size();
	}
	
	public Object getItem(int position)
	{
		return list.get(position);
	}
	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0, so callers cannot tell rows apart by their id.
		return 0;
	}

	ViewHolder holder;
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		inflater = activity.getLayoutInflater();
		
			// A recycled view already carries its ViewHolder in its tag, so findViewById runs only
			// for newly inflated rows.
			if(convertView==null)
			{
				convertView = inflater.inflate(R.layout.multi_columns, null);
				holder=new ViewHolder();
				holder.tvEpc=(TextView)convertView.findViewById(R.id.tv_epc);
				holder.tvReadCount=(TextView)convertView.findViewById(R.id.tv_read_count);
				holder.middle=convertView.findViewById(R.id.view_middle);
				convertView.setTag(holder);
			}
			else
			holder=(ViewHolder)convertView.getTag();
			
			HashMap map=list.get(position);
			
	// A map without an epc key, or without readcount while counts are shown, throws here. The
	// exception is swallowed, so the row keeps whatever text it already had.
	try {
		String epc = map.get("epc").toString();
		holder.tvEpc.setText(epc);
		if(showReadCount) holder.tvReadCount.setText(map.get("readcount").toString());
	} catch (Exception e) {
		 e.getMessage();
	}
			return convertView;
	}
}
