package com.adyen.protocol.openapi.common;

/**
 * Identifiers of an open API transaction.
 */
public class Identifiers {

	private String externalId;

	public String getExternalId() {
		return externalId;
	}
}
