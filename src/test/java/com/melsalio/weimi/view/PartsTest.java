/*
 * Uses components that no screen wires up yet, each the way a caller would. These are the
 * DefaultDialogBuilder dialog, the feedback and history-icon adapters, and MyCustomCurve. NATIVE
 * graphics mode makes Bitmap and Canvas really draw, so the curve is checked by reading pixels.
 * Screen and BitmapHolder replace the curve's surface: the holder paints into its own 1080 by 600
 * bitmap, counts every post and keeps the callback. That lets a test fire surfaceCreated and
 * surfaceDestroyed itself.
 */
package com.melsalio.weimi.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.melsalio.weimi.R;
import com.melsalio.weimi.adapter.FeedbackAdapter;
import com.melsalio.weimi.adapter.HistoryDetailIconAdapter;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The parts no screen uses yet, each used as a caller would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own plain Activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void defaultDialogShowsItsTextsAndCallsTheClickedButton() {
		final List<Integer> clicks = new ArrayList<Integer>();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clicks.add(which);
			}
		};
		// The builder's setters return the builder, so they chain.
		DefaultDialogBuilder builder = new DefaultDialogBuilder(activity, R.style.myDialog);
		builder.setTitle("提示").setMessage("确定删除吗").setPositiveButton("确定", listener)
				.setNegativeButton("取消", listener);
		DefaultDialog dialog = builder.create();
		dialog.show();
		assertEquals("提示", text(dialog.getWindow().getDecorView(), R.id.dialog_title));
		assertEquals("确定删除吗", text(dialog.getWindow().getDecorView(), R.id.dialog_message));
		// With only the positive and negative buttons set, button 2 stays GONE.
		assertEquals(View.GONE, dialog.getButton2().getVisibility());
		// Clicking yes both dismisses the dialog and calls the listener with BUTTON_POSITIVE.
		dialog.findViewById(R.id.dialog_yes).performClick();
		assertFalse(dialog.isShowing());
		dialog.show();
		// Button 3 reports BUTTON_NEGATIVE. The list therefore holds the two clicks in order.
		dialog.getButton3().performClick();
		assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE), clicks);

		DefaultDialogBuilder single = new DefaultDialogBuilder(activity, R.style.myDialog);
		single.setPositiveButton("好", listener).setNeutralButton("稍后", listener).setNegativeButton("取消", listener);
		// Although the neutral and negative buttons were set, setButton1Visible leaves only the
		// yes button visible.
		single.setButton1Visible();
		single.create().show();
		assertEquals(View.VISIBLE, single.getDefaultDialog().findViewById(R.id.dialog_yes).getVisibility());
		assertEquals(View.GONE, single.getDefaultDialog().getButton2().getVisibility());
		assertEquals(View.GONE, single.getDefaultDialog().getButton3().getVisibility());
	}

	@Test
	public void feedbackRowsShowDeveloperAndUserRepliesApart() {
		// The expected time is formatted with the JVM's default date-time format, so the check
		// holds in any locale.
		Date time = new Date(1765843200000L);
		FeedbackAdapter adapter = new FeedbackAdapter(activity,
				Arrays.<Reply>asList(new DevReply("谢谢反馈", time), new Reply("很好用", time)));
		// A null convertView makes the adapter inflate a new row. A DevReply fills textViewDev and
		// hides textViewUser, and a plain Reply does the opposite.
		View dev = adapter.getView(0, null, null);
		assertEquals("谢谢反馈", text(dev, R.id.textViewDev));
		assertEquals(View.GONE, dev.findViewById(R.id.textViewUser).getVisibility());
		assertEquals(SimpleDateFormat.getDateTimeInstance().format(time), text(dev, R.id.textViewTime));
		View user = adapter.getView(1, null, null);
		assertEquals("很好用", text(user, R.id.textViewUser));
		assertEquals(View.GONE, user.findViewById(R.id.textViewDev).getVisibility());

		HistoryDetailIconAdapter icons = new HistoryDetailIconAdapter(activity);
		// Ten icons. Position 9, the last, must still yield a view.
		assertEquals(10, icons.getCount());
		assertNotNull(icons.getView(9, null, null));
	}

	@Test
	public void curveDrawsOnceItsSurfaceExistsAndStopsAtItsEnd() {
		Screen screen = new Screen(activity);
		screen.layout(0, 0, 1080, 600);
		MyCustomCurve curve = new MyCustomCurve(activity, screen);
		// Thirty nodes with the values 0 to 29.
		float[] results = new float[30];
		for (int i = 0; i < results.length; i++) {
			results[i] = i;
		}
		curve.setResult(results);
		// setResult alone draws nothing while no surface exists.
		assertEquals(0, screen.holder.posts);
		screen.holder.callback.surfaceCreated(screen.holder);
		// node i is a circle of #dcdcdc at (50 + 80 i, 550 - 10 i); node 12 is at (1010, 430)
		assertEquals(0xFFDCDCDC, screen.holder.bitmap.getPixel(60, 560));
		// (60, 560) is 10 px right of and below node 0's centre, so it lies inside that circle.
		// (1010, 270) is 10 px right of and below (1000, 260), where node 29 will stand after the
		// drag. Before the drag, node 29 is at x 2370, off screen, so that pixel is blank.
		assertEquals(0, screen.holder.bitmap.getPixel(1010, 270));

		int[] ends = countEnds(curve);
		drag(screen);
		// Both moves of the drag overshoot the end, yet the listener fires once. Node 29 has
		// shifted from x 2370 to 1000, a scroll of 1370 px.
		assertEquals(1, ends[0]);
		// the last node, 29, now stands at x 1000: the right end of the 1080 px screen
		assertEquals(0xFFDCDCDC, screen.holder.bitmap.getPixel(1010, 270));
	}

	@Test
	public void curveWaitsForItsResultAndSurfaceAndANarrowOneStays() {
		Screen screen = new Screen(activity);
		screen.layout(0, 0, 1080, 600);
		MyCustomCurve curve = new MyCustomCurve(activity, screen);
		int[] ends = countEnds(curve);
		screen.holder.callback.surfaceCreated(screen.holder);
		// With a surface but no result, the drag has nothing to move.
		drag(screen);
		// three nodes fit the screen: node 0 stays at (50, 550) and the end is not reached
		curve.setResult(new float[] { 0, 1, 2 });
		drag(screen);
		// Nodes 0 to 2 sit at x 50, 130 and 210, which fits within 1080. The drag therefore leaves
		// node 0 in place and never reaches the end.
		assertEquals(0xFFDCDCDC, screen.holder.bitmap.getPixel(60, 560));
		assertEquals(0, ends[0]);

		// Once the surface is destroyed, a new result posts nothing. It is drawn with exactly one
		// post when the surface comes back.
		screen.holder.callback.surfaceDestroyed(screen.holder);
		int posts = screen.holder.posts;
		curve.setResult(new float[] { 3 });
		assertEquals(posts, screen.holder.posts);
		screen.holder.callback.surfaceCreated(screen.holder);
		assertEquals(posts + 1, screen.holder.posts);
	}

	/** Counts the curve's scroll-to-end calls. */
	private static int[] countEnds(MyCustomCurve curve) {
		// The listener can only capture effectively final locals, so the count lives in a
		// one-element array the test reads.
		final int[] ends = { 0 };
		curve.setScrollToEndListener(new MyCustomCurve.ScrollToEndListener() {
			@Override
			public void onScrollToEnd() {
				ends[0]++;
			}
		});
		return ends;
	}

	/** A finger drags from right to left across the screen. */
	private static void drag(Screen screen) {
		// The arguments are downTime, eventTime, action, x, y and metaState. x runs from 900 to
		// -3000 and then to -4000, a 4900 px drag to the left, far more than the curve's 1370 px
		// of scroll. idle() then runs anything the curve posted.
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 900, 300, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, -3000, 300, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, -4000, 300, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, -4000, 300, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the screen: a SurfaceView whose holder draws into a bitmap. */
	static class Screen extends SurfaceView {
		final BitmapHolder holder = new BitmapHolder();

		Screen(Activity activity) {
			super(activity);
		}

		@Override
		public SurfaceHolder getHolder() {
			return holder;
		}
	}

	static class BitmapHolder implements SurfaceHolder {
		/**
		 * The bitmap is the same size as the laid-out screen, so pixel coordinates match view
		 * coordinates.
		 */
		final Bitmap bitmap = Bitmap.createBitmap(1080, 600, Bitmap.Config.ARGB_8888);
		Callback callback;
		int posts;

		public void addCallback(Callback callback) {
			// Keeps only the latest callback. removeCallback does nothing.
			this.callback = callback;
		}

		public void removeCallback(Callback callback) {
		}

		public boolean isCreating() {
			return false;
		}

		public void setType(int type) {
		}

		public void setFixedSize(int width, int height) {
		}

		public void setSizeFromLayout() {
		}

		public void setFormat(int format) {
		}

		public void setKeepScreenOn(boolean screenOn) {
		}

		public Canvas lockCanvas() {
			// Each lock wraps the same bitmap, so drawings accumulate unless the drawer clears
			// them.
			return new Canvas(bitmap);
		}

		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		public void unlockCanvasAndPost(Canvas canvas) {
			// The count of posts is the test's measure of draws. The canvas itself is discarded.
			posts++;
		}

		public Rect getSurfaceFrame() {
			return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		public Surface getSurface() {
			return null;
		}
	}
}
