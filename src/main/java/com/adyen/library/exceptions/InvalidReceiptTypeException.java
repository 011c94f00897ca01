package com.adyen.library.exceptions;

public class InvalidReceiptTypeException extends Exception {

    private static final long serialVersionUID = 6420619267755404941L;

    /**
     * Checked exception; thrown when receipts are asked for with a type the store cannot handle.
     */
    public InvalidReceiptTypeException() {
        super("Invalid receipt type");
    }

}
