/*
 * Reports the outcome of a batch sync: a required status, a rejection or error code with its
 * message, and a required pspReference. fillRejection and fillError set the status together with
 * the matching code, storing the enum constant's name so the code fields stay plain strings in the
 * XML.
 */
package com.adyen.services.posregistersync;

import javax.xml.bind.annotation.XmlElement;

public class BatchSyncResponse {


    @XmlElement(required=true)
	private BatchSyncStatus status;

	public static enum BatchSyncStatus{ACCEPTED,PARTIAL_REJECTED,FULLY_REJECTED,ERROR};

    private String rejectionCode;

	private String rejectionMessage;

	private String errorCode;

	private String errorMessage;

	@XmlElement(required=true)
	private String pspReference;

	/**
	 * Sets FULLY_REJECTED when isFullyRejected is true and PARTIAL_REJECTED otherwise;
	 * rejectionCode must not be null, since its name() is read.
	 */
	public void fillRejection(boolean isFullyRejected, RejectionCodes rejectionCode, String rejectionMessage){
		if(isFullyRejected){
			this.status = BatchSyncStatus.FULLY_REJECTED;
		} else {
			this.status = BatchSyncStatus.PARTIAL_REJECTED;
		}
		this.rejectionCode = rejectionCode.name();
		this.rejectionMessage = rejectionMessage;
	}

	/**
	 * Marks the response ERROR and sets the error fields, leaving any rejection fields set earlier
	 * as they were; errorCode must not be null.
	 */
	public void fillError(ErrorCodes errorCode, String errorMessage){
		this.status = BatchSyncStatus.ERROR;
		this.errorCode = errorCode.name();
		this.errorMessage = errorMessage;
	}

	public BatchSyncStatus getStatus() {
		return status;
	}

	public void setStatus(BatchSyncStatus status) {
		this.status = status;
	}

	public String getRejectionCode() {
		return rejectionCode;
	}

	public void setRejectionCode(String rejectionCode) {
		this.rejectionCode = rejectionCode;
	}

	public String getRejectionMessage() {
		return rejectionMessage;
	}

	public void setRejectionMessage(String rejectionMessage) {
		this.rejectionMessage = rejectionMessage;
	}

	public static enum RejectionCodes{Internal,TerminalConfigurationProblem,ParsingFailed;

		// the code declared first is the more important one
		public RejectionCodes mostImportant(RejectionCodes otherRejectionCode){
			// Example: Internal.mostImportant(ParsingFailed) returns Internal,
			// ParsingFailed.mostImportant(TerminalConfigurationProblem) returns
			// TerminalConfigurationProblem, and a null argument returns this.
			return otherRejectionCode!=null && otherRejectionCode.ordinal()<ordinal()?otherRejectionCode:this;
		}
	};

	public static enum ErrorCodes{Internal,NotAllowed,EmptySyncList};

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

}
