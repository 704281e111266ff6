/*
 * Tests the cold start: the manifest's launcher activity is built, the five area tables are
 * checked in its database, and the main looper clock is advanced to see the hand-off to
 * MainActivity happen only after the splash delay.
 */
package com.melsalio.weimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.melsalio.weimi.db.DBadapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The launcher splash opens the database and, past the ad, the main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherSplashOpensDatabaseThenMainScreen() throws Exception {
		ActivityController<? extends Activity> splash = Launcher.launch();
		Activity welcome = splash.get();
		assertEquals(WelcomeActivity.class, welcome.getClass());
		assertEquals(5, faceTables(welcome));

		// Nothing has started at 2400 ms, and by 2600 ms the splash has shown the no-ad toast,
		// started MainActivity and finished itself, which places the delay between those two
		// times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
		assertNull(shadowOf(welcome).getNextStartedActivity());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("广告在后台没有配置", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}

	private static int faceTables(Activity activity) {
		// The database file is opened read-only by its path on a separate connection.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				activity.getDatabasePath(DBadapter.DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// Counting table rows in sqlite_master with the five names gives 5 only when every area
		// table exists.
		Cursor cursor = db.rawQuery("select count(*) from sqlite_master where type='table' and name in (?,?,?,?,?)",
				new String[] { DBadapter.FACE1_TABLE_NAME, DBadapter.FACE2_TABLE_NAME,
						DBadapter.FACE3_TABLE_NAME, DBadapter.FACE4_TABLE_NAME, DBadapter.FACE5_TABLE_NAME });
		cursor.moveToFirst();
		int n = cursor.getInt(0);
		cursor.close();
		db.close();
		return n;
	}
}
