/*
 * Receives two kinds of system Bluetooth broadcasts. An adapter state change is mapped to a
 * TerminalConnectionStatus value and re-sent inside the app as a local broadcast, with the action
 * "terminalConnectionStatus" and an extra of the same name. A UUID discovery result is kept only
 * for devices whose name contains "adyen" or "payleven", ignoring case. Their service UUIDs are
 * upper-cased, joined with commas and saved in DevicePreferences under the device address followed
 * by "_UUIDS". Any other intent, including a null one, is ignored.
 */
package com.adyen.adyenpos.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BluetoothState extends BroadcastReceiver {

    private static final String tag = "adyen-lib-" + BluetoothState.class.getSimpleName();

    /**
     * Same string as the platform's BluetoothDevice.EXTRA_DEVICE, written out as a literal; the
     * next constant matches BluetoothDevice.EXTRA_UUID the same way.
     */
    private static final String DEVICE_EXTRA_DEVICE = "android.bluetooth.device.extra.DEVICE";
    private static final String DEVICE_EXTRA_UUID = "android.bluetooth.device.extra.UUID";
    /**
     * A second action name that is accepted as well as BluetoothDevice.ACTION_UUID, so UUID
     * results arriving under either spelling take the same path.
     */
    private static final String UUID_ACTION_MISSPELLED = "android.bleutooth.device.action.UUID";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Action names are compared ignoring case.
        if (intent != null && BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
            // case: BT state change
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

            Intent terminalConnectionStatus = new Intent("terminalConnectionStatus");

            switch (state) {
                case BluetoothAdapter.STATE_ON:
                    terminalConnectionStatus.putExtra("terminalConnectionStatus", TerminalConnectionStatus.ON_BT);
                    break;

                case BluetoothAdapter.STATE_OFF:
                    terminalConnectionStatus.putExtra("terminalConnectionStatus", TerminalConnectionStatus.OFF_BT);
                    break;

                case BluetoothAdapter.STATE_TURNING_ON:
                    terminalConnectionStatus.putExtra("terminalConnectionStatus", TerminalConnectionStatus.ENABLING_BT);
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    terminalConnectionStatus.putExtra("terminalConnectionStatus", TerminalConnectionStatus.DISABLING_BT);
                    break;
                // ERROR and any state not listed above return without sending anything, so
                // listeners only ever see the four mapped statuses.
                default:
                    return;
            }

            // LocalBroadcastManager delivers only to receivers registered in this app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(terminalConnectionStatus);

        } else if (intent != null && (BluetoothDevice.ACTION_UUID.equalsIgnoreCase(intent.getAction()) || UUID_ACTION_MISSPELLED.equalsIgnoreCase(intent.getAction()))) {

            // case: UUIDs fetched for a device; only Adyen / payleven terminals are kept


            BluetoothDevice device = intent.getParcelableExtra(DEVICE_EXTRA_DEVICE);
            // The name is lower-cased with the default locale before the substring checks; a
            // device with a null name is skipped.
            if (device != null && device.getName() != null && (device.getName().toLowerCase(Locale.getDefault()).contains("adyen") || device.getName().toLowerCase(Locale.getDefault()).contains("payleven") )) {

                Parcelable[] foundUuids = intent.getParcelableArrayExtra(DEVICE_EXTRA_UUID);

                // A missing or empty UUID array saves nothing, so any value stored earlier for
                // this address is kept.
                if (foundUuids != null && foundUuids.length > 0) {
                    List<String> list = new ArrayList<String>();

                    for (int i = 0; i < foundUuids.length; i++) {
                        // Each array element is expected to be a ParcelUuid; any other type would
                        // throw ClassCastException here.
                        ParcelUuid id = (ParcelUuid) foundUuids[i];
                        // Upper-cased so the stored text has one case, for example "a1b2" becomes
                        // "A1B2".
                        list.add(id.getUuid().toString().toUpperCase(Locale.getDefault()));
                    }

                    String uuids = Util.listToString(list, ",");

                    // we store the uuids for this device address, for reference purpose.
                    LogDiagnose.d(tag, String.format("device:%s address:%s uuids:%s", device.getName(), device.getAddress(), uuids),false);

                    DevicePreferences devicePreferences = new DevicePreferences(context);
                    // One key per device address, so a later discovery for the same address
                    // overwrites the earlier list.
                    devicePreferences.setPreference(device.getAddress() + "_UUIDS", uuids);
                }
            }
        }
    }
}
