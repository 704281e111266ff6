/*
 * Stand-in for the Baidu location SDK's client (served by no registry). It hands on to Android: on
 * start it takes the last known location from LocationManager (GPS when the option opens it, else
 * the network provider), turns it into a city with the Geocoder it keeps, and reports it to the
 * listeners on the main thread. With no location it reports nothing.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final Context context;
	private final Geocoder geocoder;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();

	public LocationClient(Context context) {
		this.context = context;
		geocoder = new Geocoder(context);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(option.openGps
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER);
		if (location == null) {
			return;
		}
		String city = null;
		try {
			List<Address> addresses = geocoder.getFromLocation(location.getLatitude(),
					location.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty()) {
				city = addresses.get(0).getLocality();
			}
		} catch (IOException e) {
			Log.w("LocationClient", "geocoder failed", e);
		}
		final BDLocation result = new BDLocation(city);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : listeners) {
					listener.onReceiveLocation(result);
				}
			}
		});
	}

	/** Nothing runs between starts: each start reports once. */
	public void stop() {
	}
}
