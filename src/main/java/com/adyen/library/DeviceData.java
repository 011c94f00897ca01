/*
 * Holds the values reported for one payment terminal: identifiers, MAC address, configured name,
 * brand and model, serial number, API, OS and hardware versions, supported currencies, merchant
 * accounts and upgrade counters. It is a plain bean, with one getter and one setter per field and
 * no validation. toString joins most fields into one line of text.
 */
package com.adyen.library;

import java.util.List;

public class DeviceData {

    /**
     * String and list fields stay null, and the int counters stay 0, until their setters run.
     */
    private String device;
    private String terminalId;
    private String terminalMacAddress;
    private String terminalConfiguredName;
    private String terminalBrand;
    private String terminalBrandModel;
    private String terminalSerialNumber;
    private String terminalApiVersion;
    /**
     * Kept apart from terminalApiVersion, so the current version and the upgrade value are stored
     * and printed separately.
     */
    private String terminalApiVersionUpgrade;
    private String terminalOsVersion;
    private String terminalHardwareVersion;
    /**
     * The setters store the caller's list itself and the getters return that same list, so changes
     * made on either side are shared.
     */
    private List<String> supportedCurrencies;
    private List<String> terminalMerchantAccounts;
    /**
     * Plain int counters that the setters store as given, with no range or sign checks.
     */
    private int unconfirmedBatches;
    private int terminalUpgradeLastReceivedInstallOrder;
    private int terminalUpgradeBytesReceived;

    public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId( String terminalId ) {
		this.terminalId = terminalId;
	}

    public String getTerminalMacAddress() {
		return terminalMacAddress;
	}

	public void setTerminalMacAddress(String terminalMacAddress) {
		this.terminalMacAddress = terminalMacAddress;
	}

	public String getTerminalConfiguredName() {
		return terminalConfiguredName;
	}

	public void setTerminalConfiguredName(String terminalConfiguredName) {
		this.terminalConfiguredName = terminalConfiguredName;
	}

	public String getTerminalBrand() {
		return terminalBrand;
	}

	public void setTerminalBrand(String terminalBrand) {
		this.terminalBrand = terminalBrand;
	}

	public String getTerminalBrandModel() {
		return terminalBrandModel;
	}

	public void setTerminalBrandModel(String terminalBrandModel) {
		this.terminalBrandModel = terminalBrandModel;
	}

	public String getTerminalSerialNumber() {
		return terminalSerialNumber;
	}

	public void setTerminalSerialNumber(String terminalSerialNumber) {
		this.terminalSerialNumber = terminalSerialNumber;
	}

	public String getTerminalApiVersion() {
		return terminalApiVersion;
	}

	public void setTerminalApiVersion(String terminalApiVersion) {
		this.terminalApiVersion = terminalApiVersion;
	}

	public String getTerminalApiVersionUpgrade() {
		return terminalApiVersionUpgrade;
	}

	public void setTerminalApiVersionUpgrade(String terminalApiVersionUpgrade) {
		this.terminalApiVersionUpgrade = terminalApiVersionUpgrade;
	}

	public String getTerminalOsVersion() {
		return terminalOsVersion;
	}

	public void setTerminalOsVersion(String terminalOsVersion) {
		this.terminalOsVersion = terminalOsVersion;
	}

	public String getTerminalHardwareVersion() {
		return terminalHardwareVersion;
	}

	public void setTerminalHardwareVersion(String terminalHardwareVersion) {
		this.terminalHardwareVersion = terminalHardwareVersion;
	}

	public List<String> getSupportedCurrencies() {
		return supportedCurrencies;
	}

	/**
	 * Accepts null, so a getter can return null even after a setter has run.
	 */
	public void setSupportedCurrencies(List<String> supportedCurrencies) {
		this.supportedCurrencies = supportedCurrencies;
	}

	public List<String> getTerminalMerchantAccounts() {
		return terminalMerchantAccounts;
	}

	/**
	 * Same sharing as the currency list: the exact list passed in is what the getter returns.
	 */
	public void setTerminalMerchantAccounts(List<String> terminalMerchantAccounts) {
		this.terminalMerchantAccounts = terminalMerchantAccounts;
	}

	public int getUnconfirmedBatches() {
		return unconfirmedBatches;
	}

	public void setUnconfirmedBatches(int unconfirmedBatches) {
		this.unconfirmedBatches = unconfirmedBatches;
	}

	public int getTerminalUpgradeLastReceivedInstallOrder() {
		return terminalUpgradeLastReceivedInstallOrder;
	}

	public void setTerminalUpgradeLastReceivedInstallOrder(
			int terminalUpgradeLastReceivedInstallOrder) {
		this.terminalUpgradeLastReceivedInstallOrder = terminalUpgradeLastReceivedInstallOrder;
	}

	public int getTerminalUpgradeBytesReceived() {
		return terminalUpgradeBytesReceived;
	}

	public void setTerminalUpgradeBytesReceived(int terminalUpgradeBytesReceived) {
		// Stores the value as given, so the counter can move back as well as forward.
		this.terminalUpgradeBytesReceived = terminalUpgradeBytesReceived;
	}

	public String getDevice() {
		return device;
	}

	/**
	 * Free-form string; no format is enforced here.
	 */
	public void setDevice(String device) {
		this.device = device;
	}

	@Override
	public String toString() {
		// Unset fields appear as null in the text. The supportedCurrencies and
		// terminalMerchantAccounts lists are left out.
		return new StringBuffer("DeviceData [device=").append(device)
				.append(", terminalId=").append(terminalId)
				.append(", terminalMacAddress=").append(terminalMacAddress)
				.append(", terminalConfiguredName=")
				.append(terminalConfiguredName).append(", terminalBrand=")
				.append(terminalBrand).append(", terminalBrandModel=")
				.append(terminalBrandModel).append(", terminalSerialNumber=")
				.append(terminalSerialNumber).append(", terminalApiVersion=")
				.append(terminalApiVersion)
				.append(", terminalApiVersionUpgrade=")
				.append(terminalApiVersionUpgrade).append(", terminalOsVersion=")
				.append(terminalOsVersion)
				.append(", terminalHardwareVersion=")
				.append(terminalHardwareVersion).append(", unconfirmedBatches=")
				.append(unconfirmedBatches)
				.append(", terminalUpgradeLastReceivedInstallOrder=")
				.append(terminalUpgradeLastReceivedInstallOrder)
				.append(", terminalUpgradeBytesReceived=")
				.append(terminalUpgradeBytesReceived).append("]").toString();
	}



}
