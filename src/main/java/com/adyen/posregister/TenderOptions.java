package com.adyen.posregister;

/**
 * Options of a create-tender request, as CreateTenderRequest holds them. The app fills its tender
 * options through com.adyen.library.util.TenderOptions instead, so no constant is used here.
 */
public enum TenderOptions {
}
