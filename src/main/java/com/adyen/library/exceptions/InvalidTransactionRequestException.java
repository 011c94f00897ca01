/*
 * Checked exception whose message is a fixed default, or the caller's text when the one-argument
 * constructor is used.
 */
package com.adyen.library.exceptions;

public class InvalidTransactionRequestException extends Exception {

    private static final long serialVersionUID = 3096689893162908762L;

    public InvalidTransactionRequestException() {
        super("Invalid transaction request");
    }

    public InvalidTransactionRequestException(String message) {
        super(message);
    }

}
