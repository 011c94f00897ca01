package com.adyen.library.exceptions;

public class NotProcessingTransactionException extends Exception {

    private static final long serialVersionUID = 6622441879122507293L;

    /**
     * Checked exception; thrown when a transaction is cancelled while none is running.
     */
    public NotProcessingTransactionException() {
        super("No transaction is being processed");
    }

}
