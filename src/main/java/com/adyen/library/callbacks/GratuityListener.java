package com.adyen.library.callbacks;

import com.adyen.services.common.Amount;

/**
 * Called when the shopper has entered a gratuity on the terminal.
 */
public interface GratuityListener {

    void onGratuityEntered(Amount gratuityAmount);
}
