/*
 * Runs in the background to prune stored transaction logs and to upload the logs of payments that
 * ended in ERROR. It first deletes TRANSACTION log events older than seven days, then deletes the
 * events of non-error transactions. Only when the device is online and the sync URL answers does
 * it fold each error payment's events into one text LogEvent and send it through RunLogSync. It
 * deletes the originals once the server accepts them. onPostExecute only records that the task
 * finished.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.transactionapi.emv.processing.RunLogSync;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.LogSyncResponse;
import com.adyen.library.LogEvent;
import com.adyen.library.Payment;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LogSyncTask extends AsyncTask<Void, Void, Void> {

    private static final String tag = "adyen-lib-" + LogSyncTask.class.getSimpleName();

    /**
     * Used for the online check and handed to RunLogSync for each upload.
     */
    private Context context;

    public LogSyncTask(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        LogDiagnose.d(tag, "Transaction Log sync task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);

        // delete old logs
        long timeAgo = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7);
        // The cutoff is now minus 1000*60*60*24*7 = 604,800,000 ms, which is seven days. The
        // product still fits in an int and is widened to long when it is subtracted from the
        // current time.
        int count = LogDAO.getInstance().deleteOldLogEvents(timeAgo, LogEvent.LogType.TRANSACTION.name());
        Log.i(tag, String.format("deleted old log events:%s", count));

        // Unlike the purge above, this call passes no age or log type. The events that survive
        // both purges are the only ones that can be uploaded below.
        count = LogDAO.getInstance().deleteLogEventsNonErrorTransactions();
        Log.i(tag, String.format("deleted log events non error transactions:%s", count));

        //check the connectivity;
        if (!UrlPostClient.isOnLine(context)) {
            // The connectivity checks gate only the upload. Both purges above have already run,
            // whether or not the device is online.
            Log.i(tag, "not connectivity, skip Log sync");
        } else if (!UrlPostClient.isReachable(Constants.getPspSyncUrl(), false)) {
            Log.i(tag, "Server not reachable, skip Log sync");
        } else {
            // Only payments stored in TenderStates.ERROR are considered. A null result from the
            // DAO skips the whole upload loop, and an empty list simply does nothing.
            String[] statuses = new String[]{TenderStates.ERROR.name()};
            List<Payment> payments = InitiatedTransactionDAO.getInstance().retrievePaymentsByStates(statuses);
            if (payments != null) {

                // One formatter is built once and reused for every event. It renders each
                // timestamp as month-day and time to the millisecond, in the device's default
                // locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault());
                for (Payment payment : payments) {
                    try {
                        // The running-transaction check is made for each payment, so a transaction
                        // that starts mid-loop stops uploads for the rest of this run. Payments
                        // without a tender reference are skipped, because their events are looked
                        // up by that reference.
                        if (!Text.isEmptyOrNull(payment.getTenderReference()) && !LibraryReal.getLib().isTransactionRunning()) {
                            List<LogEvent> logEvents = LogDAO.getInstance().retrieveLogEventsByTenderReference(payment.getTenderReference(), LogEvent.LogType.TRANSACTION.name());
                            if (logEvents != null && logEvents.size() > 0) {
                                Log.d(tag, String.format("log events to sync: %s", logEvents.size()));

                                // The blob starts with a header line holding the fixed lib version
                                // string and the device model, OS release and build display. After
                                // it comes one line per event: timestamp, tag and data, separated
                                // by two spaces.
                                StringBuffer data = new StringBuffer(String.format("Android lib version:%s, device [model:%s, version:%s, build:%s]", "1.19.4", Build.MODEL, Build.VERSION.RELEASE, Build.DISPLAY)).append("\n");
                                for (LogEvent logEvent : logEvents) {
                                    data.append(dateFormat.format(new Date(logEvent.getTimeStamp()))).append("  ").append(logEvent.getTag()).append("  ").append(logEvent.getData()).append("\n");
                                }
                                if (data.length() > 0) {
                                    // All events are merged into one new TRANSACTION LogEvent,
                                    // stamped with the current time and with the payment's tender
                                    // reference and terminal id. The pspReference travels
                                    // separately as an argument to RunLogSync.
                                    LogEvent allLogEvent = new LogEvent().setTenderReference(payment.getTenderReference()).setData(data.toString()).setTimeStamp(System.currentTimeMillis()).setLogType(LogEvent.LogType.TRANSACTION).setUniqueTerminalId(payment.getTerminalId());
                                    // upload
                                    LogSyncResponse response = RunLogSync.run(allLogEvent, payment.getPspReference(), this.context);
                                    // Success needs a non-null response whose status equals
                                    // ACCEPTED in the services LogSyncResponse enum. That enum is
                                    // named in full because the imported LogSyncResponse is a
                                    // different class. Any other outcome keeps the events for the
                                    // next run.
                                    boolean logsSynced = (response != null && response.getStatus() == com.adyen.services.posregistersync.LogSyncResponse.LogSyncStatus.ACCEPTED);
                                    if (logsSynced) {
                                        // clear
                                        count = LogDAO.getInstance().deleteLogEventsByTenderReference(payment.getTenderReference(), LogEvent.LogType.TRANSACTION.name());
                                        Log.d(tag, String.format("removed syncronized log events: %s", count));

                                    }
                                    try {
                                        // Pauses one second after every upload attempt, accepted
                                        // or not, before moving to the next payment. An interrupt
                                        // is only logged and the loop carries on.
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        Log.e(tag, "", e);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one payment is logged, and the loop moves on to the next
                        // payment.
                        LogDiagnose.e(tag, "", e, false);
                    }

                }
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        LogDiagnose.d(tag, "Transaction Log sync task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        super.onPostExecute(aVoid);
    }
}
