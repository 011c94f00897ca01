package com.adyen.services.recharge.impl;

import java.util.Map;

/**
 * Token of a stored payment detail: its data type and its data.
 */
public class TokenData {

	private String dataType;
	private Map<String, String> data;

	private TokenData(String dataType, Map<String, String> data) {
		this.dataType = dataType;
		this.data = data;
	}

	/**
	 * Keeps the map given, not a copy.
	 */
	public static TokenData createTokenData(String dataType, Map<String, String> data) {
		return new TokenData(dataType, data);
	}
}
