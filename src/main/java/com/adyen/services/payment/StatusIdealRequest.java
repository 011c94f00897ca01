package com.adyen.services.payment;

import com.adyen.framework.acm.Request;

/**
 * Status check iDEAL payment.
 *
 */
public class StatusIdealRequest extends AbstractPaymentRequest implements Request {

    /**
     * Entrance code for a transaction.
     */
    private String entranceCode;

    /**
     * language provided
     */
    private String language;

    /**
     * Echo data of the PSP.
     */
    private String pspEchoData;

    /**
     * transactionId to get status of
     */
    private String transactionId;

    /**
     * Gets the entranceCode.
     *
     * @return the entranceCode
     */
    public String getEntranceCode() {
        // Carried as given. This class does not validate it.
        return entranceCode;
    }

    /**
     * Sets the entranceCode.
     *
     * @param entranceCode See {@link #entranceCode}
     */
    public void setEntranceCode(String entranceCode) {
        this.entranceCode = entranceCode;
    }

    /**
     * Gets the language.
     *
     * @return the language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Sets the language.
     *
     * @param language See {@link #language}
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Gets the transaction id.
     *
     * @return {@link #transactionId}
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Sets the transaction id.
     *
     * @param transactionId {@link #transactionId}
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * Gets the PSP Echo data.
     *
     * @return {@link #pspEchoData}
     */
    public String getPspEchoData() {
        return pspEchoData;
    }

    /**
     * Sets the PSP Echo data.
     *
     * @param pspEchoData {@link #pspEchoData}
     */
    public void setPspEchoData(String pspEchoData) {
        this.pspEchoData = pspEchoData;
    }

    @Override
    public String toString() {
        // merchantReference is printed from getReference(). entranceCode, language and pspEchoData
        // are left out of the text.
        return getClass().getSimpleName() + "[" + "merchantAccount=" + getMerchantAccount() + ",merchantReference=" + getReference() + ",shopperReference="
            + getShopperReference() + ",amount=" + getAmount() + ",transactionId=" + transactionId + "]";
    }

}
