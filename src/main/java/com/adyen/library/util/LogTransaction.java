package com.adyen.library.util;

import android.util.Log;

import com.adyen.library.AdyenBuildConfig;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * All Log events related to a transaction have to be routed through this class.
 * - The methods mirror their android Log counterparts, with an extra tender reference
 * - Writes the events to the logcat through the android Log methods
 */

public class LogTransaction {

	/**
	 * Logcat output is debug-only, but the event always reaches Util.logTransaction with its
	 * tender reference.
	 */
	public static void d(String tag, String msg ,String tenderReference) {
		if (AdyenBuildConfig.DEBUG)
		{
			Log.d(tag, msg);
		}
		Util.logTransaction(tag, msg, tenderReference);
	}

	public static void e(String tag ,String msg ,String tenderReference) {
		Log.e(tag, msg);
		Util.logTransaction(tag, msg, tenderReference);
	}

	public static void e(String tag, String msg, Throwable tr ,String tenderReference) {
		Log.e(tag, msg, tr);

		// The trace is appended directly after msg with no separator. A null tr logs msg alone.
		StringBuffer buffer = new StringBuffer(msg);
		if (tr != null)
		{			StringWriter errors = new StringWriter();
			tr.printStackTrace(new PrintWriter(errors));
			buffer.append(errors.toString());
		}

		Util.logTransaction(tag, buffer.toString(), tenderReference);
	}

	public static void w(String tag, String msg ,String tenderReference) {
		Log.w(tag, msg);
		Util.logTransaction(tag, msg, tenderReference);
	}

	public static void v(String tag, String msg ,String tenderReference) {
		Log.v(tag, msg);
		Util.logTransaction(tag, msg, tenderReference);
	}

	public static void i(String tag, String msg ,String tenderReference) {
		Log.i(tag, msg);
		Util.logTransaction(tag, msg, tenderReference);
	}

}
