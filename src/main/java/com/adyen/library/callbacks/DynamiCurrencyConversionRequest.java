/*
 * Holds the figures of a dynamic currency conversion offer: the original amount, the converted
 * amount, and the fee, rate, markup and source strings that go with them. A debug dump serves as
 * its string form.
 */
package com.adyen.library.callbacks;

import com.adyen.services.common.Amount;

public class DynamiCurrencyConversionRequest {

    /**
     * The original and converted amounts are kept as separate Amount objects. Nothing here checks
     * that both are set or that they agree with the exchange rate.
     */
    private Amount amount;
    private Amount convertedAmount;

    /**
     * Fee, rate, markup and source stay as text exactly as supplied, with no parsing, so callers
     * must interpret their format themselves.
     */
    private String commissionFee;
    private String exchangeRate;
    private String markup;
    private String source;


    public Amount getAmount() {
        return amount;
    }

    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    public Amount getConvertedAmount() {
        return convertedAmount;
    }

    public void setConvertedAmount(Amount convertedAmount) {
        this.convertedAmount = convertedAmount;
    }

    public String getCommissionFee() {
        return commissionFee;
    }

    public void setCommissionFee(String commissionFee) {
        this.commissionFee = commissionFee;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getMarkup() {
        return markup;
    }

    public void setMarkup(String markup) {
        this.markup = markup;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Prints every field, including unset ones, which StringBuilder renders as the word null. The
     * amounts appear through their own toString.
     */
    public String debug(){
        StringBuilder sb = new StringBuilder();
        sb.append("\n\nDynamiCurrencyConversionRequest\n");
        sb.append("amount        \t: ").append(amount).append("\n");
        sb.append("convertedAmount  : ").append(convertedAmount).append("\n");
        sb.append("commissionFee    : ").append(commissionFee).append("\n");
        sb.append("exchangeRate    \t: ").append(exchangeRate).append("\n");
        sb.append("markup    \t\t: ").append(markup).append("\n");
        sb.append("source    \t\t: ").append(source).append("\n");
        sb.append("-----------------------------\n");
        return sb.toString();
    }

    @Override
    public String toString() {
        return debug();
    }
}
