package com.adyen.library;

import android.bluetooth.BluetoothDevice;

/**
 * Callback for a Bluetooth discovery: one onDiscoveryStart, an onDeviceFound per device seen, and
 * one onDiscoveryComplete. The int and String carry a status code and a readable message.
 */
public interface BtScanListener {

    void onDiscoveryStart(int statusCode, String message);

    void onDeviceFound(BluetoothDevice device);

    void onDiscoveryComplete(int statusCode, String message);
}
