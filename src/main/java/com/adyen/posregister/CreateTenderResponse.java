package com.adyen.posregister;

/**
 * The Class CreateTenderResponse.
 */
public class CreateTenderResponse{

	/** The tender reference. */
	private String tenderReference;
	
	/** status. */
	private Status status;
	/** create status. */
	private CreateStatus createStatus;

	/** The error code. */
	private String errorCode;

	/** The error description. */
	private String errorMessage;

	/** Seconds until the next tender status poll. */
	private long nextTenderStatusPollSeconds;

	/** Final result code of this tender. */
	private PosResultCode resultCode;


	/**
	 * Gets the tender reference.
	 *
	 * @return the tender reference
	 */
	public String getTenderReference() {
		return tenderReference;
	}

	/**
	 * Sets the tender reference.
	 *
	 * @param tenderReference the new tender reference
	 */
	public void setTenderReference(String tenderReference) {
		this.tenderReference = tenderReference;
	}

	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 *  Fill status.
	 *
	 * @param theStatus the the status
	 */
	private void fillStatus(Status theStatus) {
		//fill the status of this object
		status = theStatus;
		//fill the createStatus
		switch (theStatus) {
		// Keeps createStatus in step with status by matching name. A null status makes the switch
		// throw NullPointerException, so setStatus needs a non-null value.
		case Created:
			createStatus = CreateStatus.Created;
			break;
		case Error:
			createStatus = CreateStatus.Error;
			break;
		}	
	}
	
	/**
	 * Sets the status.
	 *
	 * @param status the new status
	 */
	public void setStatus(Status status) {
		// Goes through fillStatus so createStatus follows the new status. A later setCreateStatus
		// can still set the two apart.
		fillStatus(status);
	}

	/**
	 * Gets the error code.
	 *
	 * @return the error code
	 */
	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * Sets the error code.
	 *
	 * @param errorCode the new error code
	 */
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Gets the error message.
	 *
	 * @return the error message
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sets the error message.
	 *
	 * @param errorMessage the new error message
	 */
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Gets the next tender status poll seconds.
	 *
	 * @return the next tender status poll seconds
	 */
	public long getNextTenderStatusPollSeconds() {
		return nextTenderStatusPollSeconds;
	}

	/**
	 * Sets the next tender poll seconds.
	 *
	 * @param nextTenderPoll the new next tender poll
	 */
	public void setNextTenderStatusPoll(long nextTenderPoll) {
		// Writes the same field as setNextTenderStatusPollSeconds.
		this.nextTenderStatusPollSeconds = nextTenderPoll;
	}

	/**
	 * Gets the result code.
	 *
	 * @return the result code
	 */
	public PosResultCode getResultCode() {
		return resultCode;
	}

	/**
	 * Sets the result code.
	 *
	 * @param resultCode the new result code
	 */
	public void setResultCode(PosResultCode resultCode) {
		this.resultCode = resultCode;
	}

	public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nCreateTenderResponse\n");
		sb.append("--------------------\n");
		sb.append("Tender Reference               : "+ tenderReference+"\n");
		sb.append("Status                         : "+ status+"\n");		
		sb.append("CreateStatus                   : "+ createStatus+"\n");
		// && binds tighter than ||, so this reads (status is Error) or (createStatus is Error).
		// Either one alone prints the error fields.
		if((status!=null) && (status.name().equals(Status.Error.name())) ||
				(createStatus!=null) && (createStatus.name().equals(CreateStatus.Error.name()))){
			sb.append("Error Code                     : "+errorCode+"\n");
			sb.append("Error Message                  : "+errorMessage+"\n");
		}
		if(resultCode != null)
			sb.append("Result Code                    : "+resultCode+"\n");
		// Always printed. It is 0 when never set, the default for a long field.
		sb.append("Next Tender Status Poll Seconds: "+ nextTenderStatusPollSeconds+"\n");
		return sb.toString();
	}

	public enum Status {
		Created,
		Error
	}
	/**
	 * Same constant names as Status, which is what lets fillStatus map one onto the other.
	 */
	public enum CreateStatus{
		Created,
		Error
	}

	public CreateStatus getCreateStatus() {
		return createStatus;
	}

	public void setCreateStatus(CreateStatus createStatus) {
		this.createStatus = createStatus;
	}

	public void setNextTenderStatusPollSeconds(long nextTenderStatusPollSeconds) {
		this.nextTenderStatusPollSeconds = nextTenderStatusPollSeconds;
	}
	
}
