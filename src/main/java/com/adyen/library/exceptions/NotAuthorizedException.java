package com.adyen.library.exceptions;

public class NotAuthorizedException extends Exception {

    private static final long serialVersionUID = 5512048837315129046L;

    /**
     * Checked exception; thrown when the backend answers HTTP 401. The body of that answer is not
     * read, so this message becomes the error text, and the refund and referral tasks recognise a
     * rejected login by exactly "HTTP Status 401".
     */
    public NotAuthorizedException() {
        super("HTTP Status 401");
    }

}
