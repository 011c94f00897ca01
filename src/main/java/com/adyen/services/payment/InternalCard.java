package com.adyen.services.payment;

/**
 * Represents an internal card, holding the card number only in encrypted and hashed form.
 */
public class InternalCard {

    /**
     * The card number is never held in plain form. Only encrypted bytes, a hash, the BIN and a
     * summary are kept.
     */
    private String expiryMonth;
    private String expiryYear;
    private String holderName;
    /**
     * A primitive short defaults to 0 until set, so "unset" cannot be told apart from version 0.
     */
    private short encryptionKeyVersion;
    /**
     * The byte arrays are stored and returned by reference. A caller changing the array changes
     * this card.
     */
    private byte[] encryptedCardNumber;
    private byte[] hashedCardNumber;
    private String summary;
    /**
     * Boolean wrapper: null means unknown, separate from false.
     */
    private Boolean cardVerificationCodeSupplied;
    private String bin;
    private String startYear;
    private String issueNumber;
    private String startMonth;

    
    /**
     * Get the cardholder name.
     * @return card holder name
     */
    public String getHolderName() {
        return holderName;
    }
    /**
     * Get the card not valid after (expiry) month.
     * @return expiry month
     */
    public String getExpiryMonth() {
        return expiryMonth;
    }
    /**
     * Get the card not valid after (expiry) year. 
     * @return expiry year
     */
    public String getExpiryYear() {
        return expiryYear;
    }
    /**
     * Indicates if this is a card start/switch card or not
     */
    public boolean switchType() {
        // Same rule as Card.switchType: any of start year, start month or issue number being
        // non-null counts, even an empty string.
        return this.startYear != null || this.startMonth != null || this.issueNumber != null;
    }
    /**
     * The issue number of the card.
     * @return issue number
     */
    public String getIssueNumber() {
        return this.issueNumber;
    }
    /**
     * Get the start year of the card if a validity period was given for the card.
     * @return start year
     */
    public String getStartYear() {
        return this.startYear;
    }
    /**
     * Get the start month of the card if a validity period was given for the card.
     * @return start month
     */
    public String getStartMonth() {
        return this.startMonth;
    }
    /**
     * Set the expiry month which is the month the card is not valid after. Month should be 01 to 12.
     * @param expiryMonth
     */
    public void setExpiryMonth(String expiryMonth) {
        // None of the setters check format. The ranges in these javadocs are expectations on
        // callers.
        this.expiryMonth = expiryMonth;
    }
    /**
     * Set the expiry year which is the year on the card after which it is no longer valid. Should be four digits, e.g. 2014
     * @param expiryYear
     */
    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }
    /**
     * Set the name of the card holder.
     * @param holderName
     */
    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }
    /**
     * For debit cards, the number on the card. 2 digits
     * @param issueNumber
     */
    public void setIssueNumber(String issueNumber) {
        this.issueNumber = issueNumber;
    }
    /**
     * Set start month for debit cards. Value 01 till 12
     * @param startMonth
     */
    public void setStartMonth(String startMonth) {
        this.startMonth = startMonth;
    }
    /**
     * Set start year for debit cards. 4 digits e.g. 2012
     * @param startYear
     */
    public void setStartYear(String startYear) {
        this.startYear = startYear;
    }
    /**
     * Get the encrypted active card number.
     * @return the encrypted active card number
     */
    public byte[] getEncryptedCardNumber() {
        return encryptedCardNumber;
    }
    /**
     * Set the encrypted card number of this card.
     * @param encryptedCardNumber
     */
    public void setEncryptedCardNumber(byte[] encryptedCardNumber) {
        this.encryptedCardNumber = encryptedCardNumber;
    }
    /**
     * Get the version of the encryption key that was used to encrypt the card number.
     * @return the version of the key
     */
    public short getEncryptionKeyVersion() {
        return encryptionKeyVersion;
    }
    /**
     * Set the version of the encryption key that was used to encrypt the card number.
     * @param encryptionKeyVersion
     */
    public void setEncryptionKeyVersion(short encryptionKeyVersion) {
        // Keep in step with setEncryptedCardNumber; the version must describe the key that
        // produced those bytes.
        this.encryptionKeyVersion = encryptionKeyVersion;
    }
    /**
     * Get the hash of this card's number
     * @return the hash of this card's number
     */
    public byte[] getHashedCardNumber() {
        return hashedCardNumber;
    }
    /**
     * Set a hash of the card number.
     * @param hashedCardNumber
     */
    public void setHashedCardNumber(byte[] hashedCardNumber) {
        this.hashedCardNumber = hashedCardNumber;
    }
    /**
     * Get a summary of details of this card
     * @return a summary of this card's details
     */
    public String getSummary() {
        return summary;
    }
    /**
     * Set a summary of details of the card.
     * @param summary a summary of this card's details
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }
    /**
     *
     * @return the BIN of this card
     */
    public String getBin() {
        return bin;
    }
    /**
     * Set the BIN of this card.
     * @param bin the BIN of this card
     */
    public void setBin(String bin) {
        this.bin = bin;
    }
    @Override
    public String toString() {
        // Prints no card field, not even the summary or BIN.
        return "Card details can not be printed due to regulations";
    }
    /**
     * Check if CVC has been entered.
     * @return true if CVC has been entered.
     */
    public Boolean getCardVerificationCodeSupplied() {
        return cardVerificationCodeSupplied;
    }
    /**
     * The parameter named cvc only records whether a code was supplied, never the code itself.
     */
    public void setCardVerificationCodeSupplied(Boolean cvc) {
        this.cardVerificationCodeSupplied = cvc;
    }
}
