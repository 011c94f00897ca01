/*
 * Runs one payment on a background thread in three phases: get a device connection (wait for it in
 * eager mode, otherwise open it here), identify the payment terminal and poll until it reports
 * ready for a tender, then hand the transaction to a JSON or non-JSON processor chosen by a device
 * preference. Phases report ProcessStatus values that onProgressUpdate turns into localized
 * messages for the listener, and the lib cancel flag is checked between phases. Each early exit
 * returns a CANCELLED or ERROR StateMessageResult. onPostExecute then merges the additional data,
 * adds references and terminal identity, logs by tender state, and calls onTransactionComplete
 * exactly once.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunIdentifyPaymentDevice;
import com.adyen.adyenpos.transactionapi.emv.processing.RunProcessTransaction;
import com.adyen.adyenpos.transactionapi.emv.processing.RunProcessTransactionWJson;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.IdentifyPaymentDeviceResponse;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.R;
import com.adyen.library.TransactionFailure;
import com.adyen.library.TransactionListener;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.real.CallbackListenerHolder;
import com.adyen.library.util.GenericMessageResolver;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.LogTransaction;
import com.adyen.library.util.Util;
import com.adyen.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * AsyncTask handling calls needed to identify the terminal device and process a transaction.
 */
public class TransactionTask extends AsyncTask<TransactionData, TransactionListener.ProcessStatus, StateMessageResult> {

    /**
     * Shared by every log call in this task so its entries can be filtered together.
     */
    private static final String tag = "adyen-lib-" + TransactionTask.class.getSimpleName();

    /**
     * Keys of the result map that onPostExecute builds and passes to onTransactionComplete.
     */
    private static final String ADDITIONAL_DATA_AMOUNT = "amount";
    private static final String ADDITIONAL_DATA_PSP_REFERENCE = "pspReference";
    private static final String ADDITIONAL_DATA_MERCHANT_REFERENCE = "merchantReference";
    private static final String ADDITIONAL_DATA_SHOPPER_REFERENCE = "shopperReference";
    private static final String ADDITIONAL_DATA_SHOPPER_EMAIL = "shopperEmail";
    private static final String ADDITIONAL_DATA_TERMINAL_ID = "terminalId";
    private static final String ADDITIONAL_DATA_TERMINAL_API_VERSION = "terminalApiVersion";
    private static final String ADDITIONAL_DATA_TERMINAL_OS_VERSION = "terminalOsVersion";
    private static final String ADDITIONAL_DATA_AUTH_CODE = "authCode";
    private static final String ADDITIONAL_DATA_CVM_RESULTS = "CVMResults";
    private static final String ADDITIONAL_DATA_CARD_HOLDER_VERIFICATION_METHOD_RESULTS = "cardHolderVerificationMethodResults";
    private static final String ADDITIONAL_DATA_POS_RESULT_CODE = "posResultCode";
    private static final String ADDITIONAL_DATA_TENDER_REFERENCE = "tenderReference";
    private static final String ADDITIONAL_DATA_CARDHOLDER_NAME = "cardholderName";
    /**
     * The appinfo keys below are written by fillAppInfo into the request's additional data before
     * connecting, so they are present even when the task returns early.
     */
    private static final String ADDITIONAL_DATA_APP_INFO_MODEL = "appinfo.model";
    private static final String ADDITIONAL_DATA_APP_INFO_OS = "appinfo.os";
    private static final String ADDITIONAL_DATA_APP_INFO_APPNAME = "appinfo.appname";
    private static final String ADDITIONAL_DATA_APP_INFO_APPID = "appinfo.appid";
    private static final String ADDITIONAL_DATA_APP_INFO_POS_REGISTER_CONFIGURED_NAME = "appinfo.posregisterconfiguredname";
    private static final String ADDITIONAL_DATA_APP_INFO_LIB = "appinfo.lib";
    private static final String ADDITIONAL_DATA_APP_INFO_LIBIMPLEMENTATION = "appinfo.libimplementation";
    private static final String ADDITIONAL_DATA_APP_INFO_CASHREGISTER_AGENT = "appinfo.cashregisteragent";

    /**
     * Code prefixed to error messages when communication with the payment device fails.
     */
    private static final String ERROR_COMMUNICATING_WITH_PAYMENT_DEVICE_CODE = "300";

    /**
     * Maximum number of identification retries while the payment device is not ready for a tender,
     * and the delay between them, in milliseconds.
     */
    private static final int MAX_RETRY_NUMBER = 5;
    /**
     * 3 * 1000 = 3000 ms. A terminal that never becomes ready gets the first identify call plus 5
     * retries, with 6 sleeps (about 18 s) before the not-ready error, since a sleep also precedes
     * the final check.
     */
    private static final int RETRY_PERIOD_IN_MILLISECONDS = 3 * 1000;

    private Context context;
    /**
     * Set from the first execute argument at the start of doInBackground; onProgressUpdate and
     * onPostExecute read it, so both depend on that assignment having run.
     */
    private TransactionData transactionData;
    private TransactionListener transactionListener;
    /**
     * Stays null when the task ends before identification (cancel, connection or no-device
     * errors); onPostExecute then adds no terminal fields.
     */
    private IdentifyPaymentDeviceResponse idDeviceResponse;
    /**
     * Supplies connection state, the cancel flag, the default device and the app name and version
     * used in appinfo.
     */
    private AdyenLibraryInterface lib;
    private CallbackListenerHolder listenerHolder;

    /**
     * Creates a new {@link TransactionTask} with the provided parameters.
     *
     * @param context          the application context
     * @param transactionListener  the library listener
     * @param listenerHolder   component used to (un)register listeners
     * @param lib              the {@link AdyenLibraryInterface} component used to interact
     */
    public TransactionTask(Context context, TransactionListener transactionListener,
                           CallbackListenerHolder listenerHolder, AdyenLibraryInterface lib) {
        this.context = context;
        this.transactionListener = transactionListener;
        this.listenerHolder = listenerHolder;
        this.lib = lib;
    }

    /**
     * Returns the tender result that onPostExecute reports. Every exit before processing builds
     * its own CANCELLED or ERROR result; after processing, the processor's result is returned as
     * is.
     */
    @Override
    protected StateMessageResult doInBackground(TransactionData... transactionData) {

        LogDiagnose.d(tag, "Transaction task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, true);

        // execute must be given at least one TransactionData; only the first is used and any
        // others are ignored.
        this.transactionData = transactionData[0];

        LogTransaction.i(tag, "transaction started", this.transactionData.getTenderReference());
        LogDiagnose.i(tag, "transaction started", DiagnoseSyncRequest.EventType.TRANSACTION_STARTED, true);

        LogTransaction.i(tag, String.format("transaction data initial: %s", this.transactionData.toString()),
                this.transactionData.getTenderReference());

        TransactionListener.ProcessStatus status = TransactionListener.ProcessStatus.CONNECTING;
        // publishProgress delivers CONNECTING to onProgressUpdate on the main thread before any
        // connection attempt, so the listener hears about it even if connecting fails.
        publishProgress(status);

        Map<String, String> allAdditionalData = this.transactionData.getAdditionalData();
        // Runs before the connection step, so the appinfo entries are written even when the task
        // later returns CANCELLED or ERROR.
        fillAppInfo(allAdditionalData);

        StateMessageResult finalStatus;

        // connect when needed
        try {
            // In eager mode this task never connects itself; it polls isConnected once a second,
            // and its only way out other than a connection is a cancel request, which gives
            // CANCELLED with the merchant-cancel message.
            if (lib.isEagerConnectionEnabled()) {
                while (!lib.isConnected()) {
                    if (lib.isCancelTransactionRequested()) {
                        String message = context.getString(R.string.transaction_state_cancelled_merchant);
                        finalStatus = new StateMessageResult(TenderStates.CANCELLED, message);
                        return finalStatus;
                    }

                    try {
                        // An interrupt is only logged; the loop keeps waiting rather than ending.
                        Thread.sleep(1000);
                    } catch (InterruptedException x) {
                        LogTransaction.e(tag, "", x, this.transactionData.getTenderReference());
                    }
                }
            } else {
                // Non-eager mode connects synchronously here; its IOException or
                // NoDefaultDeviceException is mapped by the catch blocks below.
                lib.connectDevice();
            }
        } catch (IOException e) {
            // The message is the code, a space, then the localized text, so it always starts with
            // "300 ".
            String message = ERROR_COMMUNICATING_WITH_PAYMENT_DEVICE_CODE + " " + context.getString(R.string.transaction_state_error_bluetooth);
            finalStatus = new StateMessageResult(TenderStates.ERROR, message);
            return finalStatus;
        } catch (NoDefaultDeviceException e) {
            String message = context.getString(R.string.transaction_state_error_no_device_connected);
            finalStatus = new StateMessageResult(TenderStates.ERROR, message);
            return finalStatus;
        }

        // The network and route checks only publish a status and never stop the task;
        // onProgressUpdate has no case for NONETWORK or NOROUTE, so the listener gets no callback
        // for them.
        if (!UrlPostClient.isOnLine(context))
            publishProgress(TransactionListener.ProcessStatus.NONETWORK);

        if (!UrlPostClient.isReachable(Constants.getPspRegisterUrl(), false))
            publishProgress(TransactionListener.ProcessStatus.NOROUTE);

        //
        // identification
        //
        status = TransactionListener.ProcessStatus.IDENTIFYING;
        publishProgress(status);

        // Cancel requests between phases use the plain cancelled message, unlike the
        // merchant-cancel message used while waiting for an eager connection.
        if (lib.isCancelTransactionRequested()) {
            String message = context.getString(R.string.transaction_state_cancelled);
            finalStatus = new StateMessageResult(TenderStates.CANCELLED, message);
            return finalStatus;
        }

        try {
            // The default device info is looked up again on each identify call; if no default
            // device exists the task ends with the no-device error.
            idDeviceResponse = RunIdentifyPaymentDevice.run(lib.getDefaultDeviceInfo(), this.context, true);
        } catch (NoDefaultDeviceException e) {
            String message = context.getString(R.string.transaction_state_error_no_device_connected);
            finalStatus = new StateMessageResult(TenderStates.ERROR, message);
            return finalStatus;
        }

        // check identify payment message response and handle errors
        finalStatus = this.checkForErrors(this.idDeviceResponse);
        // A null result means the terminal returned IdentityProvided; any other value is the ERROR
        // result to return as is.
        if (finalStatus != null) {
            return finalStatus;
        }

        // if we had no errors check if this payment device can be used to create transactions just now
        boolean readyForTender = this.idDeviceResponse.isTerminalReadyForTender();

        // Counts re-identifications only, not the first call: retries happen while it is 0 to 4,
        // so at most 5 follow the initial call.
        int retryNumber = 0;
        //poll while not ready
        while (!readyForTender) {

            try {
                // The wait comes before the retry check, so the first retry happens
                // RETRY_PERIOD_IN_MILLISECONDS after the not-ready answer.
                Thread.sleep(RETRY_PERIOD_IN_MILLISECONDS);
            } catch (InterruptedException ie) {
                //shouldn't happen but in case just log
                LogTransaction.e(tag, "Unexpected interrupt", ie, this.transactionData.getTenderReference());
            }

            //if the retry is not too large then try again
            if (retryNumber < MAX_RETRY_NUMBER) {
                try {
                    this.idDeviceResponse = RunIdentifyPaymentDevice.run(lib.getDefaultDeviceInfo(), this.context, true);
                } catch (NoDefaultDeviceException e) {
                    String message = context.getString(R.string.transaction_state_error_no_device_connected);
                    finalStatus = new StateMessageResult(TenderStates.ERROR, message);
                    return finalStatus;
                }
                // Each retry is checked like the first call, so an error status during polling
                // ends the task with that error instead of polling on.
                finalStatus = this.checkForErrors(this.idDeviceResponse);
                if (finalStatus != null) {
                    return finalStatus;
                }
                // Read from the newest response, which replaces the field so onPostExecute reports
                // that terminal's id and versions.
                readyForTender = this.idDeviceResponse.isTerminalReadyForTender();

                retryNumber++;

            } else {
                // Reached once retryNumber hits MAX_RETRY_NUMBER while the terminal still is not
                // ready.
                String message = context.getString(R.string.transaction_state_error_not_ready_for_tender);
                finalStatus = new StateMessageResult(TenderStates.ERROR, message);
                return finalStatus;
            }
        }

        // From here the terminal is identified and ready; the cancel check below is the last one
        // this task makes before handing over to a processor.
        LogTransaction.i(tag, "identify payment device established", this.transactionData.getTenderReference());

        //
        // processing
        //
        if (lib.isCancelTransactionRequested()) {
            String message = context.getString(R.string.transaction_state_cancelled);
            finalStatus = new StateMessageResult(TenderStates.CANCELLED, message);
            return finalStatus;
        }

        // PROCESSING is published before the processor starts, so the listener sees it before any
        // card interaction begins.
        status = TransactionListener.ProcessStatus.PROCESSING;
        publishProgress(status);

        // process transaction message: send credit card information and handle result
        if (new DevicePreferences(context).getJsonSupport()) {
            // The stored JSON-support preference picks the processor; both receive the listener
            // holder and listener and return the final StateMessageResult.
            finalStatus = RunProcessTransactionWJson.processTransaction(listenerHolder, this.transactionData,
                    this.context, this.transactionListener);
        } else {
            finalStatus = RunProcessTransaction.run(this.transactionData, listenerHolder, this.context,
                    this.transactionListener);
        }

        // Logs the result and the transaction data after processing has filled them in, keyed by
        // tender reference.
        LogTransaction.i(tag, String.format("final tender result: %s", finalStatus), this.transactionData.getTenderReference());
        LogTransaction.i(tag, String.format("final transaction data: %s", this.transactionData), this
                .transactionData.getTenderReference());

        return finalStatus;
    }

    /*
     * Check for communication, config and transaction errors
     */
    private StateMessageResult checkForErrors(IdentifyPaymentDeviceResponse idDeviceResponse) {
        // check for identify payment device errors
        StateMessageResult result = null;
        // Returns null only for a response with status IdentityProvided. A null response gives the
        // generic identify error; any other status gives ERROR with soaperror when set, otherwise
        // the message extracted from getErrorMessage.
        if (idDeviceResponse == null) {
            LogTransaction.i(tag, "identifyPaymentDeviceResponse = null", this.transactionData.getTenderReference());
            result = new StateMessageResult(TenderStates.ERROR, context.getString(R.string.transaction_state_error_identify));
        } else if (idDeviceResponse.getStatus() != null
                && com.adyen.posregister.IdentifyPaymentDeviceResponse.Status.IdentityProvided == idDeviceResponse
                .getStatus()) {
            /*
             * Status OK
             * - Everything went fine. We can continue with payment
             */
        } else {
            // Stays empty only if neither source yields text, in which case the ERROR result
            // carries an empty message.
            String errorMsg = "";
            LogTransaction.i(tag, "status returned by the identify payment device request was "
                    + idDeviceResponse.getStatus(), this.transactionData.getTenderReference());
            if (idDeviceResponse.soaperror == null) {
                errorMsg = Util.extractExceptionMessage(idDeviceResponse.getErrorMessage());
            } else {
                errorMsg = idDeviceResponse.soaperror;
            }
            result = new StateMessageResult(TenderStates.ERROR, errorMsg);
        }
        return result;
    }

    /*
     * In order to support the POS Register we're adding some extra info to additionaldata
     */
    private void fillAppInfo(Map<String, String> allAdditionalData) {
        // put overwrites any caller entry with the same key, so these values always win over what
        // was passed in.
        allAdditionalData.put(ADDITIONAL_DATA_APP_INFO_MODEL, Build.MODEL);
        allAdditionalData.put(ADDITIONAL_DATA_APP_INFO_OS, Build.VERSION.RELEASE);
        allAdditionalData.put(ADDITIONAL_DATA_APP_INFO_APPNAME, lib.getAppName());
        allAdditionalData.put(ADDITIONAL_DATA_APP_INFO_APPID, new Preferences(context).getAppId());
        // The secure android_id setting is sent under the posregisterconfiguredname key.
        allAdditionalData.put(ADDITIONAL_DATA_APP_INFO_POS_REGISTER_CONFIGURED_NAME, Settings.Secure.getString
                (context.getContentResolver(), "android_id"));
        allAdditionalData.put(ADDITIONAL_DATA_APP_INFO_LIB, lib.getVersion());
        allAdditionalData.put(ADDITIONAL_DATA_APP_INFO_LIBIMPLEMENTATION, "Android");
        allAdditionalData.put(ADDITIONAL_DATA_APP_INFO_CASHREGISTER_AGENT, this.transactionData.getCashRegisterMember());
    }

    /**
     * Runs on the main thread after doInBackground, and builds a new map so neither the request
     * data nor the terminal data is changed.
     */
    @Override
    protected void onPostExecute(StateMessageResult result) {
        LogDiagnose.d(tag, "Transaction task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, true);
        LogTransaction.i(tag, String.format("result: %s, transaction data final: %s", result, this.transactionData), this.transactionData.getTenderReference());

        // Populate all the info we have so far.
        final Map<String, String> allAdditionalData = new HashMap<String, String>();
        // Terminal data is added after the request data, so for a duplicate key the terminal's
        // value wins.
        if (transactionData.getAdditionalData() != null) {
            allAdditionalData.putAll(transactionData.getAdditionalData());
        }
        if (transactionData.getAdditionalDataFromTerminal() != null) {
            allAdditionalData.putAll(transactionData.getAdditionalDataFromTerminal());
        }

        // The terminal's verification results are copied under the CVMResults key as well; both
        // keys remain in the map.
        if (allAdditionalData.containsKey(ADDITIONAL_DATA_CARD_HOLDER_VERIFICATION_METHOD_RESULTS)) {
            allAdditionalData.put(ADDITIONAL_DATA_CVM_RESULTS, allAdditionalData.get(
                    ADDITIONAL_DATA_CARD_HOLDER_VERIFICATION_METHOD_RESULTS));
        }

        // addAdditionalData skips null values, so a key already filled from the merged data keeps
        // its value when the getter returns null.
        addAdditionalData(allAdditionalData, ADDITIONAL_DATA_AUTH_CODE, this.transactionData.getAuthCode());

        // Null when the task ended before identification; a non-null response from a failed
        // identification still adds its terminal fields.
        if (idDeviceResponse != null) {
            addAdditionalData(allAdditionalData, ADDITIONAL_DATA_TERMINAL_ID, idDeviceResponse.getTerminalId());
            addAdditionalData(allAdditionalData, ADDITIONAL_DATA_TERMINAL_API_VERSION, idDeviceResponse
                    .getTerminalApiVersion());
            addAdditionalData(allAdditionalData, ADDITIONAL_DATA_TERMINAL_OS_VERSION, idDeviceResponse
                    .getTerminalOsVersion());
        }

        // The pspReference key is filled from the transaction reference number.
        addAdditionalData(allAdditionalData, ADDITIONAL_DATA_PSP_REFERENCE, this.transactionData
                .getTransactionReferenceNumber());
        addAdditionalData(allAdditionalData, ADDITIONAL_DATA_MERCHANT_REFERENCE, transactionData.getMerchantReference());
        addAdditionalData(allAdditionalData, ADDITIONAL_DATA_TENDER_REFERENCE, transactionData
                .getTenderReference());
        addAdditionalData(allAdditionalData, ADDITIONAL_DATA_SHOPPER_REFERENCE, transactionData
                .getShopperReference());
        addAdditionalData(allAdditionalData, ADDITIONAL_DATA_SHOPPER_EMAIL, transactionData.getShopperEmail());
        addAdditionalData(allAdditionalData, ADDITIONAL_DATA_CARDHOLDER_NAME, transactionData.getCardHolderName());

        // Amount and result code are converted with toString only when present, since calling it
        // on null would throw.
        if (this.transactionData.getAmount() != null) {
            addAdditionalData(allAdditionalData, ADDITIONAL_DATA_AMOUNT, this.transactionData
                    .getAmount().toString());
        }
        if (this.transactionData.getResultCode() != null) {
            addAdditionalData(allAdditionalData, ADDITIONAL_DATA_POS_RESULT_CODE, this.transactionData
                    .getResultCode().toString());
        }

        // map the result to a failure code and message
        TransactionFailure transactionFailure = GenericMessageResolver.stateMessageResultToCode(result);
        // The failure code and raw message both come from GenericMessageResolver's mapping of the
        // final result, for every tender state.
        int failureCode = transactionFailure.getFailureCode();
        String theMessage = transactionFailure.getRawMessage();

        // The switch only picks the diagnostic event type; all branches log the same fields,
        // UNKNOWN is logged as VARIOUS, and states without a case log nothing here but still reach
        // the listener below.
        TransactionListener.CompletedStatus status = result.getCompletedStatus();
        switch (result.getTenderStates()) {
            case APPROVED:
                LogDiagnose.d(tag, String.format("[completedStatus: %s, " +
                        "message: %s, " +
                        "code: %s, " +
                        "alladditionaldata:%s]", status, theMessage, failureCode,
                        allAdditionalData), DiagnoseSyncRequest.EventType.TRANSACTION_COMPLETED_APPROVED, true);
                break;

            case ERROR:
                LogDiagnose.d(tag, String.format("[completedStatus: %s, " +
                        "message: %s, " +
                        "code: %s, " +
                        "alladditionaldata:%s]", status, theMessage, failureCode,
                        allAdditionalData), DiagnoseSyncRequest.EventType.TRANSACTION_COMPLETED_ERROR, true);
                break;

            case CANCELLED:
                LogDiagnose.d(tag, String.format("[completedStatus: %s, " +
                        "message: %s, " +
                        "code: %s, " +
                        "alladditionaldata:%s]", status, theMessage, failureCode,
                        allAdditionalData), DiagnoseSyncRequest.EventType.TRANSACTION_COMPLETED_CANCELLED, true);
                break;

            case DECLINED:
                LogDiagnose.d(tag, String.format("[completedStatus: %s, " +
                        "message: %s, " +
                        "code: %s, " +
                        "alladditionaldata:%s]", status, theMessage, failureCode,
                        allAdditionalData), DiagnoseSyncRequest.EventType.TRANSACTION_COMPLETED_DECLINED, true);
                break;

            case UNKNOWN:
                LogDiagnose.d(tag, String.format("[completedStatus: %s, " +
                        "message: %s, " +
                        "code: %s, " +
                        "alladditionaldata:%s]", status, theMessage, failureCode,
                        allAdditionalData), DiagnoseSyncRequest.EventType.VARIOUS, true);
                break;

        }

        LogTransaction.d(tag, String.format("listener.onTransactionComplete [completedStatus: %s, message: %s, code: " +
                "%s, alladditionaldata:%s]", status, theMessage, failureCode, allAdditionalData), this
                .transactionData.getTenderReference());
        // The single completion callback of the task, given the completed status from the result,
        // the resolved message and code, and the merged map.
        transactionListener.onTransactionComplete(status, theMessage, failureCode, allAdditionalData);
    }

    /**
     * Skips the entry when the key or the value is null, so any existing entry for that key stays
     * unchanged.
     */
    private void addAdditionalData(final Map<String, String> allAdditionalData, final String key, final String data) {
        if (key != null && data != null) {
            allAdditionalData.put(key, data);
        }
    }

    @Override
    protected void onProgressUpdate(TransactionListener.ProcessStatus... status) {
        // Only the first status is handled; each known status is logged and sent to the listener
        // with its localized message, and statuses without a case are dropped.
        switch (status[0]) {
            case CONNECTING:
                LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]", status[0],
                        context.getString(R.string.transaction_state_connecting)), this.transactionData
                        .getTenderReference());
                transactionListener.onProgress(status[0], context.getString(R.string.transaction_state_connecting));
                break;
            case IDENTIFYING:
                LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]",
                        status[0], context.getString(R.string.transaction_state_identify)), this.transactionData
                        .getTenderReference());
                transactionListener.onProgress(status[0], context.getString(R.string.transaction_state_identify));
                break;
            case PROCESSING:
                LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]", status[0],
                        context.getString(R.string.transaction_state_processing)), this.transactionData
                        .getTenderReference());
                transactionListener.onProgress(status[0], context.getString(R.string.transaction_state_processing));
                break;
            case CANCELLING:
                LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]", status[0],
                        context.getString(R.string.transaction_state_cancelling)), this.transactionData
                        .getTenderReference());
                transactionListener.onProgress(status[0], context.getString(R.string.transaction_state_cancelling));
                break;
        }
    }

    /**
     * Custom method to publish the specified progress from the merchant or the library.
     * <br><br>
     * Should be used instead of {@link #onProgressUpdate(TransactionListener.ProcessStatus...)} to publish
     * progress from outside this task.
     *
     * @param progress the progress
     */
    public void notifyProgress(TransactionListener.ProcessStatus... progress) {
        // Runs onProgressUpdate directly on the caller's thread rather than through
        // publishProgress; because it reads transactionData, it should only be called once
        // doInBackground has stored it.
        onProgressUpdate(progress);
    }

}
