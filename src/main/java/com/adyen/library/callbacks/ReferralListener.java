package com.adyen.library.callbacks;

/**
 * Listener for referrals. The library stores it but makes no call on it.
 */
public interface ReferralListener {

}
