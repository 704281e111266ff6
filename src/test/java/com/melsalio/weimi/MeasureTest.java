/*
 * End-to-end tests of a measurement with the device faked by Device's shadows. setUp plays a fresh
 * Device before MainActivity is built, so the SDK's audio reaches it. Tests drive it with
 * headset-plug broadcasts, area dialogs and queued microphone samples, and await polls the status
 * text while the SDK's threads run. tearDown unplugs and destroys the activity before the next
 * test.
 */
package com.melsalio.weimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.garrerio.andsenfone.Withme;
import com.melsalio.weimi.base.WeiMiApplication;
import com.melsalio.weimi.bean.ResultBean;
import com.melsalio.weimi.constant.Constant;
import com.melsalio.weimi.db.DBadapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A measurement from the headset plug to a stored result, with the device played. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Device.Mic.class, Device.Track.class })
public class MeasureTest {
	private Device device;
	private ActivityController<MainActivity> controller;
	private TextView state;

	@Before
	public void setUp() {
		// play must come before building the activity, because the shadows use the current Device
		// from the first audio call.
		device = Device.play();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		state = (TextView) controller.get().findViewById(R.id.textViewDeviceState);
	}

	@After
	public void tearDown() {
		plug(0);
		controller.pause().stop().destroy();
	}

	@Test
	public void connectedDeviceKeepsItsSerial() {
		// a failed microphone read is skipped
		device.readError = AudioRecord.ERROR_DEAD_OBJECT;
		connect();
		// Serial 0xABC as 16 hex digits, both in memory and in preferences.
		assertEquals("0000000000000ABC", WeiMiApplication.weimi_device);
		assertEquals("0000000000000ABC", PreferenceManager.getDefaultSharedPreferences(controller.get())
				.getString(Constant.APP_WEIMI_DEVICE_SN, null));
		// the audio runs urgent, the screen that opened it does not
		assertEquals(Process.THREAD_PRIORITY_URGENT_AUDIO, device.writePriority);
		assertEquals(0, Process.getThreadPriority(Process.myTid()));
	}

	@Test
	public void deniedMicrophoneStillReleasesTheAudio() {
		// The activity from setUp is destroyed first, so a new one can start with a denied
		// microphone.
		controller.pause().stop().destroy();
		device = Device.play();
		device.denied = true;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Even when the recorder fails to initialize, the track is released, which is what the
		// test waits for.
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return device.released;
			}
		});
	}

	@Test
	public void touchIsMeasuredShownAndStored() {
		connect();
		choose(R.id.relFace2, 1);
		// Row 2 with item 1 is the cheek area with 洁肤后, so the status names both.
		awaitState("测试开始 脸颊 洁肤后");
		touch(400);
		awaitState("测试结束");
		String shown = text(R.id.textViewPrecent);
		int percent = Integer.parseInt(shown.substring(0, shown.length() - 1));
		// A 400-sample dip from 1900 to 1200 must measure between 30 and 34 percent.
		assertTrue(shown, percent >= 30 && percent <= 34);
		ResultBean stored = DBadapter.getInstance(controller.get()).getALLTestResult(DBadapter.FACE2_TABLE_NAME);
		assertEquals(1, stored.mResultBeans.size());
		assertEquals("洁肤后", stored.mResultBeans.get(0).face_type_name);
		// The stored result is the shown percentage without the % sign.
		assertEquals(String.valueOf(percent), stored.mResultBeans.get(0).test_result);
	}

	@Test
	public void shortTouchShowsZeroAndStoresNothing() {
		connect();
		choose(R.id.relFace1, 0);
		awaitState("测试开始 额头 日常");
		// 60 samples at 1200 is too short: the touch reaches stage 4 with value 0, shown as 0% and
		// not stored, and testing goes on.
		touch(60);
		awaitState("测试中 4/4");
		assertEquals("0%", text(R.id.textViewPrecent));
		assertTrue(Withme.getInstance().testing());
		assertEquals(0, DBadapter.getInstance(controller.get()).getALLTestResult(DBadapter.FACE1_TABLE_NAME)
				.mResultBeans.size());
	}

	@Test
	public void plugThatDoesNotAnswerIsClosed() {
		// With serial still -1 the fake never answers validation, so the SDK reports the
		// not-a-device error and closes.
		plug(1);
		awaitState("不是微蜜设备");
		assertFalse(Withme.getInstance().isRunning());
	}

	@Test
	public void unechoedStartIsResentThenFails() {
		connect();
		device.echo = false;
		choose(R.id.relFace4, 2);
		awaitState("开始测试失败");
		// 0xC928 is heard four times in all, the sends made before the failure.
		assertEquals(4, device.heardCount(0xC928));
		assertFalse(Withme.getInstance().testing());
		// an echo after the failure starts nothing
		final int reads = device.reads;
		// The late echo is queued and the test waits for at least three more reads, so the SDK has
		// read it.
		device.say(0xC928, 1);
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return device.reads > reads + 2;
			}
		});
		// Idling delivers anything the late echo posted before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Withme.getInstance().testing());
		assertEquals("开始测试失败", state.getText().toString());
	}

	@Test
	public void silentDeviceIsPowerCycledAndItsScanRestarted() {
		connect();
		choose(R.id.relFace3, 2);
		awaitState("测试开始 鼻子 护肤后");
		final List<Thread> recovered = new CopyOnWriteArrayList<Thread>();
		Withme.getInstance().addCallback(Withme.OnTestingStateChanged, new Withme.WithmeCallback() {
			@Override
			public void callback(Bundle data) {
				if (data.getInt(Withme.TestingStateKey) == Withme.TestingRecovered) {
					recovered.add(Thread.currentThread());
				}
			}
		});
		// Going silent must make the SDK send 0x8000 again; once the device speaks again, the test
		// waits for 0xC928 a second time and for TestingRecovered.
		final int requests = device.heardCount(0x8000);
		device.silent = true;
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return device.heardCount(0x8000) > requests;
			}
		});
		device.silent = false;
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return device.heardCount(0xC928) == 2;
			}
		});
		assertTrue(Withme.getInstance().isRunning());
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return !recovered.isEmpty();
			}
		});
		// recovered on the main thread, as every other testing state
		assertEquals(Thread.currentThread(), recovered.get(0));
	}

	private void connect() {
		// A serial makes the fake answer validation.
		device.serial = 0xABC;
		plug(1);
		awaitState("设备已连接");
	}

	private void plug(int state) {
		// state 1 means plugged and 0 unplugged; microphone 1 marks a headset with a microphone.
		controller.get().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", state).putExtra("microphone", 1));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps an area's row and picks one of its types. */
	private void choose(int row, int type) {
		controller.get().findViewById(row).performClick();
		// The item is clicked by position, so type indexes the area's types as in MainActivity's
		// TYPES.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, type, type);
	}

	/** A finger on the device: readings on channel 0 dip from 1900 to 1200 and back. */
	private void touch(int pressed) {
		// pressed sets the length of the dip: 400 gives a stored result, while 60 is too short for
		// one.
		device.say(1900, 300);
		device.say(1200, pressed);
		device.say(1900, 300);
	}

	private void awaitState(final String expected) {
		await(new BooleanSupplier() {
			public boolean getAsBoolean() {
				return expected.equals(state.getText().toString());
			}
		});
		// Asserted again, so a timeout fails showing the expected and actual texts.
		assertEquals(expected, state.getText().toString());
	}

	/** Runs the main looper while the device works, until the condition holds or 8 s pass. */
	private static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 8000;
		// The looper is idled on each pass because the SDK's callbacks reach the main thread
		// through it, and they would not run otherwise while the test thread waits.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// After 8 s without the condition, this assert fails the test.
		assertTrue(condition.getAsBoolean());
	}

	private String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}
}
