/*
 * Identifies one batch on one terminal within a sync action request, with a required batch id,
 * terminal id and partial flag.
 */
package com.adyen.services.posregistersync;

import javax.xml.bind.annotation.XmlElement;

/**
 * A Wrapper class for updates of a batch in store.
 *
 */
public class SyncItem{

	@XmlElement(required=true)
	private String batchId;

	@XmlElement(required=true)
	private String terminalId;

	/**
	 * A primitive boolean, so an unset value reads as false rather than null.
	 */
	@XmlElement(required=true)
	private boolean partial;

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchReference) {
        this.batchId = batchReference;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public boolean getPartial() {
		return partial;
	}

	public void setPartial(boolean partial) {
		this.partial = partial;
	}
}
