package com.adyen.protocol.openapi.request;

/**
 * Open API payment request: one payment.
 */
public class PaymentRequest {

	private Payment payment;

	public Payment getPayment() {
		return payment;
	}
}
