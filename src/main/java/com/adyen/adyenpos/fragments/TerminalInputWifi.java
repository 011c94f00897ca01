/*
 * Inflates the Wi-Fi terminal input layout as this fragment's view, with no state or behaviour of
 * its own.
 */
package com.adyen.adyenpos.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.adyen.ui.R;

public class TerminalInputWifi extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.terminalinputwifi, container, false);
	}

}
