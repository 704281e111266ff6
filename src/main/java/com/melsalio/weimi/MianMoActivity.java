/*
 * Mask reminder screen. An on/off switch, stored as the boolean preference "user_mo", shows or
 * hides the settings block. A bottom dialog stores a reminder frequency code 1–4 under
 * "user_mo_time", and a time picker writes a reminder time into mianmo_time. A seek bar snaps to
 * one of five positions and starts a countdown of 10 to 30 minutes, and a system notification is
 * posted when that countdown ends. mCountDownTimer is shared by the seek bar listener and
 * startTime, and each start or reset cancels the previous timer, so only one countdown runs at a
 * time.
 */
package com.melsalio.weimi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.anjoyo.utils.LogMessage;
import com.melsalio.weimi.base.WeiMiBaseActivity;
import com.melsalio.weimi.utils.Utils;
import com.melsalio.weimi.view.SlideSwitch;

import java.util.Calendar;

/**
 * 
 * @function:面膜提醒
 */
public class MianMoActivity extends WeiMiBaseActivity implements
		View.OnClickListener {

	private TextView textBack;
	private LinearLayout relRootSet;
	private RelativeLayout relMoWeekend;
	private SlideSwitch slideSwitch1;
	private TextView textViewState;
	private TextView textViewMoTime;
	private RelativeLayout relTeamTime;
	private TextView mianmo_time;
	private SeekBar seekBar1;
	private TextView textViewTitleMoTime;
	private TextView textViewItem1;
	private TextView textViewItem2;
	private TextView textViewItem3;
	private TextView textViewItem4;
	/**
	 * Holds the frequency dialog so that the four item cases in onClick can close it after saving
	 * a choice.
	 */
	private Dialog dialog;
	/**
	 * Null until the first countdown starts; startTime replaces it, and moving the seek bar to 10
	 * or below cancels it.
	 */
	CountDownTimer mCountDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views must already be bound when super.onCreate returns, because they are used right
		// after it; a missing key counts as off, which hides the settings block.
		boolean openmo = mSharedPreferences.getBoolean("user_mo", false);
		if (openmo) {
			slideSwitch1.setStatus(true);
			textViewState.setText("已开启");
			relRootSet.setVisibility(View.VISIBLE);
		} else {
			slideSwitch1.setStatus(false);
			textViewState.setText("已关闭");
			relRootSet.setVisibility(View.GONE);
		}
	}

	@Override
	public void setContentLayout() {
		setContentView(R.layout.activity_mian_mo);
	}

	@Override
	public void findViewById() {
		textBack = (TextView) findViewById(R.id.textBack);
		relRootSet = (LinearLayout) findViewById(R.id.relRootSet);
		relMoWeekend = (RelativeLayout) findViewById(R.id.relMoWeekend);
		slideSwitch1 = (SlideSwitch) findViewById(R.id.slideSwitch1);
		textViewState = (TextView) findViewById(R.id.textViewState);
		textViewMoTime = (TextView) findViewById(R.id.textViewMoTime);
		relTeamTime = (RelativeLayout) findViewById(R.id.relTeamTime);
		mianmo_time = (TextView) findViewById(R.id.mianmo_time);
		seekBar1 = (SeekBar) findViewById(R.id.seekBar1);
		textViewTitleMoTime = (TextView) findViewById(R.id.textViewTitleMoTime);
		mianmo_time.setOnClickListener(this);
		relTeamTime.setOnClickListener(this);
		textBack.setOnClickListener(this);
		relMoWeekend.setOnClickListener(this);
		slideSwitch1.setOnSwitchChangedListener(new SlideSwitch.OnSwitchChangedListener() {

			@Override
			public void onSwitchChanged(SlideSwitch obj, int status) {
				// Status 0 means off and any other value means on; commit writes the flag before
				// the label and visibility change.
				LogMessage.i("status=", status + "");
				if (status == 0) {
					mSharedPreferences.edit().putBoolean("user_mo", false)
							.commit();
					textViewState.setText("已关闭");
					relRootSet.setVisibility(View.GONE);
				} else {
					mSharedPreferences.edit().putBoolean("user_mo", true)
					.commit();
					textViewState.setText("已开启");
					relRootSet.setVisibility(View.VISIBLE);
				}
			}
		});

		seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Each release snaps the bar to the middle of its band and starts a matching
				// countdown. For example, releasing at 45 falls in (30, 50], so the bar moves to
				// 40 and a 15-minute countdown starts. Releasing at 10 or below resets the bar to
				// 0 and stops the running timer.
				if (seekBar.getProgress() <= 10) {
					seekBar.setProgress(0);
					if (mCountDownTimer != null) {
						mCountDownTimer.cancel();
					}
					textViewTitleMoTime.setText("剩余时间  00:00");
				} else if (seekBar.getProgress() > 10
						&& seekBar.getProgress() <= 30) {
					seekBar.setProgress(20);
					startTime(10);
				} else if (seekBar.getProgress() > 30
						&& seekBar.getProgress() <= 50) {
					seekBar.setProgress(40);
					startTime(15);

				} else if (seekBar.getProgress() > 50
						&& seekBar.getProgress() <= 70) {
					seekBar.setProgress(60);
					startTime(20);
				} else if (seekBar.getProgress() > 70
						&& seekBar.getProgress() <= 90) {
					seekBar.setProgress(80);
					startTime(25);
				} else {
					// Any progress above 90 gives the longest countdown, 30 minutes, and pins the
					// bar to 100.
					startTime(30);
					seekBar.setProgress(100);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
	}

	@Override
	public void getDataFromServer() {
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch (viewId) {
		case R.id.textBack:
			finish();
			break;
		case R.id.relMoWeekend:
			showMoWeekendPicDialog();
			break;
		case R.id.relTeamTime:
		// Both the row and its text open the same picker with relTeamTime, so the id check inside
		// showTiXinTime passes.
		case R.id.mianmo_time:
			showTiXinTime(relTeamTime);
			break;
		case R.id.textViewItem1:
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
			// The stored codes follow the labels: 1 every day, 2 three times a week, 3 twice a
			// week, 4 once a week.
			mSharedPreferences.edit().putInt("user_mo_time", 1).commit();
			textViewMoTime.setText("每天");
			break;
		case R.id.textViewItem2:
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
			mSharedPreferences.edit().putInt("user_mo_time", 2).commit();
			textViewMoTime.setText("一周三次");
			break;
		case R.id.textViewItem3:
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
			mSharedPreferences.edit().putInt("user_mo_time", 3).commit();
			textViewMoTime.setText("一周两次");
			break;
		case R.id.textViewItem4:
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
			mSharedPreferences.edit().putInt("user_mo_time", 4).commit();
			textViewMoTime.setText("一周一次");
			break;
		default:
			break;
		}
	}

	private void showMoWeekendPicDialog() {
		// A fresh dialog is built on every open and replaces the field that the item handlers
		// close.
		dialog = new Dialog(this, R.style.myDialog);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
		int[] wh = Utils.getDeviceWH(this);
		windowParams.x = 0;
		// The window's y offset is taken from the second value returned by Utils.getDeviceWH.
		windowParams.y = wh[1];
		window.setAttributes(windowParams);
		dialog.setCanceledOnTouchOutside(true);

		View view = getLayoutInflater().inflate(R.layout.popwindow_choice_mo,
				null);
		// The item views come from this new inflation each time, so their clicks are routed to
		// this activity's onClick.
		textViewItem1 = (TextView) view.findViewById(R.id.textViewItem1);
		textViewItem2 = (TextView) view.findViewById(R.id.textViewItem2);
		textViewItem3 = (TextView) view.findViewById(R.id.textViewItem3);
		textViewItem4 = (TextView) view.findViewById(R.id.textViewItem4);
		textViewItem1.setOnClickListener(this);
		textViewItem2.setOnClickListener(this);
		textViewItem3.setOnClickListener(this);
		textViewItem4.setOnClickListener(this);
		LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mLayoutParams.bottomMargin = 10;
		dialog.setContentView(view, mLayoutParams);
		TextView yes = (TextView) view.findViewById(R.id.textViewCancle);
		yes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	private void showTiXinTime(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View view = View.inflate(this, R.layout.activity_mianmo_timepicker,
				null);

		final TimePicker timePicker = (TimePicker) view
				.findViewById(R.id.time_picker);
		builder.setView(view);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		timePicker.setIs24HourView(true);
		// The picker starts at the current hour and minute in 24-hour form.
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

		// Both callers pass a view with one of these ids, so the confirm and cancel buttons are
		// always added.
		if (v.getId() == R.id.mianmo_time || v.getId() == R.id.relTeamTime) {
			// 设置onclick属性后，文本框获取焦点，需要重新设置inputType属性
			int inType = mianmo_time.getInputType();
			mianmo_time.setInputType(InputType.TYPE_NULL);
			mianmo_time.setInputType(inType);
			builder.setTitle("提醒时间");
			builder.setPositiveButton("确  定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							StringBuffer sb = new StringBuffer();
							// Hour and minute are joined without padding, so 9 and 5 give "9:5".
							// The value is only shown in mianmo_time and is not written to
							// preferences.
							sb.append(timePicker.getCurrentHour()).append(":")
									.append(timePicker.getCurrentMinute());
							mianmo_time.setText(sb);
							dialog.cancel();
						}
					});
			builder.setNegativeButton("取  消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

		}
		// This local variable shadows the field, so the field still refers to the frequency
		// dialog.
		Dialog dialog = builder.create();
		dialog.show();
	}

	private void startTime(int time) {
		if (mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
		// Minutes are converted to milliseconds with a tick every second; for example, 15 gives 15
		// × 60 × 1000 = 900000 ms.
		mCountDownTimer = new CountDownTimer(time * 60 * 1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				// An example trace: 754000 ms left gives count 754, m = (754 % 3600) / 60 = 12 and
				// s = 34, so the label shows "剩余时间 12:34秒".
				long count = millisUntilFinished / 1000;
				long m = (count % 3600) / 60;
				long s = count % 60;
				textViewTitleMoTime.setText("剩余时间 " + m + ":" + s + "秒");
			}

			@Override
			public void onFinish() {
				textViewTitleMoTime.setText("剩余时间  00:00");
				// The label is reset before the notification is posted, and this happens only when
				// the countdown runs out, not when it is cancelled.
				send();
			}
		};

		mCountDownTimer.start();

	}

	public void send() {
		// id is incremented to 2 on every call, so each new notification replaces the one already
		// shown under that id.
		int id = 1;
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.ic_launcher, "通知",
				System.currentTimeMillis());
		Intent intent = new Intent(this, MainActivity.class);
		// Tapping the notification opens MainActivity.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);

		n.setLatestEventInfo(this, "微蜜", "亲爱的 面膜时间到了 可以摘掉面膜了", pi);
		n.defaults = Notification.DEFAULT_SOUND;
		nm.notify(++id, n);

	}
}
