package com.adyen.library.callbacks;

import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.DeviceInfo;

/**
 * Follows the connection to the default terminal. onStatusChanged reports every status change,
 * the other methods the main steps.
 */
public interface TerminalConnectionListener {

    void onStatusChanged(TerminalConnectionStatus status, DeviceInfo deviceInfo, String message);

    void onConnecting(DeviceInfo deviceInfo, int retryCounter);

    void onConnected(DeviceInfo deviceInfo);

    void onDisconnected(DeviceInfo deviceInfo);

    void onConnectingFailed(DeviceInfo deviceInfo, String message);
}
