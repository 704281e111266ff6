/*
 * Replaces the stock AlertDialog look with one inflated layout whose title, message and three
 * buttons are driven by the overridden setters. The constructor inflates the layout and looks up
 * the views, onCreate installs the view as content, and each setButton call goes through bind.
 * bind shows its button and routes the click to the listener with the matching DialogInterface
 * button constant.
 */
package com.melsalio.weimi.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melsalio.weimi.R;

/**
 * AlertDialog drawn with the dialog_iphone layout: a title, a message and up to three buttons.
 * Button 1 is the positive one, button 2 the neutral and button 3 the negative one; each shows
 * once its text is set, and a click calls its listener and dismisses the dialog. The views exist
 * from the constructor on, so texts and visibility set before show() appear once shown.
 */
public class DefaultDialog extends AlertDialog {
	private final View mView;
	private final TextView mTitle;
	private final TextView mMessage;
	private final Button mButton1;
	private final Button mButton2;
	private final Button mButton3;

	public DefaultDialog(Context context, int theme) {
		super(context, theme);
		// Inflated with no parent, so the root's layout_ attributes get no parent to apply them;
		// the view is attached only in onCreate.
		mView = LayoutInflater.from(context).inflate(R.layout.dialog_iphone, null);
		mTitle = (TextView) mView.findViewById(R.id.dialog_title);
		mMessage = (TextView) mView.findViewById(R.id.dialog_message);
		mButton1 = (Button) mView.findViewById(R.id.dialog_yes);
		mButton2 = (Button) mView.findViewById(R.id.dialog_cancel);
		mButton3 = (Button) mView.findViewById(R.id.dialog_no);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setting this view as content replaces the layout AlertDialog installed, so the super
		// class's own title, message and buttons are not shown.
		setContentView(mView);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle.setText(title);
	}

	@Override
	public void setMessage(CharSequence message) {
		mMessage.setText(message);
	}

	@Override
	public void setButton(CharSequence text, OnClickListener listener) {
		bind(mButton1, text, listener, BUTTON_POSITIVE);
	}

	@Override
	public void setButton2(CharSequence text, OnClickListener listener) {
		bind(mButton2, text, listener, BUTTON_NEUTRAL);
	}

	@Override
	public void setButton3(CharSequence text, OnClickListener listener) {
		bind(mButton3, text, listener, BUTTON_NEGATIVE);
	}

	/**
	 * Buttons 2 and 3 are handed out as views; button 1 has no getter here.
	 */
	public Button getButton2() {
		return mButton2;
	}

	public Button getButton3() {
		return mButton3;
	}

	private void bind(Button button, CharSequence text, final DialogInterface.OnClickListener listener,
			final int which) {
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener is allowed; the click then only dismisses.
				if (listener != null) {
					listener.onClick(DefaultDialog.this, which);
				}
				// Dismissal follows every click after the listener has run, so a listener cannot
				// keep the dialog open.
				dismiss();
			}
		});
	}
}
