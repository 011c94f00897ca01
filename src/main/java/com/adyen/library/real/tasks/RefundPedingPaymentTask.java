/*
 * Retries refunds stored locally as PENDING, but only when the device is online and the POS
 * payment URL answers. Each pending record is matched to its original payment, first by PSP
 * reference and otherwise by tender reference. A fresh refund request is built from that payment,
 * keeping the stored id, amount and reference, and it is sent as a scheduleRefund call. Records
 * that get a server response are saved back as SUBMITTED, and the others stay PENDING for a later
 * run.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.DAO.RefundDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunCancelOrRefundPosPayment;
import com.adyen.library.Payment;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.util.List;

public class RefundPedingPaymentTask extends AsyncTask<Void, Void, Void> {

    private static final String tag = "adyen-lib-" + RefundPedingPaymentTask.class.getSimpleName();

    private Context context;

    public RefundPedingPaymentTask(Context context) {
        super();
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        LogDiagnose.d(tag, "Refund PENDING payments task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);
        try {
            //check the connectivity
            if (UrlPostClient.isOnLine(context) && UrlPostClient.isReachable(Constants.getPspPosUrl(), false)) {

                List<RefundData> refundDatas = RefundDAO.getInstance().retrieveRefundsByStatus(RefundData.Status.PENDING);
                if (refundDatas != null) {
                    LogDiagnose.d(tag, String.format("pending refunds : %s", refundDatas.size()), false);
                    for (RefundData refundData : refundDatas) {
                        Payment payment = null;
                        // The original PSP reference wins when both references are set. A record
                        // with neither reference, or whose payment is not found, is left
                        // untouched.
                        if (!Text.isEmptyOrNull(refundData.getOriginalReference())) {
                            payment = InitiatedTransactionDAO.getInstance().retrievePaymentByPspReference(refundData.getOriginalReference());
                        } else if (!Text.isEmptyOrNull(refundData.getTenderReference())) {
                            payment = InitiatedTransactionDAO.getInstance().retrievePaymentByTenderReference(refundData.getTenderReference());
                        }
                        if (payment != null) {
                            // The stored id, amount and reference are copied onto the rebuilt
                            // request, so it carries this record's identity and refund amount
                            // rather than values derived from the payment.
                            RefundData refundDataToStore = Util.getRefundData(payment);
                            refundDataToStore.setId(refundData.getId());
                            refundDataToStore.setModificationAmount(refundData.getModificationAmount());
                            refundDataToStore.setReference(refundData.getReference());
                            ModificationResponse refundResponse = RunCancelOrRefundPosPayment.run(context, "scheduleRefund", refundDataToStore);
                            // Only a non-null response marks the refund SUBMITTED. Otherwise
                            // nothing is stored, so the record stays PENDING and is tried again
                            // next time.
                            if (refundResponse.getResponse() != null) {
                                refundDataToStore.setStatus(RefundData.Status.SUBMITTED);
                                RefundDAO.getInstance().storeRefund(refundDataToStore);
                            }
                        }
                    }
                } else {
                    LogDiagnose.d(tag, "no pending refunds", false);
                }
            }
        } catch (Exception e) {
            // Any exception ends the whole pass, leaving the remaining records PENDING, and is
            // only logged.
            LogDiagnose.e(tag, "", e, false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        LogDiagnose.d(tag, "Refund PENDING payments task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        super.onPostExecute(aVoid);
    }
}
