package com.adyen.services.payment;

/**
 * Fields every payment service result shares. refusalReason is set only when the result refuses.
 */
public abstract class AbstractServiceResult {

	private String pspReference;
	private String resultCode;
	private String refusalReason;

	public String getPspReference() {
		return pspReference;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getRefusalReason() {
		return refusalReason;
	}
}
