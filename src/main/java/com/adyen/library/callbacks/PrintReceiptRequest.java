/*
 * Collects what a receipt print callback needs: cardholder and merchant receipts, two merchant
 * name lines, a name/value map, and a StatusTenderResponse from which the transaction fields are
 * read. setOtherFields must supply that response before any field getter runs, since each getter
 * dereferences it. concatFields is the exception and returns an empty string when the response is
 * absent. Most getters look a key up in the response's additional data. concatFields joins those
 * values into an ampersand-separated query fragment, URL-encoding only the free-text values, and
 * debug reuses it for logging.
 */
package com.adyen.library.callbacks;

import android.util.Log;

import com.adyen.library.util.CardSchemeToType;
import com.adyen.posregister.Receipt;
import com.adyen.posregister.StatusTenderResponse;
import com.adyen.util.Text;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class PrintReceiptRequest extends GenericCallbackRequest {

    /**
     * Log tag used when URL encoding fails inside concatFields.
     */
    private final static String tag = "adyen-lib-" + PrintReceiptRequest.class.getSimpleName();

    /**
     * Charset name passed to URLEncoder.encode for the free-text values in concatFields.
     */
    private static final String UTF_8 = "UTF-8";
    /**
     * Card BIN that getCardType compares against exactly. On a match, the card type becomes the
     * scheme-name constant below instead of the mapped scheme.
     */
    private static final String CARDBIN_BIJENKORF = "510008";
    private static final String CARDSCHEME_BIJENKORF = "Bijenkorf";

    /**
     * This map is only stored and returned. concatFields builds its output from the status tender
     * response's own additional data, not from this field.
     */
    private Map<String, String> additionalData;

    private Receipt cardholderReceipt;
    private Receipt merchantReceipt;

    /**
     * Both merchant name lines are shown in debug and URL-encoded into concatFields, where a null
     * or empty name yields an empty value.
     */
    private String merchantname1;
    private String merchantname2;

    private List<String> formattedCardholderReceipt;
    private List<String> formattedMerchantReceipt;

   /* --------------------------------------------------------------------------------------------------
    * source of the transaction receipt fields
    * ---------------------------------------------------------------------------------------------------*/

    private StatusTenderResponse statusTenderResponse;


    /**
     * Map of name/value pairs.
     *
     * @return key value pairs of name/values
     */
    public Map<String, String> getAdditionalData() {
        return additionalData;
    }

    /**
     * Sets the map of name/value pairs.
     *
     * @param additionalData The name/value pairs to be added
     */
    public void setAdditionalData(Map<String, String> additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * Retrieves cardholder receipt.
     *
     * @return cardholderReceipt
     */
    public Receipt getCardholderReceipt() {
        return cardholderReceipt;
    }

    /**
     * Sets the cardholderReceipt.
     *
     * @param cardholderReceipt
     */
    public void setCardholderReceipt(Receipt cardholderReceipt) {
        this.cardholderReceipt = cardholderReceipt;
    }

    /**
     * Retrieves merchantReceipt.
     *
     * @return merchantReceipt
     */
    public Receipt getMerchantReceipt() {
        return merchantReceipt;
    }

    /**
     * Sets merchantReceipt.
     *
     * @param merchantReceipt
     */
    public void setMerchantReceipt(Receipt merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    /**
     * Retrieve merchantname1.
     *
     * @return merchantname1
     */
    public String getMerchantname1() {
        return merchantname1;
    }

    /**
     * Sets merchantname1.
     *
     * @param merchantname1
     */
    public void setMerchantname1(String merchantname1) {
        this.merchantname1 = merchantname1;
    }

    /**
     * Retrieves merchantname2.
     *
     * @return merchantname2
     */
    public String getMerchantname2() {
        return merchantname2;
    }

    /**
     * Sets merchantname2.
     *
     * @param merchantname2
     */
    public void setMerchantname2(String merchantname2) {
        this.merchantname2 = merchantname2;
    }


    /**
     * Returns formatted cardholder receipt.
     *
     * @return formattedCardholderReceipt
     */
    @Deprecated
    public List<String> getFormattedCardholderReceipt() {
        return formattedCardholderReceipt;
    }

    /**
     * Sets formattedCardholderReceipt.
     *
     * @param formattedCardholderReceipt
     */
    @Deprecated
    public void setFormattedCardholderReceipt(List<String> formattedCardholderReceipt) {
        this.formattedCardholderReceipt = formattedCardholderReceipt;
    }

    /**
     * Returns formatted merchant receipt.
     *
     * @return formattedMerchantReceipt
     */
    @Deprecated
    public List<String> getFormattedMerchantReceipt() {
        return formattedMerchantReceipt;
    }

    /**
     * Sets formattedMerchantReceipt.
     *
     * @param formattedMerchantReceipt
     */
    @Deprecated
    public void setFormattedMerchantReceipt(List<String> formattedMerchantReceipt) {
        this.formattedMerchantReceipt = formattedMerchantReceipt;
    }


    /* ---------------------------------------------
     * Returns the different Payment Request Fields
     * ---------------------------------------------*/

    public String getTxDate() {
        // When the map is null or has no txdate entry, falls back to the current time as a decimal
        // string of epoch milliseconds. Once the response is set, this therefore never returns
        // null.
        return (statusTenderResponse.getAdditionalData() != null && statusTenderResponse.getAdditionalData().get("txdate") != null) ? statusTenderResponse.getAdditionalData().get("txdate") : Long.toString(System.currentTimeMillis());
    }

    public String getTxTime() {
        // Uses the same fallback as getTxDate, so a missing txtime also yields epoch milliseconds
        // rather than a time of day.
        return (statusTenderResponse.getAdditionalData() != null && statusTenderResponse.getAdditionalData().get("txtime") != null) ? statusTenderResponse.getAdditionalData().get("txtime") : Long.toString(System.currentTimeMillis());
    }

    public String getPreferredName() {
        // Pattern shared by the lookups below: a null map gives a single space, while a present
        // map without the key gives null, which concatFields then appends as the text null.
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("applicationPreferredName") : " ";
    }

    public String getAID() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("AID") : " ";
    }

    public String getMID() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("mid") : " ";
    }

    public String getTID() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("tid") : " ";
    }

    public String getPosEntryMode() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("posEntryMode") : " ";
    }

    public String getCardType() {

        // getCardScheme reads the cardType key, and that value is mapped through CardSchemeToType
        // to the printed card type.
        String cardScheme = getCardScheme();
        String cardBin = getCardBin();
        String cardType = CardSchemeToType.getCardTypeByScheme(cardScheme);
        // The BIN check runs after the scheme mapping and overrides it. For example, a cardBin
        // equal to the BIN constant gives the scheme-name constant whatever cardType held, while a
        // null or different BIN keeps the mapped value.
        if (CARDBIN_BIJENKORF.equals(cardBin)) {
            cardType = CARDSCHEME_BIJENKORF;
        }

        return cardType;
    }

    public String getCardScheme() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("cardType") : " ";
    }

    public String getAuthCode() {
        // Reads the auth code from the response itself rather than from its additional data, and
        // returns null when unset, not a space.
        return statusTenderResponse.getAuthCode() != null ? statusTenderResponse.getAuthCode() : null;
    }

    public String getPAN() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("cardSummary") : " ";
    }

    public String getPANSeq() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("cardIssueNumber") : " ";
    }

    public String getEffectiveMonth() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("startMonth") : " ";
    }

    public String getEffectiveYear() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("startYear") : " ";
    }

    public String getExpiryMonth() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("expiryMonth") : " ";
    }

    public String getExpiryYear() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("expiryYear") : " ";
    }

    public String getTxRef() {
        // Also read directly from the response, with no null-map fallback. concatFields sends it
        // under the tenderReference key.
        return statusTenderResponse.getRequestReference();
    }

    public String getTxType() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("transactionType") : " ";
    }

    public String getReference() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("merchantReference") : " ";
    }

    public String getPosAuthAmountCurrency() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("posAuthAmountCurrency") : " ";
    }

    public String getPosAuthAmountValue() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("posAuthAmountValue") : " ";
    }

    public String getPSPReference() {
        // The PSP reference comes from the transactionReferenceNumber key, not from a key named
        // pspReference.
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("transactionReferenceNumber") : " ";
    }

    public String getOriginalAmountValue() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("posOriginalAmountValue") : " ";
    }

    public String getAdditionalAmountValue() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("posAdditionalAmountValue") : " ";
    }

    public String getIssuerCountry() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("cardIssuerCountryId") : " ";
    }

    public String getCardBin() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("cardBin") : " ";
    }

    public String getApplicationLabel() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("applicationLabel") : " ";
    }

    public String getCardHolderName() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("cardHolderName") : " ";
    }

    public String getCardHolderVerificationMethodResults() {
        return statusTenderResponse.getAdditionalData() != null ? statusTenderResponse.getAdditionalData().get("cardHolderVerificationMethodResults") : " ";
    }

    public void setOtherFields(StatusTenderResponse statusTenderResponse) {
        // Must be called before any field getter. If null is passed, concatFields returns an empty
        // string, but the getters throw NullPointerException.
        this.statusTenderResponse = statusTenderResponse;
    }

    /**
     * Builds the receipt fields as a query string fragment.
     *
     * @return the concatenated fields, or an empty string when no status tender response is set
     */
    public String concatFields() {

        // Assigned exactly once on each branch, so the single return covers both the
        // missing-response case and the built fragment.
        final String additionalData;

        if (statusTenderResponse == null) {

            additionalData = "";

        } else {

            final StringBuilder buffer;

            // These values are appended raw, without URL encoding, and the fragment starts with an
            // ampersand rather than a question mark. getOriginalAmountValue is sent under both
            // originalAmount and originalAmountValue.
            buffer = new StringBuilder()
                    .append("&txdate=").append(getTxDate())
                    .append("&txtime=").append(getTxTime())
                    .append("&applicationPreferredName=").append(getPreferredName())
                    .append("&aidCode=").append(getAID())
                    .append("&mid=").append(getMID())
                    .append("&tid=").append(getTID())
                    .append("&posEntryMode=").
                            append(getPosEntryMode())
                    .append("&cardType=").append(getCardType())
                    .append("&cardScheme=").append(getCardScheme())
                    .append("&cardSummary=").append(getPAN())
                    .append("&panseq=").append(getPANSeq())
                    .append("&startMonth=").append(getEffectiveMonth())
                    .append("&startYear=").append(getEffectiveYear())
                    .append("&expiryMonth=").append(getExpiryMonth())
                    .append("&expiryYear=").append(getExpiryYear())
                    .append("&tenderReference=").append(getTxRef())
                    .append("&transactionType=").append(getTxType())
                    .append("&amountCurrency=").append(getPosAuthAmountCurrency())
                    .append("&amountValue=").append(getPosAuthAmountValue())
                    .append("&pspReference=").append(getPSPReference())
                    .append("&originalAmount=").append(getOriginalAmountValue())
                    .append("&originalAmountValue=").append(getOriginalAmountValue())
                    .append("&issuerCountry=").append(getIssuerCountry())
                    .append("&cardBin=").append(getCardBin())
                    .append("&applicationLabel=").append(getApplicationLabel());

            // pspAuthCode appears only when the auth code is non-empty, so receivers must treat
            // that key as optional.
            if (!Text.isEmptyOrNull(getAuthCode())) {


                buffer.append("&pspAuthCode=").append(getAuthCode());
            }

            // additionalAmountValue is always present. When Text.isEmptyOrNull finds
            // posAdditionalAmountValue null or empty, it is sent as 0.
            if (!Text.isEmptyOrNull(getAdditionalAmountValue())) {
                buffer.append("&additionalAmountValue=").append(getAdditionalAmountValue());
            } else {
                buffer.append("&additionalAmountValue=").append(0);
            }

            // Only these four free-text values are URL-encoded as UTF-8, and null or empty ones
            // become empty values. If encoding throws, the error is logged and the rest of this
            // block is skipped, but the verification results below are still appended.
            try {
                buffer.append("&merchantReference=").append(Text.isEmptyOrNull(getReference()) ? "" : URLEncoder.encode(getReference(), UTF_8));
                buffer.append("&cardHolderName=").append(Text.isEmptyOrNull(getCardHolderName()) ? "" : URLEncoder.encode(getCardHolderName(), UTF_8));
                buffer.append("&merchantname1=").append(Text.isEmptyOrNull(getMerchantname1()) ? "" : URLEncoder.encode(getMerchantname1(), UTF_8));
                buffer.append("&merchantname2=").append(Text.isEmptyOrNull(getMerchantname2()) ? "" : URLEncoder.encode(getMerchantname2(), UTF_8));
            } catch (UnsupportedEncodingException uee) {
                Log.e(tag, "", uee);
            }
            // Receivers must match this key exactly as it is spelled here, and its value is
            // appended without encoding.
            buffer.append("&cardHolderVerficiationMethodResults=").append(getCardHolderVerificationMethodResults());

            additionalData = buffer.toString();
        }

        return additionalData;
    }

    @Override
    public String toString() {
        return debug();
    }

    public String debug() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nPrintReceiptRequest\n");

        // Each receipt is printed through its own debug only when it is set, so a missing receipt
        // produces no line rather than an error.
        if (cardholderReceipt != null) {
            sb.append("cardholderReceipt        : ").append(cardholderReceipt.debug()).append("\n");
        }
        if (merchantReceipt != null) {
            sb.append("merchantReceipt        : ").append(merchantReceipt.debug()).append("\n");
        }
        sb.append("merchantname1        : ").append(merchantname1).append("\n");
        sb.append("merchantname2        : ").append(merchantname2).append("\n");
        // Reuses concatFields, which gives an empty string when setOtherFields has not supplied a
        // response, so debug works before the response is set.
        sb.append("additionalData       : ").append(concatFields()).append("]");
        sb.append("-----------------------------\n");
        return sb.toString();
    }
}
