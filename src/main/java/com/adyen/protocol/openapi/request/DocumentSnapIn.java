package com.adyen.protocol.openapi.request;

import java.util.List;

/**
 * A named group of items added to a payment tool, e.g. a CVV snap-in with a CVVValue item.
 */
public class DocumentSnapIn {

	private String name;
	private List<Object> items;

	public String getName() {
		return name;
	}

	public List<Object> getItems() {
		return items;
	}
}
