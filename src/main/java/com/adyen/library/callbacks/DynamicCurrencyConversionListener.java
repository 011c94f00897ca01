package com.adyen.library.callbacks;

/**
 * Called when the terminal offers the shopper a payment in the card's own currency, and then once
 * with the shopper's choice.
 */
public interface DynamicCurrencyConversionListener {

    void onDynamiCurrencyConversionRequested(DynamiCurrencyConversionRequest request);

    void onDccAccepted();

    void onDccRejected();
}
