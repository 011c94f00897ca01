package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.DAO.InitiatedTransactionDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunCancelOrRefundPosPayment;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.util.LogDiagnose;
import com.adyen.library.util.Util;
import com.adyen.posregister.TenderStates;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

import java.util.List;

/**
 * AsyncTask responsible for discovering payments that need a technical reversal and reversing them.
 * <br><br>
 * This task visits all the payments in the technical reversal states; it is tried only if the current device
 * is online and the Adyen service is reachable.
 * <br><br>
 * If all conditions are met the task will do the reversal of the identified payments, if any.
 */
public class TechnicalReversalTask extends AsyncTask<Void, Void, Void> {

    private static final String tag = "adyen-lib-" + TechnicalReversalTask.class.getSimpleName();

    /**
     * Used for the connectivity checks and the refund request.
     */
    private Context context;

    /**
     * Creates a new {@link TechnicalReversalTask} with the provided parameters.
     *
     * @param context     the application context (not null)
     */
    public TechnicalReversalTask(Context context) {
        this.context = context;
    }

    /**
     * Runs off the main thread; when offline or when the PSP POS URL is unreachable nothing is
     * read or changed.
     */
    @Override
    protected Void doInBackground(Void... unused) {

        LogDiagnose.d(tag, "Technical reversal task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);

        // Any exception stops the rest of the list but is only logged, so the task still finishes
        // normally and onPostExecute runs.
        try {

            //process if we are able to connect to the server
            if (UrlPostClient.isOnLine(context) && UrlPostClient.isReachable(Constants.getPspPosUrl(), false)) {

                //fetch the payment that can be reversed
                List<Payment> paymentsToBeReversed = InitiatedTransactionDAO.getInstance().retrievePaymentsByProcessingStates(
                        Util.getTechnicalReversalStates(), false);

                //if we have payments to reverse
                if (paymentsToBeReversed != null) {

                    //iterate over them
                    for (Payment payment : paymentsToBeReversed) {

                        //get the refund data
                        RefundData refundData = Util.getRefundData(payment);

                        // Both fields are set on every payment's refund data before the request,
                        // so each cancelOrRefund call goes out marked as a technical reversal with
                        // a fixed message.
                        refundData.setTechnicalReversal(true);
                        refundData.setRefundMessage("Refund due to technical reversal");

                        //do the refund request
                        ModificationResponse refundResponse = RunCancelOrRefundPosPayment.run(context, "cancelOrRefund", refundData);

                        //if no response then leave the payment in processing state
                        if (refundResponse == null) {
                            // With no response the payment keeps its current processing state, so
                            // it still matches the technical reversal states and a later run picks
                            // it up again.
                            continue;
                        } else {
                            //if there has been an error response for this payment we log it and stop
                            if (!Text.isEmptyOrNull(refundResponse.getError())) {
                                // Any non-empty error text ends the whole run, not just this
                                // payment; the remaining payments in the list keep their states
                                // and wait for a later run.
                                LogDiagnose.d(tag, String.format("Refund failed: %s", refundData),
                                        DiagnoseSyncRequest.EventType.REFUND_NOT_SCHEDULED, false);

                                //Insufficient rights
                                if ("HTTP Status 401".equalsIgnoreCase(refundResponse.getError())) {
                                    return null;
                                }
                                return null;

                            } else {
                                //otherwise a {@link ModificationResponse} has been successfully returned
                                if (refundResponse.getResponse() != null) {
                                    LogDiagnose.d(tag, String.format("Refund submitted: %s", refundData)
                                            , DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);

                                    //if the refund request has been successfully submitted mark the payment as reversed
                                    payment.setStatus(TenderStates.ERROR.name());
                                    // Status and processing state change only when the response
                                    // has a body; an empty error with no body leaves the payment
                                    // untouched.
                                    payment.setProcessingState(ProcessingState.Reversed.name());

                                    InitiatedTransaction transaction = InitiatedTransaction.getInitiatedTransaction(payment);

                                    String merchantReference = transaction.getMerchantReference();
                                    transaction.setMerchantReference(merchantReference);
                                    // The stored transaction is given the pspReference of the
                                    // refund modification, replacing the reference it held before.
                                    transaction.setPspReference(refundResponse.getPspReference());

                                    //update the payment with the psp reference of the modification operation
                                    InitiatedTransactionDAO.getInstance().storePayment(transaction);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            //avoid to propagate any exception
            LogDiagnose.e(tag, "", e, false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Logged after every run, whether it stopped early, caught an exception or went through
        // all payments.
        LogDiagnose.d(tag, "Technical reversal task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        super.onPostExecute(unused);
    }
}
