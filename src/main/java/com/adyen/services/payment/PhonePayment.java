package com.adyen.services.payment;

import com.adyen.protocol.zaypay.response.ZaypayPaymentResponse;
import com.adyen.services.common.Amount;
import com.adyen.util.Text;

import org.junit.Assert;
import org.junit.Test;

/**
 * Result bean for a phone payment. getRelevantData and getRelevantIVRData fill it from a Zaypay
 * response. The class also holds its own JUnit test method for the amount conversion.
 */
public class PhonePayment extends AbstractServiceResult {

    private Amount amount;

    private String status;

    private String acquirerPaymentId;

    private String platform;

    private String payCode;

    private String longInstruction;

    private String phoneNumber;

    private String keyWord;

    /**
     * Defaults to 0 until getRelevantData copies the count from the response.
     */
    private int messagesToBeSent;

    private int messagesLeftToBeSent;

    /**
     * After getRelevantData this holds the same value as amount, but as a separate Amount
     * instance.
     */
    private Amount phoneAmount;

    /**
     * Neither response method sets this; only setOriginalAmount does.
     */
    private Amount originalAmount;

    private String shopperInteraction;

    private String shopperIP;

    private String shopperReference;

    private String shopperEmail;

    private String merchantReference;

    private String countryCode;

    private String txVariantCode;

    private Amount totalPayout;

    /**
     * Together with timeLeft and costPerMinute, this is written only by getRelevantIVRData, and
     * only when the response carries a cost per minute.
     */
    private int timeToCall;

    private int timeLeft;

    private Amount costPerMinute;

    private String formattedPhoneNumber;

    /**
     * Get the amount
     *
     * @return the amount
     */
    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    /**
     * Get the payment status
     *
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Set the status
     *
     * @param status the status to set
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * @return the ivrAmount
     */
    public Amount getPhoneAmount() {
        return phoneAmount;
    }

    /**
     * Set the phone amount
     *
     * @param ivrAmount the ivrAmount to set
     */
    public void setPhoneAmount(Amount ivrAmount) {
        this.phoneAmount = ivrAmount;
    }

    /**
     * @return the originalAmount
     */
    public Amount getOriginalAmount() {
        return originalAmount;
    }

    /**
     * Set the unconverted amount
     *
     * @param originalAmount the originalAmount to set
     */
    public void setOriginalAmount(Amount originalAmount) {
        this.originalAmount = originalAmount;
    }

    /**
     * @return the phoneNumber
     *
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Set the phonenumber
     *
     * @param phoneNumber the phoneNumber to set
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * @return the payCode
     *
     */
    public String getPayCode() {
        return payCode;
    }

    /**
     * Set the payCode
     *
     * @param payCode the payCode to set
     */
    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    /**
     * Get the paymentId
     *
     * @return the paymentId
     */
    public String getAcquirerPaymentId() {
        return acquirerPaymentId;
    }

    /**
     * @param acquirerPaymentId set the paymentId
     */
    public void setAcquirerPaymentId(String acquirerPaymentId) {
        this.acquirerPaymentId = acquirerPaymentId;
    }

    /**
     * @return the platform
     *
     */
    public String getPlatform() {
        return platform;
    }

    /**
     * Set the platform
     *
     * @param platform the platform to set
     */
    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * @return the totalPayout
     *
     */
    public Amount getTotalPayout() {
        return totalPayout;
    }

    /**
     * Set the totalPayout
     *
     * @param totalPayout the totalPayout to set
     */
    public void setTotalPayout(Amount totalPayout) {
        this.totalPayout = totalPayout;
    }

    /**
     * @return the longInstruction
     *
     */
    public String getLongInstruction() {
        return longInstruction;
    }

    /**
     * Set the longInstructions
     *
     * @param longInstruction the longInstruction to set
     */
    public void setLongInstruction(String longInstruction) {
        this.longInstruction = longInstruction;
    }

    /**
     * @return the keyWord
     *
     */
    public String getKeyWord() {
        return keyWord;
    }

    /**
     * Set the keyWord
     *
     * @param keyWord the keyWord to set
     */
    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    /**
     * @return the messagesToBeSent
     *
     */
    public int getMessagesToBeSent() {
        return messagesToBeSent;
    }

    /**
     * Set the messagesToBeSent
     *
     * @param messagesToBeSent the messagesToBeSent to set
     */
    public void setMessagesToBeSent(int messagesToBeSent) {
        this.messagesToBeSent = messagesToBeSent;
    }

    /**
     * @return the messagesLeftToBeSent
     *
     */
    public int getMessagesLeftToBeSent() {
        return messagesLeftToBeSent;
    }

    /**
     * Set the messagesLeftToBeSent
     *
     * @param messagesLeftToBeSent the messagesLeftToBeSent to set
     */
    public void setMessagesLeftToBeSent(int messagesLeftToBeSent) {
        this.messagesLeftToBeSent = messagesLeftToBeSent;
    }

    /**
     * @return the shopperInteraction
     *
     */
    public String getShopperInteraction() {
        return shopperInteraction;
    }

    /**
     * @param shopperInteraction the shopperInteraction to set
     */
    public void setShopperInteraction(String shopperInteraction) {
        this.shopperInteraction = shopperInteraction;
    }

    /**
     * @return the shopperEmail
     *
     */
    public String getShopperEmail() {
        return shopperEmail;
    }

    /**
     * @param shopperEmail the shopperEmail to set
     */
    public void setShopperEmail(String shopperEmail) {
        this.shopperEmail = shopperEmail;
    }

    /**
     * @return the shopperReference
     *
     */
    public String getShopperReference() {
        return shopperReference;
    }

    /**
     * @param shopperReference the shopperReference to set
     */
    public void setShopperReference(String shopperReference) {
        this.shopperReference = shopperReference;
    }

    /**
     * @return the shopperIP
     *
     */
    public String getShopperIP() {
        return shopperIP;
    }

    /**
     * @param shopperIP the shopperIP to set
     */
    public void setShopperIP(String shopperIP) {
        this.shopperIP = shopperIP;
    }

    /**
     * @return the merchantReference
     *
     */
    public String getMerchantReference() {
        return merchantReference;
    }

    /**
     * @param merchantReference the merchantReference to set
     */
    public void setMerchantReference(String merchantReference) {
        this.merchantReference = merchantReference;
    }

    /**
     * @return the countryCode
     *
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @param countryCode the countryCode to set
     */
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * @return the txVariantCode
     *
     */
    public String getTxVariantCode() {
        return txVariantCode;
    }

    /**
     * @param txVariantCode the txVariantCode to set
     */
    public void setTxVariantCode(String txVariantCode) {
        this.txVariantCode = txVariantCode;
    }

    /**
     * @return the timeToCall
     */
    public int getTimeToCall() {
        return timeToCall;
    }

    /**
     * @param timeToCall the timeToCall to set
     */
    public void setTimeToCall(int timeToCall) {
        this.timeToCall = timeToCall;
    }

    /**
     * @return the timeLeft
     */
    public int getTimeLeft() {
        return timeLeft;
    }

    /**
     * @param timeLeft the timeLeft to set
     */
    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    /**
     * @return the costPerMinute
     */
    public Amount getCostPerMinute() {
        return costPerMinute;
    }

    /**
     * @param costPerMinute the costPerMinute to set
     */
    public void setCostPerMinute(Amount costPerMinute) {
        this.costPerMinute = costPerMinute;
    }

    /**
     * @return the formattedPhoneNumber
     */
    public String getFormattedPhoneNumber() {
        return formattedPhoneNumber;
    }

    /**
     * @param formattedPhoneNumber the formattedPhoneNumber to set
     */
    public void setFormattedPhoneNumber(String formattedPhoneNumber) {
        this.formattedPhoneNumber = formattedPhoneNumber;
    }

    /**
     * Get all the data from the payment response
     *
     * @param response the response
     */
    public void getRelevantData(ZaypayPaymentResponse response) {
        // Each field read here is overwritten with whatever the response holds, including null.
        // Fields not read here, such as originalAmount, totalPayout and the shopper fields, keep
        // their earlier values.
        longInstruction = response.getLongInstructions();
        phoneNumber = response.getPayment().getPhoneNumber();
        formattedPhoneNumber = response.getPayment().getFormattedPhoneNumber();
        payCode = response.getPayment().getPayCode();
        platform = response.getPayment().getPlatform();
        status = response.getPayment().getStatus();
        acquirerPaymentId = response.getPayment().getPaymentId();
        keyWord = response.getPayment().getKeyWord();
        messagesToBeSent = response.getPayment().getMessagesToBeSent();
        messagesLeftToBeSent = response.getPayment().getMessagesLeftToBeSent();
        // A null euro amount leaves both amount and phoneAmount null, because the conversion
        // returns null for null input.
        String euroIvrAmount = response.getPayment().getEuroAmount();
        phoneAmount = convertZaypayEuroAmount(euroIvrAmount);
        // Converting a second time gives amount its own Amount object. A later change to one does
        // not show up in the other.
        amount = convertZaypayEuroAmount(euroIvrAmount);

    }

    /**
     * Get IVR specific relevant data
     *
     * @param response the response
     */
    public void getRelevantIVRData(ZaypayPaymentResponse response) {
        // The base data is copied first, so status and amounts are set even when the IVR block
        // below is skipped.
        getRelevantData(response);
        // With no cost per minute, timeToCall, timeLeft and costPerMinute keep their previous
        // values. On a fresh object those are 0, 0 and null.
        if (!Text.isEmptyOrNull(response.getPayment().getCostPerMinute())) {
            timeToCall = response.getPayment().getTime();
            timeLeft = response.getPayment().getTimeLeft();
            costPerMinute = convertZaypayEuroAmount(response.getPayment().getCostPerMinute());
        }
    }

    /**
     * Converts the string value of the zaypay euro amount into a cent amount
     *
     * @param zaypayAmount the zaypay amount
     * @return the converted amount, or null if the zaypay amount is null
     */
    public static Amount convertZaypayEuroAmount(String zaypayAmount) {
        // Turns a euro string into a cent Amount by dropping the dot. A single decimal digit is
        // padded to two first. "2.44" gives 244, "2.4" becomes "2.40" and gives 240. A string
        // without a dot is parsed unchanged, so "200" gives 200. Null returns null. Input that is
        // not numeric after the dot is removed makes Long.parseLong throw NumberFormatException.
        // The currency is always EUR.
        String adyenAmount = null;
        if (zaypayAmount == null) {
            return null;
        } else {
            adyenAmount = zaypayAmount;
            // Only the first dot is looked at when deciding how many decimal digits follow.
            if (zaypayAmount.indexOf('.') != -1) { // check if there are cents
                String decimals = adyenAmount.substring(zaypayAmount.indexOf('.') + 1); // contains the cents
                // Without this padding "2.4" would parse as 24 instead of 240.
                if (decimals.length() == 1) { // there is only 2.4 pay 2.40 euro
                    adyenAmount = adyenAmount.concat("0");
                }
            }
        }
        // replace removes every dot, joining the euro and cent digits into a single whole number.
        return new Amount(Long.parseLong(adyenAmount.replace(".", "")), "EUR");
    }

    /**
     * These three cases fix the current conversion rules. Change them together with
     * convertZaypayEuroAmount.
     */
    @Test
    public void testZaypayEuroAmount() {
        Assert.assertEquals(244L, convertZaypayEuroAmount("2.44").getValue());
        Assert.assertEquals(240L, convertZaypayEuroAmount("2.4").getValue());
        // Pins that a value without a dot is taken as is, not multiplied by 100.
        Assert.assertEquals(200L, convertZaypayEuroAmount("200").getValue());
    }

    /**
     * Prints only pspReference, amount, status and resultCode. The phone number and shopper fields
     * stay out of the text. The label reads PhonePaymentOffer, not the class name.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("PhonePaymentOffer[");
        buf.append("pspReference=").append(getPspReference());
        buf.append(",amount=").append(amount);
        buf.append(",status=").append(status);
        buf.append(",resultCode=").append(getResultCode());
        buf.append("]");
        return buf.toString();
    }
}
