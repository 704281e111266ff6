/*
 * Supplies ten identical rows, each a freshly inflated history detail layout with no data bound to
 * it.
 */
package com.melsalio.weimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melsalio.weimi.R;

public class HistoryDetailIconAdapter extends BaseAdapter
{
	private Context mContext ;
	private LayoutInflater mInflater ;
	
	public HistoryDetailIconAdapter(Context context)
	{
		this.mContext = context ;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// Fixed at ten. The adapter holds no data, so this count alone decides how many rows
		// appear.
		return 10;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View arg1, ViewGroup arg2) {
		
		View view = mInflater.inflate(R.layout.history_detail_item, null);
		
		return view;
	}

}
