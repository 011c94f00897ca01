package com.adyen.library;

import com.adyen.posregister.TenderStates;

import java.util.Map;

/**
 * Callback for a card transaction. onProgress reports the library's steps, onStateChanged each
 * tender state the terminal reports, and onTransactionComplete comes once at the end.
 */
public interface TransactionListener {

    enum ProcessStatus {
        CONNECTING, NONETWORK, NOROUTE, IDENTIFYING, PROCESSING, CANCELLING
    }

    /**
     * Callers compare toString() with the constant names, so toString() must stay the default.
     */
    enum CompletedStatus {
        APPROVED, DECLINED, CANCELLED, ERROR, UNKNOWN
    }

    void onProgress(ProcessStatus processStatus, String message);

    /**
     * additionalData may be null.
     */
    void onStateChanged(TenderStates tenderState, String message, Map<String, String> additionalData);

    /**
     * errorCode is a TransactionFailureCodes value.
     */
    void onTransactionComplete(CompletedStatus completedStatus, String message, Integer errorCode, Map<String, String> additionalData);
}
