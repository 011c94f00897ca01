package com.adyen.services.posregistersync;

/**
 * Data the PSP has for one terminal, to be passed on to it as it is.
 */
public class TerminalUpdateItem {

	private String terminalId;

	/**
	 * Kept as given; getter and setter pass the same array.
	 */
	private byte[] syncToTerminalData;

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public byte[] getSyncToTerminalData() {
		return syncToTerminalData;
	}

	public void setSyncToTerminalData(byte[] syncToTerminalData) {
		this.syncToTerminalData = syncToTerminalData;
	}
}
