package com.adyen.services.payment;

/**
 * Result of a modification request: the PSP reference of the modification and the response text.
 * Callers take a null response as a failed modification.
 */
public class ModificationResult {

	private String pspReference;
	private String response;

	public String getPspReference() {
		return pspReference;
	}

	public void setPspReference(String pspReference) {
		this.pspReference = pspReference;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
