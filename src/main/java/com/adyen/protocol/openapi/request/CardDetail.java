package com.adyen.protocol.openapi.request;

/**
 * Card details of an open API payment tool, as text.
 */
public class CardDetail {

	private String cardNumber;
	private String expiryMonth;
	private String expiryYear;
	private String cardHolderName;

	public String getCardNumber() {
		return cardNumber;
	}

	public String getExpiryMonth() {
		return expiryMonth;
	}

	public String getExpiryYear() {
		return expiryYear;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}
}
