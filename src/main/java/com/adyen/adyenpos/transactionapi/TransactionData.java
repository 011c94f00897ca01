/*
 * A mutable record of one payment transaction, holding the request inputs (references, amounts,
 * shopper details, tender options, additional data), the card and swipe data, and the outcome
 * (result code, tender and processing states, auth code, errors). Only the static factory
 * createTransactionData derives values: it filters the request's tender options, builds the
 * additional-data map with a timestamp, a verification flag, the locale and the coordinates, and
 * defaults the merchant reference. Every other accessor stores or returns the field reference
 * directly, with no validation or copying, so callers keep the fields consistent. debug, also
 * returned by toString, renders a multi-line dump that omits unset optional fields.
 */
package com.adyen.adyenpos.transactionapi;

import android.location.Location;

import com.adyen.library.ProcessingState;
import com.adyen.library.TransactionRequest;
import com.adyen.library.util.TenderOptions;
import com.adyen.library.util.Util;
import com.adyen.posregister.AttendantActionResultCodes;
import com.adyen.posregister.CreateTenderRequest;
import com.adyen.posregister.ModifyStates;
import com.adyen.posregister.PosResultCode;
import com.adyen.posregister.TenderStates;
import com.adyen.services.common.Amount;
import com.adyen.services.payment.Recurring;
import com.adyen.util.Text;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the data of a transaction.
 *
 * It can be built from a TransactionRequest.
 *
 */
public class TransactionData {

    // short description of the transaction
    private String merchantReference;
    // reference of the tender (transaction)
    private String tenderReference;
    // reference of the current request
    private String requestReference;
    // shopper reference for recurring transactions
    private String shopperReference;
    // Transaction Amount
    private Amount amount;
    /**
     * Set by the factory only when the request has a non-zero gratuity value and a non-empty
     * gratuity currency; otherwise it stays null until setGratuityAmount is called.
     */
    private Amount gratuityAmount;
    /**
     * Never derived here; it is filled only through its setter, and debug prints it only when it
     * is non-null.
     */
    private Amount authorisedAmount;
    private String cashRegisterMember;
    private String unformattedReceiptOrderLines;
    private String shopperEmail;
    private CreateTenderRequest.TransactionTypes transactionType;
    private Recurring recurring;
    /**
     * When built from a non-null request, this is always a list, possibly empty, holding only the
     * options the factory's switch recognises.
     */
    private List<TenderOptions> tenderOptions;
    /**
     * A primitive that defaults to false, and debug always prints it, unlike most of the optional
     * fields.
     */
    private boolean process;
    private String authCode;
    private String refusalReason;
    private String errorCode;
    private String errorMessage;
    private String merchantAccount;
    private String store;

    //Swipe outputs
    private byte[] swipeTrack1;
    /**
     * The swipe track and KSN arrays are kept by reference and are never printed by debug.
     */
    private byte[] swipeTrack2;
    private byte[] swipeKSN;

    // CC data scanned
    private String transactionReferenceNumber;
    private String AID;
    private String applicationPreferredName;
    private String cardSummary;
    private String expiryMonth;
    private String expiryYear;
    private String cardHolderName;
    private String cardIssuerCountryId;
    private String cardBin;
    private String cardType;
    private String cardAlias;

    private String tid;
    /**
     * Kept as a plain string and never parsed or checked in this class.
     */
    private String iso8601TxDate;
    private PosResultCode posResultCode;

    private Amount adjustedAmount;
    private ModifyStates modifyState;

    /**
     * Read and written through getFinalState and setFinalState, whose names differ from the
     * field's name.
     */
    private TenderStates finalTenderState;


    /**
     * The factory never fills these Long fields; the request's coordinates go into additionalData
     * as strings instead, so these two fields stay null unless their setters are called.
     */
    private Long longitude;
    private Long latitude;
    /**
     * An int that defaults to 0, so "not set" and "0 percent" look the same.
     */
    private int taxPercentage;
    /**
     * debug prints only the length of this array, never its contents.
     */
    private byte[] signatureData;
    private ProcessingState processingState;
    /**
     * Kept apart from additionalData; debug prints both maps, passing each value through
     * Util.getCondensedString.
     */
    private Map<String, String> additionalDataFromTerminal;
    private Map<String, String> additionalData;

    private Date dateStarted;
    private Date dateSubmitted;

    private AttendantActionResultCodes attendantActionResult;


    /**
     * Keys that createTransactionData writes into the additionalData map.
     */
    private static final String ADDITIONAL_DATA_SHOPPER_LOCALE = "shopper.locale";
    private static final String ADDITIONAL_DATA_LATITUDE = "location.latitude";
    private static final String ADDITIONAL_DATA_LONGITUDE = "location.longitude";
    private static final String ADDITIONAL_DATA_TIMESTAMP = "timestamp";
    private static final String ADDITIONAL_DATA_PAYMENTVERIFICATIONDATA = "paymentverificationdata";



    public String getTenderReference() {
        return tenderReference;
    }

    public void setTenderReference(String tenderReference) {
        this.tenderReference = tenderReference;
    }

    public String getMerchantReference() {
        return merchantReference;
    }

    public String getRequestReference() {
        return requestReference;
    }

    public void setRequestReference(String requestReference) {
        this.requestReference = requestReference;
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

    public Date getDateStarted() {
        return dateStarted;
    }

    public void setDateStarted(Date dateStarted) {
        this.dateStarted = dateStarted;
    }

    public Date getDateSubmitted() {
        return dateSubmitted;
    }

    public void setDateSubmitted(Date dateSubmitted) {
        this.dateSubmitted = dateSubmitted;
    }

    public String getShopperEmail() {
        return shopperEmail;
    }

    public void setShopperEmail(String shopperEmail) {
        this.shopperEmail = shopperEmail;
    }

    public CreateTenderRequest.TransactionTypes getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(CreateTenderRequest.TransactionTypes transactionType) {
        this.transactionType = transactionType;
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

    public ModifyStates getModifyState() {
        return modifyState;
    }

    public void setModifyState(ModifyStates modifyState) {
        this.modifyState = modifyState;
    }

    public boolean getProcess() {
        return process;
    }

    public void setProcess(boolean process) {
        this.process = process;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getRefusalReason() {
        return refusalReason;
    }

    public void setRefusalReason(String refusalReason) {
        this.refusalReason = refusalReason;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public byte[] getSwipeKSN() {
        return swipeKSN;
    }

    public void setSwipeKSN(byte[] swipeKSN) {
        this.swipeKSN = swipeKSN;
    }

    public byte[] getSwipeTrack1() {
        return swipeTrack1;
    }

    public void setSwipeTrack1(byte[] swipeTrack1) {
        this.swipeTrack1 = swipeTrack1;
    }

    public byte[] getSwipeTrack2() {
        return swipeTrack2;
    }

    public void setSwipeTrack2(byte[] swipeTrack2) {
        this.swipeTrack2 = swipeTrack2;
    }

    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public Recurring getRecurring() {
        return recurring;
    }

    public void setRecurring(Recurring recurringContract) {
        this.recurring = recurringContract;
    }

    public List<TenderOptions> getTenderOptions() {
        return tenderOptions;
    }

    public void setTenderOptions(List<TenderOptions> tenderOptions) {
        this.tenderOptions = tenderOptions;
    }

    public Map<String, String> getAdditionalDataFromTerminal() {
        return additionalDataFromTerminal;
    }

    public void setAdditionalDataFromTerminal(Map<String, String> additionalDataFromTerminal) {
        this.additionalDataFromTerminal = additionalDataFromTerminal;
    }

    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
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

    public int getTaxPercentage() {
        return taxPercentage;
    }

    public void setTaxPercentage(int taxPercentage) {
        this.taxPercentage = taxPercentage;
    }

    public byte[] getSignatureData() {
        return signatureData;
    }

    public void setSignatureData(byte[] signatureData) {
        this.signatureData = signatureData;
    }

    public String getTransactionReferenceNumber() {
        return transactionReferenceNumber;
    }

    public void setTransactionReferenceNumber(String transactionReferenceNumber) {
        this.transactionReferenceNumber = transactionReferenceNumber;
    }

    public String getAID() {
        return AID;
    }

    public void setAID(String AID) {
        this.AID = AID;
    }

    public String getApplicationPreferredName() {
        return applicationPreferredName;
    }

    public void setApplicationPreferredName(String applicationPreferredName) {
        this.applicationPreferredName = applicationPreferredName;
    }

    public String getCardSummary() {
        return cardSummary;
    }

    public void setCardSummary(String cardSummary) {
        this.cardSummary = cardSummary;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public String getCardIssuerCountryId() {
        return cardIssuerCountryId;
    }

    public void setCardIssuerCountryId(String cardIssuerCountryId) {
        this.cardIssuerCountryId = cardIssuerCountryId;
    }

    public String getCardBin() {
        return cardBin;
    }

    public void setCardBin(String cardBin) {
        this.cardBin = cardBin;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardAlias() {
        return cardAlias;
    }

    public void setCardAlias(String cardAlias) {
        this.cardAlias = cardAlias;
    }

    public String getTid() {
        return tid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    /**
     * Exposes finalTenderState under a shorter name.
     */
    public TenderStates getFinalState() {
        return finalTenderState;
    }

    public void setFinalState(TenderStates finalState) {
        this.finalTenderState = finalState;
    }


    public ProcessingState getProcessingState() {
        return processingState;
    }

    public void setProcessingState(ProcessingState processingState) {
        this.processingState = processingState;
    }

    /**
     * Exposes posResultCode under the name resultCode.
     */
    public PosResultCode getResultCode() {
        return posResultCode;
    }

    public void setResultCode(PosResultCode posResultCode) {
        this.posResultCode = posResultCode;
    }

    /**
     * This method will construct new transaction data object based on TransactionRequest
     * @param transactionRequest the request to copy the data from, may be null
     * @return the new transaction data, empty if the request is null
     */
    public static TransactionData createTransactionData(TransactionRequest transactionRequest){
        // With a null request, the returned object keeps the language defaults: null references,
        // false for process and 0 for taxPercentage.
        TransactionData transactionData = new TransactionData();

        if (transactionRequest != null){

            // copy the supported tender options
            List<TenderOptions> tenderOptions = new ArrayList<>();
            // A null option list from the request leaves tenderOptions as an empty list rather
            // than null.
            if (transactionRequest.getTenderOptions() != null){
                for (TenderOptions tenderOption : transactionRequest.getTenderOptions()) {
                    // Each recognised option is copied once per occurrence, so duplicates in the
                    // request stay duplicated. A value that matches no case falls out of the
                    // switch, which has no default, and is dropped silently.
                    switch (tenderOption){
                        case AskGratuity:
                            tenderOptions.add(TenderOptions.AskGratuity);
                            break;
                        case KeyedEntry:
                            tenderOptions.add(TenderOptions.KeyedEntry);
                            break;
                        case BypassPin:
                            tenderOptions.add(TenderOptions.BypassPin);
                            break;
                        case GetAdditionalData:
                            tenderOptions.add(TenderOptions.GetAdditionalData);
                            break;
                        case ReceiptHandler:
                            tenderOptions.add(TenderOptions.ReceiptHandler);
                            break;
                        case AllowPartialAuthorisation:
                            tenderOptions.add(TenderOptions.AllowPartialAuthorisation);
                            break;
                        case NoCTLS:
                            tenderOptions.add(TenderOptions.NoCTLS);
                            break;
                    }

                }
            }

            // A fresh HashMap on each call, so no two TransactionData objects share this map. Its
            // iteration order, and therefore the order of these lines in debug, is not fixed.
            Map<String,String> additionalData = new HashMap<>();
            // The timestamp is taken when the factory runs, not when the transaction is submitted.
            additionalData.put(ADDITIONAL_DATA_TIMESTAMP, Util.getUTCFormatDateString());
            // A fixed value is sent under this key for every request built here.
            additionalData.put(ADDITIONAL_DATA_PAYMENTVERIFICATIONDATA, "populate");

            // The locale key is added only when the request's locale is neither null nor empty.
            // Otherwise the key is absent instead of being mapped to an empty value.
            if (!Text.isEmptyOrNull(transactionRequest.getShopperLocale())){
                additionalData.put(ADDITIONAL_DATA_SHOPPER_LOCALE, transactionRequest.getShopperLocale());
            }

            // coordinates as decimal degrees, always with '.' as decimal separator
            String latitude = Location.convert(transactionRequest.getLatitude(), Location.FORMAT_DEGREES);
            String longitude = Location.convert(transactionRequest.getLongitude(), Location.FORMAT_DEGREES);

            // A coordinate of 0 still formats to a non-empty string, so the latitude key is added
            // even when the request never supplied a location.
            if (!Text.isEmptyOrNull(latitude)){
                additionalData.put(ADDITIONAL_DATA_LATITUDE, latitude.replace(',','.'));
            }
            if (!Text.isEmptyOrNull(longitude)){
                additionalData.put(ADDITIONAL_DATA_LONGITUDE, longitude.replace(',','.'));
            }

            // When the vendor description is null or empty, the reference becomes the current UTC
            // timestamp string. This comes from a separate call, so it may not match the map's
            // timestamp value exactly.
            transactionData.merchantReference = Text.isEmptyOrNull(transactionRequest.getVendorDescription())
                    ? Util.getUTCFormatDateString() // default merchant reference to timestamp if vendor description is not present.
                    : transactionRequest.getVendorDescription();

            // The amount is always created, even for a zero value or an empty currency; nothing
            // here checks either one.
            transactionData.amount = new Amount(transactionRequest.getValue(), transactionRequest.getCurrencyCode());
            // Both conditions must hold. For example, value 0 with currency "EUR", or value 150
            // with an empty currency, leaves gratuityAmount null.
            if(transactionRequest.getGratuityValue() != 0 && !Text.isEmptyOrNull(transactionRequest.getGratuityCurrencyCode())){
                transactionData.gratuityAmount = new Amount(transactionRequest.getGratuityValue(), transactionRequest.getGratuityCurrencyCode());
            }
            transactionData.setTransactionType(transactionRequest.getTransactionType());
            // The factory's own filtered list replaces the request's list, so later changes to the
            // request's options do not reach this object.
            transactionData.setTenderOptions(tenderOptions);
            transactionData.setAdditionalData(additionalData);
            //add information about shopper
            transactionData.setShopperEmail(transactionRequest.getShopperEmail());
            transactionData.setShopperReference(transactionRequest.getShopperReference());

            // if reference of recurring contract has been provided create recurring object with it
            if (!Text.isEmptyOrNull(transactionRequest.getRecurringContract())){
                Recurring recurring = new Recurring();
                recurring.setContract(transactionRequest.getRecurringContract());
                recurring.setRecurringDetailName("");

                transactionData.setRecurring(recurring);
            }

            // The request's references, merchant account, card data and result fields are not
            // touched here. They stay null for the later stages of processing to fill.
            transactionData.setCashRegisterMember(transactionRequest.getCashRegisterMember());
            transactionData.setUnformattedReceiptOrderLines(transactionRequest.getUnformattedReceiptOrderLines());

            transactionData.setStore(transactionRequest.getStore());
        }
        return transactionData;
    }

    /**
     * Fields that always appear are printed even when they are null, showing the literal "null".
     * Optional fields appear only when they are non-null or non-empty, so a missing line means the
     * field is unset.
     */
    public String debug() {
        StringBuilder sb = new StringBuilder();
        sb.append("Transaction Data\n");
        sb.append("----------------\n");
        sb.append("merchantReference            : " + merchantReference + "\n");
        sb.append("tenderReference              : " + tenderReference + "\n");
        sb.append("requestReference             : " + requestReference + "\n");
        sb.append("shopperReference             : " + shopperReference + "\n");
        // The same field is printed again as transactionReferenceNumber further down, but only
        // when it is non-empty.
        sb.append("pspReference                 : " + transactionReferenceNumber + "\n");
        sb.append("shopperEmail                 : " + shopperEmail + "\n");
        sb.append("transactionType              : " + transactionType + "\n");
        sb.append("store                        : " + store + "\n");
        // Amount and Recurring are shown through their own string conversion, so this output
        // depends on how those types format themselves.
        if (amount != null) sb.append("amount                       : " + amount + "\n");
        if (authorisedAmount != null) sb.append("authorisedAmount           : " + authorisedAmount + "\n");
        if (adjustedAmount != null) sb.append("adjustedAmount               : " + adjustedAmount + "\n");
        if (gratuityAmount != null) sb.append("gratuityAmount               : " + gratuityAmount + "\n");
        if (recurring != null) sb.append("recurringContract            : " + recurring + "\n");
        if (tenderOptions != null) {
            for (TenderOptions tenderOption : tenderOptions) {
                sb.append("tenderOption                 : " + tenderOption + "\n");
            }
        }
        if (additionalDataFromTerminal != null) {
            for (Map.Entry<String, String> entry : additionalDataFromTerminal.entrySet()) {
                // Values from the terminal are condensed before printing, but the keys are printed
                // in full.
                sb.append("additional data from terminal: " + entry.getKey() + "=" + Util.getCondensedString(entry.getValue()) + "\n");
            }
        }
        if (additionalData != null) {
            for (Map.Entry<String, String> entry : additionalData.entrySet()) {
                sb.append("additional data              : " + entry.getKey() + "=" + Util.getCondensedString(entry.getValue()) + "\n");
            }
        }
        sb.append("\n");
        if (modifyState != null) sb.append("modifyState                  : " + modifyState.name() + "\n");
        // Goes through the getter, which returns the same field the null check tested.
        if (attendantActionResult != null) sb.append("attendantActionResult        : " + getAttendantActionResult() + "\n");
        sb.append("process                      : " + (process ? "true" : "false") + "\n");
        sb.append("\n");
        // The outcome section runs from here to the end and shows whatever result fields have been
        // set so far.
        if (finalTenderState != null) sb.append("finalTenderState             : " + finalTenderState + "\n");
        if (processingState != null) sb.append("processingState             : " + processingState + "\n");
        if (posResultCode != null) sb.append("posResultCode                : " + posResultCode + "\n");
        if (!Text.isEmptyOrNull(authCode)) sb.append("authCode                     : " + authCode + "\n");
        if (!Text.isEmptyOrNull(refusalReason)) sb.append("refusalReason                : " + refusalReason + "\n");
        if (!Text.isEmptyOrNull(transactionReferenceNumber)) sb.append("transactionReferenceNumber   : " + transactionReferenceNumber + "\n");
        if (!Text.isEmptyOrNull(AID)) sb.append("AID                          : " + AID + "\n");
        if (!Text.isEmptyOrNull(applicationPreferredName)) sb.append("applicationPreferredName     : " + applicationPreferredName + "\n");
        if (!Text.isEmptyOrNull(cardSummary)) sb.append("cardSummary                  : " + cardSummary + "\n");
        if (!Text.isEmptyOrNull(expiryMonth)) sb.append("expiryMonth                  : " + expiryMonth + "\n");
        if (!Text.isEmptyOrNull(expiryYear)) sb.append("expiryYear                   : " + expiryYear + "\n");
        if (!Text.isEmptyOrNull(cardHolderName)) sb.append("cardHolderName               : " + cardHolderName + "\n");
        // Only the byte count is shown, for example "signatureData : 2048 bytes".
        if (signatureData != null) sb.append("signatureData                : " + signatureData.length + " bytes\n");
        // errorMessage is printed only together with a non-empty errorCode, so a message without a
        // code never appears, and a code whose message is null prints "null".
        if (!Text.isEmptyOrNull(errorCode)) {
            sb.append("errorCode                    : " + errorCode + "\n");
            sb.append("errorMessage                 : " + errorMessage + "\n");
        }
        sb.append("----------------\n");
        return sb.toString();
    }

    /**
     * Delegates to debug, so string concatenation and logging of this object produce the full
     * multi-line dump, including card fields when they are set.
     */
    @Override
    public String toString() {
        return debug();
    }

    public AttendantActionResultCodes getAttendantActionResult() {
        return attendantActionResult;
    }

    public void setAttendantActionResult(AttendantActionResultCodes actionResult) {
        this.attendantActionResult = actionResult;
    }

    /**
     * Filled by the factory straight from the request, with no checks.
     */
    public String getCashRegisterMember() {
        return cashRegisterMember;
    }

    public void setCashRegisterMember(String cashRegisterMember) {
        this.cashRegisterMember = cashRegisterMember;
    }

    /**
     * Kept as the request's raw string; this class never formats or splits it.
     */
    public String getUnformattedReceiptOrderLines() {
        return unformattedReceiptOrderLines;
    }

    public void setUnformattedReceiptOrderLines(String unformattedReceiptOrderLines) {
        this.unformattedReceiptOrderLines = unformattedReceiptOrderLines;
    }

    public String getIso8601TxDate() {
        return iso8601TxDate;
    }

    public void setIso8601TxDate(String iso8601TxDate) {
        this.iso8601TxDate = iso8601TxDate;
    }

    /**
     * Never set by the factory, so it stays null until setMerchantAccount is called, and debug
     * does not print it.
     */
    public String getMerchantAccount() {
        return merchantAccount;
    }

    public void setMerchantAccount(String merchantAccount) {
        this.merchantAccount = merchantAccount;
    }

    /**
     * Copied from the request by the factory, and always printed by debug, even when it is null.
     */
    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }
}
