package com.adyen.services.posregistersync;

/**
 * What the PSP wants done with one stored batch of a terminal: send it (SUBMIT) or drop it
 * (DELETE).
 */
public class SyncActionItem {

	/**
	 * Parsed with valueOf from the reply's action text, so the names must match it exactly.
	 */
	public static enum SyncAction {SUBMIT, DELETE};

	private String terminalId;

	private String batchId;

	private SyncAction action;

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public SyncAction getAction() {
		return action;
	}

	public void setAction(SyncAction action) {
		this.action = action;
	}
}
