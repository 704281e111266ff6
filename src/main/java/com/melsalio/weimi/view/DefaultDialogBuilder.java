/*
 * Builds a DefaultDialog through the AlertDialog.Builder interface. The constructor creates the
 * dialog at once, and each overridden setter writes straight into it and returns this for
 * chaining. Positive, neutral and negative map to the dialog's first, second and third buttons.
 * Only the overridden setters reach that dialog; create() hands back the same instance on every
 * call.
 */
package com.melsalio.weimi.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class DefaultDialogBuilder extends AlertDialog.Builder {
	private Context context;
	private DefaultDialog md;

	public DefaultDialogBuilder(Context context, int mThemeResId) {
		super(context);
		md = new DefaultDialog(context, mThemeResId);
		this.context = context;
	}

	/**
	 * Hides the second and third buttons so that only the first button shows; it should be called
	 * after the buttons are set up.
	 */
	public void setButton1Visible() {
		md.getButton2().setVisibility(View.GONE);
		md.getButton3().setVisibility(View.GONE);
	}

	@Override
	public DefaultDialogBuilder setMessage(int messageId) {
		// The ID is resolved through the stored context; an unknown resource ID throws
		// Resources.NotFoundException.
		md.setMessage(context.getResources().getString(messageId));
		return this;
	}

	@Override
	public DefaultDialogBuilder setMessage(CharSequence message) {
		md.setMessage(message);
		return this;
	}

	@Override
	public DefaultDialogBuilder setTitle(int titleId) {
		md.setTitle(context.getResources().getString(titleId));
		return this;
	}

	@Override
	public DefaultDialogBuilder setTitle(CharSequence title) {
		md.setTitle(title);
		return this;
	}

	@Override
	public DefaultDialogBuilder setPositiveButton(int textId,
			DialogInterface.OnClickListener listener) {
		// The positive button becomes the dialog's first button.
		md.setButton(context.getResources().getString(textId), listener);
		return this;
	}

	@Override
	public DefaultDialogBuilder setPositiveButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		md.setButton(text, listener);
		return this;
	}

	@Override
	public DefaultDialogBuilder setNeutralButton(int textId,
			DialogInterface.OnClickListener listener) {
		// The neutral button becomes the second button, which setButton1Visible hides.
		md.setButton2(context.getResources().getString(textId), listener);
		return this;
	}

	@Override
	public DefaultDialogBuilder setNeutralButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		md.setButton2(text, listener);
		return this;
	}

	@Override
	public DefaultDialogBuilder setNegativeButton(int textId,
			DialogInterface.OnClickListener listener) {
		// The negative button becomes the third button, which setButton1Visible hides.
		md.setButton3(context.getResources().getString(textId), listener);
		return this;
	}

	@Override
	public DefaultDialogBuilder setNegativeButton(CharSequence text,
			DialogInterface.OnClickListener listener) {
		md.setButton3(text, listener);
		return this;
	}

	@Override
	public DefaultDialog create() {
		return md;
	}

	public DefaultDialog getDefaultDialog() {
		return md;
	}
	
	/**
	 * Dismisses the dialog that this builder owns.
	 */
	public void cancle()
	{
		if (md != null)
		{
			md.dismiss();
		}
	}
}
