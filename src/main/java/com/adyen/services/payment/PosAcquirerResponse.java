package com.adyen.services.payment;

/**
 * What the acquirer answered to a POS payment. The authorisation response code is the acquirer's
 * own code, e.g. "61" or "65".
 */
public class PosAcquirerResponse {

	private String authorisationResponseCode;

	public String getAuthorisationResponseCode() {
		return authorisationResponseCode;
	}
}
