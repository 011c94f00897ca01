package com.adyen.library.exceptions;

public class StaffMemberNotFoundException extends Exception {

    private static final long serialVersionUID = 5788484539703770024L;

    /**
     * Checked exception; thrown when no staff member matches.
     */
    public StaffMemberNotFoundException() {
        super("Staff member not found");
    }

}
