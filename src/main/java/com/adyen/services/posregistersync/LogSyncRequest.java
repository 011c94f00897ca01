/*
 * Carries a block of device log text with the platform, timestamp and terminal id it came from,
 * optionally linked to pspReference and tenderReference values. toString gives a log line that
 * reports logData only as a character count.
 */
package com.adyen.services.posregistersync;

import javax.xml.bind.annotation.XmlElement;

public class LogSyncRequest {

	/**
	 * The required elements are paymentDevicePlatform, timeStamp, uniqueTerminalId and logData;
	 * pspReference and tenderReference may be left null.
	 */
	@XmlElement(required=true)
	private PaymentDevicePlatform paymentDevicePlatform;

	@XmlElement(required=true)
	private String timeStamp;

    @XmlElement(required=true)
    private String uniqueTerminalId;

	private String pspReference;

	private String tenderReference;

	@XmlElement(required=true)
	private String logData;

    public String getUniqueTerminalId() {
		return this.uniqueTerminalId;
	}

    public void setUniqueTerminalId(String uniqueTerminalId) {
    	this.uniqueTerminalId = uniqueTerminalId;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getPspReference() {
		return pspReference;
	}

	public void setPspReference(String pspReference) {
		this.pspReference = pspReference;
	}

	public String getTenderReference() {
		return tenderReference;
	}

	public void setTenderReference(String tenderReference) {
		this.tenderReference = tenderReference;
	}

	public String getLogData() {
		return logData;
	}

	public void setLogData(String logData) {
		this.logData = logData;
	}

	public PaymentDevicePlatform getPaymentDevicePlatform() {
		return paymentDevicePlatform;
	}

	public void setPaymentDevicePlatform(PaymentDevicePlatform paymentDevicePlatform) {
		this.paymentDevicePlatform = paymentDevicePlatform;
	}

	/**
	 * Prints logData as its length plus " characters", or 0 for null, so a large log body never
	 * lands in the line; other unset fields print as "null".
	 */
	public String toString() {
    	return new StringBuffer()
			.append("timeStamp:").append(timeStamp).append(",")
			.append("uniqueTerminalId:" + uniqueTerminalId).append(",")
			.append("pspReference:").append(pspReference).append(",")
			.append("tenderReference:").append(tenderReference).append(",")
			.append("logData:").append(logData != null ? logData.length() : 0).append(" characters").append(",")
			.append("paymentDevicePlatform:").append(paymentDevicePlatform)
        	.toString();
        }
}
