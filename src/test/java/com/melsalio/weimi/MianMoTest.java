/*
 * Drives the mask-reminder screen under Robolectric and checks each action twice: by what the
 * screen shows and by what it writes to the default SharedPreferences. Every test builds a fresh
 * MianMoActivity with open() and then clicks its views or the dialogs they raise. Within one test,
 * a second activity reads the preferences the first one wrote, which is how restoring is checked.
 * The countdown test moves the main looper's clock forward and then reads the posted notification
 * from the shadow NotificationManager.
 */
package com.melsalio.weimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The mask reminder. */
@RunWith(RobolectricTestRunner.class)
public class MianMoTest {

	/**
	 * setup() runs the whole start-up sequence through resume, so listeners are attached and the
	 * saved state is drawn before any click.
	 */
	private static Activity open() {
		return Robolectric.buildActivity(MianMoActivity.class).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void switchIsSavedAndRestored() {
		Activity mianmo = open();
		// With nothing saved under "user_mo", the settings block starts hidden.
		assertEquals(View.GONE, mianmo.findViewById(R.id.relRootSet).getVisibility());
		mianmo.findViewById(R.id.slideSwitch1).performClick();
		assertEquals(true, PreferenceManager.getDefaultSharedPreferences(mianmo).getBoolean("user_mo", false));
		assertEquals(View.VISIBLE, mianmo.findViewById(R.id.relRootSet).getVisibility());
		assertEquals("已开启", text(mianmo, R.id.textViewState));

		// This activity reads the "user_mo" value of true saved above, so the settings block is
		// visible without a click.
		Activity again = open();
		assertEquals(View.VISIBLE, again.findViewById(R.id.relRootSet).getVisibility());
		again.findViewById(R.id.slideSwitch1).performClick();
		assertEquals(View.GONE, again.findViewById(R.id.relRootSet).getVisibility());
		assertEquals("已关闭", text(again, R.id.textViewState));
	}

	@Test
	public void frequencyAndTimeAreChosen() {
		Activity mianmo = open();
		mianmo.findViewById(R.id.relMoWeekend).performClick();
		// The frequency dialog's third item stores 3 under "user_mo_time" and sets the frequency
		// label.
		ShadowDialog.getLatestDialog().findViewById(R.id.textViewItem3).performClick();
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(mianmo).getInt("user_mo_time", 0));
		assertEquals("一周两次", text(mianmo, R.id.textViewMoTime));

		mianmo.findViewById(R.id.relTeamTime).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker picker = (TimePicker) dialog.findViewById(R.id.time_picker);
		picker.setCurrentHour(21);
		picker.setCurrentMinute(5);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle() runs whatever the positive button posted before the text is read. The expected
		// "21:5" shows that the minute is not zero-padded.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("21:5", text(mianmo, R.id.mianmo_time));
	}

	@Test
	public void seekBarSnapsAndItsCountdownEndsInANotification() {
		Activity mianmo = open();
		SeekBar seekBar = (SeekBar) mianmo.findViewById(R.id.seekBar1);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		// setProgress never calls onStopTrackingTouch, so the listener is called by hand. The
		// asserts show the snapping: 45 becomes 40 here, and 5 becomes 0 below.
		seekBar.setProgress(45);
		listener.onStopTrackingTouch(seekBar);
		assertEquals(40, seekBar.getProgress());
		// idleFor advances the main looper's clock and runs every delayed message that falls due,
		// so the countdown for 40 ticks all the way to zero within 15 minutes and 1 second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(1));
		assertEquals("剩余时间  00:00", text(mianmo, R.id.textViewTitleMoTime));
		NotificationManager manager = (NotificationManager) mianmo.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(2);
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// Clearing the first notification means the final assertNull only sees what the second
		// countdown would post.
		manager.cancelAll();
		seekBar.setProgress(45);
		listener.onStopTrackingTouch(seekBar);
		// Moving from 40 down to 5, which snaps to 0, must stop the running countdown. Sixteen
		// minutes later, still no notification with id 2 exists.
		seekBar.setProgress(5);
		listener.onStopTrackingTouch(seekBar);
		assertEquals(0, seekBar.getProgress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
		assertNull(shadowOf(manager).getNotification(2));
	}
}
