package com.adyen.library.callbacks;

/**
 * Called when receipts are ready and the app prints them itself. The answer's status tells the
 * terminal whether printing worked; a null answer counts as not printed.
 */
public interface PrintReceiptListener {

    PrintReceiptResponse onPrintReceiptRequested(PrintReceiptRequest request);
}
