/*
 * Carries the reply to the start of an iDEAL payment. On top of the shared service result, it
 * holds transaction, acquirer and issuer ids, a return URL and echo data, each settable on its
 * own.
 */
package com.adyen.services.payment;

public class BeginIdealResponse extends AbstractServiceResult {

    private String transactionId;

    private String acquirerId;

    private String returnUrl;

    private String issuerId;

    private String pspEchoData;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionID) {
        this.transactionId = transactionID;
    }

    public String getAcquirerId() {
        return acquirerId;
    }

    public void setAcquirerId(String acquirerId) {
        this.acquirerId = acquirerId;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }

    public String getIssuerId() {
        return issuerId;
    }

    /**
     * The parameter is named bankName but is stored as the issuer id.
     */
    public void setIssuerId(String bankName) {
        this.issuerId = bankName;
    }

    public String getPspEchoData() {
        return pspEchoData;
    }

    public void setPspEchoData(String pspEchoData) {
        this.pspEchoData = pspEchoData;
    }

    /**
     * The reference, result code and refusal reason come from the superclass getters; returnUrl
     * and pspEchoData are left out of this text.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName()
        + "["
        + "pspReference=" + getPspReference()
        + ",resultCode=" + getResultCode()
        + ",refusalReason=" + getRefusalReason()
        + ",acquirerId=" + acquirerId
        + ",issuerId=" + issuerId
        + ",transactionId=" + transactionId
        + "]";
    }
}
