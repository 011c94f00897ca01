package com.adyen.library.exceptions;

public class AppAlreadyRegisteredException extends Exception {

    private static final long serialVersionUID = 2688965247428643088L;

    /**
     * Checked exception; thrown when the app is registered a second time.
     */
    public AppAlreadyRegisteredException() {
        super("The app is already registered");
    }

}
