/*
 * A plain bean for a synchronise request: setters store each value as given, getters return it
 * unchanged, and the merchant account and terminal id getters fulfil MerchantTerminalInfo.
 */
package com.adyen.posregister;

/**
 * Holds the fields of a synchronise request: data from the PSP for the terminal and, optionally,
 * one segment of a configuration update. The install order and total length are 0 when no update
 * segment is set.
 */
public class SynchroniseRequest implements MerchantTerminalInfo {

	private String merchantAccount;

	private String terminalId;

	/**
	 * Kept as the same array reference, so changes the caller makes after setting show up in the
	 * request.
	 */
	private byte[] syncToTerminal;

	/**
	 * Same array handling as syncToTerminal; null until set.
	 */
	private byte[] terminalConfigUpdate;

	/**
	 * Null until set.
	 */
	private String terminalConfigUpdateVersion;

	/**
	 * Java's default 0 stands until the setter runs, which is how an unset update segment reads.
	 */
	private int terminalConfigUpdateInstallOrder;

	/**
	 * Also 0 when unset; nothing here ties it to the length of terminalConfigUpdate.
	 */
	private int terminalConfigUpdateTotalLength;

	@Override
	public String getMerchantAccount() {
		return merchantAccount;
	}

	public void setMerchantAccount(String merchantAccount) {
		this.merchantAccount = merchantAccount;
	}

	@Override
	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public byte[] getSyncToTerminal() {
		return syncToTerminal;
	}

	public void setSyncToTerminal(byte[] syncToTerminal) {
		this.syncToTerminal = syncToTerminal;
	}

	public byte[] getTerminalConfigUpdate() {
		return terminalConfigUpdate;
	}

	public void setTerminalConfigUpdate(byte[] terminalConfigUpdate) {
		this.terminalConfigUpdate = terminalConfigUpdate;
	}

	public String getTerminalConfigUpdateVersion() {
		return terminalConfigUpdateVersion;
	}

	public void setTerminalConfigUpdateVersion(String terminalConfigUpdateVersion) {
		this.terminalConfigUpdateVersion = terminalConfigUpdateVersion;
	}

	public int getTerminalConfigUpdateInstallOrder() {
		return terminalConfigUpdateInstallOrder;
	}

	public void setTerminalConfigUpdateInstallOrder(int terminalConfigUpdateInstallOrder) {
		this.terminalConfigUpdateInstallOrder = terminalConfigUpdateInstallOrder;
	}

	public int getTerminalConfigUpdateTotalLength() {
		return terminalConfigUpdateTotalLength;
	}

	public void setTerminalConfigUpdateTotalLength(int terminalConfigUpdateTotalLength) {
		this.terminalConfigUpdateTotalLength = terminalConfigUpdateTotalLength;
	}
}
