package com.adyen.library.exceptions;

public class AlreadyRegisteredException extends Exception {

    private static final long serialVersionUID = 4865296829760967302L;

    /**
     * Checked exception; thrown when the library is registered a second time.
     */
    public AlreadyRegisteredException() {
        super("The library is already registered");
    }

}
