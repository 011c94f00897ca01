/*
 * Drives a full background sync with the payment server and, when needed, with the card device,
 * reporting each stage to an optional PspSyncListener. If the task is not cancelled and the
 * library is idle (no transaction, device registration or discovery running), it launches the
 * technical-reversal and pending-refund tasks and runs the merchant sync action. It then connects
 * to and syncs the default device if the library asks for that. Failures are collected in two
 * flags rather than stopping the run, and their combination becomes the CompletedStatus handed to
 * onPostExecute. The config-update check and log sync run whenever the library instance exists.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncAction;
import com.adyen.adyenpos.transactionapi.emv.processing.RunSyncDevice;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncActionResponse;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.PspSyncListener;
import com.adyen.library.R;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.posregister.SynchroniseResponse;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import java.io.IOException;

public class PspSyncTask extends AsyncTask<Void, PspSyncListener.CompletedStatus, PspSyncListener.CompletedStatus> {

    private static final String tag = "adyen-lib-" + PspSyncTask.class.getSimpleName();

    /**
     * May be null; every callback below is guarded, so the task also runs without a listener.
     */
    private PspSyncListener pspSyncListener;

    private Context context;

    public PspSyncTask(Context context, PspSyncListener pspSyncListener) {
        this.pspSyncListener = pspSyncListener;
        this.context = context;
    }

    @Override
    protected void onCancelled() {
        Log.i(tag, "PSP sync cancelled");
        if (pspSyncListener != null)
            pspSyncListener.onCancelled();
        super.onCancelled();
    }

    @Override
    protected PspSyncListener.CompletedStatus doInBackground(Void... params) {
        LogDiagnose.d(tag, "PSP sync task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);
        // The timeout flag marks identify and connection failures. The error flag marks failed
        // sync responses or a missing registration. Both can be set in the same run.
        boolean isCompletedWithTimeoutError = false;
        boolean isCompletedWithError = false;
        try {
            AdyenLibraryInterface lib = LibraryReal.getLib();
            DevicePreferences dp = new DevicePreferences(context);

            // isCancelled is checked only here, so cancelling after this point does not stop the
            // remaining steps.
            if (!isCancelled() && lib != null && !lib.isTransactionRunning() && !lib.isDeviceRegistrationRunning() && !lib.isDiscovering()) {
                // no technical reversal for Verifone devices
                if (!"Verifone".equals(dp.getBrand())) {
                    // Verifone devices get no technical reversal task. Both tasks are handed to
                    // Util.executeTask, and no result from them is read here.
                    Util.executeTask(new TechnicalReversalTask(context));
                }
                // refund payments
                Util.executeTask(new RefundPedingPaymentTask(context));
                // sync action
                if (pspSyncListener!=null) pspSyncListener.onProgress(PspSyncListener.ProcessStatus.SYNCACTION, context.getString(R.string.transaction_state_device_syncing_sync_adyen));
                // The merchant account comes from stored Preferences. A null response or any error
                // message counts as a failure, but the device sync below still follows.
                SyncActionResponse syncActionResponse = RunSyncAction.run(new Preferences(context).getMerchantAccount(), context);

                if (syncActionResponse == null || !Text.isEmptyOrNull(syncActionResponse.getErrorMessage())) { // something went wrong
                    if (pspSyncListener!=null) pspSyncListener.onProgress(PspSyncListener.ProcessStatus.ERROR_SYNCACTION, context.getString(R.string.transaction_state_device_syncing_error_sync_adyen));
                    isCompletedWithError = true;
                }

                // sync device if required
                if (lib.needsToSyncDevice()) {

                    // connect to device
                    try {
                        if (pspSyncListener!=null) pspSyncListener.onProgress(PspSyncListener.ProcessStatus.IDENTIFY, context.getString(R.string.transaction_state_device_syncing_identify));
                        // A failed connect sets only the timeout flag, and the code still goes on
                        // to the device sync attempt below.
                        lib.connectDevice();
                    } catch (IOException e) {
                        LogDiagnose.e(tag, "", e, false);
                        if (pspSyncListener!=null) pspSyncListener.onProgress(PspSyncListener.ProcessStatus.ERROR_IDENTIFY, Util.extractExceptionMessage(e.getMessage()));
                        isCompletedWithTimeoutError = true;
                    } catch (NoDefaultDeviceException e) {
                        Log.i(tag, "No Default Device Found");
                        if (pspSyncListener!=null) pspSyncListener.onProgress(PspSyncListener.ProcessStatus.ERROR_IDENTIFY, Util.extractExceptionMessage(e.getMessage()));
                        isCompletedWithTimeoutError = true;
                    }

                    // sync device
                    if (pspSyncListener!=null) pspSyncListener.onProgress(PspSyncListener.ProcessStatus.SYNCDEVICE, context.getString(R.string.transaction_state_device_syncing_sync_device));
                    try {
                        // A missing response, or any status other than Successful, sets the error
                        // flag. A missing default device here is reported as an identify error and
                        // sets the timeout flag.
                        SyncDeviceResponse syncDeviceResponse = RunSyncDevice.run(lib.getDefaultDeviceInfo(), context);

                        if (syncDeviceResponse == null || !(SynchroniseResponse.SynchroniseStatus.Successful.equals(syncDeviceResponse.getStatus()))) {
                            if (pspSyncListener!=null) pspSyncListener.onProgress(PspSyncListener.ProcessStatus.ERROR_SYNCDEVICE, context.getString(R.string.transaction_state_device_syncing_error_sync_device));
                            isCompletedWithError = true;
                        }
                    } catch (NoDefaultDeviceException e) {
                        LogDiagnose.e(tag, "", e, false);
                        if (pspSyncListener!=null) pspSyncListener.onProgress(PspSyncListener.ProcessStatus.ERROR_IDENTIFY, Util.extractExceptionMessage(e.getMessage()));
                        isCompletedWithTimeoutError = true;
                    }
                } else {
                    Log.i(tag, "PSP sync device skipped !");
                }
            }

            if (lib != null) {
                // Runs even when the guarded block above was skipped, for example while a
                // transaction is running, as long as the library instance exists.
                lib.checkConfigUpdateAvailable();
                // sync logs
                lib.syncLogs();
            }
        } catch (NotYetRegisteredException e) {
            // A NotYetRegisteredException from any call in the block ends the sync early and
            // counts as an error.
            LogDiagnose.e(tag, "", e, false);
            isCompletedWithError = true;
        }

        // Example: a failed identify plus a failed sync action sets both flags and gives
        // COMPLETED_TIMEOUT_ERROR. Only the error flag gives COMPLETED_ERROR, only the timeout
        // flag gives COMPLETED_TIMEOUT, and neither gives COMPLETED.
        return isCompletedWithTimeoutError && isCompletedWithError ? PspSyncListener.CompletedStatus.COMPLETED_TIMEOUT_ERROR : 
            isCompletedWithError ? PspSyncListener.CompletedStatus.COMPLETED_ERROR : 
            isCompletedWithTimeoutError ? PspSyncListener.CompletedStatus.COMPLETED_TIMEOUT : 
            PspSyncListener.CompletedStatus.COMPLETED;
    }


    @Override
    protected void onPostExecute(PspSyncListener.CompletedStatus completedStatus) {
        LogDiagnose.d(tag, "PSP sync task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        LogDiagnose.d(tag, String.format("pspSyncListener.onPspSyncComplete: %s", completedStatus), false);
        // Only plain COMPLETED gets the success message. Every other status, including a pure sync
        // error, gets the identify-error message.
        if (PspSyncListener.CompletedStatus.COMPLETED == completedStatus) {
            if (pspSyncListener != null) pspSyncListener.onPspSyncComplete(completedStatus, context.getString(R.string.transaction_state_device_syncing_completed));
        } else {
            if (pspSyncListener != null) pspSyncListener.onPspSyncComplete(completedStatus, context.getString(R.string.transaction_state_device_syncing_completed_error_identify));
        }
        super.onPostExecute(completedStatus);
    }
}
