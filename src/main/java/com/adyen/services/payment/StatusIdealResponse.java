package com.adyen.services.payment;

import org.adyen.mvesoap.annotations.SoapVersion;

/**
 * Status check iDEAL payment.
 *
 */
public class StatusIdealResponse extends AbstractServiceResult {

    /**
     * Acquirer ID
     */
    private String acquirerId;

    /**
     * Consumer account number
     */
    private String consumerAccountNumber;

    /**
     * The consumer's BIC identification code
     */
    @SoapVersion(addedInVersion=2)
    private String consumerBIC;

    /**
     * Consumer city
     */
    private String consumerCity;

    /**
     * The consumer's IBAN identification code
     */
    @SoapVersion(addedInVersion=2)
    private String consumerIBAN;

    /**
     * Consumer name
     */
    private String consumerName;

    /**
     * Issuer ID
     */
    private String issuerId;

    /**
     * The transaction Id
     */
    private String transactionId;

    /**
     * The transaction status.
     */
    private String transactionStatus;

    /**
     * Get the transactionId.
     *
     * @return {@link #transactionId}
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Set the transactionId.
     *
     * @param transactionID {@link #transactionId}
     */
    public void setTransactionId(String transactionID) {
        // The parameter spelling differs, but the value is stored in transactionId.
        this.transactionId = transactionID;
    }

    /**
     * Get the AcquirerId.
     *
     * @return {@link #acquirerId}
     */
    public String getAcquirerId() {
        return acquirerId;
    }

    /**
     * Set the AcquirerId.
     *
     * @param acquirerId {@link #acquirerId}
     */
    public void setAcquirerId(String acquirerId) {
        this.acquirerId = acquirerId;
    }

    /**
     * Get the transactionStatus.
     *
     * @return {@link #transactionStatus}
     */
    public String getTransactionStatus() {
        return transactionStatus;
    }

    /**
     * Set the transactionStatus.
     *
     * @param status {@link #transactionStatus}
     */
    public void setTransactionStatus(String status) {
        this.transactionStatus = status;
    }

    /**
     * Get the consumerName.
     *
     * @return {@link #consumerName}
     */
    public String getConsumerName() {
        return consumerName;
    }

    /**
     * Set the consumerName.
     *
     * @param consumerName {@link #consumerName}
     */
    public void setConsumerName(String consumerName) {
        this.consumerName = consumerName;
    }

    /**
     * Get the consumerAccountNumber.
     *
     * @return {@link #consumerAccountNumber}
     */
    public String getConsumerAccountNumber() {
        return consumerAccountNumber;
    }

    /**
     * Set the consumerAccountNumber.
     *
     * @param consumerAccountNumber {@link #consumerAccountNumber}
     */
    public void setConsumerAccountNumber(String consumerAccountNumber) {
        this.consumerAccountNumber = consumerAccountNumber;
    }

    /**
     * Get the consumerCity.
     *
     * @return {@link #consumerCity}
     */
    public String getConsumerCity() {
        return consumerCity;
    }

    /**
     * Set the ConsumerCity.
     *
     * @param consumerCity {@link #consumerCity}
     */
    public void setConsumerCity(String consumerCity) {
        this.consumerCity = consumerCity;
    }

    /**
     * Get the issuerId.
     *
     * @return {@link #issuerId}
     */
    public String getIssuerId() {
        return issuerId;
    }

    /**
     * Set the issuerId.
     *
     * @param bankName {@link #issuerId}
     */
    public void setIssuerId(String bankName) {
        // The parameter name bankName is stored as issuerId. Both refer to the same value here.
        this.issuerId = bankName;
    }

    /**
     * @return {@link #consumerIBAN}
     */
    public String getConsumerIBAN() {
        // consumerIBAN and consumerBIC are the only fields here marked with SoapVersion
        // addedInVersion=2. The other fields carry no version mark.
        return consumerIBAN;
    }

    /**
     * @param consumerIBAN {@link #consumerIBAN}
     */
    public void setConsumerIBAN(String consumerIBAN) {
        this.consumerIBAN = consumerIBAN;
    }

    /**
     * @return {@link #consumerBIC}
     */
    public String getConsumerBIC() {
        // Same version rule as consumerIBAN. Keep the annotation when moving or renaming the
        // field.
        return consumerBIC;
    }

    /**
     * @param consumerBIC {@link #consumerBIC}
     */
    public void setConsumerBIC(String consumerBIC) {
        this.consumerBIC = consumerBIC;
    }

    /**
     * Prints only transactionId, acquirerId, issuerId and transactionStatus. Consumer name,
     * account number, city, IBAN and BIC stay out of the text.
     */
    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();

		sb.append(getClass().getSimpleName());
		sb.append("[");
        sb.append("transactionId=").append(transactionId);
        sb.append(",acquirerId=").append(acquirerId);
        sb.append(",issuerId=").append(issuerId);
        sb.append(",transactionStatus=").append(transactionStatus);
        sb.append("]");

        return sb.toString();
    }

}
