/*
 * Hosts one pairing fragment at a time in the payment container: a wifi input, a bluetooth input
 * or a connect fragment, picked in onCreate from the launch intent. On proceed, a DeviceInfo is
 * built from whichever input fragment is showing and handed to a fresh connect fragment under the
 * "deviceInfo" argument key. The fragment manager and library handle are set in onCreate before
 * any click handler runs. The bluetooth device is stored through setDevice and must be set before
 * proceed runs on the bluetooth path. Cancel, back, the dialog and resetUI either close the screen
 * or relaunch it with the same intent.
 */
package com.adyen.adyenpos.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.adyen.adyenpos.fragments.TerminalConnect;
import com.adyen.adyenpos.fragments.TerminalInputBt;
import com.adyen.adyenpos.fragments.TerminalInputWifi;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceInfo;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.ui.R;
import com.adyen.util.Text;

/** POS device pairing screen: wifi or bluetooth. */
public class RegisterTerminal extends SherlockFragmentActivity {
    private static final String tag = "adyen-ui-" + RegisterTerminal.class.getSimpleName();
    /**
     * Stays null when the library reports it is not registered yet.
     */
    private AdyenLibraryInterface lib;
    private FragmentManager fm;
    /**
     * Read only by clickProceed on the bluetooth path, where its address becomes the device id.
     */
    private BluetoothDevice device;

    
    /** Flow handling: action on clicking button to cancel setup. */
    public void cancel(View view) {
    	// Any failure while cancelling is only logged, so the screen still closes with
    	// RESULT_CANCELED.
    	try {
    		lib.cancelAddDevice();
        }
        catch(Exception e) { 
            Log.e(tag, "", e);
        }
    	setResult(RESULT_CANCELED);
    	finish();
    }
    
    /** Flow handling: action on clicking the clear button of the device id input. */
    public void clickClear(View v) {
    	((EditText)findViewById(R.id.deviceid)).setText("_ _ _ _");
    }
    
    /** Flow handling: action on clicking button 'proceed' on either the WIFI or BT screen.
     *  Here the view switches to the terminal connect screen.
     */
    public void clickProceed(View v) {
		DeviceInfo di = new DeviceInfo();
		
    	// Anything other than the wifi input in the container, the connect fragment included,
    	// takes the bluetooth branch.
    	if (fm.findFragmentById(R.id.paymentcontainer) instanceof TerminalInputWifi) {
    		di.setConnectionType(DeviceInfo.TYPE_WIFI);
    		EditText deviceId = ((EditText)findViewById(R.id.deviceid));
            // The typed text serves as both id and friendly name, e.g. typing 1234 gives id 1234
            // and name 1234.
            di.setDeviceId(deviceId.getText().toString());
            di.setFriendlyName(deviceId.getText().toString());
            closeNativeKeyboard(deviceId);
    	} else {
    		di.setConnectionType(DeviceInfo.TYPE_BT);
    		di.setDeviceId(device.getAddress());
    		// An empty or null bluetooth name falls back to the hardware address as the friendly
    		// name.
    		if (Text.isEmptyOrNull(device.getName())) {
    			di.setFriendlyName(di.getDeviceId());
    		} else {
    			di.setFriendlyName(device.getName());
    		}
    	}
    	
		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = new TerminalConnect();
		Bundle bundle = new Bundle();
		// Uses the same key onCreate checks in the intent extras, so the connect fragment finds
		// its DeviceInfo under one key on both paths.
		bundle.putParcelable("deviceInfo", di);
		fragment.setArguments(bundle);
		// Replaces without adding to the back stack, so back does not return to the input screen.
		ft.replace(R.id.paymentcontainer, fragment);
		ft.commit();
    }
    
    /** Util: closes the virtual keyboard. */
    public void closeNativeKeyboard(EditText editText){
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            editText.clearFocus();                      
        }
        catch(Exception e) {
            Log.e(tag, "", e);
        }
    }
    
    public BluetoothDevice getDevice() {
    	return device;
    }

    /** Initialisation: keep the screen on, set up the action bar and show the fragment
        matching the intent (connect, bluetooth input or wifi input). */ 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // Keeps the display on while pairing runs.
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
	    setContentView(R.layout.payment);
        
        com.adyen.adyenpos.util.Theme.makeCustomActionBar(getSupportActionBar());
        
        try {
            lib = LibraryReal.getLib();
        }
        catch(NotYetRegisteredException e) {
            Log.e(tag, "", e);
        }
        
        fm = getSupportFragmentManager();
        
        FragmentTransaction ft = fm.beginTransaction();
        // The "deviceInfo" extra wins and passes all extras to the connect fragment; otherwise
        // type "bt" picks bluetooth, and any other or missing type picks wifi.
        if(getIntent().hasExtra("deviceInfo")) {
    		Fragment fragment = new TerminalConnect();
    		fragment.setArguments(getIntent().getExtras());
    		ft.replace(R.id.paymentcontainer, fragment);
        }
        else if("bt".equals(getIntent().getStringExtra("type"))) {
            Fragment frag = new TerminalInputBt();
            ft.replace(R.id.paymentcontainer, frag);
        }
        else {
            Fragment frag = new TerminalInputWifi();
            ft.replace(R.id.paymentcontainer, frag);
        }
        ft.commit();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The same no-connection dialog is built for any id.
		AlertDialog ad = new AlertDialog.Builder(this)
				.setTitle(R.string.no_connection)
				.setMessage(R.string.ensure_terminal_on)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
                // Drops the managed dialog for id 0 so it is rebuilt next time, then relaunches
                // this screen with its original intent.
                removeDialog(0); 
                Intent intent = getIntent();
                finish();
                startActivity(intent);
			}
		}).create();
		return ad;
	}

    public void rescanclicked(View v) {
        // Replaces whatever is shown with a fresh bluetooth input fragment.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = new TerminalInputBt();
        ft.replace(R.id.paymentcontainer, frag);
        ft.commit();
    }
    
	@Override
	public void onBackPressed() {
        // Only the bluetooth input is told about back and sets RESULT_CANCELED; in every case the
        // activity then finishes.
        if(fm.findFragmentById(R.id.paymentcontainer) instanceof TerminalInputBt) {
            TerminalInputBt fragment = (TerminalInputBt)fm.findFragmentById(R.id.paymentcontainer);
            fragment.onBackPressed();
            setResult(RESULT_CANCELED);
        }
        super.onBackPressed();
        finish();
	}
	
	/* Restarts the activity to reset the UI. */
    public void resetUI(View v) {
        // Relaunching with the same intent makes onCreate choose the same starting fragment again.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

}
