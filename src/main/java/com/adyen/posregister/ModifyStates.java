package com.adyen.posregister;

/**
 * What an update-tender request does to a running tender. Sent by name().
 */
public enum ModifyStates {
	Cancel,
	SignatureVerified,
	ReceiptPrinted,
	AdjustAmount,
	JustProcess
}
