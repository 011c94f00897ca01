/*
 * Reports Wi-Fi terminal state through the same local "terminalConnectionStatus" broadcasts the
 * Bluetooth path uses, and checks whether the terminal URL can be reached. connectDevice opens
 * nothing itself; it only polls deviceInfo.isConnected and turns each result into a broadcast.
 * isActive builds the terminal URL from the stored SOAP version and asks UrlPostClient whether it
 * is reachable.
 */
package com.adyen.library.real;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.LogDiagnose;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

public class WifiConnection {

    private static final String tag = "adyen-lib-" + WifiConnection.class.getSimpleName();
    private static final int CONNECTION_RETRY_COUNT = 5;

    /**
     * Polls deviceInfo.isConnected up to 5 times, 500 ms apart. Each poll broadcasts CONNECTING,
     * then CONNECTED (and returns) or CONNECTING_FAILED. DISCONNECTED follows after all 5 fail,
     * about 2.5 s at worst. One Intent is reused, and each broadcast sends a copy holding the current status.
     */
    public static void connectDevice(DeviceInfo deviceInfo, Context context) {
        Intent terminalConnectionStatusIntent = new Intent("terminalConnectionStatus");
        for (int connectionAttemptCounter = 0; connectionAttemptCounter < CONNECTION_RETRY_COUNT; connectionAttemptCounter++) {
            terminalConnectionStatusIntent.putExtra("terminalConnectionStatus",
                    TerminalConnectionStatus.CONNECTING);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(terminalConnectionStatusIntent));
            if (deviceInfo.isConnected()) {
                terminalConnectionStatusIntent.putExtra("terminalConnectionStatus",
                        TerminalConnectionStatus.CONNECTED);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(terminalConnectionStatusIntent));
                return;
            } else {
                terminalConnectionStatusIntent.putExtra("terminalConnectionStatus",
                        TerminalConnectionStatus.CONNECTING_FAILED);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(terminalConnectionStatusIntent));
            }
            try {
                // The pause also follows the fifth failed poll, before DISCONNECTED is sent. An
                // interruption is only logged, and polling goes on.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogDiagnose.e(tag, "", e, true);
            }
        }
        terminalConnectionStatusIntent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.DISCONNECTED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(terminalConnectionStatusIntent));
    }

    public static boolean isActive(DeviceInfo deviceInfo, Context context) {
        String soapVersion = new DevicePreferences(context).getSoapVersion();
        // A null or empty stored version falls back to "v19"; for example, a stored "v30" is used
        // as is.
        return UrlPostClient.isReachable(deviceInfo.getWifiUrl(Text.isEmptyOrNull(soapVersion) ? "v19" : soapVersion), true);
    }

}
