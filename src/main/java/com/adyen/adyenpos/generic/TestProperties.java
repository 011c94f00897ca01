/*
 * Holds static mode flags. setTestProperties only logs whether testing mode is on, and
 * isSimulatorMode needs both testingMode and simulatorMode, so with these initial values it
 * returns false.
 */
package com.adyen.adyenpos.generic;

import android.util.Log;

public class TestProperties {

	private static final String tag = "adyen-lib-" + TestProperties.class.getSimpleName();

	private static boolean testingMode = true;
	public static boolean certificationMode = true;
	private static boolean simulatorMode = false;
	private static boolean bluetoothDemo = false;
	
	public static void setTestProperties() {
		
		if(!testingMode) {
			Log.i(tag, "production mode");
		}else {
			Log.i(tag, "testing mode");
		}
	}

	public static boolean isSimulatorMode() {
		return testingMode && simulatorMode;
	}
}
