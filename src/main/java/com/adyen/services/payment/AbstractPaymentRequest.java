package com.adyen.services.payment;

import com.adyen.services.common.Amount;

/**
 * Fields every payment request shares: the merchant account, the merchant's reference for the
 * payment, the shopper's reference and the amount.
 */
public abstract class AbstractPaymentRequest {

	private String merchantAccount;
	private String reference;
	private String shopperReference;
	private Amount amount;

	public String getMerchantAccount() {
		return merchantAccount;
	}

	public void setMerchantAccount(String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getShopperReference() {
		return shopperReference;
	}

	public Amount getAmount() {
		return amount;
	}

	public void setAmount(Amount amount) {
		this.amount = amount;
	}
}
