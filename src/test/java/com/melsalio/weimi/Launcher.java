/*
 * Finds the launcher by asking the package manager for MAIN/LAUNCHER activities of this package,
 * so tests follow the manifest instead of naming a class.
 */
package com.melsalio.weimi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: starts the activity that the manifest declares as the launcher. */
public final class Launcher {
	private Launcher() {
	}

	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(intent, 0).get(0);
		intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		// The class is loaded by the same name as the intent, so the built activity matches the
		// manifest entry.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		return Robolectric.buildActivity(launcher, intent).setup();
	}
}
