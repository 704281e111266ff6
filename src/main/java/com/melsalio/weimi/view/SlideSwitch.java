/*
 * Custom view that draws an on/off switch from four drawables and flips on click. performClick
 * toggles mStatus, redraws and tells the listener, and onDraw picks the background and thumb from
 * mStatus.
 */
package com.melsalio.weimi.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.melsalio.weimi.R;

/**
 * On/off switch: a tap flips it and tells the listener 1 for on, 0 for off. setStatus sets the
 * state without telling the listener.
 */
public class SlideSwitch extends View {
	public interface OnSwitchChangedListener {
		void onSwitchChanged(SlideSwitch obj, int status);
	}

	/**
	 * False at creation, so a new switch draws off until setStatus or a click.
	 */
	private boolean mStatus;
	private OnSwitchChangedListener mListener;
	private final Drawable mBgOn;
	private final Drawable mBgOff;
	private final Drawable mThumbOn;
	private final Drawable mThumbOff;

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBgOn = context.getResources().getDrawable(R.drawable.bg_switch_on);
		mBgOff = context.getResources().getDrawable(R.drawable.bg_switch_off);
		mThumbOn = context.getResources().getDrawable(R.drawable.switch_thumb_on);
		mThumbOff = context.getResources().getDrawable(R.drawable.switch_thumb);
		setClickable(true);
	}

	public void setStatus(boolean on) {
		mStatus = on;
		invalidate();
	}

	public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
		mListener = listener;
	}

	@Override
	public boolean performClick() {
		setStatus(!mStatus);
		if (mListener != null) {
			mListener.onSwitchChanged(this, mStatus ? 1 : 0);
		}
		// super.performClick runs after the flip, so a plain OnClickListener on the view also sees
		// the new state.
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The on background's intrinsic size is the wanted size; resolveSize lets an exact or
		// smaller parent limit win.
		setMeasuredDimension(resolveSize(mBgOn.getIntrinsicWidth(), widthMeasureSpec),
				resolveSize(mBgOn.getIntrinsicHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		Drawable bg = mStatus ? mBgOn : mBgOff;
		bg.setBounds(0, 0, w, h);
		bg.draw(canvas);
		// the thumb is a square at the right end when on, at the left end when off
		Drawable thumb = mStatus ? mThumbOn : mThumbOff;
		// The thumb's side equals the view height: on a 100×40 view it spans x 60..100 when on and
		// 0..40 when off.
		int left = mStatus ? w - h : 0;
		thumb.setBounds(left, 0, left + h, h);
		thumb.draw(canvas);
	}
}
