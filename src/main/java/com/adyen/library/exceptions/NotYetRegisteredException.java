package com.adyen.library.exceptions;

public class NotYetRegisteredException extends Exception {

    private static final long serialVersionUID = 3155586660974923848L;

    /**
     * Checked exception; thrown when the library is used before it is registered.
     */
    public NotYetRegisteredException() {
        super("The library is not registered yet");
    }

}
