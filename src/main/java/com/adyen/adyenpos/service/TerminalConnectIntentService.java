package com.adyen.adyenpos.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.adyen.adyenpos.generic.TerminalConnectionStatus;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.AddDeviceListener;
import com.adyen.library.AdyenBuildConfig;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.DeviceData;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.real.tasks.DeviceInfoTask;
import com.adyen.library.real.tasks.PspSyncTask;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;

import java.io.IOException;

/**
 * Connects the default terminal in the background and reschedules itself with AlarmManager. Each
 * failed attempt adds one to a retry counter, which is carried from run to run in the intent extra
 * RETRY_CONNECT_COUNTER.
 */
public class TerminalConnectIntentService extends IntentService {

    /**
     * Once the counter reaches this value nothing more is scheduled, so the loop stops until the
     * service is started again.
     */
    public static final int MAX_RETRY_CONNECT = 10;
    private static final String tag = "adyen-lib-" + TerminalConnectIntentService.class.getSimpleName();
    /**
     * Seconds to the next regular check. It is used when connected, cancelled, successful or
     * without a default device, and it always resets the counter to 0.
     */
    public static final int SCHEDULE_NEXT_CHECK = 10;
    //used for handling retry of failed connect. values are in seconds
    public static final int SCHEDULE_NEXT_CHECK_FOR_ERR = 1;
    public static final String ACTION = "action";
    public static final String RETRY_CONNECT_COUNTER = "retry_connect_counter";
    public static final String ACTION_CANCEL = "cancel";
    private boolean isCancelled;
    private int retryConnectCounter;

    public TerminalConnectIntentService() {
        super("AdyenService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // This runs on the main thread before the intent is queued. The cancel state is also
            // kept on the intent, so each queued start's task reads its own values. A missing
            // extra counts as 0.
            retryConnectCounter = intent.getIntExtra(RETRY_CONNECT_COUNTER, 0);
            AdyenLibraryInterface lib = LibraryReal.getLib();

            // A run is cancelled when the intent asks for it or when the library has eager
            // connection switched off. A cancelled run schedules nothing.
            isCancelled = ACTION_CANCEL.equalsIgnoreCase(intent.getStringExtra(ACTION))
                    || !lib.isEagerConnectionEnabled();
            intent.putExtra(ACTION_CANCEL, isCancelled);

        } catch (Exception ex) {
            // On failure the fields keep whatever they already hold, and the intent is still
            // queued.
            LogDiagnose.e(tag, "", ex, true);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        // Handing the work to an AsyncTask makes onHandleIntent return at once. The task takes its
        // own copy of this start's values when it is queued.
        Util.executeTask(new AsyncTask<Void, Void, Void>() {
            private int retryConnectCounter = intent.getIntExtra(RETRY_CONNECT_COUNTER, 0);
            private final boolean isCancelled = intent.getBooleanExtra(ACTION_CANCEL, TerminalConnectIntentService.this.isCancelled);

            @Override
            protected Void doInBackground(Void... params) {

                // At the limit only a warning is logged and no alarm is set, which ends eager
                // connection.
                if (retryConnectCounter < MAX_RETRY_CONNECT) {
                    broadcastRetryCounter(retryConnectCounter);
                    try {

                        final AdyenLibraryInterface lib = LibraryReal.getLib();
                        //In case of blutooth connect is in progress and pairing is started, latest received ACTION_CANCEL must also cancel the pairing
                        if (isCancelled) {

                            lib.cancelAddDevice();
                        }
                        // This reschedules at the normal interval with a reset counter. Under
                        // cancel, scheduleNextCheck does nothing.
                        if (lib.isConnected() || isCancelled) {
                            if (AdyenBuildConfig.DEBUG)
                                Log.d(tag, "Terminal Connect services is cancelled or is busy in a transaction or BT connection is already active");
                            // reschedule the check
                            if (!isCancelled) scheduleNextCheck(SCHEDULE_NEXT_CHECK);
                        } else {
                            try {
                                try {
                                    lib.connectDevice();

                                    // Device info is only requested while no transaction is
                                    // running.
                                    if (!lib.isTransactionRunning()) {
                                        DeviceInfoTask deviceInfoTask = new DeviceInfoTask(TerminalConnectIntentService.this, new AddDeviceListener() {
                                            @Override
                                            public void onProgress(ProcessStatus statusCode, String statusMessage) {

                                            }

                                            @Override
                                            public void onAddDeviceComplete(CompletedStatus statusCode, String statusMessage, DeviceData dummy) {
                                                // The PSP sync runs whatever completion status
                                                // adding the device reports.
                                                new PspSyncTask(TerminalConnectIntentService.this, null).execute();
                                            }
                                        }, lib, lib.getDefaultDeviceInfo(), false, false, true);
                                        deviceInfoTask.execute(new TransactionData[0]);
                                    }

                                    // reschedule the check
                                    scheduleNextCheck(SCHEDULE_NEXT_CHECK);

                                } catch (NoDefaultDeviceException ex) {
                                    //no default device: check again at the regular interval without counting a retry
                                    scheduleNextCheck(SCHEDULE_NEXT_CHECK);
                                } catch (IOException ioexc) {
                                    //For network issue eager connection would be retried upto max attempt for default device connection
                                    scheduleNextCheck(SCHEDULE_NEXT_CHECK_FOR_ERR, ++retryConnectCounter);
                                    LogDiagnose.e(tag, "", ioexc, true);
                                }
                            } catch (Exception e) {
                                //last catch of any other exception, let just also use retry reschedule
                                scheduleNextCheck(SCHEDULE_NEXT_CHECK_FOR_ERR, ++retryConnectCounter);
                                LogDiagnose.e(tag, "", e, true);
                            }
                        }
                    } catch (Exception e) {
                        //still retry for atleast the max connect attempt
                        if (!isCancelled) scheduleNextCheck(SCHEDULE_NEXT_CHECK_FOR_ERR, ++retryConnectCounter);
                        LogDiagnose.e(tag, "", e, true);
                    }
                } else {
                    LogDiagnose.w(tag, String.format("eager connection retry max attemps (%s) reached", MAX_RETRY_CONNECT), true);
                }
                return null;
            }

            private void broadcastRetryCounter(int retryConnectCounter) {
                if (!isCancelled) {
                    //log only for debug build
                    if (AdyenBuildConfig.DEBUG) {
                        Log.d(tag, String.format("retrying to connect attempt:%s", retryConnectCounter));
                    }
                    Intent intent = new Intent("terminalConnectionStatus");
                    intent.putExtra("terminalConnectionStatus", TerminalConnectionStatus.CONNECTING);
                    intent.putExtra("terminalConnectionEagerRetryCounter", retryConnectCounter);
                    LocalBroadcastManager.getInstance(TerminalConnectIntentService.this).sendBroadcast(intent);
                }
            }

        });
    }

    /**
     * Schedules the next run of this service in the given number of seconds, with a reset retry counter.
     */
    private void scheduleNextCheck(int seconds) {
        // A counter of 0 means the next run starts a fresh series of up to MAX_RETRY_CONNECT
        // attempts.
        scheduleNextCheck(seconds, 0);
    }
    /**
     * Schedules the next run of this service in the given number of seconds, passing on the retry counter.
     */
    private void scheduleNextCheck(int seconds, int retryConnectCounter) {
        // Scheduling nothing here is the only way the self-rescheduling loop ends.
        if(!isCancelled) {
            Intent terminalConnectServiceIntent = new Intent(this, getClass());
            terminalConnectServiceIntent.putExtra(RETRY_CONNECT_COUNTER, retryConnectCounter);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras. AlarmManager.set with the same PendingIntent replaces the earlier alarm, so
            // at most one check is pending.
            PendingIntent pendingService = PendingIntent.getService(this, 0, terminalConnectServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            long currentTimeMillis = System.currentTimeMillis();
            // For example, 10 seconds gives now + 10000 ms. The 1000L keeps the product in long.
            long nextUpdateTimeMillis = currentTimeMillis + seconds * 1000L;

            if (AdyenBuildConfig.DEBUG)
                Log.d(tag, String.format("terminal connect reschedulled in %s seconds", seconds));

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTimeMillis, pendingService);
        }
    }
}
