/*
 * Submits one refund to the payment server and tells an optional RefundCompleteListener how it
 * went. The RefundData comes in as the first execute argument. When offline, or when the server
 * gives no usable answer, the refund is stored locally as PENDING and reported QUEUED, so a later
 * pending-refund run can retry it. A response is stored as SUBMITTED and reported OK, while an
 * error string is reported as ERROR or ERROR_BADCREDENTIALS without storing anything.
 * onPostExecute maps each status to its message string.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.DAO.RefundDAO;
import com.adyen.adyenpos.generic.Constants;
import com.adyen.adyenpos.modificationapi.ModificationResponse;
import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunCancelOrRefundPosPayment;
import com.adyen.library.R;
import com.adyen.library.RefundCompleteListener;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;
import com.adyen.transport.UrlPostClient;
import com.adyen.util.Text;

public class RefundPosPaymentTask extends AsyncTask<Object, String, RefundCompleteListener.CompletedStatus> {

    private static final String tag = "adyen-lib-" + RefundPosPaymentTask.class.getSimpleName();

    private RefundCompleteListener refundCompleteListener;

    private Context context;

    public RefundPosPaymentTask(Context context, RefundCompleteListener refundCompleteListener) {
        this.refundCompleteListener = refundCompleteListener;
        this.context = context;
    }

    @Override
    protected RefundCompleteListener.CompletedStatus doInBackground(Object... params) {
        LogDiagnose.d(tag, "Refund payment task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);
        // Only params[0] is read, and it must be a RefundData or the cast throws; any further
        // arguments are ignored.
        RefundData refundData = (RefundData) params[0];
        RefundCompleteListener.CompletedStatus completedStatus;
        //check the connectivity
        if (UrlPostClient.isOnLine(context) && UrlPostClient.isReachable(Constants.getPspPosUrl(), false)) {
            ModificationResponse refundResponse = RunCancelOrRefundPosPayment.run(context, "scheduleRefund", refundData);
            if (refundResponse != null) {
                // An error string takes precedence over any response and returns before anything
                // is stored, so a failed refund is neither queued nor retried from the database.
                if (!Text.isEmptyOrNull(refundResponse.getError())) {
                    LogDiagnose.d(tag, String.format("Refund failed: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_NOT_SCHEDULED, false);
                    // handle error like : HTTP Status 401
                    return "HTTP Status 401".equalsIgnoreCase(refundResponse.getError()) ? RefundCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS : RefundCompleteListener.CompletedStatus.ERROR;
                } else if (refundResponse.getResponse() != null) {
                    // The SUBMITTED record is saved before the final status is chosen, so a
                    // successful refund is also kept in the database.
                    refundData.setStatus(RefundData.Status.SUBMITTED);
                    RefundDAO.getInstance().storeRefund(refundData);
                }
            }
            // A null response, or one with neither an error nor a response, is stored as PENDING
            // and reported as QUEUED.
            if (refundResponse == null || refundResponse.getResponse() == null) {
                refundData.setStatus(RefundData.Status.PENDING);
                RefundDAO.getInstance().storeRefund(refundData);
                LogDiagnose.d(tag, String.format("Refund queued: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);
                return RefundCompleteListener.CompletedStatus.QUEUED;
            }
            // Reached only when a response was present and no error was set.
            LogDiagnose.d(tag, String.format("Refund submitted: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);
            completedStatus = RefundCompleteListener.CompletedStatus.OK;
        } else { // if there is no connectivity add the refund to the db
            // The same PENDING store and QUEUED result as the empty-response case above, so the
            // pending-refund task can pick it up later.
            refundData.setStatus(RefundData.Status.PENDING);
            RefundDAO.getInstance().storeRefund(refundData);
            LogDiagnose.d(tag, String.format("Refund queued: %s", refundData), DiagnoseSyncRequest.EventType.REFUND_SCHEDULED, false);
            completedStatus = RefundCompleteListener.CompletedStatus.QUEUED;
        }
        return completedStatus;
    }

    @Override
    protected void onPostExecute(RefundCompleteListener.CompletedStatus completedStatus) {
        LogDiagnose.d(tag, "Refund payment task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        LogDiagnose.d(tag, String.format("refundCompleteListener.onRefundComplete: %s", completedStatus), false);
        if (refundCompleteListener != null) {
            // Each status maps to one string resource. Anything unmatched, including plain ERROR,
            // gets the generic failure message.
            if (RefundCompleteListener.CompletedStatus.QUEUED == completedStatus) {
                refundCompleteListener.onRefundComplete(RefundCompleteListener.CompletedStatus.QUEUED, context.getString(R.string.transaction_refund_queued));
            } else if (RefundCompleteListener.CompletedStatus.OK == completedStatus) {
                refundCompleteListener.onRefundComplete(RefundCompleteListener.CompletedStatus.OK, context.getString(R.string.transaction_refund_submitted));
            } else if (RefundCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS == completedStatus) {
                refundCompleteListener.onRefundComplete(RefundCompleteListener.CompletedStatus.ERROR_BADCREDENTIALS, context.getString(R.string.error_bad_credentials));
            } else {
                refundCompleteListener.onRefundComplete(RefundCompleteListener.CompletedStatus.ERROR, context.getString(R.string.transaction_refund_error_fail));
            }
        }
        super.onPostExecute(completedStatus);
    }
}
