/*
 * Stand-in for the Tapjoy ad SDK (an ad service: not rebuilt, served by no registry). It connects
 * locally and has no ad configured, so every display-ad request fails with that reason.
 */
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class TapjoyConnect {
	private static TapjoyConnect instance;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey,
			Hashtable<String, Object> flags, TapjoyConnectNotifier notifier) {
		instance = new TapjoyConnect();
		// Success is reported at once, inside this call. The real Tapjoy SDK reports only after
		// contacting its server.
		notifier.connectSuccess();
	}

	/** Null until the first connect request. */
	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void enableDisplayAdAutoRefresh(boolean enable) {
		// no ad is ever shown, so there is nothing to refresh
	}

	public void getDisplayAdWithCurrencyID(Context context, String currencyId,
			TapjoyDisplayAdNotifier notifier) {
		notifier.getDisplayAdResponseFailed("No display ad configured");
	}
}
