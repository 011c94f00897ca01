package com.adyen.library.util;

/**
 * Options the app can set on a transaction. The constant names are written as they are into the
 * tender request sent to the terminal.
 */
public enum TenderOptions {
    AskGratuity,
    KeyedEntry,
    BypassPin,
    GetAdditionalData,
    ReceiptHandler,
    AllowPartialAuthorisation,
    NoCTLS
}
