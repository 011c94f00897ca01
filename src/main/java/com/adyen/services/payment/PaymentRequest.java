package com.adyen.services.payment;

/**
 * A card payment request.
 */
public class PaymentRequest extends AbstractPaymentRequest {

	private Card card;

	public void setCard(Card card) {
		this.card = card;
	}
}
