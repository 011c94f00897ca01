package com.adyen.library;

/**
 * Why a transaction did not succeed: a code from TransactionFailureCodes and the terminal's own
 * message. The message is null when there was no result to read it from.
 */
public class TransactionFailure {

    private int failureCode;
    private String rawMessage;

    public int getFailureCode() {
        return failureCode;
    }

    public void setFailureCode(int failureCode) {
        this.failureCode = failureCode;
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public void setRawMessage(String rawMessage) {
        this.rawMessage = rawMessage;
    }
}
