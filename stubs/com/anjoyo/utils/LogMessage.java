/*
 * Stand-in for the anjoyo utility library's LogMessage (outside library, served by no registry):
 * only the call the app makes, logging through android.util.Log.
 */
package com.anjoyo.utils;

import android.util.Log;

public class LogMessage {
	/** A null message (WelcomeActivity logs an absent currency) is logged as "null". */
	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
