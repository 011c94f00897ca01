package com.adyen.library;

/**
 * Callback for a scheduled refund. QUEUED means the refund was stored to be sent later because the
 * backend could not be reached.
 */
public interface RefundCompleteListener {

    enum CompletedStatus {
        OK, QUEUED, ERROR, ERROR_BADCREDENTIALS
    }

    void onRefundComplete(CompletedStatus completedStatus, String message);
}
