package com.adyen.library;

/**
 * Callback for a sync with the payment backend. onProgress reports each step and each failed
 * step; onPspSyncComplete comes once at the end, or onCancelled instead when the sync was
 * cancelled.
 */
public interface PspSyncListener {

    enum ProcessStatus {
        SYNCACTION, ERROR_SYNCACTION, IDENTIFY, ERROR_IDENTIFY, SYNCDEVICE, ERROR_SYNCDEVICE
    }

    /**
     * TIMEOUT marks a terminal that could not be reached, ERROR a step that failed; both may hold.
     */
    enum CompletedStatus {
        COMPLETED, COMPLETED_ERROR, COMPLETED_TIMEOUT, COMPLETED_TIMEOUT_ERROR
    }

    void onProgress(ProcessStatus processStatus, String message);

    void onPspSyncComplete(CompletedStatus completedStatus, String message);

    void onCancelled();
}
