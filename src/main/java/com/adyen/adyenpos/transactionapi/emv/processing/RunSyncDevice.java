/*
 * Pushes a pending terminal update or a single generic config item to a payment device and records
 * what the device returns. The device preferences pick the format: with JSON support, a pushconfig
 * JSON body with the terminal id and any stored update item is sent; otherwise a SOAP synchronise
 * message built by createSyncDeviceRequest is sent. A successful reply to a full update, where no
 * generic config was passed, stores the returned batches for later syncing to the PSP and deletes
 * the pending update item. Failures come back as a response with Error status and the exception
 * message, not as an exception.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Log;

import com.adyen.adyenpos.DAO.SyncActionDAO;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceRequest;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.todevice.SyncDeviceResponse;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.GenericConfigData;
import com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp.TerminalUpdateItem;
import com.adyen.library.DeviceInfo;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.posregister.BatchSync;
import com.adyen.posregister.SynchroniseResponse;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.util.Text;

import org.json.JSONException;
import org.json.JSONObject;

public class RunSyncDevice {

    private static final String tag = "adyen-lib-" + RunSyncDevice.class.getSimpleName();

    public static SyncDeviceResponse run(DeviceInfo paymentDevice, Context context) {
        return RunSyncDevice.run(paymentDevice, context, null);
    }

    /**
     * createSyncDeviceRequest runs before the format is chosen, so it is built even on the JSON
     * path. createSyncDeviceJSONRequest takes no genericConfigData and builds its body from the
     * stored update item alone.
     */
    public static SyncDeviceResponse run(DeviceInfo paymentDevice, Context context, GenericConfigData genericConfigData) {
        Log.i(tag, "run SyncDevice started");
        DevicePreferences devicePreferences = new DevicePreferences(context);
        SyncDeviceRequest syncDeviceRequest = createSyncDeviceRequest(paymentDevice, context, genericConfigData);

        SyncDeviceResponse syncDeviceResponse = null;

        try {
            if (devicePreferences.getJsonSupport()) {
                String responseString = (String) RunJsonRequest.exchangeWithDevice("pushconfig", createSyncDeviceJSONRequest(context), paymentDevice, context, false, 8);
                syncDeviceResponse = SyncDeviceResponse.parseJson(responseString);
            } else {
                String responseString = (String) RunSoapRequest.exchangeWithDevice("synchronise", syncDeviceRequest.getXmlMessage(), paymentDevice, context, false);


                syncDeviceResponse = SyncDeviceResponse.parseXml(responseString);

            }

            //we only update in case it is a full terminalUpdate
            processResults(context, syncDeviceResponse, genericConfigData == null);
        } catch (Exception e) {
            LogDiagnose.e(tag, "ERROR: ", e, true);

            // The exception may come from processResults after parsing. In that case the parsed
            // response is kept, but its status is overwritten with Error.
            if (syncDeviceResponse == null) {
                syncDeviceResponse = new SyncDeviceResponse();
            }

            syncDeviceResponse.setStatus(SynchroniseResponse.SynchroniseStatus.Error);
            syncDeviceResponse.setErrorMessage(Util.extractExceptionMessage(e.getMessage()));
        }

        Log.i(tag, "run SyncDevice completed");
        return syncDeviceResponse;
    }

    /**
     * Does nothing unless the status is Successful. Batches are stored only for a full update with
     * a terminal id set. The pending update item is deleted after every successful full update
     * sync.
     */
    private static void processResults(Context context, SyncDeviceResponse syncDeviceResponse, boolean updateBatches) {
        if (syncDeviceResponse != null && SynchroniseResponse.SynchroniseStatus.Successful == syncDeviceResponse.getStatus()) {
            LogDiagnose.d(tag, "Device synced", DiagnoseSyncRequest.EventType.TERMINAL_UPDATE_PUSHED_TO_DEVICE, true);

            String terminalId = new DevicePreferences(context).getTerminalId();

            if (!Text.isEmptyOrNull(terminalId) && updateBatches && syncDeviceResponse.getBatchSyncList() != null) {
                for (BatchSync batchSyncItem : syncDeviceResponse.getBatchSyncList()) {
                    try {
                        // The device's batch bytes become a String decoded with the platform
                        // default charset. A failure on one batch is logged and the loop moves on
                        // to the next one.
                        SyncActionDAO.getInstance().storeBatch(terminalId, batchSyncItem.getBatchId(), new String(batchSyncItem.getSyncToProcessorData()));
                    } catch (Exception e) {
                        Log.w(tag, "could not store batch[" + terminalId + "/" + batchSyncItem.getBatchId() + "]");
                        LogDiagnose.e(tag, "ERROR: ", e, true);
                    }
                }
            } else {
                Log.i(tag, "Skipping batches processing or no batch no process");
            }

            // For a full update this runs even when the terminal id is empty or null.
            if (updateBatches) {
                SyncActionDAO.getInstance().deleteTerminalUpdateItem(terminalId);
            }
        }
    }

    /**
     * Builds the pushconfig body, which always has terminalId and adds syncToTerminal, decoded
     * from the stored update item's bytes, only when those bytes are non-empty. A JSONException is
     * printed, and the partly filled object is still returned.
     */
    private static JSONObject createSyncDeviceJSONRequest(Context context) {
        JSONObject request = new JSONObject();
        String terminalId = new DevicePreferences(context).getTerminalId();
        TerminalUpdateItem updateItem = SyncActionDAO.getInstance().retrieveTerminalUpdateItem(terminalId);
        try {
            request.put("terminalId", terminalId);
            if (updateItem == null || updateItem.getSyncToTerminalData() == null || updateItem.getSyncToTerminalData().length == 0) {
                // nothing to update
            } else {
                Log.i(tag, "terminalupdateitem found");

                request.put("syncToTerminal", new String(updateItem.getSyncToTerminalData()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    /**
     * A generic config item with non-empty sync data takes priority; its data, install order,
     * total length and version are sent. Otherwise the stored update item for the terminal is sent
     * if it has data. With neither, the request carries only the merchant account and terminal id.
     */
    private static SyncDeviceRequest createSyncDeviceRequest(DeviceInfo paymentDevice, Context context, GenericConfigData genericConfigData) {
        Preferences preferences = new Preferences(context);
        String terminalId = new DevicePreferences(context).getTerminalId();


        SyncDeviceRequest syncDeviceRequest = new SyncDeviceRequest();
        syncDeviceRequest.setMerchantAccount(preferences.getMerchantAccount());
        syncDeviceRequest.setTerminalId(terminalId);

        if (genericConfigData != null && genericConfigData.getSyncToTerminal() != null && genericConfigData.getSyncToTerminal().length > 0) {
            //assume that we want to send the genericconfig
            Log.i(tag, String.format("Sending genericconfigdata version:%s installOrder:%s", genericConfigData.getVersion(), genericConfigData.getInstallOrder()));
            syncDeviceRequest.setTerminalConfigUpdate(genericConfigData.getSyncToTerminal());

            syncDeviceRequest.setTerminalConfigUpdateInstallOrder(genericConfigData.getInstallOrder());
            syncDeviceRequest.setTerminalConfigUpdateTotalLength(genericConfigData.getUpdateTotalLength());
            syncDeviceRequest.setTerminalConfigUpdateVersion(genericConfigData.getVersion());

        } else {
            Log.i(tag, "no genericconfigdata found");
            TerminalUpdateItem updateItem = SyncActionDAO.getInstance().retrieveTerminalUpdateItem(terminalId);

            if (updateItem == null || updateItem.getSyncToTerminalData() == null || updateItem.getSyncToTerminalData().length == 0) {
                // nothing to update
            } else {
                Log.i(tag, "terminalupdateitem found");

                syncDeviceRequest.setSyncToTerminal(updateItem.getSyncToTerminalData());
            }
        }

        return syncDeviceRequest;
    }
}
