package com.adyen.library.callbacks;

/**
 * Called when the shopper's signature must be checked. The answer says whether it was accepted
 * (a null answer counts as declined). onSignatureTimedOut is called when the terminal stopped
 * waiting for the answer.
 */
public interface SignatureListener {

    SignatureResponse onSignatureRequested(SignatureRequest request);

    void onSignatureTimedOut();
}
