package com.adyen.util;

/**
 * One named value, e.g. a line of a payment details summary. Either part may be null.
 */
public class NameValuePair {

	private String name;
	private String value;

	public NameValuePair(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
