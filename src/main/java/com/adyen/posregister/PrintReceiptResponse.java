/*
 * Holds the outcome of a print request: a status with a parallel printStatus, an error code and
 * message, and a request reference. setStatus copies the status into printStatus by constant name,
 * while setPrintStatus changes only printStatus.
 */
package com.adyen.posregister;

public class PrintReceiptResponse 
{
	/** status. */
	private Status status;
	/** print status. */
	private PrintStatus printStatus;

	/** The error code. */
	private String errorCode;

	/** The error description. */
	private String errorMessage;

	/** The request reference. */
	private String requestReference;
	
	/**
	 * Maps Printed to PrintStatus.Printed and Error to PrintStatus.Error. With null, status is
	 * assigned first and then the switch throws NullPointerException, leaving printStatus as it
	 * was.
	 */
	private void fillStatus(Status theStatus){
		//fill the status of this object
		status = theStatus;
		//fill the printStatus
		switch (theStatus) {
		case Printed:
			printStatus = PrintStatus.Printed;
			break;
		case Error:
			printStatus = PrintStatus.Error;
			break;
		}	
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		fillStatus(status);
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

	public String getRequestReference() {
		return requestReference;
	}

	public void setRequestReference(String requestReference) {
		this.requestReference = requestReference;
	}

	public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("\n\nPrintReceiptResponse\n");
		sb.append("--------------------\n");
		sb.append("Status                         : "+ status +"\n");		
		sb.append("PrintStatus                    : "+ printStatus+"\n");
		// Because && binds tighter than ||, this reads as "status is Error or printStatus is
		// Error". Either one adds the error code and message lines. The request reference is never
		// printed.
		if((status!=null) && (status.name().equals(Status.Error.name())) ||
				(printStatus!=null) && (printStatus.name().equals(PrintStatus.Error.name()))){
			sb.append("Error Code                     : "+errorCode+"\n");
			sb.append("Error Message                  : "+errorMessage+"\n");
		}
		return sb.toString();
	}

	public PrintStatus getPrintStatus() {
		return printStatus;
	}

	public void setPrintStatus(PrintStatus printStatus) {
		this.printStatus = printStatus;
	}

	public enum Status {
		Printed,
		Error
	}
	public enum PrintStatus{
		Printed,
		Error
	}
}
