/*
 * Sends transaction items to the PSP as a SOAP transactionSync request. When the PSP answers
 * ACCEPTED, every sent transaction is deleted from local storage. run keeps the request in a
 * static field so that processResults can walk the same transaction list afterwards, which means
 * run must set it before processResults reads it. Exceptions are logged and not thrown.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Log;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TransactionSyncRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TransactionSyncResponse;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.TransactionItem;

public class RunTransactionSync {

    private static final String tag = "adyen-lib-" + RunTransactionSync.class.getSimpleName();
    /**
     * This field is shared by all calls and holds the request most recently passed to run.
     */
    private static TransactionSyncRequest request;

    public static TransactionSyncResponse run(TransactionSyncRequest req, Context context) {
        request = req;

        Log.i(tag, "run TransactionSync started");

        TransactionSyncResponse syncResponse = null;
        try {
            String responseString = (String) RunSoapRequest.exchangeWithPspSync("transactionSync", request.getXmlMessage(), context);
            syncResponse = TransactionSyncResponse.parseXml(responseString);
            if (syncResponse != null) {
                processResults(syncResponse);
            } else {
                Log.i(tag, "response: NULL");
            }
        } catch (Exception e) {
            LogDiagnose.e(tag, "ERROR: ", e, false);
        }

        Log.i(tag, "run TransactionSync completed");
        return syncResponse;
    }

    private static void processResults(TransactionSyncResponse syncResponse) {
        // ACCEPTED is the receiver of equals, so a null status simply leaves the stored
        // transactions in place.
        if (com.adyen.services.posregistersync.TransactionSyncResponse.TransactionSyncStatus.ACCEPTED.equals(syncResponse.getStatus())) {
            for (TransactionItem tx : request.getTransactionList()) {
                SyncActionDAO.getInstance().deleteTransaction(tx.getBatchId(), tx.getTerminalId(), tx.getTransactionId());
            }
        }
    }

}
