/*
 * Shows the records held in a ResultBean's list, one row per record. Each row has an icon, the
 * result followed by a percent sign, and the test time. getIconId picks the icon from the record's
 * type name, and for three of the type names also from whether the record's face name is "身体".
 */
package com.melsalio.weimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsalio.weimi.R;
import com.melsalio.weimi.bean.ResultBean;

public class HistoryDetailListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Only its mResultBeans entries are read. They supply both the row count and each row's data,
	 * and the bean's own fields are ignored.
	 */
	private ResultBean mBean;
	private LayoutInflater mLayoutInflater;

	public HistoryDetailListAdapter(Context mContext, ResultBean bean) {
		this.mContext = mContext;
		this.mBean = bean;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return mBean.mResultBeans.size();
	}

	@Override
	public Object getItem(int position) {

		return mBean.mResultBeans.get(position);
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View arg1, ViewGroup arg2) {

		View view = mLayoutInflater.inflate(R.layout.history_detial_item, null);
		ImageView imageViewIcon = (ImageView) view.findViewById(R.id.imageViewIcon);
		imageViewIcon.setBackgroundResource(getIconId(
				mBean.mResultBeans.get(position).face_type_name , position));
		TextView textViewResult = (TextView) view
				.findViewById(R.id.textViewResult);
		TextView textViewTime = (TextView) view
				.findViewById(R.id.textViewTime);
		
		// test_result is kept as text, so a stored "85" is shown as "85%".
		textViewResult.setText(mBean.mResultBeans.get(position).test_result + "%");
		textViewTime.setText(mBean.mResultBeans.get(position).test_time);

		return view ;
	}
	
	/**
	 * Maps a type name to a drawable id by exact string match. The position is used only to read
	 * the same record's face name for the first three type names. A name that matches none leaves
	 * id at 0. A null type_name, or a null face_name in those three branches, throws when equals
	 * is called on it.
	 */
	private int getIconId(String type_name , int position)
	{
		int id = 0 ;
		if(type_name.equals("日常"))
		{
			
			if(mBean.mResultBeans.get(position).face_name.equals("身体"))
				id = R.drawable.icon_body_one ;
			else
				id = R.drawable.history_hand_nor ;
		}
		else if(type_name.equals("洁肤后"))
		{
			if(mBean.mResultBeans.get(position).face_name.equals("身体"))
				id = R.drawable.icon_body_two ;
			else
				id = R.drawable.history_jiehued_nor ;
		}
		else if(type_name.equals("护肤后"))
		{
			if(mBean.mResultBeans.get(position).face_name.equals("身体"))
				id = R.drawable.icon_body_three ;
			else
				id = R.drawable.history_hufued_nor ;
		}
		else if(type_name.equals("面膜前"))
			id = R.drawable.history_mo_qian_nor ;
		else if(type_name.equals("面膜后"))
			id = R.drawable.history_mo_hou_nor ;
		else if(type_name.equals("手心"))
			id = R.drawable.history_shouxin_nor ;
		else if(type_name.equals("手背"))
			id = R.drawable.history_shoubei_nor ;
		else if(type_name.equals("护手心后"))
			id = R.drawable.history_hushouxined_nor ;
		else if(type_name.equals("护手背后"))
			id = R.drawable.history_hushoubeied_nor ;
		
		return id ;
	}

}
