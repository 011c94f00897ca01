package com.adyen.library.exceptions;

public class EagerConnectionMisuseException extends Exception {

    private static final long serialVersionUID = 6946023225706253320L;

    /**
     * Checked exception; thrown when the connection is managed by hand while eager connection is on.
     */
    public EagerConnectionMisuseException() {
        super("Not allowed while eager connection is on");
    }

}
