package com.adyen.library.callbacks;

import com.adyen.posregister.PrintReceiptResponse.Status;

/**
 * The app's answer to a print request. Only Printed counts as success; an unset status (null)
 * counts as not printed.
 */
public class PrintReceiptResponse extends GenericCallbackResponse {

    private Status status;

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return debug();
    }

    public String debug() {
        return new StringBuilder()
                .append("\n\n--------------------\n")
                .append("PrintReceiptResponse\n")
                .append("--------------------\n")
                .append("status : " + status + "\n")
                .append("--------------------\n")
                .toString();
    }
}
