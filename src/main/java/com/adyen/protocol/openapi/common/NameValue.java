package com.adyen.protocol.openapi.common;

/**
 * A named value of an open API message.
 */
public class NameValue {

	private String name;
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
