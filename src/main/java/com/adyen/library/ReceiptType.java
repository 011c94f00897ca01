package com.adyen.library;

/**
 * The two receipt copies; the name is what is stored with each receipt line.
 */
public enum ReceiptType {
    MerchantReceipt, CardHolderReceipt
}
