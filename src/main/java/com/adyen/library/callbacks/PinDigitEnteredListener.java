package com.adyen.library.callbacks;

/**
 * Called each time the shopper enters a PIN digit, with the number of digits entered so far.
 */
public interface PinDigitEnteredListener {

    void onPinDigitEntered(int digitsEntered);
}
