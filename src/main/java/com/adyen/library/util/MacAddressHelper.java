/*
 * Returns identifiers of the device: the Bluetooth address comes from BtConnection, while the
 * Wi-Fi MAC address and the Android ID are read through a static Context. Only the one-argument
 * constructor sets that Context, so an instance must be created with a Context before either of
 * those two lookups is called.
 */
package com.adyen.library.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.adyen.library.real.BtConnection;

public class MacAddressHelper {

    private static final String tag = "adyen-lib-" + MacAddressHelper.class.getSimpleName();

    /**
     * This field is shared by every instance and by the static methods. While it is null,
     * getWifiMacAddress and getAndroidDeviceId throw NullPointerException.
     */
    static Context context;

    public MacAddressHelper() {}

    public MacAddressHelper(final Context context) {
        // This replaces the Context for all callers, including instances built earlier.
        MacAddressHelper.context = context;
    }

    public static String getBluetoothMacAddress() {
        return BtConnection.getAddress();
    }

    public static String getWifiMacAddress() {
        String macAddress = null;
        final WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // When no Wi-Fi manager is returned, the method only logs that fact and returns null.
        if(wifiMan != null) {
            final WifiInfo wifiInf = wifiMan.getConnectionInfo();
            macAddress = wifiInf.getMacAddress();
            Log.i(tag, "wifi mac address: " + macAddress);
        } else {
            Log.i(tag, "wifi manager not found");
        }
        return macAddress;
    }

    public static String getAndroidDeviceId() {
        String androidDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i(tag, "android device id: " + androidDeviceId);
        return androidDeviceId;
    }
}
