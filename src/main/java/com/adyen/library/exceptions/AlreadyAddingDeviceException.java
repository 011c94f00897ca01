package com.adyen.library.exceptions;

public class AlreadyAddingDeviceException extends Exception {

    private static final long serialVersionUID = 289623195527464935L;

    /**
     * Checked exception; thrown while another device is being added.
     */
    public AlreadyAddingDeviceException() {
        super("A device is already being added");
    }

}
