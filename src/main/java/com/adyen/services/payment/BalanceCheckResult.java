/*
 * Holds the outcome of a balance check as a mutable bean: a PSP reference, the current balance as
 * an Amount, a response code from the nested enum and a string map of additional data. Each value
 * is set through its own setter, and toString shows all four together.
 */
package com.adyen.services.payment;

import com.adyen.services.common.Amount;

import java.util.Map;

public class BalanceCheckResult {

    public String getPspReference() {
        return pspReference;
    }
    public void setPspReference(String pspReference) {
        this.pspReference = pspReference;
    }
    public com.adyen.services.common.Amount getCurrentBalance() {
        return currentBalance;
    }
    public void setCurrentBalance(com.adyen.services.common.Amount currentBalance) {
        this.currentBalance = currentBalance;
    }
    public BalanceCheckResponseCode getResponseCode() {
        return responseCode;
    }
    public void setResponseCode(BalanceCheckResponseCode responseCode) {
        this.responseCode = responseCode;
    }
    public Map<String, String> getAdditionalData() {
        return additionalData;
    }
    /**
     * The map is stored as passed, not copied, so later changes by the caller show through
     * getAdditionalData.
     */
    public void setAdditionalData(Map<String, String> merchantData) {
        this.additionalData = merchantData;
    }
    
    /**
     * Null fields print as the text null, since StringBuilder.append writes null references that
     * way.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BalanceCheckResult[");
        sb.append("pspReference=").append(pspReference);
        sb.append(",currentBalance=").append(currentBalance);
        sb.append(",responseCode=").append(responseCode);
        sb.append(",additionalData=").append(additionalData);
        sb.append("]");
        return sb.toString();
    }

    private String pspReference;
    private Amount currentBalance;
    private BalanceCheckResponseCode responseCode;
    private Map<String, String> additionalData;

    public enum BalanceCheckResponseCode {
        OK, NO_BALANCE, NOT_CHECKED, NOT_ALLOWED
    }

}
