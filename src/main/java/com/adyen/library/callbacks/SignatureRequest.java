package com.adyen.library.callbacks;

import com.adyen.library.util.Util;

/**
 * What the app needs to show for a signature check. Amounts are the terminal's raw strings in minor
 * units and are never parsed here. signatureData holds a signature the terminal captured itself,
 * or null when the app must capture it. Any field may be null.
 */
public class SignatureRequest extends GenericCallbackRequest {

    private String amount;
    private String updatedAmount;
    private String currency;
    private String merchantname1;
    private String merchantname2;
    private String cardSummary;
    private String cardHolderName;
    private String cardBin;
    private byte[] signatureData;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * The amount after adjustment (for example with a gratuity), when it differs from amount.
     */
    public String getUpdatedAmount() {
        return updatedAmount;
    }

    public void setUpdatedAmount(String updatedAmount) {
        this.updatedAmount = updatedAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getMerchantname1() {
        return merchantname1;
    }

    public void setMerchantname1(String merchantname1) {
        this.merchantname1 = merchantname1;
    }

    public String getMerchantname2() {
        return merchantname2;
    }

    public void setMerchantname2(String merchantname2) {
        this.merchantname2 = merchantname2;
    }

    public void setCardSummary(String cardSummary) {
        this.cardSummary = cardSummary;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    public void setCardBin(String cardBin) {
        this.cardBin = cardBin;
    }

    public byte[] getSignatureData() {
        return signatureData;
    }

    public void setSignatureData(byte[] signatureData) {
        this.signatureData = signatureData;
    }

    @Override
    public String toString() {
        return debug();
    }

    /**
     * Unset fields print as "null". The signature bytes are condensed like SignatureResponse's, so
     * the output is only a log hint.
     */
    public String debug() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nSignatureRequest\n");
        sb.append("-----------------------------\n");
        sb.append("amount         : ").append(amount).append("\n");
        sb.append("updatedAmount  : ").append(updatedAmount).append("\n");
        sb.append("currency       : ").append(currency).append("\n");
        sb.append("merchantname1  : ").append(merchantname1).append("\n");
        sb.append("merchantname2  : ").append(merchantname2).append("\n");
        sb.append("cardSummary    : ").append(cardSummary).append("\n");
        sb.append("cardHolderName : ").append(cardHolderName).append("\n");
        sb.append("cardBin        : ").append(cardBin).append("\n");
        sb.append("signatureData  : ").append(signatureData != null ? Util.getCondensedString(new String(signatureData)) : "").append("\n");
        sb.append("-----------------------------\n");
        return sb.toString();
    }
}
