package com.adyen.library.exceptions;

public class AlreadyRegisteringAppException extends Exception {

    private static final long serialVersionUID = 639609114262672062L;

    /**
     * Checked exception; thrown while another app registration is running.
     */
    public AlreadyRegisteringAppException() {
        super("The app is already being registered");
    }

}
