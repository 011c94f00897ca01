/*
 * Prunes and uploads the locally stored DIAGNOSE log events on a background thread. Events older
 * than seven days are deleted first, whether or not a network is present. Upload is attempted only
 * when the device is online and the PSP sync URL is reachable. Up to 200 events are then sent one
 * at a time through RunDiagnoseSync, and each event the PSP accepts is deleted by its timestamp.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.transactionapi.emv.processing.RunDiagnoseSync;
import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.LogEvent;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.services.posregistersync.DiagnoseSyncResponse;
import com.adyen.transport.UrlPostClient;

import java.util.List;

/**
 * Synchronises the diagnostic logs with the Adyen PSP.
 */
public class DiagnoseSyncTask extends AsyncTask<Void, Void, Void> {

    private static final String tag = "adyen-lib-" + DiagnoseSyncTask.class.getSimpleName();

	private Context context;

    /**
     * Constructor
     * @param context Android context
     */
    public DiagnoseSyncTask(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
		Log.i(tag, "doInBackground started");
        
        // always delete log events which are older than 7 days
        long expireTimeMs = 1000L * 60 * 60 * 24 * 7; // 7 days in ms
        // With the current time T the cutoff is T − 604,800,000 ms, the result of 1000 × 60 × 60 ×
        // 24 × 7.
        long expireTimeStamp = System.currentTimeMillis() - expireTimeMs;
        LogDAO.getInstance().deleteOldLogEvents(expireTimeStamp, LogEvent.LogType.DIAGNOSE.name());

		if (!UrlPostClient.isOnLine(context)) {

			Log.i(tag, "not connectivity, skip Diagnose sync");
        } else if (!UrlPostClient.isReachable(Constants.getPspSyncUrl(), false)) {

            Log.i(tag, "Server not reachable, skip Diagnose sync");
		} else {

            // get at most 200 log events for upload
			List<LogEvent> logEvents = LogDAO.getInstance().retrieveLogEventsByLogType(LogEvent.LogType.DIAGNOSE.name(), 200);
			// A null or empty batch ends the run without any upload.
			if (logEvents != null && logEvents.size() > 0) {
				if (AdyenBuildConfig.DEBUG) Log.d(tag, String.format("log events to sync: %s", logEvents.size()));

				// go through the log entries
				for (LogEvent syncLogEvent : logEvents) {
					try {

						// Checked before each event, so a transaction started mid-sync stops the
						// upload; the events not yet sent stay stored for a later run.
						if (LibraryReal.getLib().isTransactionRunning()) {
							if (AdyenBuildConfig.DEBUG) Log.d(tag, "Transaction is running");
							break;
						}

                        // continue to next event if the event type should not be send to the PSP
                        if (syncLogEvent.getEventType() == DiagnoseSyncRequest.EventType.VARIOUS
                                || syncLogEvent.getEventType() == DiagnoseSyncRequest.EventType.LIB_STARTED
                                || syncLogEvent.getEventType() == DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED
                                || syncLogEvent.getEventType() == DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED) {
                            // Skipped event types are neither sent nor deleted here, so they stay
                            // stored until the seven-day pruning removes them.
                            continue;
                        }

						// send the event
						DiagnoseSyncResponse response = RunDiagnoseSync.run(syncLogEvent, context);

						// A null response or any status other than ACCEPTED keeps the event, so it
						// is sent again on a later run.
						if (null != response && response.getStatus() == DiagnoseSyncResponse.LogSyncStatus.ACCEPTED) {

							// response accepted, remove events by timestamp
							int removedEvents = LogDAO.getInstance().deleteLogEventsByTimestamp(syncLogEvent.getTimeStamp(), LogEvent.LogType.DIAGNOSE.name());
							if (AdyenBuildConfig.DEBUG) Log.d(tag, String.format("removed log events: %s", removedEvents));
						}

						try {
							// The one-second pause follows each sent event only, because skipped
							// event types jump past it with continue.
							Thread.sleep(1000); // 1 sec
						} catch (InterruptedException e) {
							Log.e(tag, "", e);
						}

					} catch (NotYetRegisteredException e) {
						Log.e(tag, "", e);
					}
				}
			}
		}

        return null;
    }
}
