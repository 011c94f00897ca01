/*
 * Starts a PSP sync through the library when a connectivity broadcast shows a network is available
 * and the app is registered. Two static flags are shared by every instance in the process. busy is
 * set before each sync start and cleared only when that start throws. synced lets the Wi-Fi branch
 * start a sync successfully at most once per process. Every exception is caught and logged, so the
 * receiver itself never throws.
 */
package com.adyen.adyenpos.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;

public class ConnectivityChange extends BroadcastReceiver {

	private static final String tag = "adyen-lib-" + ConnectivityChange.class.getSimpleName();
	/**
	 * Static, so while it is true the first branch is skipped for all later broadcasts; only a
	 * failed start in this class resets it.
	 */
	private static boolean busy = false;
	/**
	 * Never cleared in this class, so after one successful Wi-Fi start the Wi-Fi branch stops
	 * starting syncs.
	 */
	private static boolean synced = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {

			// A missing EXTRA_NO_CONNECTIVITY counts as connected; a null extras bundle throws and
			// ends in the outer generic catch.
			boolean noConnectivity = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

			AdyenLibraryInterface lib = LibraryReal.getLib();

			if (!noConnectivity && !busy) {

				/*
				 * initiating a PSP SYNC when having connectivity in place.
				 */
				if (lib.isAppRegistered()) {

					Log.d(tag, "connectivity changed");

					// Raised before the call, so later broadcasts skip this branch while the flag
					// stays true.
					busy = true;
					try {
						lib.initiatePspSync(null);
					} catch (NoDefaultDeviceException e) {
						// No default device means there is nothing to sync; clearing busy lets the
						// next connectivity change try again.
						busy = false;
						// no task to do
					} catch (Exception e) {
						busy = false;
						LogDiagnose.e(tag, "PSP sync start failed", e, false);
					}

				}

			} else {

				// MONITOR WIFI CHANGES

				if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
					// Reached when no connectivity is reported or busy is true; only Wi-Fi
					// network-state intents carrying a connected NetworkInfo can still start a
					// sync here.
					NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					if (networkInfo.isConnected()) {
						// PSP SYNC ONLY ONCE ON WIFI CONNECT
						if (!synced && lib.isAppRegistered()) {
							Log.d(tag, "connectivity changed");

							busy = true;
							try {
								lib.initiatePspSync(null);
								// Set only after initiatePspSync returns without throwing, so a
								// failed start leaves the one Wi-Fi sync still available.
								synced = true;
							} catch (NoDefaultDeviceException e) {
								busy = false;
								// no task to do
							} catch (Exception e) {
								busy = false;
								LogDiagnose.e(tag, "PSP sync start failed", e, false);
							}
						}
						Log.i(tag, "connectivity changed 2");
					}
				}

			}
		} catch (NotYetRegisteredException e) {
			// Thrown by the library calls before registration and logged at info level only,
			// without the stack trace.
			Log.i(tag, "Lib not yet registered");
		} catch (Exception e) {
			LogDiagnose.e(tag, "", e,false);
		}
	}
}
