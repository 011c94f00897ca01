package com.adyen.adyenpos.registrationapi;

/**
 * Credentials of one app registration: the merchant account, the web service user and its
 * password. LibraryReal.registerApp fills it and AppRegistrationTask reads it.
 */
public class RegistrationData {

	private String merchant;
	private String user;
	private String password;

	public String getMerchant() {
		return merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
