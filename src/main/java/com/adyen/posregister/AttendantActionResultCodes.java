package com.adyen.posregister;

/**
 * The attendant's decision on a check the terminal asked for, e.g. the shopper's signature. Sent
 * by name().
 */
public enum AttendantActionResultCodes {
	Approved,
	Declined
}
