package com.adyen.protocol.openapi;

/**
 * Outer message of an open API request; holds its body.
 */
public class Envelope {

	private Body body;

	public Body getBody() {
		return body;
	}
}
