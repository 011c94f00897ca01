package com.adyen.protocol.openapi;

import com.adyen.protocol.openapi.request.PaymentRequest;

/**
 * The process request carried in an open API body.
 */
public class ProcessRequest {

	private PaymentRequest paymentRequest;

	public PaymentRequest getPaymentRequest() {
		return paymentRequest;
	}
}
