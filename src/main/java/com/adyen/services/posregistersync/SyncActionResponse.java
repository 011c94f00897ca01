/*
 * Carries the result of a sync action in three lists, batch actions, terminal updates and generic
 * config segments, plus an optional error code and message and a required pspReference. fillError
 * records a failure by storing the ErrorCodes constant's name as the string code.
 */
package com.adyen.services.posregistersync;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class SyncActionResponse {

    private List<SyncActionItem> batchActionList;

    private List<TerminalUpdateItem> updateList;

    private List<GenericConfigData> genericConfigList;

    private String errorCode;

	private String errorMessage;

	@XmlElement(required=true)
	private String pspReference;

	public static enum ErrorCodes{Internal,NotAllowed, TerminalConfigurationMismatch};

	/**
	 * Sets only the two error fields; this class has no status field, and the lists are left as
	 * they are. errorCode must be non-null, because its name() is read.
	 */
	public void fillError(ErrorCodes errorCode, String errorMessage){
		this.errorCode = errorCode.name();
		this.errorMessage = errorMessage;
	}

    public List<SyncActionItem> getBatchActionList() {
        return batchActionList;
    }

    public void setBatchActionList(List<SyncActionItem> batchActionList) {
        this.batchActionList = batchActionList;
    }

    public List<TerminalUpdateItem> getUpdateList() {
        return updateList;
    }

    public void setUpdateList(List<TerminalUpdateItem> updateList) {
        this.updateList = updateList;
    }

    public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getPspReference() {
		return pspReference;
	}

	public void setPspReference(String pspReference) {
		this.pspReference = pspReference;
	}

	public List<GenericConfigData> getGenericConfigList() {
        return genericConfigList;
    }

    public void setGenericConfigList(List<GenericConfigData> genericConfigList) {
        this.genericConfigList = genericConfigList;
    }
}
