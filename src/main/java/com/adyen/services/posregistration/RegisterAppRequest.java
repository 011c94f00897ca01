/*
 * Mutable request whose appId meets the RegisterRequest contract and whose merchantAccount meets
 * MerchantAccountRequestInterface; both start null and are filled through setters after
 * construction.
 */
package com.adyen.services.posregistration;

import com.adyen.services.interfaces.MerchantAccountRequestInterface;

/**
 * App registration request: the app and the merchant account it registers for.
 */
public class RegisterAppRequest implements RegisterRequest, MerchantAccountRequestInterface {

	private String merchantAccount;

	private String appId;

	@Override
	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Override
	public String getMerchantAccount() {
		return merchantAccount;
	}

	public void setMerchantAccount(String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}

	/**
	 * Prints appId before merchantAccount, and an unset field shows as null.
	 */
	@Override
	public String toString() {
		return "RegisterAppRequest [appId=" + appId + ", merchantAccount=" + merchantAccount + "]";
	}
}
