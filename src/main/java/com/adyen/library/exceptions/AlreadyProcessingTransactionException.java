package com.adyen.library.exceptions;

public class AlreadyProcessingTransactionException extends Exception {

    private static final long serialVersionUID = 158501154256505063L;

    /**
     * Checked exception; thrown while another transaction is running.
     */
    public AlreadyProcessingTransactionException() {
        super("A transaction is already being processed");
    }

}
