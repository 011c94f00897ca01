/*
 * Runs a card payment against a payment terminal through JSON request and reply exchanges, and
 * turns the terminal's events into library state, listener callbacks and stored records.
 * startTransaction must run first: it sends the start request with app information and sets the
 * static application context and the initial state that later handlers read. createCommandsMap
 * returns a map from JsonCommunicationEvents codes to handlers, and each handler takes one event
 * JSON object of the kind getNextEventJSON returns. Handlers update the shared state, PSP
 * reference, receipt counter and PIN digit counter, and most then report through saveState, which
 * notifies the TransactionListener and stores an InitiatedTransaction. Helpers turn terminal JSON
 * into receipts, transaction fields and additional data, merge merchant order lines into the
 * cardholder receipt through six static position lists, and synthesise beep tones.
 */
package com.adyen.adyenpos.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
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
import com.adyen.adyenpos.transactionapi.emv.processing.RunJsonRequest;
import com.adyen.library.AdyenLibraryInterface;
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
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.CallbackListenerHolder;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogTransaction;
import com.adyen.library.util.MessageResolver;
import com.adyen.library.util.TenderOptions;
import com.adyen.library.util.Util;
import com.adyen.posregister.ModifyStates;
import com.adyen.posregister.PosResultCode;
import com.adyen.posregister.Receipt;
import com.adyen.posregister.ReceiptLine;
import com.adyen.posregister.TenderStates;
import com.adyen.services.common.Amount;
import com.adyen.util.Text;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonCommunicationUtil {
    private static final String tag = "adyen-lib-" + JsonCommunicationUtil.class.getSimpleName();

    /**
     * Key that fillAdditionalDataFromTerminal copies from the terminal JSON into the additional
     * data map when the key is present and not null.
     */
    private static final String ADDITIONAL_DATA_CARD_HOLDER_VERIFICATION_METHOD_RESULTS = "cardHolderVerificationMethodResults";
    private static final String ADDITIONAL_DATA_CVM_RESULTS = "CVMResults";

    /**
     * Keys read from the map in the AdditionalDataResponse by the ADDITIONAL_DATA handler. The
     * value text must parse as a long, for example "1250", and it is paired with whatever currency
     * text is stored under the second key.
     */
    private static final String ADJUSTED_AMOUNT_VALUE = "adjusted.amount.value";
    private static final String ADJUSTED_AMOUNT_CURRENCY = "adjusted.amount.currency";

    // additional app information
    private static final String ADDITIONAL_DATA_APP_INFO_MODEL = "appinfo.model";
    private static final String ADDITIONAL_DATA_APP_INFO_OS = "appinfo.os";
    private static final String ADDITIONAL_DATA_APP_INFO_APPNAME = "appinfo.appname";
    private static final String ADDITIONAL_DATA_APP_INFO_APPID = "appinfo.appid";
    private static final String ADDITIONAL_DATA_APP_INFO_POS_REGISTER_CONFIGURED_NAME = "appinfo.posregisterconfiguredname";
    private static final String ADDITIONAL_DATA_APP_INFO_LIB = "appinfo.lib";
    private static final String ADDITIONAL_DATA_APP_INFO_CASHREGISTER_AGENT = "appinfo.cashregisteragent";

    /**
     * Tender reference from the start response. It keeps its previous value, which is null on a
     * new instance, when the response carries no tenderRef.
     */
    private String tenderReference;
    /**
     * Static, so every instance shares it, and each startTransaction call sets it. fillAppInfo,
     * the Preferences lookup in the receipts handler and createReceiptLineFromString all read it,
     * so it must be set before any of them runs.
     */
    private static Context appContext;
    /**
     * Receipt number passed to ReceiptDAO. The RECEIPTS_EVENT handler raises it before each store,
     * so on a new instance a merchant and cardholder pair is stored as 1 and 2.
     */
    private int receiptCount = 0;
    /**
     * The last state produced by any handler. Handlers with no state of their own (DCC, PIN
     * digits, rejected signature, restart) report it again. The RESTART handler dereferences it,
     * so startTransaction or another handler must have set it first.
     */
    private StateMessageResult stateMessageResult;
    /**
     * One print request shared by the receipt handlers of a single commands map. Merchant and
     * cardholder receipts from separate events therefore collect in the same object that is passed
     * to the print listener.
     */
    private PrintReceiptRequest printReceiptRequest;
    /**
     * PSP reference from the latest receipts or summary event, or null when that event has none.
     * saveState copies it into every InitiatedTransaction it stores.
     */
    private String pspReference;

    /**
     * PIN digit count as reported to the listener. The digit-entered task raises it and the
     * digit-deleted task lowers it. It starts at 0 for each instance.
     */
    private int pinDigitNo = 0;


    /**
     * Order-line buckets that createReceiptLineFromString fills through positionReceiptLine, and
     * that addReceiptOrderLinesToCardHolderReceipt merges into a receipt. Being static, they hold
     * only the lines of the most recent merge, which recreates them at its start.
     */
    private static List<ReceiptLine> beforeHeaderReceiptLines;
    private static List<ReceiptLine> afterHeaderReceiptLines;
    private static List<ReceiptLine> beforeContentReceiptLines;
    private static List<ReceiptLine> afterContentReceiptLines;
    private static List<ReceiptLine> beforeFooterReceiptLines;
    private static List<ReceiptLine> afterFooterReceiptLines;

    /**
     * Holds the last tone thread built by playSound.
     */
    private Thread playbackThread;

    /**
     * Sends the start request and records the initial TENDER_CREATED state. The request goes to
     * the default device through RunJsonRequest.exchangeWithDevice, and the reply text is parsed
     * as JSON, so a reply that is not a JSON object throws JSONException to the caller. The raw
     * start response is returned unchanged.
     */
    public JSONObject startTransaction(TransactionData transactionData, Context context, TransactionListener transactionListener) throws Exception {
        // This must come before createStartTxJSON, because fillAppInfo reads the static appContext
        // for Preferences and the secure settings lookup.
        appContext = context;
        stateMessageResult = new StateMessageResult(TenderStates.TENDER_CREATED, "Tender created");

        JSONObject startTxJSON = createStartTxJSON(transactionData, context);

        String startTxEventResponse = (String) RunJsonRequest.exchangeWithDevice(
                JsonCommunicationEvents.START_TRANSACTION.getEventCode(),
                startTxJSON,
                LibraryReal.getLib().getDefaultDeviceInfo(),
                context, false);
        JSONObject startTxJSONResponse = new JSONObject(startTxEventResponse);
        // isNull is true both for a missing key and for a JSON null. In either case the field
        // keeps its earlier value, and that value is what transactionData receives below.
        if (!startTxJSONResponse.isNull("tenderRef")) {
            tenderReference = startTxJSONResponse.getString("tenderRef");
        }
        transactionData.setTenderReference(tenderReference);
        // Reports "Tender created" to the listener and stores the first InitiatedTransaction
        // record, which now carries the tender reference.
        saveState(transactionListener, transactionData, context, stateMessageResult);
        return startTxJSONResponse;
    }

    /**
     * Polls the terminal for its next event by sending {"getEvent":"true"} under the getevent
     * code, and returns the parsed reply. A reply that is not a JSON object throws JSONException.
     */
    public JSONObject getNextEventJSON(Context context) throws Exception{
        JSONObject getEventJSON = new JSONObject();
        getEventJSON.put("getEvent", "true");
        String getEventResponse = (String) RunJsonRequest.exchangeWithDevice(
                "getevent", getEventJSON,LibraryReal.getLib().getDefaultDeviceInfo(),context, false);
        return new JSONObject(getEventResponse);
    }

    /**
     * Builds one handler per terminal event code. All handlers close over the same listenerHolder,
     * transactionData, context and transactionListener and share this instance's fields, so a map
     * belongs to one transaction. DCC, gratuity and PIN digit callbacks run as AsyncTasks through
     * Util.executeTask and only log their failures. The additional data, receipt and signature
     * callbacks run inline, and their answers decide the next step.
     */
    public Map<String, JsonCommunicationCommands> createCommandsMap(final CallbackListenerHolder listenerHolder, final TransactionData transactionData, final Context context, final TransactionListener transactionListener, String tenderReference) throws Exception {
        Map<String, JsonCommunicationCommands> commandsMap = new HashMap<String, JsonCommunicationCommands>();
        // A fresh request per map, so the print callback of this transaction sees only receipts
        // set by this map's handlers.
        printReceiptRequest = new PrintReceiptRequest();

        commandsMap.put(JsonCommunicationEvents.UI_EVENT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // payload.uiMsg must be present, otherwise getString throws JSONException and the
                // command ends without changing the state.
                String uiMessage = nextEventJsonResponse.getJSONObject("payload").getString("uiMsg");
                stateMessageResult = new StateMessageResult(TenderStates.PROCESSING_TENDER, uiMessage);
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.CARD_PRESENT_EVENT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // The card-present event carries tenderRef at the top level rather than inside
                // payload. It replaces the reference on transactionData before the state is saved.
                String tenderReference = nextEventJsonResponse.getString("tenderRef");
                transactionData.setTenderReference(tenderReference);
                stateMessageResult = new StateMessageResult(TenderStates.CARD_INSERTED, "Card inserted");
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.RESTART.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                String restartReason = nextEventJsonResponse.getJSONObject("payload").getString("reason");
                // Keeps the current tender state and only swaps in the reason text. Unlike the
                // other handlers this one calls onProgress directly and skips saveState, so
                // nothing is stored and onStateChanged is not called.
                stateMessageResult = new StateMessageResult(stateMessageResult.getTenderStates(),restartReason);
                transactionListener.onProgress(TransactionListener.ProcessStatus.PROCESSING, stateMessageResult.getMessage());
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.FALLBACK_TO_SWIPE.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                stateMessageResult = new StateMessageResult(TenderStates.SWIPE_CARD, "Swipe card");
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.CARD_SWIPED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                stateMessageResult = new StateMessageResult(TenderStates.CARD_SWIPED, "Card swiped");
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.BEEP_OK.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // 1500 Hz for 500 ms. playSound plays the tone on this thread, so the state is
                // saved only after the tone has been written.
                playSound(1500, 500, true);
                stateMessageResult = new StateMessageResult(TenderStates.BEEP_OK, "Card allowed");
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.BEEP_ALERT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // Two 750 Hz tones of 200 ms each with a 200 ms pause between them. Because beepOK
                // is false, playSound also waits 200 ms before each tone, so about one second
                // passes before the state is saved.
                playSound(750, 200, false);
                Thread.sleep(200);
                playSound(750, 200, false);
                stateMessageResult = new StateMessageResult(TenderStates.BEEP_ALERT, "Tap again");
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.CONTACTLES_CARD_UNSUPPORTED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                stateMessageResult = new StateMessageResult(TenderStates.CONTACTLES_CARD_UNSUPPORTED, "Contactless card unsupported");
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.APP_SELECTED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                String selectedApp = nextEventJsonResponse.getJSONObject("payload").getString("application");
                stateMessageResult = new StateMessageResult(TenderStates.APPLICATION_SELECTED, "Application selected: " + selectedApp);
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.WAIT_FOR_PIN.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                stateMessageResult = new StateMessageResult(TenderStates.WAIT_FOR_PIN, "Insert pin");
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        // Offers the terminal's additional data to the merchant listener, which may answer with an
        // adjusted amount, and then copies card details onto transactionData. Without a registered
        // listener the data is still saved, but the amount cannot be adjusted.
        commandsMap.put(JsonCommunicationEvents.ADDITIONAL_DATA.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                JSONObject additionalDataJSON = nextEventJsonResponse.getJSONObject("payload").getJSONObject("additionalData");
                if (listenerHolder.additionalDataListener != null) {
                    AdditionalDataRequest request = new AdditionalDataRequest();

                    Map<String, String> additionalData = createAdditionalData(additionalDataJSON);
                    request.setAdditionalData(additionalData);
                    if (transactionData.getAmount() != null) {
                        request.setAmount(transactionData.getAmount());
                    }

                    LogTransaction.i(tag, "Callback additionalDataListener.onAdditionalDataRequested: " + request, transactionData.getTenderReference());
                    AdditionalDataResponse response = listenerHolder.additionalDataListener.onAdditionalDataRequested(request);
                    if (response != null) {
                        LogTransaction.i(tag, "Callback AdditionalDataResponse: " + response, transactionData.getTenderReference());
                    }
                    // Only a response whose map holds adjusted.amount.value changes the amount.
                    // For example,
                    // {"adjusted.amount.value":"1250","adjusted.amount.currency":"EUR"} gives
                    // Amount(1250, "EUR"). A non-numeric value makes Long.valueOf throw
                    // NumberFormatException out of the command, and a missing currency key leaves
                    // the currency null.
                    if (response != null && (response.getAdditionalData() != null && response.getAdditionalData().containsKey(ADJUSTED_AMOUNT_VALUE))) {
                        long adjustedAmount = Long.valueOf(response.getAdditionalData().get(ADJUSTED_AMOUNT_VALUE));
                        String currency = response.getAdditionalData().get(ADJUSTED_AMOUNT_CURRENCY);
                        transactionData.setAdjustedAmount(new Amount(adjustedAmount, currency));
                    }
                }
                // The additional data must contain alias, otherwise getString throws, and by then
                // the listener has already been called.
                transactionData.setCardAlias(additionalDataJSON.getString("alias"));
                // Runs the same parser used for the transaction summary over the additionalData
                // object. This fills the card fields and replaces the additional data from the
                // terminal.
                saveTransactionData(transactionData, additionalDataJSON);
                stateMessageResult = new StateMessageResult(TenderStates.ADDITIONAL_DATA_AVAILABLE, "Additional data available");
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        // Sends the amount update built by stateAdditionalDataAvailable: the amount adjusted in
        // the ADDITIONAL_DATA handler, or no amount when none was set. A null result means the
        // terminal did not reply OK. The handler then broadcasts an intent whose action is the
        // CANCEL_TRANSACTION code and returns null without saving state.
        commandsMap.put(JsonCommunicationEvents.ADJUST_AMOUNT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {

                stateMessageResult = stateAdditionalDataAvailable(transactionData, context);
                if (stateMessageResult == null) {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(JsonCommunicationEvents.CANCEL_TRANSACTION.getEventCode()));
                } else {
                    saveState(transactionListener, transactionData, context, stateMessageResult);
                }
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.ASK_GRATUITY.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {

                stateMessageResult = new StateMessageResult(TenderStates.ASK_GRATUITY, "Ask gratuity");
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        // The payload must hold dccOrgAmount, txAmount and gratuityAmount objects, or
        // getJSONObject throws. A DCC offer is forwarded when dccOrgAmount has an amount, and an
        // entered tip when gratuityAmount has one. With neither, the previous state is returned
        // without saving.
        commandsMap.put(JsonCommunicationEvents.AMOUNTS.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                final JSONObject payloadJ = nextEventJsonResponse.getJSONObject("payload");
                final JSONObject dccOrgJ = payloadJ.getJSONObject("dccOrgAmount");
                final JSONObject txAmountJ = payloadJ.getJSONObject("txAmount");
                final JSONObject gratuityJ = payloadJ.getJSONObject("gratuityAmount");

                // dccOrgAmount.amount is the original amount and txAmount.amount is the converted
                // one, with values sent as text. For example, "1000" EUR and "1123" USD become
                // Amount(1000, "EUR") and Amount(1123, "USD"). A non-numeric value throws
                // NumberFormatException before any callback is made.
                if (!dccOrgJ.isNull("amount") && listenerHolder.dynamicCurrencyConversionListener != null) {
                    final JSONObject dccOrgAmountJ = dccOrgJ.getJSONObject("amount");
                    final JSONObject txAmountAJ = txAmountJ.getJSONObject("amount");
                    final String dccAmountCurrency = dccOrgAmountJ.getString("currency");
                    final String dccAmountValue = dccOrgAmountJ.getString("value");

                    final String dccConvertedAmountCurrency = txAmountAJ.getString("currency");
                    final String dccConvertedAmountValue = txAmountAJ.getString("value");

                    final DynamiCurrencyConversionRequest request = new DynamiCurrencyConversionRequest();
                    request.setAmount(new Amount(Long.parseLong(dccAmountValue), dccAmountCurrency));
                    request.setConvertedAmount(new Amount(Long.parseLong(dccConvertedAmountValue), dccConvertedAmountCurrency));

                    LogTransaction.i(tag, String.format("Callback dynamicCurrencyConversionListener.onDynamiCurrencyConversionRequested: %s", request), transactionData.getTenderReference());
                    // The command returns without waiting for this callback, and any exception the
                    // callback throws is only logged.
                    Util.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                listenerHolder.dynamicCurrencyConversionListener.onDynamiCurrencyConversionRequested(request);
                            } catch (Exception e) {
                                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                            }
                            return null;
                        }
                    });
                }
                if (!gratuityJ.isNull("amount") && listenerHolder.gratuityListener != null) {
                    final JSONObject gratuityAmountJ = gratuityJ.getJSONObject("amount");

                    // The tip is parsed inside the background task, so a malformed value is logged
                    // there rather than thrown from the command.
                    Util.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                final String gratuityAmountCurrency = gratuityAmountJ.getString("currency");
                                final String gratuityAmountValue = gratuityAmountJ.getString("value");
                                long gratuityAmountLong = Long.parseLong(gratuityAmountValue);
                                Amount gratuityAmount = new Amount(gratuityAmountLong, gratuityAmountCurrency);
                                transactionData.setGratuityAmount(gratuityAmount);

                                LogTransaction.i(tag, String.format("Callback gratuityListener.onGratuityEntered: %s", gratuityAmount), transactionData.getTenderReference());
                                listenerHolder.gratuityListener.onGratuityEntered(gratuityAmount);

                            } catch (Exception e) {
                                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                            }
                            return null;
                        }
                    });
                    // Saved right after the task is queued, so this state and the stored record
                    // can come before setGratuityAmount has run on transactionData.
                    stateMessageResult = new StateMessageResult(TenderStates.GRATUITY_ENTERED, "Gratuity entered");

                    saveState(transactionListener, transactionData, context, stateMessageResult);
                }
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.DCC_ACCEPTED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // Notifies the DCC listener in the background and saves the unchanged previous
                // state again, so the TransactionListener receives the same message once more.
                if (listenerHolder.dynamicCurrencyConversionListener != null) {
                    Util.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                listenerHolder.dynamicCurrencyConversionListener.onDccAccepted();
                            } catch (Exception e) {
                                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                            }
                            return null;
                        }
                    });
                }
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.DCC_REJECTED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                if (listenerHolder.dynamicCurrencyConversionListener != null) {
                    Util.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                listenerHolder.dynamicCurrencyConversionListener.onDccRejected();
                            } catch (Exception e) {
                                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                            }
                            return null;
                        }
                    });
                }
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.PIN_DIGIT_ENTERED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                if (listenerHolder.pinDigitEnteredListener != null) {
                    Util.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                LogTransaction.i(tag, String.format("Callback pinDigitEnteredListener.onPinDigitEntered: %s", pinDigitNo), transactionData.getTenderReference());
                                // The count changes inside the background task. The log shows the
                                // count before the change and the callback gets the new count: the
                                // first digit logs 0 and reports 1.
                                listenerHolder.pinDigitEnteredListener.onPinDigitEntered(++pinDigitNo);
                            } catch (Exception e) {
                                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                            }
                            return null;
                        }
                    });
                }
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        commandsMap.put(JsonCommunicationEvents.PIN_DIGIT_DELETED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                if (listenerHolder.pinDigitEnteredListener != null) {
                    Util.executeTask(new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                LogTransaction.i(tag, String.format("Callback pinDigitEnteredListener.onPinDigitEntered: %s", pinDigitNo), transactionData.getTenderReference());
                                // Reports to the same listener as digit entry, with the count
                                // lowered first, so a delete after three digits reports 2. Nothing
                                // holds the count at zero, so a delete with no digits entered
                                // reports -1.
                                listenerHolder.pinDigitEnteredListener.onPinDigitEntered(--pinDigitNo);
                            } catch (Exception e) {
                                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                            }
                            return null;
                        }
                    });
                }
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });

        commandsMap.put(JsonCommunicationEvents.PIN_VERIFIED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                stateMessageResult = new StateMessageResult(TenderStates.PIN_ENTERED, "Pin entered");
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        // Handles a single merchant receipt under payload.receipt. It builds the receipt, stores
        // it under the tenderReference argument of createCommandsMap and the current receiptCount
        // without raising it, and passes the shared request to the print listener. Any failure in
        // those steps, including a missing print listener, broadcasts a cancel request and is
        // logged, and the PRINT_RECEIPT state is saved anyway.
        commandsMap.put(JsonCommunicationEvents.MERCHANT_RECEIPT_EVENT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                JSONObject merchantReceiptJson = nextEventJsonResponse.getJSONObject("payload").getJSONObject("receipt");
                if (merchantReceiptJson != null) {
                    try {
                        Receipt merchantReceipt = createReceipt(merchantReceiptJson);
                        ReceiptDAO.getInstance().storeReceipt(tenderReference, receiptCount, ReceiptType.MerchantReceipt, merchantReceipt);
                        printReceiptRequest.setMerchantReceipt(merchantReceipt);
                        listenerHolder.printReceiptListener.onPrintReceiptRequested(printReceiptRequest);
                    } catch (Throwable t) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(JsonCommunicationEvents.CANCEL_TRANSACTION.getEventCode()));
                        Log.e(tag, t.getMessage(), t);
                    }
                }
                stateMessageResult = new StateMessageResult(TenderStates.PRINT_RECEIPT, "Print receipt");
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        // The payload must hold both customerReceipt and merchantReceipt objects, or getJSONObject
        // throws. Each receipt is built, numbered and stored under the tender reference from
        // transactionData, and then placed on the shared print request.
        commandsMap.put(JsonCommunicationEvents.RECEIPTS_EVENT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                JSONObject cardHolderReceiptJson = nextEventJsonResponse.getJSONObject("payload").getJSONObject("customerReceipt");
                JSONObject merchantReceiptJson = nextEventJsonResponse.getJSONObject("payload").getJSONObject("merchantReceipt");

                // Set before saveState runs so that saveState copies it into the
                // InitiatedTransaction. A missing or null reference clears any earlier value.
                if (!nextEventJsonResponse.getJSONObject("payload").isNull("pspReference")) {
                    pspReference = nextEventJsonResponse.getJSONObject("payload").getString("pspReference");
                } else {
                    pspReference = null;
                }

                if (merchantReceiptJson != null) {
                    Receipt merchantReceipt = createReceipt(merchantReceiptJson);
                    receiptCount++;

                    ReceiptDAO.getInstance().storeReceipt(transactionData.getTenderReference(), receiptCount, ReceiptType.MerchantReceipt, merchantReceipt);
                    printReceiptRequest.setMerchantReceipt(merchantReceipt);
                }
                if (cardHolderReceiptJson != null) {
                    Receipt cardHolderReceipt = createReceipt(cardHolderReceiptJson);
                    receiptCount++;

                    Preferences preferences = new Preferences(appContext);
                    Log.i(tag, "Print PSP reference: " + preferences.getPrintPspReference());
                    // The PSP line is added only when a reference exists and the printPspReference
                    // preference is on.
                    if (pspReference != null && preferences.getPrintPspReference()) {
                        cardHolderReceipt.setFooter(appendPspReference(cardHolderReceipt, pspReference));
                    }

                    // addReceiptOrderLinesToCardHolderReceipt changes and returns the same Receipt
                    // object, so the request set below also carries the merged order lines.
                    if (!Text.isEmptyOrNull(transactionData.getUnformattedReceiptOrderLines())) {
                        ReceiptDAO.getInstance().storeReceipt(transactionData.getTenderReference(), receiptCount, ReceiptType.CardHolderReceipt,
                                addReceiptOrderLinesToCardHolderReceipt(cardHolderReceipt, transactionData.getUnformattedReceiptOrderLines()));
                    } else {
                        ReceiptDAO.getInstance().storeReceipt(transactionData.getTenderReference(), receiptCount, ReceiptType.CardHolderReceipt,
                                cardHolderReceipt);
                    }

                    printReceiptRequest.setCardholderReceipt(cardHolderReceipt);
                }
                // The print outcome sets the modify state only when the ReceiptHandler tender
                // option is present. Printed gives ReceiptPrinted. Any other status, a null
                // response or no listener gives Cancel. Without the option the modify state stays
                // as it was.
                if (transactionData.getTenderOptions().contains(TenderOptions.ReceiptHandler)) {
                    if (listenerHolder.printReceiptListener != null) {
                        PrintReceiptResponse response = listenerHolder.printReceiptListener.onPrintReceiptRequested(printReceiptRequest);
                        if (response != null) {
                            LogTransaction.i(tag, "Callback PrintReceiptResponse: " + response.toString(), transactionData.getTenderReference());
                            if (response.getStatus() == com.adyen.posregister.PrintReceiptResponse.Status.Printed) {
                                transactionData.setModifyState(ModifyStates.ReceiptPrinted);
                            } else {
                                transactionData.setModifyState(ModifyStates.Cancel);
                            }
                        } else {
                            transactionData.setModifyState(ModifyStates.Cancel);
                        }
                    } else {
                        transactionData.setModifyState(ModifyStates.Cancel);
                    }
                }
                stateMessageResult = new StateMessageResult(TenderStates.PRINT_RECEIPT, "Print receipt");
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        // Asks the signature listener to accept or reject the cardholder's signature. On
        // acceptance it sends acceptsig and records SignatureVerified. On rejection it sends
        // rejectsig with no body and keeps the previous state. A null response sends nothing to
        // the terminal and saves the previous state again.
        commandsMap.put(JsonCommunicationEvents.CHECK_SIGNATURE_EVENT.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                SignatureRequest request = fillSignatureRequest(transactionData, nextEventJsonResponse);
                SignatureResponse response = listenerHolder.signatureListener.onSignatureRequested(request);

                if (response != null) {
                    if (response.isAccepted()) {
                        JSONObject signatureJSON = new JSONObject();
                        signatureJSON.put("signature", "OK");
                        // When the listener returns image bytes, they are kept on transactionData
                        // and sent as Base64 with mime image/png. Base64.DEFAULT inserts line
                        // breaks in the encoded text.
                        if (response.getImageData() != null) {
                            LogTransaction.i(tag, String.format("SignatureData: %s", Util.getCondensedString(new String(response.getImageData()))), transactionData.getTenderReference());
                            transactionData.setSignatureData(response.getImageData());
                            signatureJSON.put("img", Base64.encodeToString(response.getImageData(), Base64.DEFAULT));
                            signatureJSON.put("mime", "image/png");
                        }
                        RunJsonRequest.exchangeWithDevice("acceptsig", signatureJSON, LibraryReal.getLib().getDefaultDeviceInfo(), context, false);
                        stateMessageResult = new StateMessageResult(TenderStates.CHECK_SIGNATURE, "Check signature");
                        transactionData.setModifyState(ModifyStates.SignatureVerified);

                    } else {
                        RunJsonRequest.exchangeWithDevice("rejectsig", null, LibraryReal.getLib().getDefaultDeviceInfo(), context, false);
                    }
                }

                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        // A present payload must contain refusalReason. An empty or null reason becomes
        // "Cancelled". The tender state stays PROCESSING_TENDER here, and only the summary handler
        // sets the CANCELLED state and result code.
        commandsMap.put(JsonCommunicationEvents.CANCELLED.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                String refusalReason = "";
                if (!nextEventJsonResponse.isNull("payload")) {
                    refusalReason = nextEventJsonResponse.getJSONObject("payload").getString("refusalReason");
                }

                stateMessageResult = new StateMessageResult(TenderStates.PROCESSING_TENDER, Text.isEmptyOrNull(refusalReason) ? "Cancelled":refusalReason);
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });
        // Only the exact text "Approved" sets the approved state, result code and final state, and
        // any other end state keeps the previous state. The confirmation
        // {"endstateconfirmation":"OK"} is sent for every end state before saving.
        commandsMap.put(JsonCommunicationEvents.CONFIRM_END_STATE.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                String endState = nextEventJsonResponse.getJSONObject("payload").getString("endState");

                if ("Approved".equals(endState)) {
                    stateMessageResult = new StateMessageResult(TenderStates.APPROVED, context.getString(R.string.transaction_state_approved));
                    stateMessageResult.setResultCode(PosResultCode.APPROVED);
                    transactionData.setFinalState(TenderStates.APPROVED);
                }

                JSONObject confirmEndStateJSON = new JSONObject();
                confirmEndStateJSON.put("endstateconfirmation", "OK");
                String s = (String) RunJsonRequest.exchangeWithDevice("confirmendstate", confirmEndStateJSON, LibraryReal.getLib().getDefaultDeviceInfo(), context, false);

                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });

        // Handles the final outcome. The upper-case endState selects APPROVED, CANCELLED or
        // DECLINED with the matching result code and final state, and for the last two
        // refusalReason (empty when absent) is the message. Any other value keeps the previous
        // state. The PSP reference also becomes the transaction reference number, and the whole
        // payload is passed to saveTransactionData.
        commandsMap.put(JsonCommunicationEvents.TRANSACTION_SUMMARY.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                if (!nextEventJsonResponse.getJSONObject("payload").isNull("pspReference")) {
                    pspReference = nextEventJsonResponse.getJSONObject("payload").getString("pspReference");
                } else {
                    pspReference = null;
                }

                transactionData.setProcessingState(ProcessingState.Processed);
                transactionData.setTransactionReferenceNumber(pspReference);
                String endState = nextEventJsonResponse.getJSONObject("payload").getString("endState");

                if ("APPROVED".equals(endState)) {
                    stateMessageResult = new StateMessageResult(TenderStates.APPROVED, context.getString(R.string.transaction_state_approved));
                    stateMessageResult.setResultCode(PosResultCode.APPROVED);
                    transactionData.setFinalState(TenderStates.APPROVED);
                } else if ("CANCELLED".equals(endState)) {
                    String refusalReason = "";
                    if (!nextEventJsonResponse.getJSONObject("payload").isNull("refusalReason")) {
                        refusalReason = nextEventJsonResponse.getJSONObject("payload").getString("refusalReason");
                    }

                    // An empty refusalReason is allowed: saveState then reports MessageResolver's
                    // text for the state as the progress message.
                    stateMessageResult = new StateMessageResult(TenderStates.CANCELLED, refusalReason);
                    stateMessageResult.setResultCode(PosResultCode.CANCELLED);
                    transactionData.setFinalState(TenderStates.CANCELLED);
                } else if ("DECLINED".equals(endState)) {
                    String refusalReason = "";
                    if (!nextEventJsonResponse.getJSONObject("payload").isNull("refusalReason")) {
                        refusalReason = nextEventJsonResponse.getJSONObject("payload").getString("refusalReason");
                    }

                    stateMessageResult = new StateMessageResult(TenderStates.DECLINED, refusalReason);
                    stateMessageResult.setResultCode(PosResultCode.DECLINED);
                    transactionData.setFinalState(TenderStates.DECLINED);
                }

                JSONObject transactionSummaryJSON = nextEventJsonResponse.getJSONObject("payload");
                saveTransactionData(transactionData, transactionSummaryJSON);
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });

        commandsMap.put(JsonCommunicationEvents.END_OF_TRANSACTION.getEventCode(), new JsonCommunicationCommands() {
            @Override
            public StateMessageResult command(JSONObject nextEventJsonResponse) throws Exception {
                // Marks the transaction processed and reports the last state again, whatever event
                // produced it.
                transactionData.setProcessingState(ProcessingState.Processed);
                if (stateMessageResult == null) {
                    // no previous state to take a message from; saveState resolves a message for the state
                    stateMessageResult = new StateMessageResult(TenderStates.CANCELLED, null);
                }
                saveState(transactionListener, transactionData, context, stateMessageResult);
                return stateMessageResult;
            }
        });

        return commandsMap;
    }

    /**
     * Builds the start request body: amount with currency and value, merchantAccount, reference,
     * terminalId, transactionType, options and additionalData. App info is written into the
     * transaction's additional data map first. Any exception is printed and the object built so
     * far is returned. With a null amount the object is empty, because the amount fields are read
     * before anything is put.
     */
    private static JSONObject createStartTxJSON(TransactionData transactionData, Context context) {
        Map<String, String> additionalData = transactionData.getAdditionalData();
        fillAppInfo(additionalData, transactionData);

        JSONObject startTxJSON = new JSONObject();
        Preferences prefs = new Preferences(context);
        try {
            JSONObject amountJSON = new JSONObject();
            amountJSON.put("currency", transactionData.getAmount().getCurrency());
            amountJSON.put("value", transactionData.getAmount().getValue());
            startTxJSON.put("amount", amountJSON);
            startTxJSON.put("merchantAccount", prefs.getMerchantAccount());
            startTxJSON.put("reference", transactionData.getMerchantReference());
            startTxJSON.put("terminalId", new DevicePreferences(context).getTerminalId());
            startTxJSON.put("transactionType", transactionData.getTransactionType());
            startTxJSON.put("options", new JSONArray(createTenderOptionsJ(transactionData.getTenderOptions())));
            startTxJSON.put("additionalData", new JSONObject(additionalData));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return startTxJSON;
    }

    /**
     * Writes the option enum names as JSON array text for the JSONArray constructor: options A and
     * B give ["A", "B"], and an empty list gives []. The last name is written after the loop so
     * that no trailing comma appears.
     */
    private static String createTenderOptionsJ(List<TenderOptions> tenderOptions) {
        StringBuffer optionsBuffer = new StringBuffer();
        optionsBuffer.append("[");
        if (tenderOptions.size() > 0) {
            for (int i = 0; i < tenderOptions.size() - 1; i++) {
                optionsBuffer.append("\"" + tenderOptions.get(i).name() + "\", ");
            }
            optionsBuffer.append("\"" + tenderOptions.get(tenderOptions.size() - 1).name() + "\"");
        }
        optionsBuffer.append("]");
        return optionsBuffer.toString();
    }

    /**
     * Converts a terminal receipt object into a Receipt. The header, content and footer arrays
     * must all be present, otherwise getJSONArray throws. Positions continue across the three
     * sections: 2 header, 3 content and 1 footer line get 0–1, 2–4 and 5.
     */
    private static Receipt createReceipt(JSONObject receiptJSON) throws JSONException {
        int linePosition = 0;
        JSONArray header = receiptJSON.getJSONArray("header");
        JSONArray content = receiptJSON.getJSONArray("content");
        JSONArray footer = receiptJSON.getJSONArray("footer");

        List<ReceiptLine> headerArray = new ArrayList<ReceiptLine>();
        List<ReceiptLine> contentArray = new ArrayList<ReceiptLine>();
        List<ReceiptLine> footerArray = new ArrayList<ReceiptLine>();

        Receipt receipt = new Receipt();
        if (header.length() > 0) {
            for (int i = 0; i < header.length(); i++) {
                JSONObject headerLineJson = header.getJSONObject(i);
                headerArray.add(createReceiptLine(headerLineJson, linePosition++));
            }
        }
        if (content.length() > 0) {
            for (int i = 0; i < content.length(); i++) {
                JSONObject contentLineJson = content.getJSONObject(i);
                contentArray.add(createReceiptLine(contentLineJson, linePosition++));
            }
        }
        if (footer.length() > 0) {
            for (int i = 0; i < footer.length(); i++) {
                JSONObject footerLineJson = footer.getJSONObject(i);
                footerArray.add(createReceiptLine(footerLineJson, linePosition++));
            }
        }

        receipt.setHeader(headerArray);
        receipt.setContent(contentArray);
        receipt.setFooter(footerArray);
        return receipt;
    }

    /**
     * Maps one JSON line to a ReceiptLine. A missing or null name, value or key becomes a single
     * space. format must be present. Emphasis, Normal and SignatureArea are matched by exact text,
     * and any other value leaves the format unset. mustPrint is true whenever the key holds a
     * non-null value, even false, since only its presence is tested.
     */
    private static ReceiptLine createReceiptLine(JSONObject receiptLineJson, int linePosition) throws JSONException {
        ReceiptLine receiptLine = new ReceiptLine();
        if (!receiptLineJson.isNull("name") && receiptLineJson.getString("name") != null) {
            receiptLine.setName(receiptLineJson.getString("name"));
        } else {
            receiptLine.setName(" ");
        }
        if (!receiptLineJson.isNull("value") && receiptLineJson.getString("value") != null) {
            receiptLine.setValue(receiptLineJson.getString("value"));
        } else {
            receiptLine.setValue(" ");
        }
        if (!receiptLineJson.isNull("key") && receiptLineJson.getString("key") != null) {
            receiptLine.setKey(receiptLineJson.getString("key"));
        } else {
            receiptLine.setKey(" ");
        }
        if ("Emphasis".equals(receiptLineJson.getString("format"))) {
            receiptLine.setFormat(ReceiptLine.Format.Emphasis);
        }
        if ("Normal".equals(receiptLineJson.getString("format"))) {
            receiptLine.setFormat(ReceiptLine.Format.Normal);
        }
        if ("SignatureArea".equals(receiptLineJson.getString("format"))) {
            receiptLine.setFormat(ReceiptLine.Format.SignatureArea);
        }
        if (receiptLineJson.isNull("mustPrint")) {
            receiptLine.setMustPrint(false);
        } else {
            receiptLine.setMustPrint(true);
        }
        receiptLine.setPosition(linePosition);
        return receiptLine;
    }

    /**
     * Reports a state to the TransactionListener and stores the transaction. A null state becomes
     * PROCESSING_TENDER with "Transaction processing" for this call only, and the field is not
     * changed. Progress uses the message when it is non-empty, otherwise MessageResolver's text
     * for the state. onStateChanged gets the raw message, which may be null. The status is set to
     * REFERRAL when the result code's text equals that state's name.
     */
    public void saveState(TransactionListener transactionListener, TransactionData transactionData, Context context, StateMessageResult stateMessageResult) {
        if (stateMessageResult==null){
            stateMessageResult =  new StateMessageResult(TenderStates.PROCESSING_TENDER, "Transaction processing");
        }
        final InitiatedTransaction payment = InitiatedTransaction.getInitiatedTransaction(transactionData, context);
        payment.setPspReference(pspReference);

        if (!Text.isEmptyOrNull(stateMessageResult.getMessage())) {
            transactionListener.onProgress(TransactionListener.ProcessStatus.PROCESSING, stateMessageResult.getMessage());
        } else {
            transactionListener.onProgress(TransactionListener.ProcessStatus.PROCESSING, MessageResolver.stateToString(stateMessageResult.getTenderStates(), context));
        }
        transactionListener.onStateChanged(stateMessageResult.getTenderStates(), stateMessageResult.getMessage(), null);

        if (stateMessageResult.getResultCode() != null && TenderStates.REFERRAL.name().equals(stateMessageResult.getResultCode().toString())) {
            payment.setStatus(TenderStates.REFERRAL.name());
        }
        InitiatedTransactionDAO.getInstance().storePayment(payment);
    }

    /**
     * Copies every key of the object into a string map. getString stores non-string values as
     * text, and an empty object gives an empty map.
     */
    private static Map<String, String> createAdditionalData(JSONObject additionalDataJSON) throws Exception {
        Map<String, String> additionalData = new HashMap<>();
        Iterator<String> keys = additionalDataJSON.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            additionalData.put(key, additionalDataJSON.getString(key));
        }
        return additionalData;
    }

    /**
     * Tells the terminal how to continue after additional data. With an adjusted amount the modify
     * state is AdjustAmount and the request carries tenderRef plus an amount object. Without one
     * the state is JustProcess and only tenderRef is sent. A status of OK returns
     * ADDITIONAL_DATA_AVAILABLE. Any other status records the error, broadcasts a cancel request
     * and returns null. A reply without status throws JSONException.
     */
    private static StateMessageResult stateAdditionalDataAvailable(TransactionData transactionData, Context context) throws Exception {
        StateMessageResult result = null;
        String message = "";
        LogTransaction.i(tag, "processing state: ADDITIONAL DATA AVAILABLE started", transactionData.getTenderReference());

        if (transactionData.getAdjustedAmount() != null) {
            transactionData.setModifyState(ModifyStates.AdjustAmount);
        } else {
            // Set to just process the transaction
            transactionData.setModifyState(ModifyStates.JustProcess);
        }
        JSONObject additionalDataRequest = new JSONObject();
        additionalDataRequest.put("tenderRef", transactionData.getTenderReference());

        JSONObject amountJSON = new JSONObject();
        if (transactionData.getAdjustedAmount() != null) {
            amountJSON.put("value", transactionData.getAdjustedAmount().getValue());
            amountJSON.put("currency", transactionData.getAdjustedAmount().getCurrency());

            additionalDataRequest.put("amount", amountJSON);
        }
        String updateAmountResponse = (String) RunJsonRequest.exchangeWithDevice("updateamount", additionalDataRequest, LibraryReal.getLib().getDefaultDeviceInfo(), context, false);
        JSONObject response = new JSONObject(updateAmountResponse);
        if ("OK".equals(response.getString("status"))) {
            LogTransaction.i(tag, "tender[" + transactionData.getTenderReference() + "] successfully updated", transactionData.getTenderReference());
            result =  new StateMessageResult(TenderStates.ADDITIONAL_DATA_AVAILABLE, "Amount adjusted");
        } else {
            message = "update amount failed";
            LogTransaction.i(tag, message, transactionData.getTenderReference());
            transactionData.setErrorMessage(message);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(JsonCommunicationEvents.CANCEL_TRANSACTION.getEventCode()));
        }
        return result;
    }

    /**
     * Synthesises a sine tone and plays it through a streaming AudioTrack at 44.1 kHz, mono,
     * 16-bit PCM. run() is called directly rather than start(), so the tone is built and written
     * on the caller's thread and the method returns after the write. The track is stopped and
     * released in finally, and playback errors are only logged.
     */
    private void playSound(final double frequency, final int duration, final boolean beepOK) {
        playbackThread = new Thread() {
            public void run() {
                int mBufferSize = AudioTrack.getMinBufferSize(44100,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, mBufferSize,
                        AudioTrack.MODE_STREAM);

                int i = 0;
                // Sample count for the whole tone: 500 ms gives 22,050 and 200 ms gives 8,820. The
                // int product overflows for durations above about 48,695 ms.
                int bufferLength = 44100 * duration / 1000;
                short[] audioBuffer = new short[bufferLength];
                for (i = 0; i < audioBuffer.length; i++) {
                    // isin counts cycles. At 1500 Hz one cycle is 44100 / 1500 = 29.4 samples, so
                    // sample 147 falls at 5 cycles. Scaling by Short.MAX_VALUE uses the full
                    // 16-bit range.
                    double isin = i / (44100.0 / frequency);
                    audioBuffer[i] = (short) (Math.sin(2 * Math.PI * isin) * Short.MAX_VALUE);
                }
                try {
                    if (mAudioTrack != null) {
                        mAudioTrack.play();
                    }
                    // Alert tones wait 200 ms after the track starts, while the OK tone is written
                    // at once.
                    if (!beepOK) {
                        Thread.sleep(200);
                    }
                    mAudioTrack.play();
                    mAudioTrack.write(audioBuffer, 0, audioBuffer.length);
                } catch (Throwable t) {
                    Log.e(tag, t.getMessage(), t);
                } finally {
                    if (mAudioTrack != null) {
                        mAudioTrack.stop();
                        mAudioTrack.release();
                        mAudioTrack = null;
                    }
                }
            }
        };
        playbackThread.run();
    }

    /**
     * Copies optional card and authorisation fields from a terminal payload onto transactionData,
     * skipping any key that is missing or JSON null. It then replaces the additional data from the
     * terminal. A JSONException stops copying at that field and is logged, and the fields already
     * set stay. A non-numeric txAmount value throws NumberFormatException to the caller, because
     * only JSONException is caught around the parse.
     */
    private static TransactionData saveTransactionData(TransactionData transactionData, JSONObject jsonResponse) {
        try {
            if (!jsonResponse.isNull("authCode")) {
                transactionData.setAuthCode(jsonResponse.getString("authCode"));
            }
            if (!jsonResponse.isNull("aid")) {
                transactionData.setAID(jsonResponse.getString("aid"));
            }
            if (!jsonResponse.isNull("applicationPreferredName")) {
                transactionData.setApplicationPreferredName(jsonResponse.getString("applicationPreferredName"));
            }
            if (!jsonResponse.isNull("cardSummary")) {
                transactionData.setCardSummary(jsonResponse.getString("cardSummary"));
            }
            if (!jsonResponse.isNull("expiryMonth")) {
                transactionData.setExpiryMonth(jsonResponse.getString("expiryMonth"));
            }
            if (!jsonResponse.isNull("expiryYear")) {
                transactionData.setExpiryYear(jsonResponse.getString("expiryYear"));
            }
            if (!jsonResponse.isNull("cardBin")) {
                transactionData.setCardBin(jsonResponse.getString("cardBin"));
            }
            // txAmount.amount must hold value and currency. The amount set here is read back by
            // fillAdditionalDataFromTerminal as posAuthAmountValue.
            if (!jsonResponse.isNull("txAmount")
                    && !jsonResponse.getJSONObject("txAmount").isNull("amount")) {
                String posAuthAmountValue = jsonResponse.getJSONObject("txAmount").getJSONObject("amount").getString("value");
                String posAuthAmountCurrency = jsonResponse.getJSONObject("txAmount").getJSONObject("amount").getString("currency");
                Long posAuthAmount = Long.parseLong(posAuthAmountValue);

                try {
                    transactionData.setAuthorisedAmount(new Amount(posAuthAmount, posAuthAmountCurrency));
                } catch (NumberFormatException e) {
                    LogTransaction.e(tag, String.format("Error parsing: %s", "posAuthAmountCurrency"),
                            e, transactionData.getTenderReference());
                }
            }
            if (!jsonResponse.isNull("alias")) {
                transactionData.setCardAlias(jsonResponse.getString("alias"));
            }
            if (!jsonResponse.isNull("cardIssuerCountryId")) {
                transactionData.setCardIssuerCountryId(jsonResponse.getString("cardIssuerCountryId"));
            }
            if (!jsonResponse.isNull("iso8601TxDate")) {
                transactionData.setIso8601TxDate(jsonResponse.getString("iso8601TxDate"));
            }
            // Runs last so that the authorised amount and alias set above are included.
            transactionData.setAdditionalDataFromTerminal(fillAdditionalDataFromTerminal(jsonResponse, transactionData));
        } catch (JSONException e) {
            Log.e(tag, e.getMessage(), e);
        }
        return transactionData;
    }

    /**
     * Builds a new map from the listed terminal keys plus values already on transactionData. The
     * authorised amount becomes posAuthAmountValue and the gratuity becomes
     * posAdditionalAmountValue, both as plain numbers such as 1250. A JSONException ends the
     * copying, and the map built so far is returned.
     */
    private static Map<String, String> fillAdditionalDataFromTerminal(JSONObject jsonInput, TransactionData transactionData) {
        Map<String, String> additionalDataFromTerminal = new HashMap<>();
        try {
            if (!jsonInput.isNull("mid")) {
                additionalDataFromTerminal.put("mid", jsonInput.getString("mid"));
            }
            if (!jsonInput.isNull("posEntryMode")) {
                additionalDataFromTerminal.put("posEntryMode", jsonInput.getString("posEntryMode"));
            }
            if (!jsonInput.isNull("startMonth")) {
                additionalDataFromTerminal.put("startMonth", jsonInput.getString("startMonth"));
            }
            if (!jsonInput.isNull("startYear")) {
                additionalDataFromTerminal.put("startYear", jsonInput.getString("startYear"));
            }
            if (!jsonInput.isNull("applicationLabel")) {
                additionalDataFromTerminal.put("applicationLabel", jsonInput.getString("applicationLabel"));
            }
            if (!jsonInput.isNull(ADDITIONAL_DATA_CARD_HOLDER_VERIFICATION_METHOD_RESULTS)) {
                additionalDataFromTerminal.put(ADDITIONAL_DATA_CARD_HOLDER_VERIFICATION_METHOD_RESULTS, jsonInput.getString(ADDITIONAL_DATA_CARD_HOLDER_VERIFICATION_METHOD_RESULTS));
            }
            if (!jsonInput.isNull("expiryMonth")) {
                additionalDataFromTerminal.put("expiryMonth", jsonInput.getString("expiryMonth"));
            }
            if (!jsonInput.isNull("expiryYear")) {
                additionalDataFromTerminal.put("expiryYear", jsonInput.getString("expiryYear"));
            }
            if (!jsonInput.isNull("cardBin")) {
                additionalDataFromTerminal.put("cardBin", jsonInput.getString("cardBin"));
            }
            if (!jsonInput.isNull("cardSummary")) {
                additionalDataFromTerminal.put("cardSummary", jsonInput.getString("cardSummary"));
            }
            if (!jsonInput.isNull("aid")) {
                additionalDataFromTerminal.put("aid", jsonInput.getString("aid"));
            }
            if (!jsonInput.isNull("applicationPreferredName")) {
                additionalDataFromTerminal.put("applicationPreferredName", jsonInput.getString("applicationPreferredName"));
            }
            if (!jsonInput.isNull("alias")) {
                additionalDataFromTerminal.put("alias", jsonInput.getString("alias"));
            }
            if (transactionData.getAuthorisedAmount() != null) {
                additionalDataFromTerminal.put("posAuthAmountValue", String.valueOf(transactionData.getAuthorisedAmount().getValue()));
            }
            if (transactionData.getGratuityAmount() != null) {
                additionalDataFromTerminal.put("posAdditionalAmountValue", String.valueOf(transactionData.getGratuityAmount().getValue()));
            }
            // Put last, so a non-empty alias on transactionData replaces the alias taken from the
            // JSON.
            if (!Text.isEmptyOrNull(transactionData.getCardAlias())) {
                additionalDataFromTerminal.put("alias", transactionData.getCardAlias());
            }
        } catch (JSONException e) {
            Log.e(tag, e.getMessage(), e);
        }
        return additionalDataFromTerminal;
    }

    /**
     * Appends a Normal, must-print line named PSP, with the reference as its value, to the footer
     * and returns the list. The line is the xmlmessage ReceiptLine, which the footer list accepts
     * as a ReceiptLine. An existing footer is changed in place. A null footer is replaced by a new
     * list, and the caller must set that list on the receipt.
     */
    private static List<ReceiptLine> appendPspReference(Receipt receipt, String pspReference) {
        com.adyen.xmlmessage.ReceiptLine receiptLine = new com.adyen.xmlmessage.ReceiptLine();
        receiptLine.setName("PSP");
        receiptLine.setValue(pspReference);
        receiptLine.setFormat(ReceiptLine.Format.Normal);
        receiptLine.setMustPrint(true);
        // The position is fixed at 3, whatever the footer's length or the positions of its other
        // lines.
        receiptLine.setPosition(3);
        List<ReceiptLine> footer = receipt.getFooter();
        if (footer == null) {
            footer = new ArrayList<ReceiptLine>();
        }
        footer.add(receiptLine);
        return footer;
    }

    /**
     * Merges merchant order lines into the cardholder receipt. The text holds lines split by
     * newlines, with fields split by |. Text with no | at all is taken as Base64 and decoded as
     * UTF-8, and invalid Base64 makes Base64.decode throw IllegalArgumentException. Lines go into
     * before or after buckets for header, content and footer. Before lines go ahead of the
     * receipt's own lines and after lines behind them, then each section is renumbered. The
     * receipt is changed in place and returned.
     */
    public static Receipt addReceiptOrderLinesToCardHolderReceipt(Receipt cardHolderReceipt, String unformattedReceiptOrderLines) {
        String unformatterReceiptOrderLinesStr = null;
        if (unformattedReceiptOrderLines.indexOf("|") < 0) {
            //probably base64... decode
            byte[] decodedBytes = Base64.decode(unformattedReceiptOrderLines, Base64.DEFAULT);
            try {
                unformatterReceiptOrderLinesStr = new String(decodedBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(tag, e.getMessage(), e);
            }
        }

        List<ReceiptLine> cardHolderReceiptHeader = cardHolderReceipt.getHeader();
        if (cardHolderReceiptHeader == null) {
            cardHolderReceiptHeader = new ArrayList<ReceiptLine>();
        }
        List<ReceiptLine> cardHolderReceiptContent = cardHolderReceipt.getContent();
        if (cardHolderReceiptContent == null) {
            cardHolderReceiptContent = new ArrayList<ReceiptLine>();
        }
        List<ReceiptLine> cardHolderReceiptFooter = cardHolderReceipt.getFooter();
        if (cardHolderReceiptFooter == null) {
            cardHolderReceiptFooter = new ArrayList<ReceiptLine>();
        }


        String[] receiptLinesStr;
        if (unformatterReceiptOrderLinesStr != null) {
            // The pattern is a backslash followed by a newline, which the regex engine reads as a
            // literal newline. So "Item|2.50|N\nTip|1.00|N" gives two lines, and split drops
            // trailing empty lines.
            receiptLinesStr = unformatterReceiptOrderLinesStr.split("\\\n");
        } else {
            receiptLinesStr = unformattedReceiptOrderLines.split("\\\n");
        }

        // start with empty position lists for this receipt
        beforeHeaderReceiptLines = new ArrayList<ReceiptLine>();
        afterHeaderReceiptLines = new ArrayList<ReceiptLine>();
        beforeContentReceiptLines = new ArrayList<ReceiptLine>();
        afterContentReceiptLines = new ArrayList<ReceiptLine>();
        beforeFooterReceiptLines = new ArrayList<ReceiptLine>();
        afterFooterReceiptLines = new ArrayList<ReceiptLine>();

        //prepare list of receiptlines
        for (String receiptLineStr : receiptLinesStr) {
            // positionReceiptLine adds to the static buckets recreated above. Without that reset,
            // lines from the previous merge would be added again.
            createReceiptLineFromString(receiptLineStr);
        }

        // addAll at index 0 keeps the bucket's own order ahead of the existing lines: header [H1,
        // H2] with BH [X] and AH [Y] becomes [X, H1, H2, Y].
        cardHolderReceiptHeader.addAll(0, beforeHeaderReceiptLines);
        cardHolderReceiptHeader.addAll(cardHolderReceiptHeader.size(), afterHeaderReceiptLines);

        cardHolderReceiptContent.addAll(0, beforeContentReceiptLines);
        cardHolderReceiptContent.addAll(cardHolderReceiptContent.size(), afterContentReceiptLines);

        cardHolderReceiptFooter.addAll(0, beforeFooterReceiptLines);
        cardHolderReceiptFooter.addAll(cardHolderReceiptFooter.size(), afterFooterReceiptLines);

        // Positions are renumbered per section, so the merged header above reads 0 to 3.
        cardHolderReceipt.setHeader(recalculateReceiptLinePosition(cardHolderReceiptHeader));
        cardHolderReceipt.setContent(recalculateReceiptLinePosition(cardHolderReceiptContent));
        cardHolderReceipt.setFooter(recalculateReceiptLinePosition(cardHolderReceiptFooter));

        return cardHolderReceipt;
    }

    /**
     * Parses one order line and files it into a bucket through positionReceiptLine. Four fields
     * mean position|name|value|flags. Three fields mean position|name|flags when the first field
     * is a listed position, otherwise name|value|flags before the content. One or two fields mean
     * a position or position|name, otherwise name or name|value before the content. The B flag
     * gives Emphasis. The C flag gives Normal, with name and value joined by a space. Lines with
     * more than four fields are not filed.
     */
    private static void createReceiptLineFromString(String receiptLineStr) {

        ReceiptLine receiptLine = new ReceiptLine();

        // split drops trailing empty fields, so "Item|2.50|" has two fields. An empty line gives
        // one empty field and becomes a blank line before the content.
        String[] receiptLineValues = receiptLineStr.split("\\|");

        // BC and AC are missing from this list, so lines of three fields or fewer can name only
        // header or footer positions. Four-field lines pass any first field on, and an unknown one
        // lands before the content.
        String[] validLinePositions = {"BH", "AH", "BF", "AF"}; //BH- before header, AH-after header, BF-before footer, AF-after footer
        List<String> validLinePositionsList = new ArrayList<String>();
        validLinePositionsList.addAll(Arrays.asList(validLinePositions));

        if (receiptLineValues.length == 4) {
            String position = receiptLineValues[0];

            // B is tested after C here, so flags holding both end as Emphasis. For example,
            // "AF|Total|10.00|B" gives an Emphasis line, Total / 10.00, after the footer.
            if (receiptLineValues[3].contains("C")) {
                receiptLine.setFormat(ReceiptLine.Format.Normal);
                receiptLine.setName(receiptLineValues[1] + " " + receiptLineValues[2]);
                receiptLine.setValue("");
            }
            if (receiptLineValues[3].contains("B")) {
                receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                receiptLine.setName(receiptLineValues[1]);
                receiptLine.setValue(receiptLineValues[2]);
            }
            if (!receiptLineValues[3].contains("B") && !receiptLineValues[3].contains("C")) {
                receiptLine.setFormat(ReceiptLine.Format.Normal);
                receiptLine.setName(receiptLineValues[1]);
                receiptLine.setValue(receiptLineValues[2]);
            }

            positionReceiptLine(receiptLine, position);


        } else if (receiptLineValues.length == 3) {
            if (validLinePositionsList.contains(receiptLineValues[0])) {

                // The third field is both the flags and the value: "BH|Welcome|N" gives name
                // Welcome and value N. C is tested after B, so flags holding both end as Normal
                // with the joined name.
                if (receiptLineValues[2].contains("B")) {
                    receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                    receiptLine.setName(receiptLineValues[1]);
                    receiptLine.setValue(receiptLineValues[2]);
                }

                if (receiptLineValues[2].contains("C")) {
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                    receiptLine.setName(receiptLineValues[1] + " " + receiptLineValues[2]);
                    receiptLine.setValue("");
                }

                if (!receiptLineValues[2].contains("B") && !receiptLineValues[2].contains("C")) {
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                    receiptLine.setName(receiptLineValues[1]);
                    receiptLine.setValue(receiptLineValues[2]);
                }
                positionReceiptLine(receiptLine, receiptLineValues[0]);

            } else {
                // Layout name|value|flags: "Item|2.50|B" gives an Emphasis line before the
                // content. B is tested last, so it wins over C.
                if (receiptLineValues[2].contains("C")) {
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                    receiptLine.setName(receiptLineValues[0] + " " + receiptLineValues[1]);
                    receiptLine.setValue("");
                }

                if (receiptLineValues[2].contains("B")) {
                    receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                    receiptLine.setName(receiptLineValues[0]);
                    receiptLine.setValue(receiptLineValues[1]);
                }

                if (!receiptLineValues[2].contains("B") && !receiptLineValues[2].contains("C")) {
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                    receiptLine.setName(receiptLineValues[0]);
                    receiptLine.setValue(receiptLineValues[1]);
                }

                positionReceiptLine(receiptLine, "BC");

            }

        } else if (receiptLineValues.length > 0 && receiptLineValues.length < 3) {
            if (validLinePositionsList.contains(receiptLineValues[0])) {
                // A bare position such as "AF" gives a blank Normal line, with three spaces as
                // name and value.
                if (receiptLineValues.length == 1) {
                    receiptLine.setName("   ");
                    receiptLine.setValue("   ");
                    receiptLine.setFormat(ReceiptLine.Format.Normal);
                } else {
                    // The B test reads the second field, which is also the name, so "AH|Bye" gives
                    // an Emphasis line named Bye.
                    if (receiptLineValues[1].contains("B")) {
                        receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                    } else {
                        receiptLine.setFormat(ReceiptLine.Format.Normal);
                    }
                    receiptLine.setName(receiptLineValues.length > 1 ? receiptLineValues[1] : " ");
                    receiptLine.setValue("   ");
                }
                positionReceiptLine(receiptLine, receiptLineValues[0]);
            } else {
                // Layout name|value, with a single-space value when only the name is given, placed
                // before the content.
                if (receiptLineValues.length > 0) {
                    receiptLine.setName(receiptLineValues[0]);
                    receiptLine.setValue(receiptLineValues.length > 1 ? receiptLineValues[1] : " ");

                    if (receiptLineValues.length > 1 && receiptLineValues[1].contains("B")) {
                        receiptLine.setFormat(ReceiptLine.Format.Emphasis);
                    } else {
                        receiptLine.setFormat(ReceiptLine.Format.Normal);
                    }
                    positionReceiptLine(receiptLine, "BC");
                }
            }
        }
        // Reads the static appContext, so startTransaction must have run in this process first.
        // The default width of 0 skips the widening below.
        SharedPreferences pref = appContext.getSharedPreferences("printer", Context.MODE_PRIVATE);

        //make dashed line visible
        final int printerWidth = pref.getInt("printercharsperline", 0);

        if (printerWidth > 0) {
            if (!Text.isEmptyOrNull(receiptLine.getName()) && receiptLine.getName().indexOf("---") >= 0) {
                // Widens a dashed line to the printer width. The loop runs width − 4 times, and
                // each pass adds a dash and strips all spaces, so with 32 characters "---" becomes
                // 31 dashes. Other text in the name stays, minus its spaces.
                for (int i = 3; i < printerWidth - 1; i++) {
                    receiptLine.setName(receiptLine.getName().concat("-").replaceAll(" ", ""));
                }
            } else if (!Text.isEmptyOrNull(receiptLine.getValue()) && receiptLine.getValue().indexOf("---") >= 0) {
                for (int i = 3; i < printerWidth - 1; i++) {
                    receiptLine.setValue(receiptLine.getValue().concat("-").replaceAll(" ", ""));
                }
            }
        }
    }

    /**
     * Appends the line to the static bucket named by the code. Any unknown code, including an
     * empty one, falls back to before the content. addReceiptOrderLinesToCardHolderReceipt must
     * have created the buckets first.
     */
    private static void positionReceiptLine(ReceiptLine receiptLine, String position) {

        //ReceiptLines format properties
        //BH- before header line
        //AH- after header line
        //BC- before content line
        //AC- after content line
        //BF- before footer line
        //AF- after footer line

        if ("BH".equals(position)) {
            beforeHeaderReceiptLines.add(receiptLine);
        } else if ("AH".equals(position)) {
            afterHeaderReceiptLines.add(receiptLine);
        } else if ("BC".equals(position)) {
            beforeContentReceiptLines.add(receiptLine);
        } else if ("AC".equals(position)) {
            afterContentReceiptLines.add(receiptLine);
        } else if ("BF".equals(position)) {
            beforeFooterReceiptLines.add(receiptLine);
        } else if ("AF".equals(position)) {
            afterFooterReceiptLines.add(receiptLine);
        } else {
            beforeContentReceiptLines.add(receiptLine);
        }
    }

    /**
     * Sets positions in list order, 0 to size − 1, on the same list that it returns.
     */
    private static List<ReceiptLine> recalculateReceiptLinePosition(List<ReceiptLine> receiptLines) {
        for (int i = 0; i < receiptLines.size(); i++) {
            receiptLines.get(i).setPosition(i);
        }
        return receiptLines;
    }

    /**
     * Writes device and app details into the given map under the appinfo keys: device model, OS
     * release, app name, app id, the device's ANDROID_ID as the configured register name, and
     * library version. The cash register agent key is removed when the member is empty, null or
     * the text "null", and set otherwise. On NotYetRegisteredException the stack trace is printed,
     * and entries not yet written are skipped.
     */
    private static void fillAppInfo(Map<String, String> additionalData, TransactionData transactionData) {
        try {
            AdyenLibraryInterface lib = LibraryReal.getLib();
            additionalData.put(ADDITIONAL_DATA_APP_INFO_MODEL, Build.MODEL);
            additionalData.put(ADDITIONAL_DATA_APP_INFO_OS, Build.VERSION.RELEASE);
            additionalData.put(ADDITIONAL_DATA_APP_INFO_APPNAME, lib.getAppName());
            additionalData.put(ADDITIONAL_DATA_APP_INFO_APPID, new Preferences(appContext).getAppId());
            additionalData.put(ADDITIONAL_DATA_APP_INFO_POS_REGISTER_CONFIGURED_NAME, Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
            additionalData.put(ADDITIONAL_DATA_APP_INFO_LIB, lib.getVersion());
            if (Text.isEmptyOrNull(transactionData.getCashRegisterMember()) || "null".equals(transactionData.getCashRegisterMember())) {
                additionalData.remove(ADDITIONAL_DATA_APP_INFO_CASHREGISTER_AGENT);
            } else {
                additionalData.put(ADDITIONAL_DATA_APP_INFO_CASHREGISTER_AGENT, transactionData.getCashRegisterMember());
            }
        } catch (NotYetRegisteredException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the request shown to the signature listener. The amount comes from
     * payload.txAmount.amount, or from the original transaction amount when txAmount has no
     * amount. Without txAmount no amount is set at all. The updated amount is the authorised
     * amount already on transactionData, and card summary, holder name and BIN are copied when
     * present. With no payload, or on a JSONException, the request built so far is returned.
     */
    private static SignatureRequest fillSignatureRequest(TransactionData transactionData, JSONObject nextEventJsonResponse) {
        SignatureRequest signatureRequest = new SignatureRequest();
        try {
            if (!nextEventJsonResponse.isNull("payload")) {
                JSONObject payload = nextEventJsonResponse.getJSONObject("payload");

                if (!payload.isNull("txAmount")) {
                    JSONObject txAmount = payload.getJSONObject("txAmount");

                    if (!txAmount.isNull("amount")) {
                        JSONObject amount = txAmount.getJSONObject("amount");
                        signatureRequest.setAmount(amount.getString("value"));
                        signatureRequest.setCurrency(amount.getString("currency"));
                    } else if (transactionData.getAmount() != null) {
                        signatureRequest.setAmount(String.valueOf(transactionData.getAmount().getValue()));
                        signatureRequest.setCurrency(transactionData.getAmount().getCurrency());
                    }
                }
                if (transactionData.getAuthorisedAmount() != null) {
                    signatureRequest.setUpdatedAmount(String.valueOf(transactionData.getAuthorisedAmount().getValue()));
                }
                if (!payload.isNull("cardSummary")) {
                    signatureRequest.setCardSummary(payload.getString("cardSummary"));
                }
                if (!payload.isNull("cardHolderName")) {
                    signatureRequest.setCardHolderName(payload.getString("cardHolderName"));
                }
                if (!payload.isNull("cardBin")) {
                    signatureRequest.setCardBin(payload.getString("cardBin"));
                }
            }
        } catch (JSONException e) {
            Log.e(tag, e.getMessage(), e);
        }
        return signatureRequest;
    }
}
