/*
 * Processes a cash transaction in the background by handing the TransactionData and the listener
 * to RunProcessCashTransaction. The data is logged against its tender reference both before and
 * after processing. The transactionData field is set in doInBackground and read again in
 * onPostExecute, so onPostExecute depends on doInBackground having run first. onPostExecute maps
 * the StateMessageResult to a TransactionFailure through GenericMessageResolver and does not call
 * the listener itself.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.generic.StateMessageResult;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunProcessCashTransaction;
import com.adyen.library.AdyenLibraryInterface;
import com.adyen.library.CashTransactionListener;
import com.adyen.library.TransactionFailure;
import com.adyen.library.util.GenericMessageResolver;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.LogTransaction;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

/**
 * Background task for processing the payment.
 */
public class CashTransactionTask extends AsyncTask <TransactionData, Void, StateMessageResult> {

    private static final String tag = "adyen-lib-" + CashTransactionTask.class.getSimpleName();

    private Context context;
    private AdyenLibraryInterface lib;
    private CashTransactionListener cashTransactionListener;
    /**
     * Holds the first parameter so onPostExecute can log it; it stays null until doInBackground
     * runs.
     */
    private TransactionData transactionData;

    public CashTransactionTask(Context context, AdyenLibraryInterface lib, CashTransactionListener cashTransactionListener) {
        this.context = context;
        this.lib = lib;
        this.cashTransactionListener = cashTransactionListener;
    }

    @Override
    protected StateMessageResult doInBackground(TransactionData... params) {
        LogDiagnose.d(tag, "Transaction task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, true);

        // Only the first element is used; any further elements are ignored.
        transactionData = params[0];

        LogTransaction.i(tag, "transaction started", transactionData.getTenderReference());

        LogDiagnose.i(tag, "transaction started", DiagnoseSyncRequest.EventType.TRANSACTION_STARTED, true);
        LogTransaction.i(tag, String.format("transaction data initial: %s", transactionData.toString()), transactionData.getTenderReference());
        StateMessageResult result = RunProcessCashTransaction.processTransaction(transactionData, context, cashTransactionListener);
        LogTransaction.i(tag, String.format("final tender result: %s", result), transactionData.getTenderReference());
        // Logged a second time after processing, so the transaction log shows the data both before
        // and after.
        LogTransaction.i(tag, String.format("final transaction data: %s", transactionData), transactionData.getTenderReference());
        return result;
    }

    @Override
    protected void onPostExecute(StateMessageResult result) {
        LogDiagnose.d(tag, "Transaction task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, true);
        LogTransaction.i(tag, String.format("result: %s, transaction data final: %s", result, transactionData), transactionData.getTenderReference());


        // Maps the processing result to a failure code and raw message through
        // GenericMessageResolver.
        TransactionFailure transactionFailure = GenericMessageResolver.stateMessageResultToCode(result);
        transactionFailure.getFailureCode();
        transactionFailure.getRawMessage();

        result.getCompletedStatus();
    }
}
