package com.adyen.posregister;

import java.util.List;

public class IdentifyPaymentDeviceRequest {
	private String merchantAccount;
	private List<PaymentDeviceOption> options;
	private String posRegisterConfiguredName;
	private String posRegisterMacAddress;
		
	/**
	 * Gets the merchant account id.
	 *
	 * @return the merchant account
	 */
	public String getMerchantAccount() {
		return merchantAccount;
	}
		
	/**
	 * Sets the merchant account id.
	 *
	 * @param merchantAccount the new merchant account
	 */
	public void setMerchantAccount(String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}

	/**
	 * @return the configured PosRegisterName
	 */
	public String getPosRegisterConfiguredName() {
		return posRegisterConfiguredName;
	}

	/**
	 * @param configuredPosRegisterName the configuredPosRegisterName to set
	 */
	public void setPosRegisterConfiguredName(String configuredPosRegisterName) {
		this.posRegisterConfiguredName = configuredPosRegisterName;
	}
	

	/**
	 * @return the pos Register MAC address
	 */
	public String getPosRegisterMacAddress() {
		return posRegisterMacAddress;
	}

	/**
	 * @param terminalMacAddress the macaddress to set
	 */
	public void setPosRegisterMacAddress(String terminalMacAddress) {
		this.posRegisterMacAddress = terminalMacAddress;
	}

	public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nIdentifyPaymentDeviceRequest\n");
		sb.append("----------------------------\n");
		sb.append("merchantAccount          : ").append(this.merchantAccount).append("\n");
		sb.append("posRegisterConfiguredName: ").append(this.posRegisterConfiguredName).append("\n");
		sb.append("posRegisterMacAddress    : ").append(this.posRegisterMacAddress).append("\n");
		return sb.toString();
	}

	public List<PaymentDeviceOption> getOptions() {
		return options;
	}
	
	/**
	 * Stores the list as given, null included.
	 */
	public void setOptions(List<PaymentDeviceOption> options) {
		this.options = options;
	}

}
