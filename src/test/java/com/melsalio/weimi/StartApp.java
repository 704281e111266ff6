/*
 * Follows the chain of screens the app opens on its own. The first screen is printed, and the main
 * looper runs for three seconds. After that, each Intent the current activity started is turned
 * back into its class, built with that Intent, printed and torn down. This repeats until a screen
 * starts nothing. Output goes only to standard out, and the test asserts nothing.
 */
package com.melsalio.weimi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start command (README): launches the manifest's launcher activity inside its application,
 * lets the clock run past the splash and prints each screen that shows, with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		ActivityController<? extends Activity> controller = Launcher.launch();
		print(controller.get());
		// Only work posted within three seconds of launch runs. Anything the first screen delays
		// longer is never reached.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		while (next != null) {
			// The Intent only names its target class, so the class is loaded by name and the cast
			// is unchecked.
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen, next).setup();
			print(shown.get());
			next = shadowOf(shown.get()).getNextStartedActivity();
			// The next Intent is read before the screen is destroyed, so tearing the screen down
			// loses nothing.
			shown.pause().stop().destroy();
		}
	}

	private static void print(Activity activity) {
		System.out.println("screen: " + activity.getClass().getSimpleName()
				+ (activity.isFinishing() ? " (finishing)" : ""));
		texts(activity.getWindow().getDecorView());
	}

	/**
	 * Walks the tree depth first. A view that is not VISIBLE ends the walk for its whole subtree,
	 * because its children cannot show either. TextViews with empty text print nothing.
	 */
	private static void texts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
