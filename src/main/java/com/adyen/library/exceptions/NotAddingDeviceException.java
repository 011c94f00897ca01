package com.adyen.library.exceptions;

public class NotAddingDeviceException extends Exception {

    private static final long serialVersionUID = 6523009308920859468L;

    /**
     * Checked exception; thrown when a device addition is cancelled while none is running.
     */
    public NotAddingDeviceException() {
        super("No device is being added");
    }

}
