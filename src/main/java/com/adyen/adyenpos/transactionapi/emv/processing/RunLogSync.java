/*
 * Sends one log event to the payment service provider as a logSync SOAP call and returns the
 * parsed reply. run builds the request through createLogSyncRequest, passes its XML to
 * RunSoapRequest.exchangeWithPspSync, and parses the string that comes back. Any exception is
 * logged and swallowed, so a failed exchange and a reply that parses to null both reach the caller
 * as null.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Log;

import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.LogSyncRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.LogSyncResponse;
import com.adyen.library.LogEvent;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.PaymentDevicePlatform;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RunLogSync {
    private static final String tag = "adyen-lib-" + RunLogSync.class.getSimpleName();


    public static LogSyncResponse run(LogEvent logEvent, String pspReference, Context context){
        Log.i(tag, "run LogSync started");
        // Replaced only by the parse result, so null is the one signal for every failure path.
        LogSyncResponse logSyncResponse = null;
        try {
            String response = (String) RunSoapRequest.exchangeWithPspSync("logSync",
                    createLogSyncRequest(logEvent, pspReference).getXmlMessage(),
                    context);
            logSyncResponse = LogSyncResponse.parseXml(response);
            if (logSyncResponse == null) {
                Log.i(tag, "response: NULL");
            }
        } catch (Exception e) {
            // Catches everything, including a failed cast of the exchange result to String, and
            // returns whatever was reached before the throw.
            LogDiagnose.e(tag, "ERROR: ", e, false);
        }
        Log.i(tag, "run LogSync completed");
        return logSyncResponse;
    }

    private static LogSyncRequest createLogSyncRequest(LogEvent logEvent, String pspReference) {
        LogSyncRequest logSyncRequest = new LogSyncRequest();
        logSyncRequest.setPspReference(pspReference);
        logSyncRequest.setTenderReference(logEvent.getTenderReference());
        logSyncRequest.setUniqueTerminalId(logEvent.getUniqueTerminalId());
        logSyncRequest.setLogData(logEvent.getData());
        // The event timestamp is read as epoch milliseconds and formatted in the device's default
        // time zone, so 0 on a UTC device becomes "1970-01-01 00:00:00.000".
        logSyncRequest.setTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
                .format(new Date(logEvent.getTimeStamp())));
        logSyncRequest.setPaymentDevicePlatform(PaymentDevicePlatform.Android);
        return logSyncRequest;
    }
}
