/*
 * Shows a diagnostic summary for one printer, given as a "deviceInfo" argument. onCreateView binds
 * the views, opens the private "printer" preferences and tries to connect at once. On success
 * connectPrinter marks the device connected, saves it to those preferences and calls
 * fillViewItems. fillViewItems fills the status, name, connection type, IP and driver views. It
 * also reads an "errorMessage" preference that, when present, replaces the success layout with the
 * error text. On failure only a toast is shown.
 */
package com.adyen.adyenpos.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adyen.adyenpos.util.Printer;
import com.adyen.library.DeviceInfo;
import com.adyen.ui.R;

public class PrinterDiagnoseFragment extends Fragment {

	private TextView ipAddressValue;
	private TextView connectionStatusValue;
	private TextView printerNameValue;
	private TextView connectionTypeValue;
	private TextView driverTypeValue;
	private TextView errorMessageValue;
	private LinearLayout successLayout;

	private DeviceInfo deviceInfo = null;
	private SharedPreferences prefs;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// inflate the resource
		View view = inflater.inflate(R.layout.printer_diagnose_fragment,
				container, false);

		// The fragment must be created with arguments holding a parcelable under "deviceInfo";
		// without arguments, getArguments() returns null and this line throws.
		deviceInfo = getArguments().getParcelable("deviceInfo");

		// use the view to find the ui elements
		ipAddressValue = (TextView) view
				.findViewById(R.id.activity_printer_summary_info_ip);
		connectionStatusValue = (TextView) view
				.findViewById(R.id.activity_printer_summary_info_status);
		printerNameValue = (TextView) view
				.findViewById(R.id.activity_printer_summary_info_name);
		connectionTypeValue = (TextView) view
				.findViewById(R.id.activity_printer_summary_info_conn_type);
		driverTypeValue = (TextView) view
				.findViewById(R.id.activity_printer_summary_info_driver);
		errorMessageValue = (TextView) view
				.findViewById(R.id.activity_printer_summary_info_error_message);
		successLayout = (LinearLayout) view
				.findViewById(R.id.activity_printer_summary_info_success_layout);

		// prefs must be set before connectPrinter runs, because fillViewItems reads the driver
		// through getPrinterDriver, which uses prefs.
		prefs = getActivity().getApplicationContext().getSharedPreferences(
				"printer", Context.MODE_PRIVATE);

		// The connection attempt runs inside onCreateView, after every view has been found,
		// because a successful connect writes to those views straight away.
		connectPrinter();

		return view;
	}

	private void connectPrinter() {
		Printer mainPrinter = new Printer(deviceInfo);

		// Connect to printer
		if (mainPrinter.connect(getActivity())) {
			// The connected flag is set before the second Printer is built, and the status shown
			// in fillViewItems comes from that printer's getDevice().isConnected().
			deviceInfo.setConnected(true);

			Printer connectedPrinter = new Printer(deviceInfo);

			// Saves the device as one pipe-joined string, "deviceId|friendlyName|connectionType";
			// commit() writes it before the views are filled.
			getActivity()
					.getApplicationContext()
					.getSharedPreferences("printer", Context.MODE_PRIVATE)
					.edit()
					.putString(
							"printerdevice",
							deviceInfo.getDeviceId() + "|"
									+ deviceInfo.getFriendlyName() + "|"
									+ deviceInfo.getConnectionType()).commit();
			fillViewItems(connectedPrinter);
		} else {
			// On failure fillViewItems is never called, so the views keep their layout defaults,
			// and neither the driver nor a stored error is shown.
			Toast.makeText(getActivity().getApplicationContext(),
					"Failed to connect to the printer", Toast.LENGTH_LONG)
					.show();
		}
	}

	public void fillViewItems(Printer printer) {
		// An empty default stands for "no error"; any stored message, even with a non-null
		// printer, switches the view to error mode further down.
		String errorMessage = getActivity().getApplicationContext()
				.getSharedPreferences("printer", Context.MODE_PRIVATE)
				.getString("errorMessage", "");

		// Update text view
		if ((printer != null) && (errorMessage.length() <= 0)) {

			// Success mode: the error text is hidden and the detail rows are shown.
			errorMessageValue.setVisibility(View.GONE);
			successLayout.setVisibility(View.VISIBLE);

			DeviceInfo printerDevice = printer.getDevice();

			if (printerDevice.isConnected()) {
				connectionStatusValue
						.setText(R.string.payment_summary_info_status_connected_text);
			} else {
				connectionStatusValue
						.setText(R.string.payment_summary_info_status_disconnected_text);
			}

			printerNameValue.setText(printerDevice.getFriendlyName());

			// connection type 2 is bluetooth
			if (printerDevice.getConnectionType() == DeviceInfo.TYPE_BT) {
				connectionTypeValue
						.setText(R.string.payment_summary_info_connection_btt_text);
				// A Bluetooth printer has no IP, so a fixed "N/A" is shown; any other type is
				// treated as Wi-Fi and gets the printer's IP.
				ipAddressValue.setText("N/A");
			} else {
				connectionTypeValue
						.setText(R.string.payment_summary_info_connection_wifi_text);
				ipAddressValue.setText(printer.getPrinterIp());
			}
		}

		// The driver row is filled in both success and error mode, falling back to "N/A" when
		// nothing is stored.
		if (getPrinterDriver() != null) {
			driverTypeValue.setText(getPrinterDriver());
		} else {
			driverTypeValue.setText("N/A");
		}

		// This check runs after the success branch, so a stored error always wins and hides the
		// success layout.
		if (errorMessage.length() > 0) {
			errorMessageValue.setVisibility(View.VISIBLE);
			successLayout.setVisibility(View.GONE);
			errorMessageValue.setText(errorMessage);
		}
	}


	/**
	 * Returns null when no driver has been stored under "printerdriver".
	 */
	private String getPrinterDriver(){
		return prefs.getString("printerdriver", null);
	}

}
