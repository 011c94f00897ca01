/*
 * Runs a cancel-or-refund request on a background thread. It passes the first parameter, cast to
 * RefundData, to RunCancelOrRefundPosPayment with the action name "scheduleRefund", returns no
 * result and only logs start and completion.
 */
package com.adyen.library.real.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.transactionapi.emv.processing.RunCancelOrRefundPosPayment;
import com.adyen.library.util.LogDiagnose;
import com.adyen.services.posregistersync.DiagnoseSyncRequest;

public class CancelOrRefundPaymentTask extends AsyncTask<Object, Void, Void> {

    private Context context;
    private static final String tag = "adyen-lib-" + CancelOrRefundPaymentTask.class.getSimpleName();

    public CancelOrRefundPaymentTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Object... params) {
        LogDiagnose.d(tag, "cancel or refund payment task started", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_STARTED, false);
        // The first parameter must be a RefundData; any other type throws ClassCastException and
        // no request is made.
        RefundData refundData = (RefundData) params[0];
        RunCancelOrRefundPosPayment.run(context, "scheduleRefund", refundData);
        return null;
    }

    @Override
    protected void onPostExecute(Void result){
        LogDiagnose.d(tag, "cancel or refund payment task completed", DiagnoseSyncRequest.EventType.BACKGROUND_PROCESS_COMPLETED, false);
        super.onPostExecute(result);
    }

}
