package com.adyen.library.real;

import com.adyen.library.callbacks.AdditionalDataListener;
import com.adyen.library.callbacks.DynamicCurrencyConversionListener;
import com.adyen.library.callbacks.GratuityListener;
import com.adyen.library.callbacks.PinDigitEnteredListener;
import com.adyen.library.callbacks.PrintReceiptListener;
import com.adyen.library.callbacks.ReferralListener;
import com.adyen.library.callbacks.SignatureListener;

/**
 * The callback listeners the app registered with the library, handed to the transaction
 * processing as one object. The fields are public because the processing classes read and set
 * them directly; a null field means no listener, and the matching step then takes its default.
 */
public class CallbackListenerHolder {

    public SignatureListener signatureListener;
    public PinDigitEnteredListener pinDigitEnteredListener;
    public DynamicCurrencyConversionListener dynamicCurrencyConversionListener;
    public GratuityListener gratuityListener;
    public PrintReceiptListener printReceiptListener;
    public ReferralListener referralListener;
    public AdditionalDataListener additionalDataListener;
}
