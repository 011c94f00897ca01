package com.adyen.protocol.openapi.common;

/**
 * Merchant of an open API transaction.
 */
public class Merchant {

	private String name;

	public String getName() {
		return name;
	}
}
