/*
 * Asks the PSP over SOAP which stored batches, terminal updates and configuration items the
 * register should act on, then carries out its answer. Both public run overloads build a
 * syncAction request from device preferences and the pending sync items in SyncActionDAO, send it,
 * parse the reply and, when the reply parses with an empty error message, hand it to
 * processResults. Processing goes in a fixed order: batch SUBMIT and DELETE actions first, then
 * storing terminal update items, then storing generic config items on a background task. Submitted
 * batches and their transactions leave in two further requests through RunBatchSync and
 * RunTransactionSync.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.BatchSyncRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncActionRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.SyncActionResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TransactionSyncRequest;
import com.adyen.library.ApplicationVersionPaymentDevice;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregistersync.BatchSync;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.services.posregistersync.ExistingGenericConfigItem;
import com.adyen.services.posregistersync.GenericConfigData;
import com.adyen.services.posregistersync.SyncActionItem;
import com.adyen.services.posregistersync.SyncItem;
import com.adyen.services.posregistersync.TerminalUpdateItem;
import com.adyen.services.posregistersync.TransactionItem;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.List;

public class RunSyncAction {

    private static final String tag = "adyen-lib-" + RunSyncAction.class.getSimpleName();

    /**
     * Identifies the register by terminal id; the merchant account in the request is null.
     */
    public static SyncActionResponse run(Context context, String terminalId) {
        return RunSyncAction.run(createSyncActionRequest(context, terminalId, null), context);
    }

    /**
     * Identifies the register by merchant account; the terminal id in the request is null.
     */
    public static SyncActionResponse run(String merchantAccount, Context context) {
        return RunSyncAction.run(createSyncActionRequest(context, null, merchantAccount), context);
    }

    /**
     * Exceptions from the exchange, the parse or the processing are logged and not rethrown. The
     * caller gets null when the exchange or parse fails. If processing throws after parsing, the
     * caller gets a response that was only partly acted on. A response whose error message is
     * non-empty is returned without being processed.
     */
    private static SyncActionResponse run(SyncActionRequest syncRequest, Context context) {
        Log.i(tag, "run SyncAction started");

        SyncActionResponse syncResponse = null;
        try {
            String responseString = (String) RunSoapRequest.exchangeWithPspSync("syncAction", syncRequest.getXmlMessage(), context);
            syncResponse = SyncActionResponse.parseXml(responseString);
            // The null check comes first because parseXml's result is dereferenced for the error
            // message.
            if (syncResponse != null && Text.isEmptyOrNull(syncResponse.getErrorMessage())) {
                processResults(syncResponse, context);
            }
        } catch (Exception e) {
            LogDiagnose.e(tag, "", e, false);
        }

        Log.i(tag, "run SyncAction completed");
        return syncResponse;
    }

    /**
     * The public overloads pass one of terminalId and merchantAccount and null for the other.
     * Every request asks for all generic config with the value ALL, and carries every pending sync
     * item that SyncActionDAO returns.
     */
    private static SyncActionRequest createSyncActionRequest(Context context, String terminalId, String merchantAccount) {
        SyncActionRequest syncRequest = new SyncActionRequest();
        DevicePreferences devicePreferences = new DevicePreferences(context);

        syncRequest.setPosRegisterId(devicePreferences.getConfiguredName());
        syncRequest.setTerminalId(terminalId);
        syncRequest.setMerchantAccount(merchantAccount);

        syncRequest.setIncludeGenericConfig("ALL");

        List<SyncItem> syncItemList = SyncActionDAO.getInstance().retrieveSyncItems();
        syncRequest.setContent(syncItemList);

        // existing generic config items are only sent from API version level 30 on
        ApplicationVersionPaymentDevice version = new ApplicationVersionPaymentDevice(devicePreferences.getApiVersion());
        // Only the value of getVersionLevel2 is compared: 29 leaves existing config items unset in
        // the request, while 30 or more adds them.
        if (version.getVersionLevel2() >= 30) {
            List<ExistingGenericConfigItem> existingConfigItems = retrieveExistingConfigItems();
            syncRequest.setExistingConfigItems(existingConfigItems);
        }

        return syncRequest;
    }

    /**
     * Merges the stored generic config items with one entry per minimal terminal version, which
     * carries the brand model and the API version. The first DAO list may be null, and a list is
     * created only when there is a version entry to add. For example, a null list and two versions
     * give a new list of two entries. With no versions, the result is whatever the first call
     * returned, possibly null.
     */
    private static List<ExistingGenericConfigItem> retrieveExistingConfigItems() {
        List<ExistingGenericConfigItem> existingConfigItems = SyncActionDAO.getInstance().retrieveExistingGenericConfigItems();

        List<ApplicationVersionPaymentDevice> applicationVersions = SyncActionDAO.getInstance().retrieveMinimalTerminalVersionsPerBrandModelPspIntegrator();
        if (applicationVersions != null && applicationVersions.size() > 0) {
            for (ApplicationVersionPaymentDevice applicationVersion : applicationVersions) {
                ExistingGenericConfigItem item = new ExistingGenericConfigItem();
                item.setBrandModel(applicationVersion.getBrandModel());
                item.setVersion(applicationVersion.getApiVersion());

                if (existingConfigItems == null) {
                    existingConfigItems = new ArrayList<>();
                }
                existingConfigItems.add(item);
                Log.i(tag, String.format("added entry for brandModel=%s and version=%s", applicationVersion.getBrandModel(), applicationVersion.getApiVersion()));
            }
        }
        return existingConfigItems;
    }

    /**
     * Batches go first, so the batch and transaction submissions finish before terminal updates
     * are stored. Configuration items come last and are stored asynchronously, so they may not be
     * persisted yet when run returns.
     */
    private static void processResults(SyncActionResponse syncResponse, Context context) {
        processBatches(syncResponse, context);
        processTerminalUpdates(syncResponse);
        processConfigurationUpdates(syncResponse);
    }

    /**
     * Collects every SUBMIT batch and its transactions across all actions into two lists, so each
     * kind goes to the PSP in one request rather than one per action. DELETE removes the stored
     * batch and its transactions at once. A SUBMIT whose batch is not found still contributes its
     * transactions. Actions other than SUBMIT and DELETE are ignored.
     */
    private static void processBatches(SyncActionResponse syncResponse, final Context context) {
        Log.i(tag, "process batches started");
        List<BatchSync> batchSyncList = new ArrayList<>();
        List<TransactionItem> transactionList = new ArrayList<>();
        if (syncResponse != null && syncResponse.getBatchActionList() != null && syncResponse.getBatchActionList().size() > 0) {
            for (SyncActionItem syncItem : syncResponse.getBatchActionList()) {
                switch (syncItem.getAction()) {
                    case SUBMIT:
                        Log.i(tag, "SUBMIT batch " + syncItem.getTerminalId() + "/" + syncItem.getBatchId());
                        BatchSync batchSync = SyncActionDAO.getInstance().retrieveBatch(syncItem.getTerminalId(), syncItem.getBatchId());
                        if (batchSync != null) {
                            batchSyncList.add(batchSync);
                            Log.i(tag, "batch[" + syncItem.getTerminalId() + "/" + syncItem.getBatchId() + "] added tot he list");
                        }
                        // The returned list is iterated directly, so a null list throws and is
                        // caught in run, which ends processing there. Null entries inside the list
                        // are skipped.
                        List<TransactionItem> transactions = SyncActionDAO.getInstance().retrieveTransactions(syncItem.getTerminalId(), syncItem.getBatchId());
                        for (TransactionItem t : transactions) {
                            if (t != null) {
                                transactionList.add(t);
                                Log.i(tag, "transaction[" + syncItem.getTerminalId() + "/" + syncItem.getBatchId() + "/" + t.getTransactionId() + "] added tot he list");
                            }
                        }
                        break;
                    case DELETE:
                        Log.i(tag, "DELETE batch " + syncItem.getTerminalId() + "/" + syncItem.getBatchId());
                        deleteBatches(syncItem.getTerminalId(), syncItem.getBatchId());
                        deleteTransactions(syncItem.getTerminalId(), syncItem.getBatchId());
                        break;
                    default:
                        break;
                }
            }
        }

        // Batches are submitted before transactions, each kind only when its list is non-empty.
        if (batchSyncList != null && batchSyncList.size() > 0) {
            submitBatches(batchSyncList, context);
        }

        if (transactionList != null && transactionList.size() > 0) {
            submitTransactions(transactionList, context);
        }

        Log.i(tag, "process batches completed");
    }

    /**
     * Update items are only stored here. RunSyncDevice later reads them by terminal id through
     * retrieveTerminalUpdateItem and sends them to the device.
     */
    private static void processTerminalUpdates(SyncActionResponse syncResponse) {
        Log.i(tag, "process application updates started");
        if (syncResponse != null && syncResponse.getUpdateList() != null && syncResponse.getUpdateList().size() > 0) {
            for (TerminalUpdateItem updateItem : syncResponse.getUpdateList()) {
                LogDiagnose.i(tag, String.format("terminal update received for terminal %s", updateItem.getTerminalId()), DiagnoseSyncRequest.EventType.TERMINAL_UPDATE_RECEIVED_FROM_PSP, false);
                SyncActionDAO.getInstance().storeTerminalUpdateItem(updateItem);
            }
        }
        Log.i(tag, "process application updates completed");
    }

    private static void processConfigurationUpdates(final SyncActionResponse syncResponse) {
        Log.i(tag, "process configuration updates started");

        if (syncResponse != null && syncResponse.getGenericConfigList() != null && syncResponse.getGenericConfigList().size() > 0) {
            LogDiagnose.d(tag, String.format("Received Generic Config List: %s items", syncResponse.getGenericConfigList().size()), DiagnoseSyncRequest.EventType.SOFTWARE_UPGRADE_RECEIVED_FROM_PSP, false);

            // Items are stored in the task's doInBackground, so the completion log below can
            // appear before they are stored. The task reads the final syncResponse captured from
            // this method.
            Util.executeTask(new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    for (GenericConfigData configurationUpdateItem : syncResponse.getGenericConfigList()) {
                        SyncActionDAO.getInstance().storeGenericConfig(configurationUpdateItem);
                    }
                    return null;
                }
            });
        }
        Log.i(tag, "process configuration updates completed");
    }

    /**
     * The batch request carries the configured device name as register id, as the sync action
     * request does. The result of RunBatchSync is not examined.
     */
    private static void submitBatches(List<BatchSync> batchSyncList, Context context) {
        Log.i(tag, "submit batches started");
        BatchSyncRequest batchSyncRequest = new BatchSyncRequest();

        DevicePreferences devicePreferences = new DevicePreferences(context);
        batchSyncRequest.setPosRegisterId(devicePreferences.getConfiguredName());
        batchSyncRequest.setBatchSyncList(batchSyncList);

        RunBatchSync.run(batchSyncRequest, context);

        Log.i(tag, "submit batches completed");
    }

    /**
     * The transaction request uses the same register id. RunTransactionSync deletes the sent
     * transactions itself when the PSP accepts them.
     */
    private static void submitTransactions(List<TransactionItem> transactionSyncList, Context context) {
        Log.i(tag, "submit transactions started");
        TransactionSyncRequest transactionSyncRequest = new TransactionSyncRequest();

        DevicePreferences devicePreferences = new DevicePreferences(context);
        transactionSyncRequest.setPosRegisterId(devicePreferences.getConfiguredName());
        transactionSyncRequest.setTransactionList(transactionSyncList);

        RunTransactionSync.run(transactionSyncRequest, context);

        Log.i(tag, "submit transactions completed");
    }

    /**
     * The DAO takes batchId before terminalId, the reverse of this method's parameter order.
     */
    private static void deleteBatches(String terminalId, String batchId) {
        Log.i(tag, "delete batches [" + terminalId + "/" + batchId + "] started");
        SyncActionDAO.getInstance().deleteBatch(batchId, terminalId);
        Log.i(tag, "delete batches completed");
    }

    /**
     * As in deleteBatches, the DAO receives batchId first and then terminalId.
     */
    private static void deleteTransactions(String terminalId, String batchId) {
        Log.i(tag, "delete transactions [" + terminalId + "/" + batchId + "] started");
        SyncActionDAO.getInstance().deleteTransaction(batchId, terminalId);
        Log.i(tag, "delete transactions completed");
    }
}
