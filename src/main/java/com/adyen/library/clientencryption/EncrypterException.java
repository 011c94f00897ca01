/*
 * Checked exception that always carries both a message and the underlying cause.
 */
package com.adyen.library.clientencryption;

public class EncrypterException extends Exception {

    private static final long serialVersionUID = 2699577096011945290L;

    public EncrypterException(String message, Throwable cause) {
        super(message, cause);
    }

}
