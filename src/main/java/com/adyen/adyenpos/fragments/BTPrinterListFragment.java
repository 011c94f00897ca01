/*
 * Lists nearby Bluetooth devices found by the payment library's scan and lets the user pick one as
 * the active printer. onCreateView fetches the library singleton, hides the scan indicator and
 * creates the empty device list. scanForDevices must run after that, because its listener adds to
 * that list and calls through lib. Each found device with a name and a matching class becomes a
 * name/address map, and the list view's adapter is rebuilt over the shared list. Tapping a row
 * stops the scan and shows the chosen name in the active-printer label.
 */
package com.adyen.adyenpos.fragments;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.BtScanListener;
import com.adyen.library.DeviceInfo;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.ui.R;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BTPrinterListFragment extends ListFragment {

    private static final String tag = "adyen-ui-" + BTPrinterListFragment.class.getSimpleName();
    /**
     * Each entry is a map with the keys "name" and "address", kept in the order found; a row's
     * position in the list view indexes straight into this list.
     */
    private List<Map<String, String>> devicenames;
    private TextView mActiveBtPrinterTextView;

    private AdyenLibraryInterface lib = null;

    public BTPrinterListFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.bt_printer_list_fragment, container,
                false);

        try {
            // If the library is not registered the error is only logged and lib stays null, yet
            // the click handler and scanForDevices call through it.
            lib = LibraryReal.getLib();
        } catch (NotYetRegisteredException e) {
            Log.e(tag, "", e);
        }
        rootView.findViewById(R.id.bt_printer_scan_indicator).setVisibility(View.INVISIBLE);
        mActiveBtPrinterTextView = (TextView) rootView.findViewById(R.id.bt_printer_active_printer);
        devicenames = new ArrayList<Map<String, String>>();
        return rootView;
    }


    @Override
    public void onListItemClick(final ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        final Map<String, String> d;
        // Position maps directly onto devicenames because every adapter set on the list view is
        // built over this same list.
        d = devicenames.get(position);

        // The row's address becomes the device id and its name the friendly name, with the
        // Bluetooth connection type.
        final DeviceInfo di = new DeviceInfo();
        di.setDeviceId(d.get("address"));
        di.setFriendlyName(d.get("name"));
        di.setConnectionType(DeviceInfo.TYPE_BT);

        // Selecting a device ends the running scan before the label is updated.
        lib.stopScanBtDevices();
        mActiveBtPrinterTextView.setText(di.getFriendlyName());

    }

    public void scanForDevices() {
        BtScanListener btScanListener = new BtScanListener() {

            @Override
            public void onDeviceFound(BluetoothDevice device) {
                Log.i(tag, "FOUND name= " + device.getName() + "class= " + device.getBluetoothClass().getDeviceClass());

                // only list named devices of the printer (1664) or headset (1028) class
                if (!Text.isEmptyOrNull(device.getName()) &&
                        (1664 == device.getBluetoothClass().getDeviceClass()
                                || 1028 == device.getBluetoothClass().getDeviceClass())) {
                    Log.i(tag, "name= " + device.getName() + "device.getBluetoothClass().getDeviceClass() = " + device.getBluetoothClass().getDeviceClass());
                    // HashMap equality compares entries, so the contains check below matches an
                    // earlier map with the same name and address even though each callback builds
                    // a new map.
                    HashMap<String, String> hm = new HashMap<String, String>();
                    hm.put("name", device.getName());
                    hm.put("address", device.getAddress());
                    // The list is never cleared, but entries already listed are skipped, so a
                    // device reported twice, or found again by a later scan, appears once.
                    if (devicenames.contains(hm)) {
                        return;
                    }
                    devicenames.add(hm);

                    // A fresh adapter is set on every new device so the list view picks up the
                    // added entry; the printerrow layout binds "name" to device_friendly_name.
                    SimpleAdapter adapter = new SimpleAdapter(getActivity(), devicenames,
                            R.layout.printerrow, new String[] { "name" },
                            new int[] { R.id.device_friendly_name });
                    getListView().setAdapter(adapter);
                }
            }

            @Override
            public void onDiscoveryComplete(int statusCode, String statusMessage) {
                // The indicator is looked up through the activity, so the fragment must still be
                // attached when discovery ends.
                getActivity().findViewById(R.id.bt_printer_scan_indicator).setVisibility(View.INVISIBLE);
            }

            @Override
            public void onDiscoveryStart(int statusCode, String statusMessage) {
                getActivity().findViewById(R.id.bt_printer_scan_indicator).setVisibility(View.VISIBLE);
                // Rebinds the list, including devices kept from earlier scans, with the btrow
                // layout; the first new device then replaces this with a printerrow adapter.
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), devicenames,
                        R.layout.btrow, new String[] { "name" },
                        new int[] { R.id.device_friendly_name });
                getListView().setAdapter(adapter);
            }
        };

        // Starts discovery; results arrive only through the listener's three callbacks above.
        lib.scanAvailableBtDevices(btScanListener);
    }
}
