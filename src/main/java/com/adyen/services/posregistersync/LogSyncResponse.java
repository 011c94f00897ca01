package com.adyen.services.posregistersync;

/**
 * Reply to a logSync request. Only ACCEPTED means the PSP kept the log; the rejection and error
 * fields say why it did not.
 */
public class LogSyncResponse {

	/**
	 * Parsed with valueOf from the reply's status text, so the names must match it exactly.
	 */
	public static enum LogSyncStatus {ACCEPTED, PARTIAL_REJECTED, FULLY_REJECTED, ERROR};

	private LogSyncStatus status;

	private String pspReference;

	private String rejectionCode;

	private String rejectionMessage;

	private String errorCode;

	private String errorMessage;

	public LogSyncStatus getStatus() {
		return status;
	}

	public void setStatus(LogSyncStatus status) {
		this.status = status;
	}

	public String getPspReference() {
		return pspReference;
	}

	public void setPspReference(String pspReference) {
		this.pspReference = pspReference;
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
}
