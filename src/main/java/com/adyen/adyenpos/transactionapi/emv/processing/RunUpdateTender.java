/*
 * Sends the state change for one tender to the payment device as a SOAP updateTender request and
 * returns the parsed reply. The public run builds the request from preferences and the
 * TransactionData, and the private run does the exchange and the parse. The public run then logs
 * the outcome against the tender reference. A failed exchange or parse is logged and yields null.
 */
package com.adyen.adyenpos.transactionapi.emv.processing;

import android.content.Context;
import android.util.Base64;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.generic.Preferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.util.LogTransaction;
import com.adyen.posregister.ModifyStates;
import com.adyen.xmlmessage.UpdateTenderRequest;
import com.adyen.xmlmessage.UpdateTenderResponse;

import java.util.HashMap;

public class RunUpdateTender {

    private static final String tag = "adyen-lib-" + RunUpdateTender.class.getSimpleName();

    public static UpdateTenderResponse run(TransactionData transactionData, Context context) {
        LogTransaction.i(tag, "run UpdateTender (TransactionData) started", transactionData.getTenderReference());
        UpdateTenderRequest updateTenderRequest = createUpdateTenderRequest(transactionData, context);
        UpdateTenderResponse updateTenderResponse = RunUpdateTender.run(updateTenderRequest, transactionData, context);

        // A null response means the exchange or parse threw, or parseXml itself returned null.
        if (updateTenderResponse != null) {
            LogTransaction.i(tag, String.format("update tender request: %s processed with result: %s", updateTenderRequest.getModifyState(), updateTenderResponse.getResultCode()), transactionData.getTenderReference());
        } else {
            LogTransaction.i(tag, "update tender failed", transactionData.getTenderReference());
        }

        LogTransaction.i(tag, "run UpdateTender (TransactionData) completed", transactionData.getTenderReference());
        return updateTenderResponse;
    }

    /**
     * Only the tender reference is read from transactionData here, and it is used to tag the log
     * lines. Exceptions are caught and logged, so the result is null on failure.
     */
    private static UpdateTenderResponse run(UpdateTenderRequest updateTenderRequest, TransactionData transactionData, Context context) {
        LogTransaction.i(tag, "run UpdateTender (UpdateTenderRequest) started", transactionData.getTenderReference());
        UpdateTenderResponse updateTenderResponse = null;
        try {
            String responseString = (String) RunSoapRequest.exchangeWithDevice("updateTender", updateTenderRequest.getXmlMessage(), context);
            updateTenderResponse = UpdateTenderResponse.parseXml(responseString);
        } catch (Exception e) {
            LogTransaction.e(tag, "ERROR: ", e, transactionData.getTenderReference());
        }

        LogTransaction.i(tag, "run UpdateTender (UpdateTenderRequest) completed", transactionData.getTenderReference());
        return updateTenderResponse;
    }

    /**
     * The merchant account and terminal id come from preferences. The tender reference, modify
     * state, process and attendant action result are copied from TransactionData.
     */
    private static UpdateTenderRequest createUpdateTenderRequest(TransactionData transactionData, Context context) {
        Preferences preferences = new Preferences(context);

        UpdateTenderRequest updateTenderRequest = new UpdateTenderRequest();
        updateTenderRequest.setMerchantAccount(preferences.getMerchantAccount());
        updateTenderRequest.setTerminalId(new DevicePreferences(context).getTerminalId());
        updateTenderRequest.setTenderReference(transactionData.getTenderReference());
        updateTenderRequest.setModifyState(transactionData.getModifyState());
        updateTenderRequest.setProcess(transactionData.getProcess());
        updateTenderRequest.setAttendantActionResultCode(transactionData.getAttendantActionResult());

        //add signatureData
        if (ModifyStates.SignatureVerified.equals(transactionData.getModifyState()) && transactionData.getSignatureData() != null) {
            // The map is created only when the request has none, so any entries already present
            // are kept.
            if (updateTenderRequest.getAdditionalData() == null) {
                updateTenderRequest.setAdditionalData(new HashMap<>());
            }
            updateTenderRequest.getAdditionalData().put("signature.data", Base64.encodeToString(transactionData.getSignatureData(), Base64.DEFAULT));
            updateTenderRequest.getAdditionalData().put("signature.mimetype", "image/jpeg");
        }

        //adjustAmount
        if(updateTenderRequest.getModifyState() == ModifyStates.AdjustAmount) {
            updateTenderRequest.setAdjustAmount(transactionData.getAdjustedAmount());
        }

        return updateTenderRequest;
    }
}
