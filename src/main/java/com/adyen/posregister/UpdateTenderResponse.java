/*
 * Returns the result of a tender update: the tender and request references, an update result code
 * and the number of seconds before the next tender status call. It is a mutable bean. debug()
 * joins all four fields into labelled lines under a fixed header, printing "null" for an unset
 * reference or code and 0 for an unset poll delay.
 */
package com.adyen.posregister;

public class UpdateTenderResponse {
    private String tenderReference;
    private String requestReference;
    private UpdateResultCodes resultCode;
    //After how many seconds the client must make its next tender status call
    private long nextTenderStatusPollSeconds;
    
    
    
    public long getNextTenderStatusPollSeconds() {
    	return nextTenderStatusPollSeconds;
    }

    
    public void setNextTenderStatusPollSeconds( long nextTenderStatusPollSeconds ) {
    	this.nextTenderStatusPollSeconds = nextTenderStatusPollSeconds;
    }
    
    
	public String getTenderReference() {
		return tenderReference;
	}
	public void setTenderReference(String tenderReference) {
		this.tenderReference = tenderReference;
	}
	public String getRequestReference() {
		return requestReference;
	}
	public void setRequestReference(String requestReference) {
		this.requestReference = requestReference;
	}


	
	public UpdateResultCodes getResultCode() {
		return resultCode;
	}
	
	
	
	public void setResultCode(UpdateResultCodes resultCode) {
		this.resultCode = resultCode;
	}
	
	
	/**
	 * Each line is built first and then joined in order. No field is skipped, so the output always
	 * has the same four lines, whatever has been set.
	 */
	public String debug() {

		String tenderReferenceLine             = "Tender Reference               : " + tenderReference + "\n";
		String requestReferenceLine            = "Request Reference              : " + requestReference + "\n";
		String resultCodeLine                  = "Result Code                    : " + resultCode + "\n";
		String nextTenderStatusPollSecondsLine = "Next Tender Status Poll Seconds: " + nextTenderStatusPollSeconds + "\n";		


		return  "\n\nUpdateTenderResponse\n" +
				"--------------------\n" +				
				tenderReferenceLine 			+                
				requestReferenceLine 			+
				resultCodeLine 			+
				nextTenderStatusPollSecondsLine;
	}
}
