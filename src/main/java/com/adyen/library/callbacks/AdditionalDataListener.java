package com.adyen.library.callbacks;

/**
 * Called when the terminal offers additional data during a transaction. The app may answer with
 * name/value pairs (for example an adjusted amount), or with null to change nothing.
 */
public interface AdditionalDataListener {

    AdditionalDataResponse onAdditionalDataRequested(AdditionalDataRequest request);
}
