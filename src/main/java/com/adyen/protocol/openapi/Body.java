package com.adyen.protocol.openapi;

/**
 * Body of an open API envelope.
 */
public class Body {

	private ProcessRequest processRequest;

	public ProcessRequest getProcessRequest() {
		return processRequest;
	}
}
