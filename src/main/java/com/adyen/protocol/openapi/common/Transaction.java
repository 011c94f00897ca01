package com.adyen.protocol.openapi.common;

/**
 * One transaction of an open API payment. The amount is decimal text, e.g. "12.50".
 */
public class Transaction {

	private String amount;
	private String currencyCode;
	private Merchant merchant;
	private Identifiers identifiers;

	public String getAmount() {
		return amount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public Merchant getMerchant() {
		return merchant;
	}

	public Identifiers getIdentifiers() {
		return identifiers;
	}
}
