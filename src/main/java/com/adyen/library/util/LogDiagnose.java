/*
 * A logging front end that writes each message to logcat at the matching level and also hands it
 * to Util.logDiagnoses, together with an event type, a terminal-log flag and the calling stack
 * frame. Variants without an event type send VARIOUS. The variant taking a Throwable sends
 * EXCEPTION and appends the stack trace text to the message. Debug messages reach logcat only in
 * debug builds but are forwarded to logDiagnoses in every build.
 */
package com.adyen.library.util;

import android.util.Log;

import com.adyen.library.AdyenBuildConfig;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * All Log events meant for diagnosing have to be routed through this class.
 * - The methods mirror their android Log counterparts, with extra diagnose parameters
 * - Writes the events to the logcat through the android Log methods
 */

public class LogDiagnose {

	private static final String tag = "adyen-lib-" + LogDiagnose.class.getSimpleName();

	public static void d(String tag, final String msg ,DiagnoseSyncRequest.EventType eventType, boolean isTerminalLog) {
		if (AdyenBuildConfig.DEBUG)
		{
			Log.d(tag, msg);
		}
		Util.logDiagnoses(msg, tag, eventType, isTerminalLog, getStackTraceElement());
	}

	public static void d(String tag, final String msg ,boolean isTerminalLog) {
		if (AdyenBuildConfig.DEBUG)
		{
			Log.d(tag, msg);
		}

		Util.logDiagnoses(msg, tag, DiagnoseSyncRequest.EventType.VARIOUS, isTerminalLog, getStackTraceElement());
	}

	public static void e(String tag, String msg, DiagnoseSyncRequest.EventType eventType, boolean isTerminalLog) {
		Log.e(tag, msg);
		Util.logDiagnoses(msg, tag, eventType, isTerminalLog, getStackTraceElement());
	}

	public static void e(String tag, String msg, Throwable tr, boolean isTerminalLog) {
		Log.e(tag, msg,tr);

		// The stack trace text is appended directly after msg with no separator, so an empty msg
		// forwards just the trace. A null Throwable forwards msg unchanged, still tagged as
		// EXCEPTION.
		StringBuffer buffer = new StringBuffer(msg);
		if (tr != null)
		{
			StringWriter errors = new StringWriter();
			tr.printStackTrace(new PrintWriter(errors));
			buffer.append(errors.toString());
		}

		Util.logDiagnoses(buffer.toString(), tag, DiagnoseSyncRequest.EventType.EXCEPTION, isTerminalLog, getStackTraceElement());
	}

	public static void w(String tag, String msg, DiagnoseSyncRequest.EventType eventType, boolean isTerminalLog) {
		Log.w(tag, msg);
		Util.logDiagnoses(msg, tag, eventType, isTerminalLog, getStackTraceElement());
	}

	public static void w(String tag, String msg, boolean isTerminalLog) {
		Log.w(tag, msg);
		Util.logDiagnoses(msg, tag, DiagnoseSyncRequest.EventType.VARIOUS, isTerminalLog, getStackTraceElement());
	}

	public static void v(String tag, final String msg ,DiagnoseSyncRequest.EventType eventType, boolean isTerminalLog) {
		Log.v(tag, msg);
		Util.logDiagnoses(msg, tag, eventType, isTerminalLog, getStackTraceElement());
	}

	public static void v(String tag, final String msg ,boolean isTerminalLog) {
		Log.v(tag, msg);
		Util.logDiagnoses(msg, tag, DiagnoseSyncRequest.EventType.VARIOUS, isTerminalLog, getStackTraceElement());
	}

	public static void i(String tag, final String msg ,DiagnoseSyncRequest.EventType eventType, boolean isTerminalLog) {
		Log.i(tag, msg);
		Util.logDiagnoses(msg, tag, eventType, isTerminalLog, getStackTraceElement());
	}

	public static void i(String tag, final String msg ,boolean isTerminalLog) {
		Log.i(tag, msg);
		Util.logDiagnoses(msg, tag, DiagnoseSyncRequest.EventType.VARIOUS, isTerminalLog, getStackTraceElement());
	}

	/**
	 * The frame is picked by a fixed index, so its meaning depends on call depth. The stack walk's
	 * own frames, this method and the LogDiagnose wrapper come first, and calling this method from
	 * anywhere else shifts which frame is returned.
	 */
	public static StackTraceElement getStackTraceElement()
	{
		try {
			StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();
			// A stack of four or fewer frames yields null, as does a failing stack walk.
			if (stackTraceElement != null && stackTraceElement.length > 4)
			{
				return stackTraceElement[4];
			}

		}catch (Exception e){
			// This error goes only to logcat and not through logDiagnoses, so a failure here
			// cannot re-enter the diagnose path.
			Log.e(tag,"",e);
		}
		return null;
	}

}
