package com.adyen.library.exceptions;

public class InvalidRequestException extends Exception {

    private static final long serialVersionUID = 6103795168403203891L;

    /**
     * Checked exception; thrown when a request lacks what the call needs.
     */
    public InvalidRequestException() {
        super("Invalid request");
    }

}
