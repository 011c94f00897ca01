package com.adyen.adyenpos.util;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import java.util.List;

/**
 * Looks up the last known location of every location provider and keeps the most accurate one
 * that is recent enough. Nothing is switched on for this: when no stored fix qualifies and a
 * listener is set, one fresh fix is requested for that listener.
 */
public class LastLocationFinder implements ILastLocationFinder {

	private static final String tag = "adyen-ui-" + LastLocationFinder.class.getSimpleName();

	private final LocationManager locationManager;
	private LocationListener locationListener;

	public LastLocationFinder(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void setChangedLocationListener(LocationListener l) {
		locationListener = l;
	}

	/**
	 * Returns the most accurate stored fix taken less than minTime ms ago with an accuracy within
	 * minDistance metres, or null. Without location permission no provider answers, which also
	 * gives null.
	 */
	@Override
	public Location getLastBestLocation(int minDistance, long minTime) {
		Location bestResult = null;
		if (locationManager == null) {
			return null;
		}
		long oldest = System.currentTimeMillis() - minTime;
		try {
			List<String> providers = locationManager.getAllProviders();
			for (String provider : providers) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && location.getTime() > oldest
						&& location.getAccuracy() <= minDistance
						&& (bestResult == null || location.getAccuracy() < bestResult.getAccuracy())) {
					bestResult = location;
				}
			}
			if (bestResult == null && locationListener != null) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				locationManager.requestSingleUpdate(criteria, locationListener, Looper.getMainLooper());
			}
		} catch (SecurityException e) {
			Log.w(tag, "No permission to read the location");
		} catch (IllegalArgumentException e) {
			Log.w(tag, "No location provider for a fresh fix");
		}
		return bestResult;
	}

	@Override
	public void cancel() {
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
	}
}
