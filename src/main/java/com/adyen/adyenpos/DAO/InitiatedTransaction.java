/*
 * Holds one card transaction's data as a mutable bean, filled by one of two static factories and
 * then read or changed through its getters and setters. The factory taking TransactionData copies
 * references, amounts, card and swipe data, location, signature and outcome. It turns enum values
 * into their names and supplies default status and processing state when those are missing. The
 * factory taking a Payment copies only a subset of fields, so the rest stay null, or zero for the
 * tax percentage. The nested CardScheme enum types the scheme derived from the card's AID.
 */
package com.adyen.adyenpos.DAO;

import android.content.Context;
import android.util.Log;

import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.transactionapi.TransactionData;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.util.Util;
import com.adyen.posregister.TenderStates;
import com.adyen.services.common.Amount;

import java.util.Date;

/**
 * Setters store exactly what they are given, with no validation, and getters return the stored
 * field. Arrays and Amount objects are therefore shared with the caller rather than held
 * privately.
 */
public class InitiatedTransaction {

    /**
     * Log tag made of the prefix and the simple class name, which gives
     * "adyen-lib-InitiatedTransaction".
     */
    private final static String tag = "adyen-lib-" + InitiatedTransaction.class.getSimpleName();

    /**
     * Builds a record from a TransactionData snapshot. The terminal id comes from
     * DevicePreferences built on the given context, not from transactionData. getTransactionType()
     * must be non-null, because name() is called on it directly. The two log lines mark the start
     * and end of the copy.
     */
    public static InitiatedTransaction getInitiatedTransaction(TransactionData transactionData, Context context) {
        Log.i(tag, "create payment started");
        InitiatedTransaction newInitiatedTransaction = new InitiatedTransaction();

        // terminalId
        newInitiatedTransaction.setTerminalId(new DevicePreferences(context).getTerminalId());
        // merchantReference
        newInitiatedTransaction.setMerchantReference(transactionData.getMerchantReference());
        // shopperReference
        newInitiatedTransaction.setShopperReference(transactionData.getShopperReference());
        // tenderReference
        newInitiatedTransaction.setTenderReference(transactionData.getTenderReference());
        // requestReference
        newInitiatedTransaction.setRequestReference(transactionData.getRequestReference());
        // transactionType
        newInitiatedTransaction.setTransactionType(transactionData.getTransactionType().name());
        // transactionReferenceNumber
        newInitiatedTransaction.setPspReference(transactionData.getTransactionReferenceNumber());
        //TID
        newInitiatedTransaction.setTid(transactionData.getTid());

        //Payment Amounts
        newInitiatedTransaction.setAmount(transactionData.getAmount());
        // Gratuity, adjusted and authorised amounts are copied as they are; nothing here checks
        // them against the base amount.
        newInitiatedTransaction.setGratuityAmount(transactionData.getGratuityAmount());
        newInitiatedTransaction.setAdjustedAmount(transactionData.getAdjustedAmount());
        newInitiatedTransaction.setAuthorisedAmount(transactionData.getAuthorisedAmount());

        // Card Data
        newInitiatedTransaction.setCardNumber(transactionData.getCardSummary());
        // The card summary, not a full number, is what ends up in the cardNumber field set just
        // above.
        newInitiatedTransaction.setCardholderName(transactionData.getCardHolderName());
        newInitiatedTransaction.setCardExpiryMonth(transactionData.getExpiryMonth());
        newInitiatedTransaction.setCardExpiryYear(transactionData.getExpiryYear());
        // Only the derived scheme is kept. The AID itself is never stored by this factory, so
        // getAID() stays null afterwards.
        newInitiatedTransaction.setCardScheme(Util.convertAidToCardScheme(transactionData.getAID()));
        newInitiatedTransaction.setCardType(transactionData.getCardType());

        // Store
        newInitiatedTransaction.setStore(transactionData.getStore());

        // A missing final state falls back to TenderStates.INITIAL, so a record built from this
        // factory always has a non-null status name.
        if (transactionData.getFinalState() != null) {
            newInitiatedTransaction.setStatus(transactionData.getFinalState().name());
        } else {
            //Set explicitely initial state
            newInitiatedTransaction.setStatus(TenderStates.INITIAL.name());
        }

        // A missing processing state falls back to ProcessingState.InProgress, in the same way as
        // the status above.
        if (transactionData.getProcessingState() != null) {
            newInitiatedTransaction.setProcessingState(transactionData.getProcessingState().name());
        } else {
            //Set explicitely initial state
            newInitiatedTransaction.setProcessingState(ProcessingState.InProgress.name());
        }
        // Unlike status and processing state, there is no default here: without a result code,
        // pspStatus stays null.
        if (transactionData.getResultCode() != null)  {
            newInitiatedTransaction.setPspStatus(transactionData.getResultCode().name());
        }

        newInitiatedTransaction.setPspAuthCode(transactionData.getAuthCode());
        newInitiatedTransaction.setDateStarted(transactionData.getDateStarted());
        newInitiatedTransaction.setDateSubmitted(transactionData.getDateSubmitted());

        newInitiatedTransaction.setLongitude(transactionData.getLongitude());
        newInitiatedTransaction.setLatitude(transactionData.getLatitude());

        newInitiatedTransaction.setSwipeKSN(transactionData.getSwipeKSN());
        newInitiatedTransaction.setSwipeTrack1Encrypted(transactionData.getSwipeTrack1());
        newInitiatedTransaction.setSwipeTrack2Encrypted(transactionData.getSwipeTrack2());

        newInitiatedTransaction.setTaxPercentage(transactionData.getTaxPercentage());
        // Stores "code:message". Java string concatenation writes the text null for a null
        // operand, so code 12 with no message gives "12:null", and neither set gives "null:null".
        newInitiatedTransaction.setErrors(transactionData.getErrorCode() + ":" + transactionData.getErrorMessage());

        newInitiatedTransaction.setSignatureData(transactionData.getSignatureData());
        Log.i(tag, "create payment completed");

        return newInitiatedTransaction;
    }


    /**
     * Builds a record from a stored Payment. Status and processing state are copied as strings
     * without defaults, so they may be null. Card data, extra amounts, dates, location, swipe data
     * and signature are left unset, and taxPercentage stays 0.
     */
    public static InitiatedTransaction getInitiatedTransaction(Payment payment) {

        InitiatedTransaction newInitiatedTransaction = new InitiatedTransaction();

        newInitiatedTransaction.setTerminalId(payment.getTerminalId());
        // The payment's description is what fills merchantReference.
        newInitiatedTransaction.setMerchantReference(payment.getDescription());
        newInitiatedTransaction.setTenderReference(payment.getTenderReference());
        newInitiatedTransaction.setAmount(payment.getAmount());
        newInitiatedTransaction.setStatus(payment.getStatus());
        newInitiatedTransaction.setProcessingState(payment.getProcessingState());
        newInitiatedTransaction.setTid(payment.getTid());
        newInitiatedTransaction.setTransactionType(payment.getTransactionType());
        newInitiatedTransaction.setPspReference(payment.getPspReference());

        return newInitiatedTransaction;
    }


    /**
     * Location is kept as whole Long values and copied unchanged from the source.
     */
    private Long longitude;
    private Long latitude;
    //Swipe Cards Cryto Data
    private byte[] swipeKSN;
    /**
     * Encrypted track bytes go with the KSN above; both factories leave them as given or null.
     */
    private byte[] swipeTrack1Encrypted;
    private byte[] swipeTrack2Encrypted;

    private String terminalId;

    private String merchantReference;
    private String shopperReference;
    private String tenderReference;
    private String requestReference;
    private String tid;

    private String transactionType;

    private String shopperEmail;

    private Amount amount;
    private Amount adjustedAmount;
    private Amount gratuityAmount;
    private Amount authorisedAmount;

    /**
     * A primitive int, so a record built from a Payment reads 0 rather than null here.
     */
    private int taxPercentage;

    /**
     * The TransactionData factory fills this with the card summary.
     */
    private String cardNumber;
    private String cardholderName;
    private String cardExpiryMonth;
    private String cardExpiryYear;
    //EMV Info
    private CardScheme cardScheme;
    private String cardType;

    private String applicationPreferredName;
    /**
     * Neither factory fills this or the preferred name above; only the setters do.
     */
    private String AID;

    //All Signatures
    private byte[] signatureData;

    //psp response
    private String pspReference;
    /**
     * Holds the result code's enum name, or null when the TransactionData carried no result code.
     */
    private String pspStatus;
    private String pspAuthCode;

    /**
     * No factory sets a refusal reason; it stays null unless setRefusalReason is called.
     */
    private String refusalReason;

    /**
     * Backs getStatus and setStatus despite its name. It holds a TenderStates name from the
     * TransactionData factory, or the Payment's status string.
     */
    private String state;
    /**
     * Holds a ProcessingState name, or InProgress by default, from the TransactionData factory, or
     * the Payment's raw string.
     */
    private String processingState;

    private Date dateSubmitted;
    private Date dateStarted;

    /**
     * Filled only by the TransactionData factory, as code and message joined by a colon.
     */
    private String errors;

    private String store;

    public String getTerminalId() {
        return terminalId;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getMerchantReference() {
        return merchantReference;
    }

    public void setMerchantReference(String merchantReference) {
        this.merchantReference = merchantReference;
    }

    public String getShopperReference() {
        return shopperReference;
    }

    public void setShopperReference(String shopperReference) {
        this.shopperReference = shopperReference;
    }

    public String getTenderReference() {
        return tenderReference;
    }

    public void setTenderReference(String tenderReference) {
        this.tenderReference = tenderReference;
    }

    public String getRequestReference() {
        return requestReference;
    }

    public void setRequestReference(String requestReference) {
        this.requestReference = requestReference;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getShopperEmail() {
        return shopperEmail;
    }

    public void setShopperEmail(String shopperEmail) {
        this.shopperEmail = shopperEmail;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public Amount getAdjustedAmount() {
        return adjustedAmount;
    }

    public void setAdjustedAmount(Amount adjustedAmount) {
        this.adjustedAmount = adjustedAmount;
    }

    public Amount getGratuityAmount() {
        return gratuityAmount;
    }

    public void setGratuityAmount(Amount gratuityAmount) {
        this.gratuityAmount = gratuityAmount;
    }

    public Amount getAuthorisedAmount() {
        return authorisedAmount;
    }

    public void setAuthorisedAmount(Amount authorisedAmount) {
        this.authorisedAmount = authorisedAmount;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getCardExpiryMonth() {
        return cardExpiryMonth;
    }

    public void setCardExpiryMonth(String cardExpiryMonth) {
        this.cardExpiryMonth = cardExpiryMonth;
    }

    public String getCardExpiryYear() {
        return cardExpiryYear;
    }

    public void setCardExpiryYear(String cardExpiryYear) {
        this.cardExpiryYear = cardExpiryYear;
    }

    public String getAID() {
        return AID;
    }

    public void setAID(String aID) {
        AID = aID;
    }

    public String getApplicationPreferredName() {
        return applicationPreferredName;
    }

    public void setApplicationPreferredName(String applicationPreferredName) {
        this.applicationPreferredName = applicationPreferredName;
    }

    public CardScheme getCardScheme() {
        return cardScheme;
    }

    public void setCardScheme(CardScheme cardScheme) {
        this.cardScheme = cardScheme;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * Returns the stored array itself, so changes to it by the caller show up in this record.
     */
    public byte[] getSignatureData() {
        return signatureData;
    }

    public void setSignatureData(byte[] signatureData) {
        this.signatureData = signatureData;
    }

    public String getPspReference() {
        return pspReference;
    }

    public void setPspReference(String pspReference) {
        this.pspReference = pspReference;
    }

    public String getPspStatus() {
        return pspStatus;
    }

    public void setPspStatus(String pspStatus) {
        this.pspStatus = pspStatus;
    }

    public String getPspAuthCode() {
        return pspAuthCode;
    }

    public void setPspAuthCode(String pspAuthCode) {
        this.pspAuthCode = pspAuthCode;
    }

    public Date getDateSubmitted() {
        return dateSubmitted;
    }

    public void setDateSubmitted(Date dateSubmitted) {
        this.dateSubmitted = dateSubmitted;
    }

    public Date getDateStarted() {
        return dateStarted;
    }

    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }


    public Long getLongitude() {
        return longitude;
    }

    public void setLongitude(Long longitude) {
        this.longitude = longitude;
    }

    public Long getLatitude() {
        return latitude;
    }

    public void setLatitude(Long latitude) {
        this.latitude = latitude;
    }

    /**
     * Same sharing as the signature: the returned KSN array is the stored one.
     */
    public byte[] getSwipeKSN() {
        return swipeKSN;
    }

    public void setSwipeKSN(byte[] swipeKSN) {
        this.swipeKSN = swipeKSN;
    }

    public byte[] getSwipeTrack1Encrypted() {
        return swipeTrack1Encrypted;
    }

    public void setSwipeTrack1Encrypted(byte[] swipeTrack1Encrypted) {
        this.swipeTrack1Encrypted = swipeTrack1Encrypted;
    }

    public byte[] getSwipeTrack2Encrypted() {
        return swipeTrack2Encrypted;
    }

    public void setSwipeTrack2Encrypted(byte[] swipeTrack2Encrypted) {
        this.swipeTrack2Encrypted = swipeTrack2Encrypted;
    }

    /**
     * Reads the state field; setStatus below writes it.
     */
    public String getStatus() {
        return state;
    }

    public void setStatus(String status) {
        this.state = status;
    }

    public int getTaxPercentage() {
        return taxPercentage;
    }

    public void setTaxPercentage(int taxPercentage) {
        this.taxPercentage = taxPercentage;
    }

    public String getErrors() {
        return errors;
    }

    public void setErrors(String errors) {
        this.errors = errors;
    }

    public String getRefusalReason() {
        return refusalReason;
    }

    public void setRefusalReason(String refusalReason) {
        this.refusalReason = refusalReason;
    }

    public String getProcessingState() {
        return processingState;
    }

    public void setProcessingState(String processingState) {
        this.processingState = processingState;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }

    /**
     * Scheme values that Util.convertAidToCardScheme may return for an AID. ERROR is declared
     * first, so its ordinal is 0.
     */
    public static enum CardScheme {
        ERROR,
        VISA_VISA,
        VISA_Electron,
        VISA_V_PAY,
        VISA_PLUS,
        VISA_Dankort,
        MasterCard_Debit,
        MasterCard_Maestro,
        MasterCard_MaestroUK,
        MasterCard_Cirrus,
        MasterCard_MasterCard,
        AmericanExpress,
        RuPay,
        interac,
        Link,
        JCB,
        CoGeBan,
        Banrisul,
        ZKA,
        CB,
        DinersClub,
        Dankort,
        Discover,
        Laser,
        BCMC,
        Solo,
    }
}
