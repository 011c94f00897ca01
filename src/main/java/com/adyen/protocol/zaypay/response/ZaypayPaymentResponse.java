package com.adyen.protocol.zaypay.response;

/**
 * Reply of the phone payment provider to a payment request: the instructions for the shopper and
 * the payment it created.
 */
public class ZaypayPaymentResponse {

	private String longInstructions;
	private ZaypayPayment payment;

	public String getLongInstructions() {
		return longInstructions;
	}

	public ZaypayPayment getPayment() {
		return payment;
	}
}
