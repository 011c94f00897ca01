/*
 * Holds the caller-supplied settings for one payment transaction as plain mutable fields, each
 * read and written through a matching getter and setter with no validation or conversion. Most
 * fields start as null or zero. Only the coordinates and the transaction type carry non-empty
 * defaults, so readers get those values unless a setter replaced them. Nothing here checks that
 * amounts and currency codes are set together or are consistent.
 */
package com.adyen.library;

import com.adyen.library.util.TenderOptions;
import com.adyen.posregister.CreateTenderRequest;

import java.util.List;

public class TransactionRequest {
    /**
     * Amount and gratuity are stored as whole-number longs with no scaling applied here. Their
     * currencies are held separately in the code fields below, and an unset amount reads as zero.
     */
    private long value;
    private long gratuityValue;

    /**
     * Currency codes are free strings, so the setters accept null, empty or any text unchanged.
     */
    private String currencyCode;
    private String gratuityCurrencyCode;

    private String vendorDescription;
    private String buyerDescription;

    private String shopperEmail;
    private String shopperReference;
    private String recurringContract;

    /**
     * setTenderOptions keeps the caller's list reference itself, so later changes to that list are
     * visible through getTenderOptions, and the reverse.
     */
    private List<TenderOptions> tenderOptions;


    private String shopperLocale;

    // default coordinates
    private double latitude = 83.296968;
    /**
     * Both coordinate defaults stay in effect until setLatitude or setLongitude is called. The
     * setters accept any double with no range check.
     */
    private double longitude = -32.915039;


    /**
     * Defaults to GOODS_SERVICES, so a request whose type is never set still reports that type
     * rather than null.
     */
    private CreateTenderRequest.TransactionTypes transactionType = CreateTenderRequest.TransactionTypes.GOODS_SERVICES;
    private String cashRegisterMember;
    private String unformattedReceiptOrderLines;

    /**
     * Shop this transaction has taken place in.
     */
    private String store;

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public long getGratuityValue() {
        return gratuityValue;
    }

    public void setGratuityValue(long gratuityValue) {
        this.gratuityValue = gratuityValue;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getGratuityCurrencyCode() {
        return gratuityCurrencyCode;
    }

    public void setGratuityCurrencyCode(String gratuityCurrencyCode) {
        this.gratuityCurrencyCode = gratuityCurrencyCode;
    }

    public String getVendorDescription() {
        return vendorDescription;
    }

    public void setVendorDescription(String vendorDescription) {
        this.vendorDescription = vendorDescription;
    }

    public String getBuyerDescription() {
        return buyerDescription;
    }

    public void setBuyerDescription(String buyerDescription) {
        this.buyerDescription = buyerDescription;
    }

    public String getShopperEmail() {
        return shopperEmail;
    }

    public void setShopperEmail(String shopperEmail) {
        this.shopperEmail = shopperEmail;
    }

    public String getShopperReference() {
        return shopperReference;
    }

    public void setShopperReference(String shopperReference) {
        this.shopperReference = shopperReference;
    }

    public String getRecurringContract() {
        return recurringContract;
    }

    public void setRecurringContract(String recurringContract) {
        this.recurringContract = recurringContract;
    }

    public List<TenderOptions> getTenderOptions() {
        return tenderOptions;
    }

    public void setTenderOptions(List<TenderOptions> tenderOptions) {
        this.tenderOptions = tenderOptions;
    }

    public String getShopperLocale() {
        return shopperLocale;
    }

    public void setShopperLocale(String shopperLocale) {
        this.shopperLocale = shopperLocale;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public CreateTenderRequest.TransactionTypes getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(CreateTenderRequest.TransactionTypes transactionType) {
        this.transactionType = transactionType;
    }

    public String getCashRegisterMember() {
        return cashRegisterMember;
    }

    public void setCashRegisterMember(String cashRegisterMember) {
        this.cashRegisterMember = cashRegisterMember;
    }

    public String getUnformattedReceiptOrderLines() {
        return unformattedReceiptOrderLines;
    }

    public void setUnformattedReceiptOrderLines(String unformattedReceiptOrderLines) {
        this.unformattedReceiptOrderLines = unformattedReceiptOrderLines;
    }

    public String getStore() {
        return store;
    }

    public void setStore(String store) {
        this.store = store;
    }
}
