/*
 * Stores log events in the background through LogDAO, one per execute argument, and throttles
 * DIAGNOSE events.
 */
package com.adyen.library.real.tasks;

import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.LogDAO;
import com.adyen.library.LogEvent;

import java.util.List;

public class StoreLogTask extends AsyncTask<LogEvent, Void, Void> {

    private static final String tag = "adyen-lib-" + StoreLogTask.class.getSimpleName();

    @Override
    protected Void doInBackground(LogEvent... logs) {
        if (logs != null) {
            for (int i = 0; i < logs.length; i++) {
                LogEvent log = logs[i];

                if (log.getLogType() == LogEvent.LogType.DIAGNOSE) {
                    long currentTime = System.currentTimeMillis();
                    // A DIAGNOSE event is stored only when retrieveLogEventsByTimeAgo finds
                    // nothing for it since 1000*60*5 = 300,000 ms (five minutes) ago. Every other
                    // log type is stored unconditionally.
                    long timeAgo = currentTime - (1000 * 60 * 5);
                    List<LogEvent> logEvents = LogDAO.getInstance().retrieveLogEventsByTimeAgo(log, timeAgo);
                    if (logEvents == null || logEvents.size() <= 0) {
                        LogDAO.getInstance().storeTransactionLog(log);
                    }
                } else {
                    LogDAO.getInstance().storeTransactionLog(log);
                }
            }
        }
        return null;
    }
}
