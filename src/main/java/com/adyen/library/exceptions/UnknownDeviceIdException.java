package com.adyen.library.exceptions;

public class UnknownDeviceIdException extends Exception {

    private static final long serialVersionUID = 2014104019061248236L;

    /**
     * Checked exception; thrown when no known device has the given id.
     */
    public UnknownDeviceIdException() {
        super("Unknown device id");
    }

}
