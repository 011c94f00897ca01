package com.adyen.posregister;

/**
 * One batch the terminal hands over in a synchronise reply, to be passed on to the PSP as it is.
 */
public class BatchSync {

	private String batchId;

	/**
	 * Kept as given; getter and setter pass the same array.
	 */
	private byte[] syncToProcessorData;

	public String getBatchId() {
		return batchId;
	}

	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}

	public byte[] getSyncToProcessorData() {
		return syncToProcessorData;
	}

	public void setSyncToProcessorData(byte[] syncToProcessorData) {
		this.syncToProcessorData = syncToProcessorData;
	}
}
