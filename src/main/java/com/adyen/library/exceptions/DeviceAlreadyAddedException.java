package com.adyen.library.exceptions;

public class DeviceAlreadyAddedException extends Exception {

    private static final long serialVersionUID = 1635665266571960940L;

    /**
     * Checked exception; thrown when a device that is already known is added again.
     */
    public DeviceAlreadyAddedException() {
        super("The device is already added");
    }

}
