/*
 * Turns an XML reply text into a transaction sync response and logs a summary of it. parseXml
 * reads pspReference, rejection code and message, and error code and message, storing "" for any
 * that is empty or missing. It maps status onto the TransactionSyncStatus enum and leaves it null
 * when absent. debug prints the error and rejection pairs only when their codes are present.
 */
package com.adyen.adyenpos.transactionapi.emv.xmlmessage.topsp;

import android.util.Log;

import com.adyen.library.util.XmlUtil;
import com.adyen.util.Text;

import org.w3c.dom.Document;

public class TransactionSyncResponse extends com.adyen.services.posregistersync.TransactionSyncResponse {

    private static final String tag = "adyen-lib-" + TransactionSyncResponse.class.getSimpleName();

    public static TransactionSyncResponse parseXml(String xmlString) {

        TransactionSyncResponse tranactionSyncResponse = new TransactionSyncResponse();

        Document doc = (Document) XmlUtil.parseXml(xmlString);

        // Here and in the fields below, each element is read twice, once to test it and once to
        // store it, so the five string fields are never null afterwards.
        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "pspReference")))
            tranactionSyncResponse.setPspReference(XmlUtil.getElementValue(doc, "pspReference"));
        else
            tranactionSyncResponse.setPspReference("");

        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "rejectionCode")))
            tranactionSyncResponse.setRejectionCode(XmlUtil.getElementValue(doc, "rejectionCode"));
        else
            tranactionSyncResponse.setRejectionCode("");

        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "rejectionMessage")))
            tranactionSyncResponse.setRejectionMessage(XmlUtil.getElementValue(doc, "rejectionMessage"));
        else
            tranactionSyncResponse.setRejectionMessage("");

        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "errorCode")))
            tranactionSyncResponse.setErrorCode(XmlUtil.getElementValue(doc, "errorCode"));
        else
            tranactionSyncResponse.setErrorCode("");

        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "errorMessage")))
            tranactionSyncResponse.setErrorMessage(XmlUtil.getElementValue(doc, "errorMessage"));
        else
            tranactionSyncResponse.setErrorMessage("");

        if (!Text.isEmptyOrNull(XmlUtil.getElementValue(doc, "status"))) {
            // valueOf needs the text to match an enum constant name exactly, including case. Any
            // other value throws IllegalArgumentException out of parseXml, so nothing is logged or
            // returned.
            tranactionSyncResponse.setStatus(com.adyen.services.posregistersync.TransactionSyncResponse.TransactionSyncStatus.valueOf(XmlUtil.getElementValue(doc, "status")));
        } else
            tranactionSyncResponse.setStatus(null);

        Log.i(tag, tranactionSyncResponse.debug());

        return tranactionSyncResponse;
    }

    /**
     * Returns a logging string
     *
     * @return
     *         Returns a logging string
     */
    public String debug() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\n-----------------------\n");
        sb.append("TransactionSyncResponse"  + "\n");
        sb.append("-----------------------\n");
        sb.append("pspReference     : " + this.getPspReference() + "\n");
        // Code and message print as a pair keyed on the code, so a message with an empty code is
        // hidden.
        if (!Text.isEmptyOrNull(this.getErrorCode())) {
            sb.append("errorCode        : " + this.getErrorCode() + "\n");
            sb.append("errorMessage     : " + this.getErrorMessage() + "\n");
        }
        if (!Text.isEmptyOrNull(this.getRejectionCode())) {
            sb.append("rejectionCode    : " + this.getRejectionCode() + "\n");
            sb.append("rejectionMessage : " + this.getRejectionMessage() + "\n");
        }
        // Status is null when the reply had none, so it is printed only when set.
        if (this.getStatus() != null) {
            sb.append("status           : " + this.getStatus().name() + "\n");
        }
        sb.append("-----------------\n");

        return sb.toString();
    }
}
