/*
 * Turns a list of feedback replies into list rows, one row per reply in list order. Each row shows
 * the reply's time in the default date-time style. It also shows the reply's content in one of two
 * text views, picked by whether the reply is a DevReply, and hides the other view.
 */
package com.melsalio.weimi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsalio.weimi.R;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.text.SimpleDateFormat;
import java.util.List;

public class FeedbackAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Held by reference, not copied, so changes to the caller's list appear once the list view is
	 * told to refresh.
	 */
	private List<Reply> mReplies;
	private LayoutInflater mLayoutInflater;

	public FeedbackAdapter(Context context, List<Reply> replies) {

		this.mContext = context;
		this.mReplies = replies;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		return mReplies.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = mLayoutInflater.inflate(R.layout.feedback_item, null);

		TextView textViewTime = (TextView) view.findViewById(R.id.textViewTime);
		TextView textViewUser = (TextView) view.findViewById(R.id.textViewUser);
		TextView textViewDev = (TextView) view.findViewById(R.id.textViewDev);

		textViewTime.setText(SimpleDateFormat.getDateTimeInstance().format(
				mReplies.get(position).getDatetime()));

		// A DevReply goes to the developer view and any other reply to the user view. Both
		// visibilities are set, so exactly one of the two views shows.
		if (mReplies.get(position) instanceof DevReply) {
			textViewDev.setText(mReplies.get(position).getContent());
			textViewUser.setVisibility(View.GONE);
			textViewDev.setVisibility(View.VISIBLE);
		} else {
			textViewUser.setText(mReplies.get(position).getContent());
			textViewDev.setVisibility(View.GONE);
			textViewUser.setVisibility(View.VISIBLE);
		}

		return view;
	}
}
