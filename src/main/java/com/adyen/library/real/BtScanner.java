/*
 * Runs a Bluetooth discovery scan and forwards its events to a listener. Before each scan it
 * closes any existing link and cancels running discovery, then registers a fresh receiver for the
 * found, started and finished broadcasts and starts discovery. If discovery cannot start, the
 * receiver is removed and the listener gets onDiscoveryStart with code 1. The receiver and
 * listener are static, so each new scan replaces those of the previous scan across all instances.
 */
package com.adyen.library.real;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.adyen.library.BtScanListener;
import com.adyen.library.util.BTUtil;

import java.util.Locale;

public class BtScanner {

    private Context context;
    private static final String tag = "adyen-lib-" + BtScanner.class.getSimpleName();
    /**
     * Static and shared by all instances, but registered and unregistered through the context of
     * whichever instance is calling.
     */
    private static BroadcastReceiver mReceiver = null;
    private static BtScanListener listener = null;

    public BtScanner(Context theContext) {
        context = theContext;
    }

    private void unRegisterReceiver() {
        try {
            if (mReceiver != null) {
                context.unregisterReceiver(mReceiver);
            }
        } catch (IllegalArgumentException e) {
            // receiver was not registered
        }
    }

    /**
     * Any previous receiver is removed before being replaced, so it is not left registered.
     */
    private void registerReceiver() {
        unRegisterReceiver();
        mReceiver = new BroadcastReceiver() {
            // Belongs to each receiver: a finished event is ignored until this receiver has seen a
            // started event, so a finish from an earlier, cancelled discovery does not complete
            // this scan.
            private boolean started = false;

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // When a device is found in Discovery mode
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only devices whose lower-cased name contains one of two fixed substrings get
                    // an SDP UUID fetch; a null device or a null name skips the fetch.
                    if (device != null && device.getName() != null && (device.getName().toLowerCase(Locale.getDefault()).contains("adyen") || device.getName().toLowerCase(Locale.getDefault()).contains("payleven"))) {
                        BTUtil.fetchUuidsWithSdp(device);
                    }
                    // Every found device reaches the listener, whether it passed the name filter
                    // or not, and even when it is null.
                    listener.onDeviceFound(device);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    started = true;
                    listener.onDiscoveryStart(0, "Scanning Started");
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action) && started) {
                    listener.onDiscoveryComplete(0, "Scanning Complete");
                    // Unregistered only if this is still the current receiver, so a replaced
                    // receiver cannot remove its successor.
                    if (mReceiver == this) {
                        unRegisterReceiver();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        unRegisterReceiver();
        context.registerReceiver(mReceiver, filter);
    }

    public synchronized void scanAvailableBtDevices(BtScanListener theListener) {
        listener = theListener;
        BtConnection.disconnectDevice();
        stopScanBtDevices();
        registerReceiver();
        // When discovery fails to start, no started event will follow, so the receiver is dropped
        // at once and the failure goes to the listener with code 1.
        if (!BtConnection.getDefaultAdapter().startDiscovery()) {
            unRegisterReceiver();
            listener.onDiscoveryStart(1, "could not start scanning, is bluetooth enabled?");
        }
    }

    public synchronized void stopScanBtDevices() {
        if (BtConnection.isDiscovering()) {
            BtConnection.cancelDiscovery();
        }
    }
}
