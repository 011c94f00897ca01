package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.ReceiptDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.DeviceInfo;
import com.adyen.library.ProcessingState;
import com.adyen.library.R;
import com.adyen.library.ReceiptType;
import com.adyen.library.TransactionListener;
import com.adyen.library.callbacks.AdditionalDataRequest;
import com.adyen.library.callbacks.AdditionalDataResponse;
import com.adyen.library.callbacks.DynamiCurrencyConversionRequest;
import com.adyen.library.callbacks.PrintReceiptRequest;
import com.adyen.library.callbacks.PrintReceiptResponse;
import com.adyen.library.callbacks.SignatureRequest;
import com.adyen.library.callbacks.SignatureResponse;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.real.CallbackListenerHolder;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogTransaction;
import com.adyen.library.util.MessageResolver;
import com.adyen.library.util.TenderOptions;
import com.adyen.library.util.Util;
import com.adyen.posregister.AttendantActionResultCodes;
import com.adyen.posregister.ModifyStates;
import com.adyen.posregister.Receipt;
import com.adyen.posregister.ReceiptLine;
import com.adyen.posregister.StatusTenderResponse;
import com.adyen.posregister.TenderStates;
import com.adyen.posregister.UpdateResultCodes;
import com.adyen.services.common.Amount;
import com.adyen.util.Text;
import com.adyen.xmlmessage.CreateTenderResponse;
import com.adyen.xmlmessage.UpdateTenderResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static. One transaction's progress lives in processTender's locals and in the
 * TransactionData passed through, while the receipt lists and appContext below are static and are
 * overwritten by each call to run.
 */
public class RunProcessTransaction
{
    private static final String tag = "adyen-lib-" + RunProcessTransaction.class.getSimpleName();
    /**
     * Error codes written to TransactionData. CREATE_TENDER_FAILED is used when RunCreateTender
     * gives no usable response; UPDATE_TENDER_FAILED is used by every failure branch of the three
     * update helpers.
     */
    private static final String CREATE_TENDER_FAILED = "CREATE_TENDER_FAILED";
    private static final String UPDATE_TENDER_FAILED = "UPDATE_TENDER_FAILED";
    /**
     * status.info value that ends the card-removal wait of an approved transaction on the next
     * APPROVED pass; it is compared ignoring case.
     */
    private static final String CARD_REMOVED = "CardRemoved";

    /**
     * Keys looked up in a status response's additional data. The signature keys feed
     * SignatureRequest and allSignatureFieldSet. STATUS_INFO carries the PIN digit, the gratuity
     * value or the card-removal notice, depending on the current state.
     */
    private static final String SIGNATURE_AMOUNT_VALUE = "signature.amount.value";
    private static final String STATUS_INFO = "status.info";
    private static final String SIGNATURE_UPDATED_AMOUNT_VALUE = "signature.updated.amount.value";
    private static final String SIGNATURE_AMOUNT_CURRENCY = "signature.amount.currency";
    private static final String SIGNATURE_MERCHANT_NAME1 = "signature.merchant.name1";
    private static final String SIGNATURE_MERCHANT_NAME2 = "signature.merchant.name2";

    /**
     * allDccFieldSet requires only the two original and the two converted amount keys. Commission
     * fee, exchange rate, source and markup are passed to the request as read, even when absent.
     */
    private static final String DCC_AMOUNT_CURRENCY= "dcc.org.amount.currency";
    private static final String DCC_AMOUNT_VALUE= "dcc.org.amount.value";
    private static final String DCC_CONVERTED_AMOUNT_CURRENCY= "dcc.converted.amount.currency";
    private static final String DCC_CONVERTED_AMOUNT_VALUE= "dcc.converted.amount.value";
    private static final String DCC_COMMISSIONFEE= "dcc.commissionfee";
    private static final String DCC_EXCHANGE_RATE = "dcc.exchangerate";
    private static final String DCC_SOURCE = "dcc.source";
    private static final String DCC_MARKUP = "dcc.markup";

    /**
     * Read from the merchant's AdditionalDataResponse rather than from the terminal. When only the
     * value is present, the transaction's own currency is used.
     */
    private static final String ADJUSTED_AMOUNT_VALUE = "adjusted.amount.value";
    private static final String ADJUSTED_AMOUNT_CURRENCY = "adjusted.amount.currency";

    /**
     * Keys that saveTransactionData copies into TransactionData whenever a status response
     * contains them.
     */
    private static final String TRANSACTION_REFERENCE_NUMBER = "transactionReferenceNumber";
    private static final String TID = "tid";
    private static final String AID = "AID";
    private static final String APPLICATION_PREFERRED_NAME = "applicationPreferredName";
    private static final String CARD_SUMMARY = "cardSummary";
    private static final String EXPIRY_MONTH = "expiryMonth";
    private static final String EXPIRY_YEAR = "expiryYear";
    private static final String CARD_HOLDER_NAME = "cardHolderName";

    /**
     * Both keys must be present for saveTransactionData to set the authorised amount; the value is
     * parsed as a long.
     */
    private static final String POS_AUTH_AMOUNT_VALUE = "posAuthAmountValue";
    private static final String POS_AUTH_AMOUNT_CURRENCY = "posAuthAmountCurrency";

    private static final String CARD_ISSUER_COUNTRY_ID = "cardIssuerCountryId";
    private static final String CARD_BIN = "cardBin";
    private static final String CARD_TYPE = "cardType";
    private static final String CARD_ALIAS = "alias";

    private static final String SHOPPER_REFERENCE = "shopperReference";
    private static final String SHOPPER_EMAIL = "shopperEmail";
    /**
     * Set by run and read later by writeReceipt's background task and by
     * createReceiptLineFromString for preferences. It is null until run has been called.
     */
    private static Context appContext;

    /**
     * Local broadcast action handled by the receiver that run registers. This class sends it when
     * the library reports an early cancel request and when an update helper fails; outside a run
     * call this class has no receiver registered for it.
     */
    public static final String CANCEL_TRANSACTION = "cancelTranaction";

    // Receipt line positioning
    private static List<ReceiptLine> beforeHeaderReceiptLines;
    /**
     * Filled only through positionReceiptLine while addReceiptOrderLinesToCardHolderReceipt
     * parses, and that method clears them first. They are non-null only after run has created
     * them.
     */
    private static List<ReceiptLine> afterHeaderReceiptLines;
    private static List<ReceiptLine> beforeContentReceiptLines;
    private static List<ReceiptLine> afterContentReceiptLines;
    private static List<ReceiptLine> beforeFooterReceiptLines;
    private static List<ReceiptLine> afterFooterReceiptLines;


    /**
     * Processes one transaction and returns its final StateMessageResult. The cancel receiver
     * exists only while processTender runs and is removed in finally, so an exception from the
     * loop leaves no receiver registered. If the loop ends in a state that
     * Util.isTransactionFinalState does not accept, an error message naming that result is stored
     * on transactionData.
     */
    public static StateMessageResult run(final TransactionData transactionData
            , final CallbackListenerHolder listenerHolder
            , final Context context, final TransactionListener transactionListener)
    {
        LogTransaction.i(tag, "processing transaction started", transactionData.getTenderReference());

        // Reset the receipt line positioning lists
        beforeHeaderReceiptLines = new ArrayList<ReceiptLine>();
        afterHeaderReceiptLines = new ArrayList<ReceiptLine>();
        beforeContentReceiptLines = new ArrayList<ReceiptLine>();
        afterContentReceiptLines = new ArrayList<ReceiptLine>();
        beforeFooterReceiptLines = new ArrayList<ReceiptLine>();
        afterFooterReceiptLines = new ArrayList<ReceiptLine>();

        // Kept statically because writeReceipt and the receipt-line parser need a Context but are
        // not given one as an argument.
        appContext = context;

        // Local broadcasts are delivered on the main thread, so the receiver moves the cancel work
        // into a background task. It first tells the listener that cancelling has started. Then,
        // only when a tender reference exists, it stops a pending Bluetooth connect and sends the
        // cancel update with retries. The INITIAL branch of processTender sends the broadcast
        // again once a tender reference exists, so a cancel requested earlier is still carried
        // out.
        final BroadcastReceiver cancelTransactionMessageReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Util.executeTask (new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(Void... params)
                    {
                        // if listener do
                        if (transactionListener != null)
                        {
                            LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]", TransactionListener.ProcessStatus.CANCELLING, context.getString(R.string.transaction_state_cancelling)), transactionData.getTenderReference());
                            transactionListener.onProgress(TransactionListener.ProcessStatus.CANCELLING, context.getString(R.string.transaction_state_cancelling));
                        }

                        if (transactionData != null && !Text.isEmptyOrNull(transactionData.getTenderReference()))
                        {
                            BtConnection.cancelConnect();
                            RunProcessTransaction.cancelTransactionWithRetry(transactionData, context);
                        }
                        else
                        {
                            LogTransaction.i(tag, "cancel transaction resquested by tender referece is empty or null", transactionData.getTenderReference());
                        }
                        return null;
                    }
                });


            }
        };

        LocalBroadcastManager.getInstance(context).registerReceiver(cancelTransactionMessageReceiver, new IntentFilter(CANCEL_TRANSACTION));
        StateMessageResult returnStateMessageResult;
        try
        {
            returnStateMessageResult = processTender(transactionData, listenerHolder, context, transactionListener);
        }
        finally
        {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(cancelTransactionMessageReceiver);
        }

        if(! Util.isTransactionFinalState(returnStateMessageResult.getTenderStates()))
        {
            String errorMessage = "ERROR - Unknown Tender State[" + returnStateMessageResult + "]";
            transactionData.setErrorMessage(errorMessage);
        }

        LogTransaction.i(tag, "processing transaction finished", transactionData.getTenderReference());
        return returnStateMessageResult;
    }

    /**
     * State machine that alternates between acting on the current state and polling the terminal.
     * On each pass, the switch handles stateMessageResult, which reflects the previous poll (or
     * INITIAL on the first pass), and any change it makes is reported. RunStatusTender then
     * fetches a response, which is saved and turned into the next stateMessageResult; that change
     * is reported too before an optional sleep. The method returns only from the switch on
     * DECLINED, CANCELLED, ERROR or a finished APPROVED wait, or when a poll returns null.
     */
    private static StateMessageResult processTender(final TransactionData transactionData, final CallbackListenerHolder listenerHolder, final Context context, final TransactionListener transactionListener)
    {

        // Starting at INITIAL makes the first pass create the tender.
        StateMessageResult stateMessageResult = new StateMessageResult(TenderStates.INITIAL, context.getString(R.string.transaction_state_initial));
        TenderStates stateBefore = TenderStates.INITIAL;
        StatusTenderResponse currentResponse = null;
        // Checksum of the last merchant receipt handled; -1 marks that none has been handled yet.
        // PRINT_RECEIPT uses it to recognise a receipt the terminal reports again on a later poll.
        long currentReceiptChecksum = -1;
        // Incremented before each new receipt is written, so receipts are stored as 1, 2 and so on
        // for this transaction; writeReceipt warns from 3 upwards.
        int largestReceiptNumber = 0;
        // Set in the APPROVED branch for devices at API level 30 or above. While it is true, a
        // null poll is read as approval and the final-state bookkeeping after each poll is
        // skipped.
        boolean waitingForCardRemoval = false;
        // Counts APPROVED passes during the card-removal wait. The sixth pass returns, because 6
        // is greater than 5. A CardRemoved status sets the counter to 100, so the next pass
        // returns.
        int waitingForCardRemovalCounter = 0;

        // Pause between polls; it is applied only when isWaitingOn3Step is false at the end of a
        // pass.
        long sleepIntervalMilliseconds = 200;
        // Created at most once per transaction, so later CHECK_SIGNATURE passes find it non-null
        // and do not ask the listener again. checkSignatureTimeout inspects its status after each
        // poll.
        AsyncTask<Void, Void, Void> signatureAsyncTask = null;

        // From API version level 30 on, an approved transaction keeps being polled while waiting for card removal
        DevicePreferences devicePreferences = new DevicePreferences(context);
        // getVersionLevel2 of this object decides, on every pass, whether an approved transaction
        // keeps polling for card removal.
        ApplicationVersionPaymentDevice applicationVersionPaymentDevice = new ApplicationVersionPaymentDevice(devicePreferences.getApiVersion());

        // Reports INITIAL before any network call, so the listener sees a first state even if
        // tender creation fails.
        LogTransaction.i(tag, String.format("transactionListener.onStateChanged from [%s] to[%s]", null, stateMessageResult), transactionData.getTenderReference());
        transactionListener.onStateChanged(stateMessageResult.getTenderStates(), MessageResolver.stateToString(stateMessageResult.getTenderStates(), context),null);

        // Makes the merchant listener and the tender update in ADDITIONAL_DATA_AVAILABLE run only
        // once, even if several polls report that state.
        boolean additionalDataAlreadyProcessed = false;

        while(true)
        {
            // Recomputed on each pass from the device API level. Later in the same pass it can
            // also become true when a poll first reports a final state, which skips that pass's
            // sleep.
            boolean isWaitingOn3Step = false;
            if (applicationVersionPaymentDevice.getVersionLevel2() >= 30)
            {
                isWaitingOn3Step = true;
            }
            // Callback states (PIN digit, DCC, gratuity) start their listener task on every pass
            // in which the state is current, not only when the state is entered.
            switch (stateMessageResult.getTenderStates())
            {
                case INITIAL:
                {
                    // stateInitial always returns a result. ERROR returns at once with the error
                    // already stored on transactionData; TENDER_CREATED goes on to the first poll.
                    StateMessageResult newStateMessageResult = stateInitial(transactionData, context);
                    if (newStateMessageResult != null)
                    {
                        stateBefore = stateMessageResult.getTenderStates();
                        stateMessageResult = newStateMessageResult;

                        if (stateMessageResult.getTenderStates() == TenderStates.ERROR)
                        {
                            return stateMessageResult;
                        }
                        // The receiver needs a tender reference before it cancels anything. Now
                        // that stateInitial has set one, a cancel the library recorded earlier is
                        // sent again as a broadcast. A NotYetRegisteredException only skips this
                        // step.
                        try
                        {
                            if (LibraryReal.getLib().isCancelTransactionRequested())
                            {
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
                            }
                        }
                        catch (NotYetRegisteredException e)
                        {
                            LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                        }
                    }
                    break;
                }

                case ADDITIONAL_DATA_AVAILABLE:
                {
                    if (additionalDataAlreadyProcessed)
                    {
                        LogTransaction.i(tag, "Additional data has already been processed. Not processing again." , transactionData.getTenderReference());
                    }
                    else
                    {
                        // The listener is called synchronously on the polling thread, so polling
                        // stops until it returns. Its request carries the terminal's additional
                        // data from the previous poll, plus the transaction amount when one is
                        // set.
                        if (listenerHolder.additionalDataListener != null)
                        {
                            AdditionalDataRequest additionalDataRequest = new AdditionalDataRequest();
                            Map<String, String> additionalData = currentResponse.getAdditionalData();
                            additionalDataRequest.setAdditionalData(additionalData);

                            if (transactionData.getAmount() != null)
                            {
                                additionalDataRequest.setAmount(transactionData.getAmount());
                            }

                            LogTransaction.i(tag, "Callback additionalDataListener.onAdditionalDataRequested: " + additionalDataRequest, transactionData.getTenderReference());
                            AdditionalDataResponse additionalResponse = listenerHolder.additionalDataListener.onAdditionalDataRequested(additionalDataRequest);

                            if (additionalResponse != null)
                            {
                                LogTransaction.i(tag, "Callback AdditionalDataResponse: " + additionalResponse, transactionData.getTenderReference());
                            }

                            if (additionalResponse != null && additionalResponse.getAdditionalData() != null)
                            {
                                // Only a response that contains adjusted.amount.value changes
                                // anything. The value is parsed with Long.valueOf and the currency
                                // defaults to the transaction's. Example: value "1250" with no
                                // currency on a EUR transaction gives an adjusted amount of 1250
                                // EUR, and stateAdditionalDataAvailable then sends AdjustAmount
                                // instead of JustProcess.
                                if (additionalResponse.getAdditionalData().containsKey(ADJUSTED_AMOUNT_VALUE))
                                {
                                    long adjustedAmountValue = Long.valueOf(additionalResponse.getAdditionalData().get(ADJUSTED_AMOUNT_VALUE));
                                    String adjustedAmountCurrency = additionalResponse.getAdditionalData().get(ADJUSTED_AMOUNT_CURRENCY);
                                    if (adjustedAmountCurrency == null)
                                    {
                                        adjustedAmountCurrency = transactionData.getAmount().getCurrency();
                                    }
                                    transactionData.setAdjustedAmount(new Amount(adjustedAmountValue, adjustedAmountCurrency));

                                }
                            }
                        }

                        // The update is sent even without a listener or an adjusted amount. On
                        // failure it broadcasts CANCEL_TRANSACTION, and stateMessageResult stays
                        // ADDITIONAL_DATA_AVAILABLE until the next poll replaces it.
                        StateMessageResult newStateMessageResult = stateAdditionalDataAvailable(transactionData, context);
                        additionalDataAlreadyProcessed = true;
                    }
                    break;
                }

                case PRINT_RECEIPT:
                {
                    // Only responses that carry at least one receipt are handled. Otherwise Cancel
                    // is only recorded on transactionData, and no update is sent from this branch.
                    if ((currentResponse != null) && ((currentResponse.getMerchantReceipt() != null) || (currentResponse.getCardHolderReceipt() != null)) )
                    {
                        // Only the merchant receipt is checksummed. A later poll with the same
                        // merchant receipt counts as already handled: ReceiptPrinted is recorded,
                        // and nothing is written or sent on that pass.
                        long temporaryReceiptChecksum = Util.calculateChecksumReceipt(currentResponse.getMerchantReceipt());

                        if (currentReceiptChecksum == temporaryReceiptChecksum)
                        {
                            transactionData.setModifyState(ModifyStates.ReceiptPrinted);
                        }
                        else
                        {
                            currentReceiptChecksum = temporaryReceiptChecksum;

                            String tenderReference = currentResponse.getTenderReference();
                            // writeReceipt stores the receipts on a background task. The
                            // one-second sleep that follows delays the print callback after that
                            // task has been started.
                            int receiptNumber = ++largestReceiptNumber;
                            writeReceipt(tenderReference, receiptNumber, currentResponse.getMerchantReceipt(), currentResponse.getCardHolderReceipt(), transactionData);
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }

                            // Without the ReceiptHandler tender option, the receipt is only stored
                            // and no update is sent. With it, the print listener is called
                            // synchronously and its answer sets the modify state: Printed maps to
                            // ReceiptPrinted, and any other status, a null response or a missing
                            // listener maps to Cancel. statePrintReceipt then sends that state.
                            if (transactionData.getTenderOptions().contains(TenderOptions.ReceiptHandler))
                            {
                                if (listenerHolder.printReceiptListener != null)
                                {
                                    PrintReceiptRequest printReceiptRequest = new PrintReceiptRequest();
                                    printReceiptRequest.setAdditionalData(currentResponse.getAdditionalData());
                                    printReceiptRequest.setCardholderReceipt(currentResponse.getCardHolderReceipt());
                                    printReceiptRequest.setMerchantReceipt(currentResponse.getMerchantReceipt());
                                    printReceiptRequest.setOtherFields(currentResponse);
                                    if(currentResponse.getAdditionalData() != null)
                                    {
                                        printReceiptRequest.setMerchantname1(currentResponse.getAdditionalData().get(SIGNATURE_MERCHANT_NAME1));
                                        printReceiptRequest.setMerchantname2(currentResponse.getAdditionalData().get(SIGNATURE_MERCHANT_NAME2));
                                    }
                                    LogTransaction.i(tag, "Callback printReceiptListener.onPrintReceiptRequested: " + printReceiptRequest.toString(), transactionData.getTenderReference());
                                    PrintReceiptResponse printReceiptResponse = listenerHolder.printReceiptListener.onPrintReceiptRequested(printReceiptRequest);
                                    if(printReceiptResponse != null)
                                    {
                                        LogTransaction.i(tag, "Callback PrintReceiptResponse: " + printReceiptResponse.toString(), transactionData.getTenderReference());
                                        if (printReceiptResponse.getStatus() == com.adyen.posregister.PrintReceiptResponse.Status.Printed)
                                        {
                                            transactionData.setModifyState(ModifyStates.ReceiptPrinted);
                                        }
                                        else
                                        {
                                            transactionData.setModifyState(ModifyStates.Cancel);
                                        }
                                    }
                                    else
                                    {
                                        transactionData.setModifyState(ModifyStates.Cancel);
                                    }
                                }
                                else
                                {
                                    transactionData.setModifyState(ModifyStates.Cancel);
                                }

                                StateMessageResult newStateMessageResult = statePrintReceipt(transactionData, context);
                                // Any failed update returns null, which keeps PRINT_RECEIPT; the
                                // cancel broadcast sent by statePrintReceipt takes it from there.
                                if (newStateMessageResult != null)
                                {
                                    stateBefore = stateMessageResult.getTenderStates();
                                    stateMessageResult = newStateMessageResult;
                                }
                            }
                        }
                    }
                    else
                    {
                        transactionData.setModifyState(ModifyStates.Cancel);
                    }

                    break;
                }

                case CHECK_SIGNATURE:
                {
                    // Without a signature listener this state passes with no action, and the loop
                    // keeps polling.
                    if (listenerHolder.signatureListener != null)
                    {
                        if (signatureAsyncTask == null)
                        {
                            // allSignatureFieldSet requires the amount, the currency and both
                            // merchant names. On a null map it installs an empty map on
                            // currentResponse and reports false.
                            if (allSignatureFieldSet(currentResponse, transactionData.getTenderReference()))
                            {
                                // Use amount request from server...
                                final SignatureRequest request = new SignatureRequest();
                                request.setAmount(currentResponse.getAdditionalData().get(SIGNATURE_AMOUNT_VALUE));
                                request.setUpdatedAmount(currentResponse.getAdditionalData().get(SIGNATURE_UPDATED_AMOUNT_VALUE));
                                request.setCurrency(currentResponse.getAdditionalData().get(SIGNATURE_AMOUNT_CURRENCY));
                                request.setMerchantname1(currentResponse.getAdditionalData().get(SIGNATURE_MERCHANT_NAME1));
                                request.setMerchantname2(currentResponse.getAdditionalData().get(SIGNATURE_MERCHANT_NAME2));

                                // The listener may block while the signature is captured, so it
                                // runs on a background task while the loop keeps polling.
                                // Acceptance sets Approved and stores any image data; rejection or
                                // a null response sets Declined. stateCheckSignature then sends
                                // SignatureVerified from this background thread, and the loop
                                // learns the outcome from later polls.
                                signatureAsyncTask = new AsyncTask<Void, Void, Void>()
                                {
                                    @Override
                                    protected Void doInBackground(Void... params)
                                    {
                                        LogTransaction.i(tag, "Callback signatureListener.onSignatureRequested: " + request.debug(), transactionData.getTenderReference());
                                        SignatureResponse response = listenerHolder.signatureListener.onSignatureRequested(request);

                                        if(response != null)
                                        {
                                            LogTransaction.i(tag, "Callback SignatureResponse: " + response.toString(), transactionData.getTenderReference());
                                            if(response.isAccepted())
                                            {
                                                transactionData.setAttendantActionResult(AttendantActionResultCodes.Approved);
                                                if(response.getImageData() != null)
                                                {
                                                    // The image bytes are logged in condensed form and
                                                    // then stored on transactionData for the tender
                                                    // update.
                                                    LogTransaction.i(tag, String.format("SignatureData: %s", Util.getCondensedString(new String(response.getImageData()))), transactionData.getTenderReference());
                                                    transactionData.setSignatureData(response.getImageData());
                                                }
                                            }
                                            else
                                            {
                                                transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
                                            }
                                        }
                                        else
                                        {
                                            transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
                                        }

                                        RunProcessTransaction.stateCheckSignature(transactionData, context);
                                        return null;
                                    }
                                };
                                Util.executeTask(signatureAsyncTask);
                            }
                            else
                            {
                                // When the signature fields are incomplete, a WiFi device still
                                // asks the listener, passing only the signature data from the
                                // terminal if there is any. Other connection types decline the
                                // signature at once on the polling thread.
                                try
                                {
                                    if (LibraryReal.getLib().getDefaultDeviceInfo().getConnectionType() == DeviceInfo.TYPE_WIFI)
                                    {
                                        // Ask the listener for the signature, passing any signature data sent by the terminal
                                        final SignatureRequest request = new SignatureRequest();
                                        //TODO get amount, merchantname1 and merchantname2 from somewhere

                                        signatureAsyncTask = new AsyncTask<Void, Void, Void>()
                                        {
                                            @Override
                                            protected Void doInBackground(Void... params)
                                            {
                                                LogTransaction.i(tag, "Callback signatureListener.onSignatureRequested: " + request.debug(), transactionData.getTenderReference());

                                                // Try and get the data from the additional properties
                                                if (transactionData.getAdditionalDataFromTerminal() != null && transactionData.getAdditionalDataFromTerminal().get("signature.data") != null)
                                                {
                                                    // signature.data comes from the terminal data stored
                                                    // by the last saveTransactionData call and is
                                                    // decoded as Base64 without line wraps. The
                                                    // request's amount and merchant names stay unset.
                                                    byte[] signatureData = Base64.decode(transactionData.getAdditionalDataFromTerminal().get("signature.data"), Base64.NO_WRAP);
                                                    request.setSignatureData(signatureData);
                                                }

                                                SignatureResponse response = listenerHolder.signatureListener.onSignatureRequested(request);

                                                if(response != null)
                                                {
                                                    LogTransaction.i(tag, "Callback SignatureResponse: " + response.toString(), transactionData.getTenderReference());
                                                    if(response.isAccepted())
                                                    {
                                                        transactionData.setAttendantActionResult(AttendantActionResultCodes.Approved);
                                                        if(response.getImageData() != null)
                                                        {
                                                            LogTransaction.i(tag, String.format("SignatureData: %s", Util.getCondensedString(new String(response.getImageData()))), transactionData.getTenderReference());
                                                            transactionData.setSignatureData(response.getImageData());
                                                        }
                                                    }
                                                    else
                                                    {
                                                        transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
                                                    }
                                                }
                                                else
                                                {
                                                    transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
                                                }

                                                RunProcessTransaction.stateCheckSignature(transactionData, context);
                                                return null;
                                            }
                                        };
                                        Util.executeTask(signatureAsyncTask);

                                    }
                                    else
                                    {
                                        // otherwise decline the signature
                                        LogTransaction.w(tag, "could not obtain required additional data for signature input", transactionData.getTenderReference());
                                        // Declined synchronously. Unlike the task variants, an
                                        // accepted update here replaces stateMessageResult with
                                        // CHECK_SIGNATURE right away.
                                        transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
                                        StateMessageResult newStateMessageResult = stateCheckSignature(transactionData, context);
                                        if (newStateMessageResult != null)
                                        {
                                            stateBefore = stateMessageResult.getTenderStates();
                                            stateMessageResult = newStateMessageResult;
                                        }

                                    }
                                }
                                catch (NotYetRegisteredException e)
                                {
                                    // TODO Handle this errora
                                    e.printStackTrace();
                                }
                                catch (NoDefaultDeviceException e)
                                {
                                    // TODO handle
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                }

                case PIN_DIGIT_ENTERED:
                {
                    // status.info must be present and non-empty. It is parsed as an int inside the
                    // task, so a non-numeric value is logged and the listener is not called.
                    // Example: "3" calls onPinDigitEntered(3).
                    if(listenerHolder.pinDigitEnteredListener != null && currentResponse != null && currentResponse.getAdditionalData() != null && currentResponse.getAdditionalData().containsKey(STATUS_INFO))
                    {
                        final String statusInfo = currentResponse.getAdditionalData().get(STATUS_INFO);
                        if(!Text.isEmptyOrNull(statusInfo))
                        {
                            Util.executeTask (new AsyncTask<Void, Void, Void>()
                            {
                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    try
                                    {
                                        LogTransaction.i(tag, String.format("Callback pinDigitEnteredListener.onPinDigitEntered: %s", statusInfo), transactionData.getTenderReference());
                                        listenerHolder.pinDigitEnteredListener.onPinDigitEntered(Integer.parseInt(statusInfo));
                                    }
                                    catch (Exception e)
                                    {
                                        // it is important to catch all exceptions
                                        LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                                    }
                                    return null;
                                }
                            });
                        }
                    }
                    break;
                }

                case APPROVED:
                {
                    // Records the result code of the poll that reported APPROVED.
                    stateMessageResult.setResultCode(currentResponse.getResultCode());
                    // Below API level 30, approval ends the loop at once. From level 30 the loop
                    // keeps polling so that it can report card removal.
                    if (isWaitingOn3Step)
                    {
                        sleepIntervalMilliseconds = 1000;
                        waitingForCardRemoval = true;
                        waitingForCardRemovalCounter++;

                        // After five times waiting for card removal without noticing that card was removed -> go to finish state APPROVED
                        if (waitingForCardRemovalCounter > 5 )
                        {
                            return stateMessageResult;
                        }

                        // A CardRemoved status shows the removed-card message and forces the
                        // counter to 100, so the next APPROVED pass returns instead of waiting for
                        // the sixth.
                        if (currentResponse != null && currentResponse.getAdditionalData() != null && currentResponse.getAdditionalData().containsKey(STATUS_INFO))
                        {
                            final String statusInfo = currentResponse.getAdditionalData().get(STATUS_INFO);
                            if (CARD_REMOVED.equalsIgnoreCase(statusInfo))
                            {
                                LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]", TransactionListener.ProcessStatus.CANCELLING, context.getString(R.string.transaction_state_card_removed)), transactionData.getTenderReference());
                                //show removed card message
                                transactionListener.onProgress(TransactionListener.ProcessStatus.PROCESSING, context.getString(R.string.transaction_state_card_removed));

                                waitingForCardRemovalCounter = 100;
                            }
                        }

                        LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]", TransactionListener.ProcessStatus.PROCESSING, context.getString(R.string.transaction_state_approved_waiting_for_card_removal)), transactionData.getTenderReference());
                        //wait for card removal message
                        transactionListener.onProgress(TransactionListener.ProcessStatus.PROCESSING, context.getString(R.string.transaction_state_approved_waiting_for_card_removal));

                    }
                    else
                    {
                        return stateMessageResult;
                    }
                    break;
                }

                // Terminal states end the loop with the result code of the response that reported
                // them. An ERROR from stateInitial never reaches this branch, because the INITIAL
                // branch returns first.
                case DECLINED:
                case CANCELLED:
                case ERROR:
                {
                    stateMessageResult.setResultCode(currentResponse.getResultCode());
                    return stateMessageResult;
                }

                case ASK_DCC:
                {
                    // Nothing is requested without a listener or when any of the four amount keys
                    // is missing. Both amount values are parsed as longs on the polling thread
                    // before the task starts.
                    if (listenerHolder.dynamicCurrencyConversionListener != null)
                    {
                        if (allDccFieldSet(currentResponse, transactionData.getTenderReference()))
                        {
                            String orgAmountCurrency = currentResponse.getAdditionalData().get(DCC_AMOUNT_CURRENCY);
                            String orgAmountValue = currentResponse.getAdditionalData().get(DCC_AMOUNT_VALUE);
                            String convertedAmountCurrency = currentResponse.getAdditionalData().get(DCC_CONVERTED_AMOUNT_CURRENCY);
                            String convertedAmountValue = currentResponse.getAdditionalData().get(DCC_CONVERTED_AMOUNT_VALUE);
                            String commissionFee = currentResponse.getAdditionalData().get(DCC_COMMISSIONFEE);
                            String exchangeRate = currentResponse.getAdditionalData().get(DCC_EXCHANGE_RATE);
                            String markUp = currentResponse.getAdditionalData().get(DCC_MARKUP);
                            String source = currentResponse.getAdditionalData().get(DCC_SOURCE);

                            final DynamiCurrencyConversionRequest request = new DynamiCurrencyConversionRequest();
                            // Example: dcc.org.amount.value "1000" with currency EUR and a
                            // converted value "1150" in USD give amounts of 1000 EUR and 1150 USD.
                            // Commission, rate, source and markup pass through as strings.
                            request.setAmount(new Amount(Long.parseLong(orgAmountValue),orgAmountCurrency));
                            request.setConvertedAmount(new Amount(Long.parseLong(convertedAmountValue),convertedAmountCurrency));
                            request.setCommissionFee(commissionFee);
                            request.setExchangeRate(exchangeRate);
                            request.setSource(source);
                            request.setMarkup(markUp);

                            LogTransaction.i(tag, String.format("Callback dynamicCurrencyConversionListener.onDynamiCurrencyConversionRequested: %s", request), transactionData.getTenderReference());
                            // The listener runs on a background task with every exception logged,
                            // so a failing listener cannot stop the polling loop. The
                            // DCC-accepted, DCC-rejected and gratuity branches below follow the
                            // same pattern.
                            Util.executeTask(new AsyncTask<Void, Void, Void>()
                            {

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    try
                                    {
                                        listenerHolder.dynamicCurrencyConversionListener.onDynamiCurrencyConversionRequested(request);
                                    }
                                    catch (Exception e)
                                    {
                                        // it is important to catch all exceptions
                                        LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                                    }
                                    return null;
                                }
                            });
                        }

                    }
                    break;
                }

                case DCC_ACCEPTED:
                {
                    // DCC_ACCEPTED and DCC_REJECTED only notify the listener; these branches send
                    // nothing to the terminal.
                    if (listenerHolder.dynamicCurrencyConversionListener != null)
                    {
                        Util.executeTask(new AsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                try
                                {
                                    listenerHolder.dynamicCurrencyConversionListener.onDccAccepted();
                                }
                                catch (Exception e)
                                {
                                    // it is important to catch all exceptions
                                    LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                                }
                                return null;
                            }
                        });
                    }

                    break;
                }

                case DCC_REJECTED:
                {
                    if (listenerHolder.dynamicCurrencyConversionListener != null)
                    {
                        Util.executeTask(new AsyncTask<Void, Void, Void>()
                        {
                            @Override
                            protected Void doInBackground(Void... params)
                            {
                                try
                                {
                                    listenerHolder.dynamicCurrencyConversionListener.onDccRejected();
                                }
                                catch (Exception e)
                                {
                                    // it is important to catch all exceptions
                                    LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                                }
                                return null;
                            }
                        });
                    }

                    break;
                }

                case GRATUITY_ENTERED:
                {
                    // status.info holds the gratuity value. Inside the task it is parsed as a long
                    // and paired with the transaction currency; for example "150" on a EUR
                    // transaction stores and reports 150 EUR. A parse failure is logged, and the
                    // gratuity on transactionData is left unchanged.
                    if (listenerHolder.gratuityListener != null && currentResponse != null && currentResponse.getAdditionalData() != null && currentResponse.getAdditionalData().containsKey(STATUS_INFO))
                    {
                        final String statusInfo = currentResponse.getAdditionalData().get(STATUS_INFO);
                        if (!Text.isEmptyOrNull(statusInfo))
                        {
                            Util.executeTask(new AsyncTask<Void, Void, Void>()
                            {
                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    try
                                    {
                                        long gratuityAmountValue = Long.parseLong(statusInfo);
                                        Amount gratuityAmount = new Amount(gratuityAmountValue, transactionData.getAmount().getCurrency());
                                        transactionData.setGratuityAmount(gratuityAmount);
                                        LogTransaction.i(tag, String.format("Callback gratuityListener.onGratuityEntered: %s", gratuityAmount), transactionData.getTenderReference());
                                        listenerHolder.gratuityListener.onGratuityEntered(gratuityAmount);
                                    }
                                    catch (Exception e)
                                    {
                                        // it is important to catch all exceptions
                                        LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                                    }
                                    return null;
                                }
                            });
                        }
                    }

                    break;
                }
                // States without a case, such as TENDER_CREATED, need no action, and the pass goes
                // straight to polling.
                default:
                {
                    break;
                }
            }

            // Reports changes made by the switch itself, such as INITIAL to TENDER_CREATED or a
            // helper's returned state, and persists the InitiatedTransaction. When the result
            // code's name equals REFERRAL, the stored status becomes REFERRAL.
            if (stateBefore != stateMessageResult.getTenderStates())
            {
                LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]", TransactionListener.ProcessStatus.PROCESSING, MessageResolver.stateToString(stateMessageResult.getTenderStates(), context)), transactionData.getTenderReference());
                transactionListener.onProgress(TransactionListener.ProcessStatus.PROCESSING, MessageResolver.stateToString(stateMessageResult.getTenderStates(), context));

                LogTransaction.i(tag, String.format("transactionListener.onStateChanged from [%s] to[%s]", stateBefore, stateMessageResult), transactionData.getTenderReference());
                transactionListener.onStateChanged(stateMessageResult.getTenderStates(), stateMessageResult.getMessage(),transactionData.getAdditionalDataFromTerminal());

                InitiatedTransaction initiatedTransaction = InitiatedTransaction.getInitiatedTransaction(transactionData, context);
                if (stateMessageResult.getResultCode() != null && TenderStates.REFERRAL.name().equals(stateMessageResult.getResultCode().toString()))
                {
                    initiatedTransaction.setStatus(TenderStates.REFERRAL.name());
                }
                InitiatedTransactionDAO.getInstance().storePayment(initiatedTransaction);
            }
            else
            {
                LogTransaction.i(tag, "continue in state[" + stateMessageResult.getTenderStates() + "]", transactionData.getTenderReference());
            }

            // The response becomes currentResponse, which the switch reads on the next pass.
            currentResponse = RunStatusTender.run(transactionData, context);
            // A missing response ends the transaction: as APPROVED when the loop is already
            // waiting for card removal, as UNKNOWN when the device brand is Verifone, and as ERROR
            // otherwise.
            if (currentResponse == null)
            {
                if (waitingForCardRemoval)
                {
                    stateMessageResult = new StateMessageResult(TenderStates.APPROVED, context.getString(R.string.transaction_state_approved));
                }
                // for Verifone devices the transaction status is reported as unknown
                else if ("Verifone".equals(devicePreferences.getBrand()))
                {
                    stateMessageResult = new StateMessageResult(TenderStates.UNKNOWN,"Transaction status unknown");
                }
                else
                {
                    stateMessageResult = new StateMessageResult(TenderStates.ERROR,context.getString(R.string.transaction_state_error_status_tender));
                }
                return stateMessageResult;
            }

            // Fields are copied before the state is rebuilt, so the listeners notified below see
            // the new terminal data.
            saveTransactionData(transactionData, currentResponse);

            // The first poll that reports a final state marks the transaction Processed and
            // persists it. Setting isWaitingOn3Step skips this pass's sleep, so the switch handles
            // the final state at once. During the card-removal wait this bookkeeping is not
            // repeated.
            if (!waitingForCardRemoval && Util.isTransactionFinalState(currentResponse.getState()))
            {
                transactionData.setProcessingState(ProcessingState.Processed);
                InitiatedTransaction initiatedTransaction = InitiatedTransaction.getInitiatedTransaction(transactionData, context);
                InitiatedTransactionDAO.getInstance().storePayment(initiatedTransaction);
                isWaitingOn3Step=true;
            }

            stateBefore = stateMessageResult.getTenderStates();

            // The message is the result code's name unless the response carries a refusal reason.
            // With no refusal reason and no result code, the message is that empty or null reason.
            if(Text.isEmptyOrNull(currentResponse.getRefusalReason()) && currentResponse.getResultCode() != null)
            {
                stateMessageResult = new StateMessageResult(currentResponse.getState(), currentResponse.getResultCode().name());
            }
            else
            {
                stateMessageResult = new StateMessageResult(currentResponse.getState(), currentResponse.getRefusalReason());
            }

            stateMessageResult.setResultCode(currentResponse.getResultCode());

            // Compares the state before this poll with the new one, so it must run before
            // stateBefore is overwritten below.
            checkSignatureTimeout(listenerHolder, stateMessageResult, stateBefore, signatureAsyncTask, transactionData);

            // Same reporting and persisting as above, this time for a change that the poll caused.
            if (stateBefore != stateMessageResult.getTenderStates())
            {
                LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]", TransactionListener.ProcessStatus.PROCESSING, MessageResolver.stateToString(stateMessageResult.getTenderStates(), context)), transactionData.getTenderReference());
                transactionListener.onProgress(TransactionListener.ProcessStatus.PROCESSING, MessageResolver.stateToString(stateMessageResult.getTenderStates(), context));
                LogTransaction.i(tag, String.format("transactionListener.onStateChanged from [%s] to[%s]", stateBefore, stateMessageResult), transactionData.getTenderReference());
                transactionListener.onStateChanged(stateMessageResult.getTenderStates(), stateMessageResult.getMessage(),transactionData.getAdditionalDataFromTerminal());

                InitiatedTransaction initiatedTransaction = InitiatedTransaction.getInitiatedTransaction(transactionData, context);
                if (stateMessageResult.getResultCode() != null && TenderStates.REFERRAL.name().equals(stateMessageResult.getResultCode().toString()))
                {
                    initiatedTransaction.setStatus(TenderStates.REFERRAL.name());
                }
                InitiatedTransactionDAO.getInstance().storePayment(initiatedTransaction);
            }
            else
            {
                LogTransaction.i(tag, "continue in state[" + stateMessageResult.getTenderStates() + "]", transactionData.getTenderReference());
            }

            // Updated so that the next pass's first comparison sees only the changes made by the
            // switch.
            stateBefore = stateMessageResult.getTenderStates();

            // Sleeps only for devices below API level 30, and only when this poll did not first
            // reach a final state. At level 30 and above the loop polls without pausing here.
            if (isWaitingOn3Step == false)
            {

                LogTransaction.i(tag, String.format("sleep interval: %s milliseconds", sleepIntervalMilliseconds), transactionData.getTenderReference());
                try
                {
                    Thread.sleep(sleepIntervalMilliseconds);
                }
                catch (InterruptedException e)
                {
                    LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                }
            }

            LogTransaction.i(tag, "processing of this iteration complete, continuing next loop", transactionData.getTenderReference());

        }
    }


    /**
     * Tells the signature listener that the terminal left the signature screen while the
     * listener's task is still running. That is the case when the previous state was
     * CHECK_SIGNATURE, the new state differs and the task has not FINISHED. Example: a poll
     * reports APPROVED right after CHECK_SIGNATURE, before the listener has returned, so
     * onSignatureTimedOut is called on a background task.
     */
    private static void checkSignatureTimeout(final CallbackListenerHolder listenerHolder,
                                              StateMessageResult stateMessageResult, TenderStates stateBefore,
                                              AsyncTask<Void, Void, Void> signatureAsyncTask,
                                              final TransactionData transactionData)
    {
        if (signatureAsyncTask != null
                && signatureAsyncTask.getStatus() != AsyncTask.Status.FINISHED
                && listenerHolder.signatureListener != null
                && stateBefore == TenderStates.CHECK_SIGNATURE
                && stateBefore != stateMessageResult.getTenderStates())
        {
            Util.executeTask(new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    LogTransaction.i(tag, "signatureListener.onSignatureTimedOut: Terminal timeout on Signature Screen", transactionData.getTenderReference());
                    listenerHolder.signatureListener.onSignatureTimedOut();
                    return null;
                }
            });
        }
    }

    /**
     * Checks the keys in this order: amount value, currency, merchant name 1, merchant name 2. It
     * stops at the first missing key and logs it. The updated-amount key is not required. A null
     * map is replaced with an empty HashMap on the response itself.
     */
    private static boolean allSignatureFieldSet(StatusTenderResponse statusTenderResponse, String tenderReference)
    {
        boolean res = true;

        if(statusTenderResponse.getAdditionalData() == null)
        {
            res = false;
            statusTenderResponse.setAdditionalData(new HashMap<String, String>());
        }
        else
            if(statusTenderResponse.getAdditionalData().get(SIGNATURE_AMOUNT_VALUE) == null)
            {
                res = false;
                LogTransaction.i(tag, "could not get additional data amount", tenderReference);
            }
            else
                if(statusTenderResponse.getAdditionalData().get(SIGNATURE_AMOUNT_CURRENCY) == null)
                {
                    res = false;
                    LogTransaction.i(tag, "could not get additional data currency", tenderReference);
                }
                else
                {
                    if (statusTenderResponse.getAdditionalData().get(SIGNATURE_MERCHANT_NAME1) == null)
                    {
                        res = false;
                        LogTransaction.i(tag, "could not get additional data merchantname1", tenderReference);
                    }
                    else
                    if (statusTenderResponse.getAdditionalData().get(SIGNATURE_MERCHANT_NAME2) == null)
                    {
                        res = false;
                        LogTransaction.i(tag, "could not get additional data merchantname2", tenderReference);
                    }
                }
        return res;
    }


    /**
     * Checks, in order, the original currency, original value, converted currency and converted
     * value, and stops at the first missing one. Like allSignatureFieldSet, it installs an empty
     * map on the response when the map is null.
     */
    private static boolean allDccFieldSet(StatusTenderResponse statusTenderResponse, String tenderReference)
    {
        boolean res = true;

        if(statusTenderResponse.getAdditionalData() == null)
        {
            res = false;
            statusTenderResponse.setAdditionalData(new HashMap<String, String>());
        }
        else
        if(statusTenderResponse.getAdditionalData().get(DCC_AMOUNT_CURRENCY) == null)
        {
            res = false;
            LogTransaction.i(tag, "could not get additional data dcc amount currency", tenderReference);
        }
        else
        if(statusTenderResponse.getAdditionalData().get(DCC_AMOUNT_VALUE) == null)
        {
            res = false;
            LogTransaction.i(tag, "could not get additional data dcc amount value", tenderReference);
        }
        else
        if(statusTenderResponse.getAdditionalData().get(DCC_CONVERTED_AMOUNT_CURRENCY) == null)
        {
            res = false;
            LogTransaction.i(tag, "could not get additional data dcc converted amount currency", tenderReference);
        }
        else
        if(statusTenderResponse.getAdditionalData().get(DCC_CONVERTED_AMOUNT_VALUE) == null)
        {
            res = false;
            LogTransaction.i(tag, "could not get additional data dcc converted amount value", tenderReference);
        }
        return res;
    }

    /**
     * Creates the tender through RunCreateTender. Status Created stores the returned tender
     * reference, marks the transaction InProgress and persists it before returning TENDER_CREATED.
     * Status Error keeps the server's error code and message, falling back to the formatted
     * create-tender text with the amount. A null response or any other status uses
     * CREATE_TENDER_FAILED. Every failure returns ERROR.
     */
    private static StateMessageResult stateInitial(final TransactionData transactionData, final Context context)
    {
        StateMessageResult stateMessageResult;
        LogTransaction.i(tag, "processing state: INITIAL started" , transactionData.getTenderReference());

        final CreateTenderResponse createTenderResponse = RunCreateTender.run(transactionData, context);
        if(createTenderResponse != null && com.adyen.posregister.CreateTenderResponse.Status.Created == createTenderResponse.getStatus())
        {
            LogTransaction.i(tag, "tender[" + createTenderResponse.getTenderReference() + "] successfully created", transactionData.getTenderReference());
            transactionData.setTenderReference(createTenderResponse.getTenderReference());
            transactionData.setProcessingState(ProcessingState.InProgress);
            InitiatedTransaction initiatedTransaction = InitiatedTransaction.getInitiatedTransaction(transactionData, context);
            InitiatedTransactionDAO.getInstance().storePayment(initiatedTransaction);
            stateMessageResult = new StateMessageResult(TenderStates.TENDER_CREATED, context.getString(R.string.transaction_state_initial_tender_created));
        }
        else if(createTenderResponse != null && com.adyen.posregister.CreateTenderResponse.Status.Error == createTenderResponse.getStatus())
        {
            String errorMessage = createTenderResponse.getErrorMessage();
            if(Text.isEmptyOrNull(errorMessage))
            {
                errorMessage = String.format(context.getString(R.string.transaction_state_error_create_tender), transactionData.getAmount());
            }
            LogTransaction.i(tag, errorMessage, transactionData.getTenderReference());
            transactionData.setErrorCode(createTenderResponse.getErrorCode());
            transactionData.setErrorMessage(errorMessage);
            stateMessageResult = new StateMessageResult(TenderStates.ERROR, errorMessage);
        }
        else
        {
            String errorMessage = String.format(context.getString(R.string.transaction_state_error_create_tender), transactionData.getAmount());
            LogTransaction.i(tag, errorMessage, transactionData.getTenderReference());
            transactionData.setErrorCode(CREATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMessage);
            stateMessageResult = new StateMessageResult(TenderStates.ERROR, errorMessage);
        }
        LogTransaction.i(tag, "processing state: INITIAL completed" , transactionData.getTenderReference());
        return stateMessageResult;
    }

    // update the tender in the POS engine with selected adjusted amount
    private static StateMessageResult stateAdditionalDataAvailable(TransactionData transactionData, final Context context)
    {
        StateMessageResult stateMessageResult = null;
        LogTransaction.i(tag, "processing state: ADDITIONAL DATA AVAILABLE started", transactionData.getTenderReference());

        // AdjustAmount is used when the merchant listener supplied an adjusted amount, and
        // JustProcess otherwise.
        if (transactionData.getAdjustedAmount() != null)
        {
            transactionData.setModifyState(ModifyStates.AdjustAmount);
        }
        else
        {
            transactionData.setModifyState(ModifyStates.JustProcess);
        }

        // Every outcome other than UpdateAccepted stores UPDATE_TENDER_FAILED with a message and
        // broadcasts CANCEL_TRANSACTION, which the receiver in run turns into
        // cancelTransactionWithRetry; those paths return null.
        UpdateTenderResponse updateTenderResponse = RunUpdateTender.run(transactionData, context);
        if (updateTenderResponse == null)
        {
            String errorMessage = "Unable to update tender for  amount " + transactionData.getAmount();
            LogTransaction.i(tag, errorMessage, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMessage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        }
        else if (UpdateResultCodes.UpdateAccepted == updateTenderResponse.getResultCode())
        {
            LogTransaction.i(tag, "tender[" + updateTenderResponse.getTenderReference() + "] successfully updated", transactionData.getTenderReference());
            stateMessageResult = new StateMessageResult(TenderStates.ADDITIONAL_DATA_AVAILABLE, updateTenderResponse.getResultCode().name());
        }
        else if (UpdateResultCodes.UpdateFailed == updateTenderResponse.getResultCode())
        {
            String errorMessage = "server failed tender update";
            LogTransaction.i(tag, errorMessage, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMessage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        }
        else
        {
            String errorMessage = "ERROR - Unable to update tender for  amount " + transactionData.getAmount();
            LogTransaction.i(tag, errorMessage, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMessage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
            LogTransaction.i(tag, "processing state: ADDITIONAL DATA AVAILABLE completed", transactionData.getTenderReference());
        }

        return stateMessageResult;
    }

    /**
     * Sends the modify state chosen in PRINT_RECEIPT, either ReceiptPrinted or Cancel.
     * UpdateAccepted returns PRINT_RECEIPT; any other outcome records UPDATE_TENDER_FAILED,
     * broadcasts a cancel and returns null. The error messages read getAmount().getValue(), so the
     * amount must be set.
     */
    private static StateMessageResult statePrintReceipt(TransactionData transactionData, final Context context)
    {
        StateMessageResult stateMessageResult = null;
        LogTransaction.i(tag, "processing state: PRINT RECEIPT started", transactionData.getTenderReference());

        UpdateTenderResponse updateTenderResponse = RunUpdateTender.run(transactionData, context);
        if (updateTenderResponse == null)
        {
            String errorMessage = "ERROR - Unable to update tender for  amount " + transactionData.getAmount().getValue();
            LogTransaction.i(tag, errorMessage, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMessage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        }
        else if (UpdateResultCodes.UpdateAccepted == updateTenderResponse.getResultCode())
        {
            LogTransaction.i(tag, "tender[" + updateTenderResponse.getTenderReference() + "] successfully updated", transactionData.getTenderReference());
            stateMessageResult = new StateMessageResult(TenderStates.PRINT_RECEIPT, updateTenderResponse.getResultCode().name());
        }
        else if (UpdateResultCodes.UpdateFailed == updateTenderResponse.getResultCode())
        {
            String errorMessage = "server failed tender update";
            LogTransaction.i(tag, errorMessage, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMessage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        }
        else
        {
            String errorMessage = "ERROR - Unable to update tender for amount " + transactionData.getAmount().getValue();
            LogTransaction.i(tag, errorMessage, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMessage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        }
        return stateMessageResult;
    }

    /**
     * Sends SignatureVerified together with the attendant result that the caller set beforehand,
     * Approved or Declined. It is called both on the polling thread and from signature tasks, and
     * only the polling-thread caller applies the returned CHECK_SIGNATURE. Failures behave as in
     * the other update helpers.
     */
    private static StateMessageResult stateCheckSignature(TransactionData transactionData, final Context context)
    {
        StateMessageResult stateMessageResult = null;
        transactionData.setModifyState(ModifyStates.SignatureVerified);
        LogTransaction.i(tag, "processing state: CHECK SIGNATURE started", transactionData.getTenderReference());

        UpdateTenderResponse updateTenderResponse = RunUpdateTender.run(transactionData, context);
        if (updateTenderResponse == null)
        {
            String errorMessage = "ERROR - Unable to update tender for  amount " + transactionData.getAmount().getValue();
            LogTransaction.i(tag, errorMessage, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMessage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        }
        else if (UpdateResultCodes.UpdateAccepted.equals(updateTenderResponse.getResultCode()))
        {
            LogTransaction.i(tag, "tender[" + updateTenderResponse.getTenderReference() + "] successfully updated", transactionData.getTenderReference());
            stateMessageResult = new StateMessageResult(TenderStates.CHECK_SIGNATURE, updateTenderResponse.getResultCode().name());
        }
        else if (UpdateResultCodes.UpdateFailed.equals(updateTenderResponse.getResultCode()))
        {
            String errorMessage = "server failed tender update";
            LogTransaction.i(tag, errorMessage, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMessage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        }
        else
        {
            String errorMessage = "ERROR - Unable to update tender for  and amount " + transactionData.getAmount();
            LogTransaction.i(tag, errorMessage, transactionData.getTenderReference());
            transactionData.setErrorCode(UPDATE_TENDER_FAILED);
            transactionData.setErrorMessage(errorMessage);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(CANCEL_TRANSACTION));
        }
        return stateMessageResult;
    }




    // HAS SIDE EFFECTS - sets the values in the transactionData
    private static void saveTransactionData(TransactionData transactionData, final StatusTenderResponse response)
    {
        // Single fields are copied only when present, so values from earlier polls survive a later
        // response that omits them.
        if(!Text.isEmptyOrNull(response.getAuthCode()))
        {
            transactionData.setAuthCode(response.getAuthCode());
        }
        if(response.getResultCode() != null)
        {
            transactionData.setResultCode(response.getResultCode());
        }

        if(!Text.isEmptyOrNull(response.getRefusalReason()))
        {
            transactionData.setRefusalReason(response.getRefusalReason());
        }
        if (response.getState() != null)
        {
            // cancelTransactionWithRetry later reads this to choose the kind of cancel, so it
            // holds the last polled state, whether final or not.
            transactionData.setFinalState(response.getState());
        }

        if(!Text.isEmptyOrNull(response.getRequestReference()))
        {
            transactionData.setRequestReference(response.getRequestReference());
        }
        // Unlike the fields above, the terminal data map is replaced on every poll, even by null.
        transactionData.setAdditionalDataFromTerminal(response.getAdditionalData());


        if(response.getAdditionalData() != null)
        {
            if(response.getAdditionalData().containsKey(TRANSACTION_REFERENCE_NUMBER))
            {
                transactionData.setTransactionReferenceNumber(response.getAdditionalData().get(TRANSACTION_REFERENCE_NUMBER));
            }
            if(response.getAdditionalData().containsKey(TID ))
            {
                transactionData.setTid(response.getAdditionalData().get(TID ));
            }
            if(response.getAdditionalData().containsKey(AID ))
            {
                transactionData.setAID(response.getAdditionalData().get(AID ));
            }
            if(response.getAdditionalData().containsKey(APPLICATION_PREFERRED_NAME))
            {
                transactionData.setApplicationPreferredName(response.getAdditionalData().get(APPLICATION_PREFERRED_NAME));
            }
            if(response.getAdditionalData().containsKey(CARD_SUMMARY))
            {
                transactionData.setCardSummary(response.getAdditionalData().get(CARD_SUMMARY));
            }
            if(response.getAdditionalData().containsKey(EXPIRY_MONTH))
            {
                transactionData.setExpiryMonth(response.getAdditionalData().get(EXPIRY_MONTH));
            }
            if(response.getAdditionalData().containsKey(EXPIRY_YEAR))
            {
                transactionData.setExpiryYear(response.getAdditionalData().get(EXPIRY_YEAR));
            }
            if(response.getAdditionalData().containsKey(CARD_HOLDER_NAME))
            {
                transactionData.setCardHolderName(response.getAdditionalData().get(CARD_HOLDER_NAME));
            }
            // Example: posAuthAmountValue "1000" and posAuthAmountCurrency "EUR" give an
            // authorised amount of 1000 EUR. A non-numeric value is logged, and the previous
            // authorised amount stays.
            if(response.getAdditionalData().containsKey(POS_AUTH_AMOUNT_CURRENCY) && response.getAdditionalData().containsKey(POS_AUTH_AMOUNT_VALUE))
            {
                String posAutAmountValue = response.getAdditionalData().get(POS_AUTH_AMOUNT_VALUE);
                String posAutAmountCurrency = response.getAdditionalData().get(POS_AUTH_AMOUNT_CURRENCY);
                try
                {
                    Amount authorisedAmount = new Amount(Long.parseLong(posAutAmountValue), posAutAmountCurrency);
                    transactionData.setAuthorisedAmount(authorisedAmount);
                }
                catch (NumberFormatException exception)
                {
                    LogTransaction.e(tag, String.format("Error parsing: %s", POS_AUTH_AMOUNT_VALUE), exception, transactionData.getTenderReference());
                }
            }
            if(response.getAdditionalData().containsKey(CARD_ISSUER_COUNTRY_ID))
            {
                transactionData.setCardIssuerCountryId(response.getAdditionalData().get(CARD_ISSUER_COUNTRY_ID));
            }
            if(response.getAdditionalData().containsKey(CARD_BIN ))
            {
                transactionData.setCardBin(response.getAdditionalData().get(CARD_BIN));
            }
            if(response.getAdditionalData().containsKey(CARD_TYPE))
            {
                transactionData.setCardType(response.getAdditionalData().get(CARD_TYPE));
            }
            if(response.getAdditionalData().containsKey(CARD_ALIAS))
            {
                transactionData.setCardAlias(response.getAdditionalData().get(CARD_ALIAS));
            }
            if(response.getAdditionalData().containsKey(SHOPPER_REFERENCE))
            {
                transactionData.setShopperReference(response.getAdditionalData().get(SHOPPER_REFERENCE));
            }
            if(response.getAdditionalData().containsKey(SHOPPER_EMAIL ))
            {
                transactionData.setShopperEmail(response.getAdditionalData().get(SHOPPER_EMAIL));
            }

        }
    }

    /**
     * Stores the receipts of one status response on a background task, so the polling loop does
     * not wait for storage. Both receipts share receiptNumber. The merchant receipt always gets a
     * PSP footer line. The cardholder receipt gets one only when the printPspReference preference
     * is on, and it has the merchant order lines merged in when transactionData has any. Reads
     * appContext, so run must have set it.
     */
    private static void writeReceipt(final String tenderReference, final int receiptNumber, final Receipt merchantReceipt, final Receipt cardHolderReceipt, final TransactionData transactionData)
    {
        Util.executeTask(new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                LogTransaction.i(tag, "write receipt started", transactionData.getTenderReference());

                // Numbering starts at 1 for each transaction. A third receipt only triggers this
                // warning and is still stored.
                if(receiptNumber > 2)
                {
                    LogTransaction.w(tag, "Storing receipt number " + receiptNumber + " for " + tenderReference + ". There should never be more than 2.", transactionData.getTenderReference());
                }

                if(merchantReceipt != null)
                {
                    merchantReceipt.setFooter(appendPspReference(merchantReceipt, transactionData));
                    // Stored under the tender reference taken from the status response.
                    ReceiptDAO.getInstance().storeReceipt(tenderReference, receiptNumber, ReceiptType.MerchantReceipt, merchantReceipt);
                }

                if(cardHolderReceipt != null)
                {
                    final Preferences preferences = new Preferences(appContext);
                    Log.i(tag, "Print PSP reference: " + preferences.getPrintPspReference());
                    if(preferences.getPrintPspReference()) {
                        cardHolderReceipt.setFooter(appendPspReference(cardHolderReceipt, transactionData));
                    }
                    // The order-line merge changes the receipt object in place and returns that
                    // same object.
                    if(! Text.isEmptyOrNull(transactionData.getUnformattedReceiptOrderLines()))
                    {
                        ReceiptDAO.getInstance().storeReceipt(tenderReference, receiptNumber, ReceiptType.CardHolderReceipt, addReceiptOrderLinesToCardHolderReceipt(cardHolderReceipt ,transactionData.getUnformattedReceiptOrderLines()));
                    }
                    else
                    {
                        ReceiptDAO.getInstance().storeReceipt(tenderReference, receiptNumber, ReceiptType.CardHolderReceipt, cardHolderReceipt);
                    }
                }

                LogTransaction.i(tag, "write receipt completed", transactionData.getTenderReference());

                return null;
            }
        });
    }

    /**
     * Appends a must-print line named PSP at position 3, whose value is the transaction reference
     * number saved from the terminal data. If the receipt already has a footer list, the line is
     * added to that list in place; a new list is made only when the footer is null. Position 3 is
     * overwritten by recalculateReceiptLinePosition when order lines are merged later.
     */
    private static List<ReceiptLine> appendPspReference(Receipt receipt, final TransactionData transactionData)
    {
        final ReceiptLine receiptLine = new ReceiptLine();
        receiptLine.setName("PSP");
        receiptLine.setValue(transactionData.getTransactionReferenceNumber());
        receiptLine.setFormat(ReceiptLine.Format.Normal);
        receiptLine.setMustPrint(true);
        receiptLine.setPosition(3);

        List<ReceiptLine> receiptLines = receipt.getFooter();
        if(receiptLines == null)
        {
            receiptLines = new ArrayList<>();
        }

        receiptLines.add(receiptLine);
        return receiptLines;
    }

    /*
    * Parses the unformatted receipt order lines (plain or Base64 encoded, one line per row, fields separated by '|')
    * and adds them to the header, content and footer of the cardHolderReceipt.
    * Example line: BF|Payer name|theCardHolder payer name|SC
    * */
    public static Receipt addReceiptOrderLinesToCardHolderReceipt(Receipt cardHolderReceipt, String unformattedReceiptOrderLines)
    {

        String unformatterReceiptOrderLinesStr = null;

        // Input without any '|' is treated as Base64 and decoded as UTF-8; input that contains '|'
        // is used as plain text. A decoded string, when present, replaces the raw input for
        // splitting.
        if(unformattedReceiptOrderLines.indexOf("|") < 0)
        {
            byte[] data = Base64.decode(unformattedReceiptOrderLines, Base64.DEFAULT);
            try
            {
                // Java always supports UTF-8, so the catch only logs and leaves the string null.
                unformatterReceiptOrderLinesStr = new String(data, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                Log.e(tag, e.getMessage(), e);
            }
        }

        // A missing header, content or footer list is replaced with an empty one so the merge
        // below always has a list. All three are stored back through the setters at the end.
        List<ReceiptLine> cardHolderReceiptHeader = cardHolderReceipt.getHeader();
        if (cardHolderReceiptHeader == null)
        {
            cardHolderReceiptHeader = new ArrayList<>();
        }
        List<ReceiptLine> cardHolderReceiptContent = cardHolderReceipt.getContent();
        if (cardHolderReceiptContent == null)
        {
            cardHolderReceiptContent = new ArrayList<>();
        }
        List<ReceiptLine> cardHolderReceiptFooter = cardHolderReceipt.getFooter();
        if (cardHolderReceiptFooter == null)
        {
            cardHolderReceiptFooter = new ArrayList<>();
        }

        String[] receiptLinesStr = null;
        if (unformatterReceiptOrderLinesStr != null){
            // The regex matches a newline, so each row of the text becomes one order line.
            receiptLinesStr = unformatterReceiptOrderLinesStr.split("\\\n");
        }else{
            receiptLinesStr = unformattedReceiptOrderLines.split("\\\n");
        }

        // Cleared before parsing because the static lists may still hold lines from an earlier
        // receipt; createReceiptLineFromString refills them through positionReceiptLine.
        beforeHeaderReceiptLines.clear();
        afterHeaderReceiptLines.clear();
        beforeContentReceiptLines.clear();
        afterContentReceiptLines.clear();
        beforeFooterReceiptLines.clear();
        afterFooterReceiptLines.clear();

        for(String receiptLineStr : receiptLinesStr)
        {
            createReceiptLineFromString(receiptLineStr);
        }

        // "Before" lines are inserted at index 0 as one block, in parse order, and "after" lines
        // are appended. Example: header [X] with BH lines [a, b] and AH line [c] becomes [a, b, X,
        // c].
        cardHolderReceiptHeader.addAll(0, beforeHeaderReceiptLines);
        cardHolderReceiptHeader.addAll(cardHolderReceiptHeader.size(), afterHeaderReceiptLines);

        cardHolderReceiptContent.addAll(0, beforeContentReceiptLines);
        cardHolderReceiptContent.addAll(cardHolderReceiptContent.size(), afterContentReceiptLines);

        cardHolderReceiptFooter.addAll(0, beforeFooterReceiptLines);
        cardHolderReceiptFooter.addAll(cardHolderReceiptFooter.size(), afterFooterReceiptLines);

        // Positions are renumbered 0 to n-1 in list order, replacing the positions the terminal
        // sent and the PSP line's 3.
        cardHolderReceipt.setHeader(recalculateReceiptLinePosition(cardHolderReceiptHeader));
        cardHolderReceipt.setContent(recalculateReceiptLinePosition(cardHolderReceiptContent));
        cardHolderReceipt.setFooter(recalculateReceiptLinePosition(cardHolderReceiptFooter));

        return cardHolderReceipt;
    }





    // Builds a receipt line from one order line (position, name, value and format flags) and files it under its position
    private static void createReceiptLineFromString(String receiptLineStr)
    {
        ReceiptLine receiptLine = new ReceiptLine();
        // Fields are split on '|'. Four fields mean position|name|value|flags. Three fields mean
        // position|name|value when the first field is a listed code, and name|value|flags
        // otherwise. One or two fields are a position with optional text, or bare text. Lines
        // without a recognised position go to before-content.
        String[] receiptLineValues = receiptLineStr.split("\\|");

        // TODO: test valid positions and send position message
        String[] validLinePositions = new String[]{"BH","AH","BF","AF"};

        // Only these four codes count as a leading position in lines with fewer than four fields.
        // BC and AC are not in the list, so in such lines that first field is read as text.
        List<String> validLinePositionsList = new ArrayList<>();
        validLinePositionsList.addAll(Arrays.asList(validLinePositions));

        // Flag C joins name and value into the name and leaves the value empty. Flag B gives
        // emphasis with separate name and value, and because it is checked second it wins when
        // both letters appear. Example from the method comment above: BF|Payer name|theCardHolder
        // payer name|SC has C but no B, so it becomes one Normal line named "Payer name
        // theCardHolder payer name" in the before-footer list.
        if(receiptLineValues.length == 4)
        {
            // Used as the position without checking the list above; positionReceiptLine sends
            // unknown codes to before-content.
            String position = receiptLineValues[0];

            if(receiptLineValues[3].contains("C"))
            {
                receiptLine.setFormat(ReceiptLine.Format.Normal);
                receiptLine.setName(receiptLineValues[1] + " " + receiptLineValues[2]);
                receiptLine.setValue("");
            }
            if(receiptLineValues[3].contains("B"))
            {
                receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                receiptLine.setName(receiptLineValues[1]);
                receiptLine.setValue(receiptLineValues[2]);
            }
            if(receiptLineValues[3].contains("B") == false && receiptLineValues[3].contains("C") == false)
            {
                receiptLine.setFormat(ReceiptLine.Format.Normal);
                receiptLine.setName(receiptLineValues[1]);
                receiptLine.setValue(receiptLineValues[2]);
            }

            positionReceiptLine(receiptLine, position);

        }
        else if(receiptLineValues.length == 3)
        {
            // A2-A3
            if(validLinePositionsList.contains(receiptLineValues[0]))
            {
                // Here the third field is both the value and the flags, and C is checked after B,
                // so C wins when both appear. Example: AH|Total|Cash contains C, so it becomes one
                // Normal line named "Total Cash", while AH|Total|10.00 keeps name Total and value
                // 10.00.
                if(receiptLineValues[2].contains("B"))
                {
                    receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                    receiptLine.setName(receiptLineValues[1]);
                    receiptLine.setValue(receiptLineValues[2]);
                }
                if(receiptLineValues[2].contains("C"))
                {
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                    receiptLine.setName(receiptLineValues[1] + " " + receiptLineValues[2]);
                    receiptLine.setValue("");

                }
                if(receiptLineValues[2].contains("B") == false && receiptLineValues[2].contains("C") == false)
                {
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                    receiptLine.setName(receiptLineValues[1]);
                    receiptLine.setValue(receiptLineValues[2]);
                }
                positionReceiptLine(receiptLine, receiptLineValues[0]);
            }
            else
            {
                // A2-A1
                if(receiptLineValues[2].contains("C"))
                {
                    // Without a recognised position the fields are name|value|flags. C is checked
                    // first and B second, so B wins, and the line goes to before-content. Example:
                    // Total|10.00|B gives an emphasised line with name Total and value 10.00.
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                    receiptLine.setName(receiptLineValues[0] + " " + receiptLineValues[1]);
                    receiptLine.setValue("");
                }
                if(receiptLineValues[2].contains("B"))
                {
                    receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                    receiptLine.setName(receiptLineValues[0]);
                    receiptLine.setValue(receiptLineValues[1]);
                }
                if(receiptLineValues[2].contains("B") == false && receiptLineValues[2].contains("C") == false)
                {
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                    receiptLine.setName(receiptLineValues[0]);
                    receiptLine.setValue(receiptLineValues[1]);
                }

                positionReceiptLine(receiptLine, "BC");
            }
        }
        else if(receiptLineValues.length > 0 && receiptLineValues.length < 3)
        {
            // A1, A2
            if(validLinePositionsList.contains(receiptLineValues[0]))
            {
                // A1
                if(receiptLineValues.length == 1)
                {
                    // A lone position code adds a blank spacer line; for example, BF alone adds an
                    // empty line before the footer.
                    receiptLine.setName("   ");
                    receiptLine.setValue("   ");
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                }
                else
                {
                    // A2
                    if(receiptLineValues[1].contains("B"))
                    {
                        receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                    }
                    else
                    {
                        receiptLine.setFormat(ReceiptLine.Format.Normal);
                    }
                    // With a position and text, a capital B anywhere in the text gives emphasis,
                    // and the text becomes the name with a blank value. For example, AF|Bye is
                    // emphasised because of its B.
                    receiptLine.setName(receiptLineValues.length > 1 ? receiptLineValues[1] : " ");
                    receiptLine.setValue("   ");

                }
                positionReceiptLine(receiptLine, receiptLineValues[0]);
            }
            else
            {
                // A2
                if(receiptLineValues.length>0)
                {
                    // Bare text becomes the name. The second field, if any, is the value and is
                    // also what the emphasis test checks. An empty row splits into one empty
                    // field, so it adds a line with an empty name.
                    receiptLine.setName(receiptLineValues[0]);
                    receiptLine.setValue(receiptLineValues.length > 1 ? receiptLineValues[1] : " ");
                    if(receiptLineValues.length > 1 && receiptLineValues[1].contains("B"))
                    {
                        receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                    }
                    else
                    {
                        receiptLine.setFormat(ReceiptLine.Format.Normal);
                    }
                    positionReceiptLine(receiptLine, "BC");
                }

            }
        }
        // Widens divider lines when printercharsperline is set: a name, or failing that a value,
        // containing --- is extended. Each loop pass appends one dash and removes all spaces,
        // adding printChars - 4 dashes in total; for example, width 32 and name "---" give 28
        // passes and 31 dashes. The line is already in its list, so widening changes that same
        // object, and a width of 0 or no setting leaves it as parsed.
        final SharedPreferences printerSharedPreferences = appContext.getSharedPreferences("printer", Context.MODE_PRIVATE);
        int printChars = printerSharedPreferences.getInt("printercharsperline", 0);
        if(printChars > 0)
        {
            if(!Text.isEmptyOrNull(receiptLine.getName()) && receiptLine.getName().indexOf("---") >= 0)
            {
                for(int i=3;i<printChars-1;i++)
                {
                    receiptLine.setName( receiptLine.getName().concat("-").replaceAll(" ", ""));
                }
            }
            else if(!Text.isEmptyOrNull(receiptLine.getValue()) && receiptLine.getValue().indexOf("---") >= 0)
            {
                for(int i=3;i<printChars-1;i++)
                {
                    receiptLine.setValue( receiptLine.getValue().concat("-").replaceAll(" ", ""));
                }
            }
        }
    }

    /**
     * Maps each position code to its static list. Any unknown code goes to before-content, so it
     * shares a list with BC.
     */
    private static void positionReceiptLine(ReceiptLine receiptLine, String position)
    {
        if("BH".equals(position))
        {
            beforeHeaderReceiptLines.add(receiptLine);
        }
        else if("AH".equals(position))
        {
            afterHeaderReceiptLines.add(receiptLine);
        }
        else if("BC".equals(position))
        {
            beforeContentReceiptLines.add(receiptLine);
        }
        else if("AC".equals(position))
        {
            afterContentReceiptLines.add(receiptLine);
        }
        else if("BF".equals(position))
        {
            beforeFooterReceiptLines.add(receiptLine);
        }
        else if("AF".equals(position))
        {
            afterFooterReceiptLines.add(receiptLine);
        }
        else
        {
            beforeContentReceiptLines.add(receiptLine);
        }
    }

    /**
     * Sets each line's position to its index; for example, three lines get 0, 1 and 2. The same
     * list is returned for the setter.
     */
    private static List<ReceiptLine> recalculateReceiptLinePosition(List<ReceiptLine> receiptLines)
    {
        for(int i=0; i<receiptLines.size(); i++)
        {
            receiptLines.get(i).setPosition(i);
        }

        return receiptLines;
    }

    /**
     * Runs on the cancel receiver's background task and makes up to ten attempts. Each attempt
     * first checks the library: it stops when no transaction is running, and when disconnected it
     * either connects or, with eager connection on, waits three seconds. It then sends a cancel
     * update and stops at the first non-null response, whatever its result code. Library
     * exceptions are logged, and the attempt still sends the update.
     */
    private static void cancelTransactionWithRetry(TransactionData transactionData, Context context)
    {
        LogTransaction.i(tag, "cancel transaction started", transactionData.getTenderReference());

        // retry ten times...
        for (int tries = 0; tries < 10; tries++)
        {
            LogTransaction.i(tag, String.format("cancel transaction request, attempt %s", tries + 1), transactionData.getTenderReference());

            try
            {
                AdyenLibraryInterface lib = LibraryReal.getLib();
                if (lib.isTransactionRunning() == false)
                {
                    // no transaction running anymore
                    break;
                }
                else if (lib.isConnected() == false)
                {
                    if (lib.isEagerConnectionEnabled() == false)
                    {
                        lib.connectDevice();
                    }
                    else
                    {
                        //wait a bit more for connect
                        try
                        {
                            Thread.sleep(3000);
                        }
                        catch (InterruptedException e)
                        {
                            LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                        }
                    }
                }
            }
            catch (IOException e)
            {
                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
            }
            catch (NoDefaultDeviceException e)
            {
                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
            }
            catch (NotYetRegisteredException e)
            {
                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
            }

            // If the last polled state was CHECK_SIGNATURE, the cancel is sent as a declined
            // signature verification; any other state gets a plain Cancel.
            if (transactionData.getFinalState() == TenderStates.CHECK_SIGNATURE)
            {
                transactionData.setModifyState(ModifyStates.SignatureVerified);
                transactionData.setAttendantActionResult(AttendantActionResultCodes.Declined);
            }
            else
            {
                transactionData.setModifyState(ModifyStates.Cancel);
            }

            UpdateTenderResponse updateTenderResponse = RunUpdateTender.run(transactionData, context);
            // A null response means the update got no reply. The next attempt starts at once, with
            // no pause other than the eager-connection wait.
            if (updateTenderResponse != null)
            {
                break;
            }
        }
        LogTransaction.i(tag, "cancel transaction ended", transactionData.getTenderReference());
    }

}
