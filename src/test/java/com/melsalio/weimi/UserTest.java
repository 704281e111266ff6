/*
 * Exercises the user center and the screens it opens. Clicks on rows and dialog items are checked
 * by the Intent they start, the text shown and the values written to the default
 * SharedPreferences. Gallery and camera answers are fed back through receiveResult, backed by the
 * galleryRow cursor and the Media provider. Location is faked in two steps: the shadow
 * LocationManager is given a last fix, and the client's Geocoder, reached by reflection, is given
 * an address.
 */
package com.melsalio.weimi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.melsalio.weimi.base.WeiMiApplication;
import com.melsalio.weimi.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/** The user center and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class UserTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads through the application context, so it sees the preferences every activity in the test
	 * wrote, even after that activity is gone.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static Activity userInfo() {
		return Robolectric.buildActivity(UserInfoActivity.class).setup().get();
	}

	@Test
	public void userCenterRowsOpenTheirScreensWhichShowAndClose() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.textViewIcon).performClick();
		Intent center = shadowOf(main).getNextStartedActivity();
		assertEquals(UserCenterActivity.class.getName(), center.getComponent().getClassName());
		// Building the center from the captured Intent runs it exactly as it was started.
		Activity userCenter = Robolectric.buildActivity(UserCenterActivity.class, center).setup().get();
		int[] rows = { R.id.linUserInfo, R.id.linPiFu, R.id.linMianMo, R.id.linAbout };
		Class<?>[] screens = { UserInfoActivity.class, UserPiFuActivity.class, MianMoActivity.class,
				AboutActivity.class };
		// rows[i] and screens[i] are paired by index. getNextStartedActivity removes the Intent it
		// returns, so each pass sees only the Intent its own click started.
		for (int i = 0; i < rows.length; i++) {
			userCenter.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(userCenter).getNextStartedActivity().getComponent().getClassName());
		}

		// These screens are built directly, because the center's Intents were only checked by
		// class name.
		Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("微蜜", text(about, R.id.textViewAppName));
		assertEquals("2.0", text(about, R.id.textViewClientVersion));
		about.findViewById(R.id.textBack).performClick();
		assertTrue(about.isFinishing());
		Activity skin = Robolectric.buildActivity(UserPiFuActivity.class).setup().get();
		skin.findViewById(R.id.textBack).performClick();
		assertTrue(skin.isFinishing());
	}

	@Test
	public void sexAndBirthdayAreSavedAndShown() {
		Activity info = userInfo();
		// With no "user_sex" saved, the male label is shown.
		assertEquals("男生", text(info, R.id.textViewContentSex));
		info.findViewById(R.id.relSex).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textViewGirer).performClick();
		// The girl item stores 0. Reading with a default of -1 makes a missing key fail the check.
		assertEquals(0, prefs().getInt("user_sex", -1));
		assertEquals("女生", text(info, R.id.textViewContentSex));

		info.findViewById(R.id.relTeam).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, so month 0 is January. The stored text "2000 1/5"
		// is the year, a space, the month plus one, a slash and the day, with no padding.
		picker.updateDate(2000, 0, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the positive click posted, before the preferences are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2000 1/5", prefs().getString("user_birthday", null));
		assertEquals("2000 1/5", text(info, R.id.textViewContentBrithday));
		// A fresh screen reads the saved birthday back.
		assertEquals("2000 1/5", text(userInfo(), R.id.textViewContentBrithday));
	}

	@Test
	public void avatarFromGalleryOrCameraIsSaved() {
		Activity info = userInfo();
		final Uri picked = Uri.parse("content://gallery.test/images/7");
		// A query on the picked Uri gets this cursor, so the path stored is the one its getString
		// returns.
		shadowOf(info.getContentResolver()).setCursor(picked, galleryRow("/sdcard/DCIM/face.jpg"));
		info.findViewById(R.id.relUserPic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textViewPicture).performClick();
		Intent gallery = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// Delivers RESULT_OK to the activity as the answer to the gallery Intent it started.
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("/sdcard/DCIM/face.jpg", prefs().getString("user_pic", null));
		// a pick that resolves to no row leaves the avatar
		Uri gone = Uri.parse("content://gallery.test/images/6");
		// This cursor reports no first row. The second pick must therefore leave the saved avatar
		// as it was.
		shadowOf(info.getContentResolver()).setCursor(gone, galleryRow(null));
		shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(gone));
		assertEquals("/sdcard/DCIM/face.jpg", prefs().getString("user_pic", null));

		// Android hands the camera the file as a media Uri, creating the file first
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		info.findViewById(R.id.relUserPic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.textViewCamer).performClick();
		Intent camera = shadowOf(info).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries no data Intent. The saved path can only come from what the
		// screen prepared before starting the camera, so the test checks its folder, its ".jpg"
		// ending and that the file exists.
		shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
		String photo = prefs().getString("user_pic", null);
		assertTrue(photo, photo.startsWith(Utils.diskCachePath) && photo.endsWith(".jpg"));
		assertTrue(photo, new File(photo).isFile());
	}

	/** The gallery's answer to a picked Uri: one row with the path, or no row when it is null. */
	private static BaseCursor galleryRow(final String path) {
		// Every column name maps to index 0. close is overridden to do nothing.
		return new BaseCursor() {
			@Override
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			@Override
			public boolean moveToFirst() {
				return path != null;
			}

			@Override
			public String getString(int column) {
				// Reading a row that moveToFirst denied throws, with index -1 and size 0, just as
				// an empty cursor would.
				if (path == null) {
					throw new CursorIndexOutOfBoundsException(-1, 0);
				}
				return path;
			}

			@Override
			public void close() {
			}
		};
	}

	/** The phone's media provider: a scanned file becomes a media Uri. */
	public static class Media extends ContentProvider {
		/**
		 * Answers every call with the same media Uri under EXTRA_STREAM, whatever the method or
		 * arguments. The other methods answer null or 0.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void noCameraAppIsToasted() {
		Activity info = userInfo();
		// checkActivities(true) makes starting an Intent that no activity resolves throw
		// ActivityNotFoundException. The camera Intent finds no app, and the screen shows the
		// dialog_add_fav_message06 toast.
		shadowOf(info.getApplication()).checkActivities(true);
		info.findViewById(R.id.relUserPic).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.textViewCamer).performClick();
		assertEquals(info.getString(R.string.dialog_add_fav_message06), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cityFromTheLastLocationAndDeviceSerialAreShown() throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		// Any coordinates work here, because the shadow Geocoder answers with the list given to
		// setFromLocation.
		location.setLatitude(39.9);
		location.setLongitude(116.4);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(
				android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		// The client keeps its Geocoder in a private field. Reflection reaches it so its shadow
		// can be primed with the address before the client is started.
		Field geocoder = LocationClient.class.getDeclaredField("geocoder");
		geocoder.setAccessible(true);
		Address address = new Address(Locale.CHINA);
		address.setLocality("北京");
		shadowOf((Geocoder) geocoder.get(((WeiMiApplication) RuntimeEnvironment.getApplication()).mLocationClient))
				.setFromLocation(Arrays.asList(address));
		// The static serial is set before the screen is built, and the screen shows it unchanged.
		WeiMiApplication.weimi_device = "0000000000000ABC";

		Activity info = userInfo();
		// The client posts its report to the main looper. Running everything due within 1100 ms
		// delivers that report before the city is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("北京", text(info, R.id.textViewLocation));
		assertEquals("0000000000000ABC", text(info, R.id.textViewDeviceID));
	}
}
