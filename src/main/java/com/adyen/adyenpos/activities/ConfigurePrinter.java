/*
 * Lets the user choose a printer, either from a Bluetooth scan or by typing a network address. The
 * choice is saved in the "printer" preferences under "printerdevice" as id|name|type. Scanning
 * starts in onResume and on the rescan button, and stops on onStop and once a device is picked.
 * Found devices are filtered by class, deduplicated and shown in the list, whose positions index
 * devicenames directly.
 */
package com.adyen.adyenpos.activities;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.adyen.adyenpos.util.Theme;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.BtScanListener;
import com.adyen.library.DeviceInfo;
import com.adyen.library.real.LibraryReal;
import com.adyen.ui.R;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for configuring the printer This activity scans for bluetooth enabled devices and allows the user to pick one
 */
public class ConfigurePrinter extends SherlockListActivity {

    private static final String tag = "adyen-ui-" + ConfigurePrinter.class.getSimpleName();

    /**
     * Backing data of the list adapter; each map holds "name" and "address". It is replaced on
     * every onResume.
     */
    private List<Map<String, String>> devicenames;
    private AdyenLibraryInterface lib = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printerinputbt);
        Theme.makeCustomActionBar(getSupportActionBar());
        // The IP entry section is shown only when the "device" preferences flag deviceSupportWifi
        // is true; a missing flag defaults to false and hides it.
        boolean deviceSupportWifi = getApplicationContext().getSharedPreferences("device", Context.MODE_PRIVATE)
                .getBoolean("deviceSupportWifi", false);

        if (!deviceSupportWifi) {
            findViewById(R.id.printerIPLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.printerIPLayout).setVisibility(View.VISIBLE);
        }

        try {
            lib = LibraryReal.getLib();
        } catch (Exception e) {
            Log.e(tag, "", e);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The position indexes devicenames directly because the adapter is built over that same
        // list.
        Map<String, String> device = devicenames.get(position);
        DeviceInfo di = new DeviceInfo();
        di.setDeviceId(device.get("address"));
        di.setFriendlyName(device.get("name"));
        // The connection type is cast to int when saved, so the stored value reads like
        // "AA:BB:CC:DD:EE:FF|MyPrinter|" followed by TYPE_BT as a number.
        di.setConnectionType(DeviceInfo.TYPE_BT);

        // store the printer device information in the shared preferences
        getApplicationContext()
        .getSharedPreferences("printer", Context.MODE_PRIVATE)
        .edit()
        .putString("printerdevice",
                di.getDeviceId() + "|" + di.getFriendlyName() + "|" + (int) di.getConnectionType()).commit();
        Toast.makeText(v.getContext(),
                getString(R.string.printer_device_saved)
                + ": " + di.getFriendlyName(), Toast.LENGTH_SHORT).show();
        // Scanning stops once a device has been chosen.
        lib.stopScanBtDevices();
    }

    /**
     * Save the IP of the printer configured by the user
     * 
     * @param v
     */
    public void saveIPPrinter(View v) {
        // The typed text is saved unchanged as the device id with the fixed name "IP Printer".
        // Both save paths write the same "printerdevice" key, so this replaces any Bluetooth
        // choice and vice versa.
        EditText printerIP = (EditText) findViewById(R.id.printerIP);
        DeviceInfo di = new DeviceInfo();
        di.setDeviceId(printerIP.getText().toString());
        di.setFriendlyName("IP Printer");
        di.setConnectionType(DeviceInfo.TYPE_WIFI);

        // store the printer device information in the shared preferences
        getApplicationContext()
        .getSharedPreferences("printer", Context.MODE_PRIVATE)
        .edit()
        .putString("printerdevice",
                di.getDeviceId() + "|" + di.getFriendlyName() + "|" + (int) di.getConnectionType()).commit();
        Toast.makeText(v.getContext(),
                getString(R.string.printer_device_saved)
                + ": " + di.getFriendlyName(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        // A fresh list each time drops results from earlier visits before the new scan fills it.
        devicenames = new ArrayList<Map<String, String>>();
        scanForDevices();
        super.onResume();
    }

    @Override
    public void onStop() {
        // Stops discovery when the activity is no longer visible.
        lib.stopScanBtDevices();
        super.onStop();
    }

    public void rescanclicked(View v) {
        // Cleared in place so the current adapter, which holds this same list, stays valid.
        devicenames.clear();
        scanForDevices();
    }

    private void scanForDevices() {

        lib.scanAvailableBtDevices(new BtScanListener() {

            @Override
            public void onDeviceFound(BluetoothDevice device) {
                Log.i(tag, "FOUND " + "name= " + device.getName() + "class= " + device.getBluetoothClass().getDeviceClass());
                // filter the found devices to check if they are either printers or wearable headset class devices
                if (!Text.isEmptyOrNull(device.getName())
                        && (1664 == device.getBluetoothClass().getDeviceClass() || BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET == device
                        .getBluetoothClass().getDeviceClass())) {
                    Log.i(tag, "name= " + device.getName() + "device.getBluetoothClass().getDeviceClass() = "
                            + device.getBluetoothClass().getDeviceClass());

                    // HashMap equality compares entries, so contains() rejects a device already
                    // listed with the same name and address.
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("name", device.getName());
                    hm.put("address", device.getAddress());
                    if (devicenames.contains(hm)) {
                        return;
                    }
                    devicenames.add(hm);
                    // The adapter is rebuilt over the same list after each new device so that the
                    // view shows it, using the printerrow layout.
                    getListView().setAdapter(
                            new SimpleAdapter(ConfigurePrinter.this, devicenames, R.layout.printerrow,
                                    new String[] { "name" }, new int[] { R.id.device_friendly_name })
                            );
                }
            }

            @Override
            public void onDiscoveryComplete(int statusCode, String statusMessage) {
                // Hide scanning indicator
                findViewById(R.id.btscanindicator).setVisibility(View.INVISIBLE);
                // When discovery ends, the rescan button replaces the scanning indicator.
                findViewById(R.id.btrescan).setVisibility(View.VISIBLE);
            }

            @Override
            public void onDiscoveryStart(int statusCode, String statusMessage) {
                // Show scanning indicator
                findViewById(R.id.btscanindicator).setVisibility(View.VISIBLE);
                findViewById(R.id.btrescan).setVisibility(View.INVISIBLE);
                // At the start of discovery the list is bound with the btrow layout to the
                // current, possibly empty, devicenames.
                getListView().setAdapter(
                        new SimpleAdapter(ConfigurePrinter.this, devicenames, R.layout.btrow,
                                new String[] { "name" }, new int[] { R.id.device_friendly_name }));
            }
        });
    }
}
