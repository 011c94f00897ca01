/*
 * Reports one LogEvent to the payment service through the diagnoseSync SOAP action and returns the
 * parsed DiagnoseSyncResponse. The request copies the event's terminal, data, component, type and
 * three keys. It adds the formatted timestamp, the Android platform, the device's ANDROID_ID and
 * the stored app ID. The request is built inside the try, so a failure while building it is logged
 * and gives a null result, just like a failed exchange.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.DiagnoseSyncRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.DiagnoseSyncResponse;
import com.adyen.library.LogEvent;
import com.adyen.services.posregistersync.PaymentDevicePlatform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RunDiagnoseSync {
	private static final String tag = "adyen-lib-" + RunDiagnoseSync.class.getSimpleName();

	public static DiagnoseSyncResponse run(final LogEvent logEvent, final Context context) {
		Log.i(tag, "run DiagnoseSync started");
		DiagnoseSyncResponse diagnoseSyncResponse = null;
		try {
			final String soapResponse = (String) RunSoapRequest.exchangeWithPspSync("diagnoseSync", createDiagnoseSyncRequest(logEvent, context).getXmlMessage(), context);
			diagnoseSyncResponse = DiagnoseSyncResponse.parseXml(soapResponse);
			if (diagnoseSyncResponse == null) {
				Log.i(tag, "response: NULL");
			}
		} catch (final Exception e) {
			Log.e(tag, "ERROR: ", e);
		}
		Log.i(tag, "run DiagnoseSync completed");

		return diagnoseSyncResponse;
	}

	private static DiagnoseSyncRequest createDiagnoseSyncRequest(final LogEvent logEvent, final Context context) {
		final DiagnoseSyncRequest diagnoseSyncRequest = new DiagnoseSyncRequest();

		diagnoseSyncRequest.setUniqueTerminalId(logEvent.getUniqueTerminalId());
		diagnoseSyncRequest.setData(logEvent.getData());
		// The epoch-millisecond timestamp is unboxed, so a null timestamp throws and is caught in
		// run; it is written with millisecond precision in the device's default time zone and
		// locale.
		diagnoseSyncRequest.setTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date(logEvent.getTimeStamp().longValue())));
		diagnoseSyncRequest.setPaymentDevicePlatform(PaymentDevicePlatform.Android);
		// The device's Android secure ID is sent as the register's configured name.
		diagnoseSyncRequest.setPosRegisterConfiguredName(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		diagnoseSyncRequest.setAppId(new Preferences(context).getAppId());
		diagnoseSyncRequest.setComponent(logEvent.getComponent());
		diagnoseSyncRequest.setComponentDetail(logEvent.getComponentDetail());
		diagnoseSyncRequest.setEventType(logEvent.getEventType());
		diagnoseSyncRequest.setKey1(logEvent.getKey1());
		diagnoseSyncRequest.setKey2(logEvent.getKey2());
		diagnoseSyncRequest.setKey3(logEvent.getKey3());

		return diagnoseSyncRequest;
	}
}
