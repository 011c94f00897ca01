/*
 * Runs a transaction against the terminal over a JSON protocol. It starts the transaction, then
 * polls the terminal for events and dispatches each one to the command mapped to its event code
 * until the end-of-transaction event arrives. While this runs, a local broadcast carrying the
 * cancel event triggers a background task that reports CANCELLING and calls cancelTransaction,
 * which retries a canceltx request to the device up to ten times. The receiver is registered
 * before the start call and unregistered in finally, so a cancel is heard only while
 * processTransaction is running.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.util.JsonCommunicationCommands;
import com.adyen.adyenpos.util.JsonCommunicationEvents;
import com.adyen.adyenpos.util.JsonCommunicationUtil;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.R;
import com.adyen.library.TransactionListener;
import com.adyen.library.exceptions.NoDefaultDeviceException;
import com.adyen.library.exceptions.NotYetRegisteredException;
import com.adyen.library.real.BtConnection;
import com.adyen.library.real.CallbackListenerHolder;
import com.adyen.library.real.LibraryReal;
import com.adyen.library.util.LogTransaction;
import com.adyen.library.util.Util;
import com.adyen.posregister.ModifyStates;
import com.adyen.posregister.TenderStates;
import com.adyen.util.Text;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

/**
 * <h1>RunProcessTransactionWJson class</h1>
 * <p/>
 * The main "processor" for transactions. Basically it runs the commands.
 * <p/>
 * For the JSON version, it reads from the terminal the events and runs the matching commands.
 */
public class RunProcessTransactionWJson {
    private final static String tag = "adyen-lib-" + RunProcessTransactionWJson.class.getSimpleName();

    public static StateMessageResult processTransaction(CallbackListenerHolder callbackListenerHolder,
                                                        final TransactionData transactionData,
                                                        final Context context,
                                                        final TransactionListener transactionListener) {
        // One instance handles the start, the polling and the command map. The decline and failure
        // branches below create fresh instances just to save state.
        final JsonCommunicationUtil jsonCommunicationUtil = new JsonCommunicationUtil();

        BroadcastReceiver cancelTransactionMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context,
                                  Intent intent) {
                // The cancel work runs in an AsyncTask background step because cancelTransaction
                // may sleep and make network exchanges.
                Util.executeTask(new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The listener hears CANCELLING even when the cancel is then skipped for
                        // lack of a tender reference.
                        if (transactionListener != null) {
                            LogTransaction.i(tag, String.format("transactionListener.onProgress [%s, %s]",
                                            TransactionListener.ProcessStatus.CANCELLING,
                                            context.getString(R.string.transaction_state_cancelling)
                                    ),
                                    transactionData.getTenderReference());
                            transactionListener
                                    .onProgress(TransactionListener.ProcessStatus.CANCELLING,
                                            context.getString(R.string.transaction_state_cancelling));
                        }

                        // The tender reference is set only once a first non-empty event arrives,
                        // so a cancel before then sends no canceltx.
                        if (transactionData == null || Text.isEmptyOrNull(transactionData.getTenderReference()) == true) {
                            LogTransaction.i(tag, "cancel transaction resquested by tender referece is empty or null", transactionData.getTenderReference());
                        } else {
                            BtConnection.cancelConnect();
                            cancelTransaction(transactionData, context);
                        }
                        return null;
                    }
                });
            }
        };

        // The cancel event code is used as the intent action, and only broadcasts sent through the
        // local manager reach this receiver.
        LocalBroadcastManager.getInstance(context).registerReceiver(cancelTransactionMessageReceiver,
                new IntentFilter(JsonCommunicationEvents.CANCEL_TRANSACTION.getEventCode()));
        StateMessageResult stateMessageResult = new StateMessageResult(TenderStates.INITIAL, "Starting tx");
        try {
            // The status field decides the path. OK enters the polling loop, FAILED reports an
            // error, and any other status leaves the result at INITIAL.
            JSONObject startTransactionResponseJ = jsonCommunicationUtil.startTransaction(transactionData, context, transactionListener);

            if (JsonCommunicationEvents.OK.getEventCode().equals(startTransactionResponseJ.getString("status"))) {
                String tenderReference;
                String eventCode;
                String eventType;
                // The only exits are the END_OF_TRANSACTION event or an exception. An EMPTY event
                // just leads straight into the next getNextEventJSON call, with no delay added
                // here.
                while (true) {
                    JSONObject getNextEventResponseJ = jsonCommunicationUtil.getNextEventJSON(context);

                    eventCode = getNextEventResponseJ.getString("eventCode");
                    // Reset on each round so a previous event's type does not carry over to an
                    // event that has none.
                    eventType = "";
                    if (getNextEventResponseJ.isNull("eventType") == false) {
                        eventType = getNextEventResponseJ.getString("eventType");
                    }
                    if (!JsonCommunicationEvents.EMPTY.getEventCode().equals(eventCode)) {
                        tenderReference = getNextEventResponseJ.getString("tenderRef");
                        // Each non-empty event's tenderRef overwrites the stored one, and that
                        // stored value is what cancelTransaction sends.
                        transactionData.setTenderReference(tenderReference);
                        Log.i(tag, "Event code: " + eventCode);

                        // The map is rebuilt for every event with the current tender reference, so
                        // the commands see the latest value.
                        Map<String, JsonCommunicationCommands> commands = jsonCommunicationUtil.createCommandsMap(callbackListenerHolder, transactionData, context, transactionListener, tenderReference);
                        if (commands.get(eventCode) != null) {
                            stateMessageResult = commands.get(eventCode).command(getNextEventResponseJ);
                        } else if (Text.isEmptyOrNull(eventType) == false && JsonCommunicationEvents.DEBUG_EVENT.getEventCode().equals(eventType) == false) {
                            stateMessageResult = new StateMessageResult(TenderStates.PROCESSING_TENDER, eventCode);
                            new JsonCommunicationUtil().saveState(transactionListener, transactionData, context, stateMessageResult);
                        }
                        // Checked after dispatch, so a command mapped to END_OF_TRANSACTION still
                        // runs before the loop ends.
                        if (JsonCommunicationEvents.END_OF_TRANSACTION.getEventCode().equals(eventCode)) {
                            break;
                        }
                    }
                }
            } else if (JsonCommunicationEvents.FAILED.getEventCode().equals(startTransactionResponseJ.getString("status"))) {
                // A FAILED start is reported as CANCELLED, using the text in
                // createTenderError.msg.
                stateMessageResult = new StateMessageResult(TenderStates.CANCELLED, startTransactionResponseJ.getJSONObject("createTenderError").getString("msg"));
                new JsonCommunicationUtil().saveState(transactionListener, transactionData, context, stateMessageResult);
            }
        } catch (Exception e) {
            // Exceptions are only logged, and the method returns the last state reached before the
            // throw.
            Log.e(tag, e.getMessage(), e);
        } finally {
            // Unregistering in finally keeps the receiver from outliving this call, even after an
            // exception.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(cancelTransactionMessageReceiver);
        }
        return stateMessageResult;
    }

    /**
     * Sends canceltx to the default device and stops at the first reply whose status is "OK",
     * trying at most ten times. Before each request it checks the library: if no transaction is
     * running it skips the attempt, and if the device is not connected it either connects or, with
     * eager connection enabled, waits 3000 ms. Connection exceptions are logged, and the request
     * is still tried in that attempt.
     */
    public static void cancelTransaction(TransactionData transactionData, Context context) {
        LogTransaction.i(tag, "cancel transaction started", transactionData.getTenderReference());
        for (int i = 0; i < 10; i++) {
            LogTransaction.i(tag, String.format("cancel transaction request, attempt %s", i + 1), transactionData.getTenderReference());
            try {
                AdyenLibraryInterface lib = LibraryReal.getLib();
                if (!lib.isTransactionRunning()) {
                    // The skipped attempt still counts toward the ten. If the library reports no
                    // running transaction throughout, the loop ends without sending any cancel.
                    continue;
                }
                if (!lib.isConnected()) {
                    if (!lib.isEagerConnectionEnabled()) {
                        lib.connectDevice();
                    } else {
                        try {
                            // With eager connection the code waits instead of connecting, then
                            // sends the request whether or not the link came back.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            LogTransaction.e(tag, "", e, transactionData.getTenderReference());
                        }
                    }
                }
            } catch (IOException e) {
                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
            } catch (NoDefaultDeviceException e) {
                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
            } catch (NotYetRegisteredException e) {
                LogTransaction.e(tag, "", e, transactionData.getTenderReference());
            }

            // Set to Cancel on each attempt that reaches this point, before the device reply is
            // known.
            transactionData.setModifyState(ModifyStates.Cancel);
            try {
                JSONObject cancelTxJson = new JSONObject();
                cancelTxJson.put("tenderRef", transactionData.getTenderReference());
                String cancelTxResponse = (String) RunJsonRequest.exchangeWithDevice("canceltx", cancelTxJson, LibraryReal.getLib().getDefaultDeviceInfo(), context, false);
                JSONObject cancelTxResponseJ = new JSONObject(cancelTxResponse);
                // Only a literal "OK" status stops the retries. An error reply, a parse failure or
                // an exchange exception all move on to the next attempt, with no pause between
                // attempts apart from the eager-connection wait.
                if ("OK".equals(cancelTxResponseJ.getString("status"))) {
                    break;
                }
            } catch (Exception e) {
                Log.e(tag, e.getMessage(), e);
            }
        }
        LogTransaction.i(tag, "cancel transaction ended", transactionData.getTenderReference());
    }
}
