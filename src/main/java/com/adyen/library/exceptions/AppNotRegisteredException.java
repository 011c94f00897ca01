package com.adyen.library.exceptions;

public class AppNotRegisteredException extends Exception {

    private static final long serialVersionUID = 2809052833924950484L;

    /**
     * Checked exception; thrown when a call needs a registered app.
     */
    public AppNotRegisteredException() {
        super("The app is not registered");
    }

}
