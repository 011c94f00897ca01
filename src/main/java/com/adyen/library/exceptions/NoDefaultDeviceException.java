package com.adyen.library.exceptions;

public class NoDefaultDeviceException extends Exception {

    private static final long serialVersionUID = 4695854558574490688L;

    /**
     * Checked exception; thrown when a call needs a terminal and none is set as default.
     */
    public NoDefaultDeviceException() {
        super("No default device found");
    }

}
