/*
 * Declares a location source: set a change listener, get a last best Location for a minimum
 * distance and time, and cancel.
 */
package com.adyen.adyenpos.util;

import android.location.Location;
import android.location.LocationListener;

public interface ILastLocationFinder {

	public void setChangedLocationListener(LocationListener l);

	public abstract Location getLastBestLocation(int minDistance, long minTime);

	public abstract void cancel();

}
