/*
 * Lists nearby Bluetooth payment terminals found by a library scan and passes the tapped one to
 * the host RegisterTerminal activity. Each onResume clears the collections, enables Bluetooth and
 * starts a scan whose listener updates the list, a scan indicator and a rescan control. Found
 * devices are kept only if their names start with "adyen" or "payleven", and they are deduplicated
 * by name. A tap stops the scan, maps the row's name back to its device and calls clickProceed on
 * the activity. onBackPressed stops the scan and suppresses the "no device" toast.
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
import android.widget.Toast;

import com.adyen.adyenpos.activities.RegisterTerminal;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.BtScanListener;
import com.adyen.library.DeviceInfo;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.real.LibraryReal;
import com.adyen.ui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TerminalInputBt extends ListFragment {

	private static final String tag = "adyen-ui-" + TerminalInputBt.class.getSimpleName();
	/**
	 * Each entry is a map with just a "name" key, so set equality deduplicates by name; it also
	 * serves as the adapter's data.
	 */
	private Set<Map<String, String>> devicenames;
	/**
	 * Holds one device per distinct name, in the order found, and is used to turn a tapped name
	 * back into a device.
	 */
	private List<BluetoothDevice> devices;
	/**
	 * Set by onBackPressed so an empty scan result after cancelling shows no toast.
	 */
	private boolean cancelledBtScan = false;
	private AdyenLibraryInterface lib;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// lib stays null when the library is not yet registered.
			lib = LibraryReal.getLib();
		} catch (NotYetRegisteredException e) {
			Log.e(tag, "", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.terminalinputbt, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		try {
			// Scanning stops before the activity moves on; any failure here is only logged.
			lib.stopScanBtDevices();
		} catch (Exception e) {
			Log.e(tag, "", e);
		}
		// The host activity must be a RegisterTerminal, otherwise this cast throws.
		RegisterTerminal rt = (RegisterTerminal) getActivity();

		String name = ((HashMap<String, String>) l.getAdapter()
				.getItem(position)).get("name");

		// The device is looked up by name rather than by position, because the adapter's row order
		// comes from a HashSet and need not match the order of devices.
		BluetoothDevice device = findDevice(devices, name);

		rt.setDevice(device);

		DeviceInfo di = new DeviceInfo();
		di.setDeviceId(rt.getDevice().getAddress());
		di.setFriendlyName(rt.getDevice().getName());
		di.setConnectionType(DeviceInfo.TYPE_BT);

		((RegisterTerminal) getActivity()).clickProceed(null);
		
	}

	/**
	 * Returns the first device whose name equals the given one, or null when the list is null or
	 * has no match.
	 */
	private BluetoothDevice findDevice(List<BluetoothDevice> devices,
			String name) {

		if (devices != null) {
			for (BluetoothDevice d : devices) {
				if (d.getName().equals(name)) {
					return d;
				}
			}
		}

		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fresh collections on every resume make each scan start from an empty list.
		devicenames = new HashSet<Map<String, String>>();
		devices = new ArrayList<BluetoothDevice>();
		BtConnection.checkAndEnableBt(getActivity()); // ensure bluetooth enabled
		
		lib.scanAvailableBtDevices(new BtScanListener() {

			@Override
			public void onDeviceFound(BluetoothDevice device) {
				try {
					// Devices without a name are skipped here, which also keeps getName() non-null
					// in findDevice and the prefix checks below.
					if (!isVisible() || device.getName()==null) return; 

					// The prefix test is case-sensitive, so a name like "Adyen-1" is dropped.
					if (!device.getName().startsWith("adyen")
							&& !device.getName().startsWith("payleven")) return;
					
					// HashMap equality compares contents, so a second device with the same name is
					// found by contains and not added again.
					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("name", device.getName());
					if (!devicenames.contains(hm)) {
						devicenames.add(hm);
						devices.add(device);
					}
					// The adapter is rebuilt from a copy of the set after each found device, so
					// the visible row order may change from one update to the next.
					getListView().setAdapter(new SimpleAdapter(getActivity(), new ArrayList<Map<String, String>>(
							devicenames), R.layout.btrow, new String[] {
							"name"}, new int[] {
							R.id.device_friendly_name}));
				} catch (Exception e) {
					Log.e(tag, "", e);
				}
			}

			@Override
			public void onDiscoveryComplete(int statusCode, String statusMessage) {
				try {
					if (!isVisible()) return; 

					// When discovery ends, the scan indicator is hidden and the rescan control is
					// shown.
					getActivity().findViewById(R.id.btscanindicator).setVisibility(View.GONE);
					getActivity().findViewById(R.id.btrescan).setVisibility(View.VISIBLE);
					// With no matching devices, the empty view shows "no devices found", and the
					// toast appears only if the user did not cancel the scan.
					if (devices.size() == 0) {
						((TextView) getActivity().findViewById(android.R.id.empty)).setText(R.string.no_devices_found);
						if(!cancelledBtScan) {
							Toast.makeText(getActivity(), getString(R.string.toast_no_device), Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					Log.e(tag, "", e);
				}
			}

			@Override
			public void onDiscoveryStart(int statusCode, String statusMessage) {
				try {
					if (!isVisible()) return; 
					// When discovery starts, the indicator is shown, rescan is hidden, the list is
					// reset from the current set (empty after onResume) and the empty view reads
					// "scanning".
					getActivity().findViewById(R.id.btscanindicator).setVisibility(View.VISIBLE);
					getActivity().findViewById(R.id.btrescan).setVisibility(View.GONE);
					getListView().setAdapter(new SimpleAdapter(getActivity(), new ArrayList<Map<String, String>>(
							devicenames), R.layout.btrow, new String[] {
							"name"}, new int[] {
							R.id.device_friendly_name}));
					((TextView) getActivity().findViewById(android.R.id.empty)).setText(R.string.scanning_payment_terminals);
				} catch (Exception e) {
					Log.e(tag, "", e);
				}
			}
		});
	}

	public void onBackPressed() {
		try {
			// The flag is set before stopping, so a completion callback triggered by the stop
			// already sees the scan as cancelled.
			cancelledBtScan = true;
			lib.stopScanBtDevices();
		} catch (Exception e) {
			Log.e(tag, "", e);
		}
	}

}
