/*
 * Adds a payment terminal through the library and shows its progress as a single status row with
 * an icon and two buttons. onCreate reads the terminal from the "deviceInfo" argument, and
 * onCreateView styles both buttons with the theme's primary colour for the pressed state. onStart
 * begins the add once and passes a listener whose callbacks post to the UI thread. Those callbacks
 * call addRow, which sets the text, picks a red, orange or green icon and switches the buttons:
 * cancel while processing, OK once finished.
 */
package com.adyen.adyenpos.fragments;

import android.annotation.TargetApi;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.adyen.adyenpos.generic.ThemePreferences;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceData;
import com.adyen.library.DeviceInfo;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.ui.R;
import com.adyen.util.Text;

public class TerminalConnect extends Fragment {

	private static final String tag = "adyen-ui-" + TerminalConnect.class.getSimpleName();

	private Button cancelbutton;
	private Button okbutton;
	private TextView tv;
	private ImageView iv;
	private DeviceInfo deviceInfo;
	/**
	 * Set just before addDevice, so a later onStart on the same instance, for example after
	 * returning to the screen, does not start a second add.
	 */
	private boolean deviceAddStarted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in onCreate so the device is available when onStart starts the add.
		deviceInfo = this.getArguments().getParcelable("deviceInfo");
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater
				.inflate(R.layout.terminalconnect, container, false);
		cancelbutton = (Button) view.findViewById(R.id.cancelbutton);
		okbutton = (Button) view.findViewById(R.id.okbutton);
		tv = (TextView) view.findViewById(R.id.rowtext);
		iv = (ImageView) view.findViewById(R.id.imageicon);
		StateListDrawable sd = (StateListDrawable)getResources().getDrawable(R.drawable.knopbg);
		// The normal-state gradient is recoloured with the theme's primary colour and then
		// registered below as the pressed state of the state list.
		GradientDrawable gd = (GradientDrawable)getResources().getDrawable(R.drawable.knopbg_normal);
		gd.setColor(new ThemePreferences(this.getActivity()).getPrimaryColor());
		
		sd.addState(new int[]{android.R.attr.state_pressed}, gd);		
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable. Each
		// button gets its own newDrawable() copy so the two do not share one drawable's pressed
		// state.
		if(Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.JELLY_BEAN) {
			cancelbutton.setBackgroundDrawable( sd.getConstantState().newDrawable() );
			okbutton.setBackgroundDrawable( sd.getConstantState().newDrawable() );
		} else {
			cancelbutton.setBackground( sd.getConstantState().newDrawable() );
			okbutton.setBackground( sd.getConstantState().newDrawable() );
		}
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Prevents a repeated add when the fragment is started again.
		if (deviceAddStarted) return;
		
		AdyenLibraryInterface lib = null;
		try {
			// If the library is not registered, lib stays null, and the addDevice call below then
			// throws into the catch at the end, which only logs.
			lib = LibraryReal.getLib();
		} catch (NotYetRegisteredException e1) {
			Log.e(tag, "", e1);
		}

		try {

			deviceAddStarted = true;
			lib.addDevice(new AddDeviceListener() {
				@Override
				public void onAddDeviceComplete(CompletedStatus completedStatus,
						final String message,
						final DeviceData deviceData) {
					
					// Callbacks can arrive after the fragment is hidden or detached, so they stop
					// here; the view updates are posted with runOnUiThread because addRow touches
					// views.
					if(!isVisible()) return;
					
					switch (completedStatus) {
					case OK:

						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {

								addRow(
										getString(R.string.boarding_complete_ok),
										MessageType.Success);

							}

						});

						break;

					// Every status other than OK counts as a failure, showing the library's
					// message when it is non-empty and a generic boarding error otherwise.
					default:

						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (!Text.isEmptyOrNull(message)) {
									addRow(message, MessageType.Fail);
								} else {
									addRow(getString(R.string.boarding_error),
											MessageType.Fail);
								}
							}

						});

						break;
					}
				}

				@Override
				public void onProgress(ProcessStatus processStatus,
						final String message) {

					// Each progress message replaces the row text and shows the orange icon with
					// only the cancel button.
					if(!isVisible()) return;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							addRow(message, MessageType.Processing);
						}
					});
				}
			}, deviceInfo);
		} catch (Exception e) {
			Log.d(tag, "add device threw exception", e);
		}
	}

	/**
	 * Drives both the icon colour in addRow and the button visibility in configureButtons.
	 */
	private enum MessageType {
		Processing, Fail, Success
	}

	private void addRow(String string, MessageType m) {
		if(getActivity()==null) return; // the fragment may no longer be attached
		// Only one row exists, so each message overwrites the previous one rather than adding a
		// new line.
		tv.setText(string);
		switch (m) {
		case Fail:
			iv.setImageResource(R.drawable.red);
			break;
		case Processing:
			iv.setImageResource(R.drawable.orange);
			break;
		case Success:
			iv.setImageResource(R.drawable.green);
			break;
		}
		configureButtons(m);
	}

	/**
	 * Both buttons are first reset to the processing state. Success and Fail then share one
	 * branch: the cancel button is hidden and OK is shown.
	 */
	private void configureButtons(MessageType m) {
		cancelbutton.setVisibility(View.VISIBLE);
		okbutton.setVisibility(View.GONE);

		switch (m) {
		case Success:
		case Fail:
			cancelbutton.setVisibility(View.GONE);
			okbutton.setVisibility(View.VISIBLE);

			break;
		case Processing:
			cancelbutton.setVisibility(View.VISIBLE);
			okbutton.setVisibility(View.GONE);
			break;
		}

	}

}
