package com.adyen.library.util;

/**
 * Failure codes reported to the app when a transaction does not succeed. GenericMessageResolver
 * maps the terminal's result to one of these.
 */
public enum TransactionFailureCodes {

    TRANSACTION_FAILURE_CODE_SHOPPER_CANCELLED(1),
    TRANSACTION_FAILURE_CODE_MERCHANT_CANCELLED(2),
    TRANSACTION_FAILURE_CODE_CARD_REMOVED(3),
    TRANSACTION_FAILURE_CODE_CARD_READ_FAILED(4),
    TRANSACTION_FAILURE_CODE_CARD_SWAPPED(5),
    TRANSACTION_FAILURE_CODE_FAILED_TO_PRINTRECEIPT(6),
    TRANSACTION_FAILURE_CODE_TECHNICAL_PROBLEM(7),
    TRANSACTION_FAILURE_CODE_INITIALIZATION_ERROR(8),
    TRANSACTION_FAILURE_CODE_CARD_DECLINED(9),
    TRANSACTION_FAILURE_CODE_INSUFFICIENT_FUNDS(10),
    TRANSACTION_FAILURE_CODE_PIN_DECLINED(11),
    TRANSACTION_FAILURE_CODE_REQUEST_REFERRAL(12),
    /**
     * 20999 is the catch-all error code of the older MessageResolver. PaymentProcessing still
     * compares the code with 20999 to recognise an unnumbered "Not Authorized" error, which maps
     * here.
     */
    TRANSACTION_FAILURE_CODE_UNKNOWN(20999);

    private final int failureCode;

    TransactionFailureCodes(int failureCode) {
        this.failureCode = failureCode;
    }

    public int getFailureCode() {
        return failureCode;
    }
}
