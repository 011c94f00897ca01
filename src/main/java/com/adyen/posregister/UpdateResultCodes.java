package com.adyen.posregister;

/**
 * Result of an update-tender request. Parsed with valueOf from the reply, so the names must match
 * it exactly.
 */
public enum UpdateResultCodes {
	UpdateAccepted,
	UpdateFailed
}
