package com.adyen.protocol.zaypay.response;

/**
 * A phone payment as the provider reports it. Amounts are euro text, e.g. "2.44"; a null cost per
 * minute means the payment is not made by a call.
 */
public class ZaypayPayment {

	private String paymentId;
	private String status;
	private String platform;
	private String phoneNumber;
	private String formattedPhoneNumber;
	private String payCode;
	private String keyWord;
	private int messagesToBeSent;
	private int messagesLeftToBeSent;
	private String euroAmount;
	private String costPerMinute;
	private int time;
	private int timeLeft;

	public String getPaymentId() {
		return paymentId;
	}

	public String getStatus() {
		return status;
	}

	public String getPlatform() {
		return platform;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getFormattedPhoneNumber() {
		return formattedPhoneNumber;
	}

	public String getPayCode() {
		return payCode;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public int getMessagesToBeSent() {
		return messagesToBeSent;
	}

	public int getMessagesLeftToBeSent() {
		return messagesLeftToBeSent;
	}

	public String getEuroAmount() {
		return euroAmount;
	}

	public String getCostPerMinute() {
		return costPerMinute;
	}

	public int getTime() {
		return time;
	}

	public int getTimeLeft() {
		return timeLeft;
	}
}
