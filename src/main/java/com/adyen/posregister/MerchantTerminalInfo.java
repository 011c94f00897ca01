package com.adyen.posregister;

/**
 * A terminal request made for one merchant account on one terminal.
 */
public interface MerchantTerminalInfo {

	String getMerchantAccount();

	String getTerminalId();
}
